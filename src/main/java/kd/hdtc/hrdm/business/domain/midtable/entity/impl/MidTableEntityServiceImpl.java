/*
 * Each method builds a fresh HRBaseServiceHelper bound to the given mid table number and delegates
 * one call to it. No helper is kept between calls, so any table number can be passed per call.
 */
package kd.hdtc.hrdm.business.domain.midtable.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdm.business.domain.midtable.entity.IMidTableEntityService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 中间表实体服务
 *
 */
public class MidTableEntityServiceImpl implements IMidTableEntityService {

    @Override
    public boolean isExists(String midTableNumber, QFilter qFilters) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(midTableNumber);
        return hrBaseServiceHelper.isExists(qFilters);
    }

    @Override
    public DynamicObject generateEmptyDynamicObject(String midTableNumber) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(midTableNumber);
        return hrBaseServiceHelper.generateEmptyDynamicObject();
    }

    @Override
    public DynamicObject[] getMidTblData(String midTableNumber, QFilter[] qFilterArr, String selectField) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(midTableNumber);
        // The select fields come last in this method's parameters but first in the helper's query
        // call.
        return hrBaseServiceHelper.query(selectField, qFilterArr);
    }
}
