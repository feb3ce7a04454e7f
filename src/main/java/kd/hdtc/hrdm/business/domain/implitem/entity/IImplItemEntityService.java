/*
 * Declares the query contract for implementation items, built on the shared base entity service;
 * each method takes a comma-separated property list and returns the matching rows as an array.
 */
package kd.hdtc.hrdm.business.domain.implitem.entity;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

/**
 * The enable-state, business sub-area and id-list filtering is supplied by the implementing class.
 */
public interface IImplItemEntityService extends IBaseEntityService {

    /**
     * 查询启用的实施项目
     *
     * @param selectProperties 查询字段
     * @return 实施项目
     */
    DynamicObject[] queryAllEnableImplItem(String selectProperties);

    /**
     * 根据业务子领域批量查询实施项目
     *
     * @param selectProperties 查询字段
     * @param subAreaIDSet     业务子领域id集合
     * @return 实施项目
     */
    DynamicObject[] queryByBizSubArea(String selectProperties, Set<Long> subAreaIDSet);

    /**
     * 依据实施项目id列表查询实施项目
     *
     * @param selectProperties 查询字段
     * @param idList           实施项目id列表
     */
    DynamicObject[] queryImplItemsByIdList(String selectProperties, List<Long> idList);
}
