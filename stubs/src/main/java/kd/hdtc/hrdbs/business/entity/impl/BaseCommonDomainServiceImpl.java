// Stand-in for a sibling-module API.
package kd.hdtc.hrdbs.business.entity.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;

public class BaseCommonDomainServiceImpl implements IBaseCommonDomainService {

    @Override
    public DynamicObject[] queryByFilter(String entityNumber, String select, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityNumber, select, filters);
    }
}
