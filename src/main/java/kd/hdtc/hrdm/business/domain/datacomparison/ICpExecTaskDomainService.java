package kd.hdtc.hrdm.business.domain.datacomparison;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 校验任务领域服务
 */
public interface ICpExecTaskDomainService {

    /**
     * 批量保存校验任务信息
     *
     * @param taskList 校验任务列表
     */
    void saveTasks(List<DynamicObject> taskList);

    /**
     * 通过校验引擎Id获取校验任务列表
     *
     * @param dataCpId 校验引擎Id
     * @return 校验任务列表
     */
    DynamicObject[] queryByDataCpId(Long dataCpId);
}
