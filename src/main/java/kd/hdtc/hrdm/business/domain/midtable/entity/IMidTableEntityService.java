package kd.hdtc.hrdm.business.domain.midtable.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * IMidTableEntityService
 *
 */
public interface IMidTableEntityService {

    /**
     * 判断记录是否存在
     *
     * @param midTableNumber 中间表编码
     * @param qFilters       过滤条件
     * @return true-存在、false-不存在
     */
    boolean isExists(String midTableNumber, QFilter qFilters);

    /**
     * 创建空单据对象
     *
     * @param midTableNumber 中间表编码
     * @return 空对象
     */
    DynamicObject generateEmptyDynamicObject(String midTableNumber);

    /**
     * 获取中间表数据
     *
     * @param midTableNumber 中间表编码
     * @param qFilters       过滤条件
     * @param selectField    查询的字段
     * @return 中间表数据
     */
    DynamicObject[] getMidTblData(String midTableNumber, QFilter[] qFilters, String selectField);
}
