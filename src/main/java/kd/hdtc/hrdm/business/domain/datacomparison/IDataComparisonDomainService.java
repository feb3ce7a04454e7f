package kd.hdtc.hrdm.business.domain.datacomparison;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据比对领域服务
 */
public interface IDataComparisonDomainService {

    /**
     * 开始数据比对
     *
     * @param dataComparisonId 数据比对Id
     */
    void startComparison(Long dataComparisonId);

    /**
     * 通过编号查询数据比对
     *
     * @param dataCpNumber 比对编号
     * @return 数据比对对象
     */
    DynamicObject queryByNumber(String dataCpNumber);

    /**
     * 查询一条数据比对实体
     *
     * @param dataComparisonId 数据比对id
     * @return 数据比对
     */
    DynamicObject queryById(Long dataComparisonId);
}
