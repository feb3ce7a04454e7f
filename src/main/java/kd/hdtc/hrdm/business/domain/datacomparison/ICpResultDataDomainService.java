package kd.hdtc.hrdm.business.domain.datacomparison;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 校验结果基础数据表服务
 */
public interface ICpResultDataDomainService {

    /**
     * 批量保存基础数据
     *
     * @param dataList 基础数据集合
     */
    void batchSave(List<DynamicObject> dataList);

    /**
     * 获取基础数据中不一致的数据条数
     *
     * @param dataCpId 校验引擎id
     * @return 不一致的数据条数
     */
    int countDiff(Long dataCpId);

    /**
     * 获取基础数据中一致的数据条数
     *
     * @param dataCpId 校验引擎id
     * @return 一致的数据条数
     */
    int countSame(Long dataCpId);

    /**
     * 获取基础数据总数
     *
     * @param dataCpId 校验引擎Id
     * @return 基础数据总数
     */
    int countTotal(Long dataCpId);
}
