/*
 * Wraps the execution task entity service with two operations: batch saving task objects and
 * loading every task that belongs to one data comparison. Both use the single entity service
 * obtained from ServiceFactory when the instance is created.
 */
package kd.hdtc.hrdm.business.domain.datacomparison.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.datacomparison.ICpExecTaskDomainService;
import kd.hdtc.hrdm.business.domain.datacomparison.entity.ICpExecTaskEntityService;

/**
 * 执行任务领域服务实现类
 **/
public class CpExecTaskDomainServiceImpl implements ICpExecTaskDomainService {

    /**
     * 执行任务实体服务
     */
    private final ICpExecTaskEntityService cpExecTaskEntityService = ServiceFactory.getService(ICpExecTaskEntityService.class);

    /**
     * 保存执行任务
     *
     * @param taskList 任务列表
     */
    @Override
    public void saveTasks(List<DynamicObject> taskList) {
        // A null or empty list returns before the entity service is called, so callers can pass a
        // possibly empty batch without checking it.
        if (taskList == null || taskList.isEmpty()) {
            return;
        }
        cpExecTaskEntityService.save(taskList.toArray(new DynamicObject[0]));
    }

    /**
     * 根据数据对比 id 查询执行任务
     *
     * @param dataCpId 数据比对 id
     * @return DynamicObject[]
     */
    @Override
    public DynamicObject[] queryByDataCpId(Long dataCpId) {
        // Only these fields are loaded, filtered on the datacptask reference. The progress check
        // counts tasks by reading taskstatus from these objects, so dropping that field would
        // break completion detection.
        return cpExecTaskEntityService.query("datacptask,taskstatus,parent,entityobjscope,entitytype",
                new QFilter[]{new QFilter("datacptask", QCP.equals, dataCpId)});
    }
}
