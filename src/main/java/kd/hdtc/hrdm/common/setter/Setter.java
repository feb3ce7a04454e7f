/*
 * Writes one mid-table value into a business object, converted to the type of the business
 * property the setter was made for.
 */
package kd.hdtc.hrdm.common.setter;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 属性赋值器
 */
public interface Setter {

    /**
     * 中间表字段值转换后赋值到业务实体
     *
     * @param bizDyc   业务实体数据（或分录行）
     * @param midValue 中间表字段值
     */
    void midTblDyc2BizEntityDyc(DynamicObject bizDyc, Object midValue);
}
