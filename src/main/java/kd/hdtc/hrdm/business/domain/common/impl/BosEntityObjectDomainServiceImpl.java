/*
 * Domain-layer facade over metadata entity lookups. Each method passes its argument unchanged to
 * an IBosEntityObjectEntityService, obtained from ServiceFactory when the instance is built, and
 * returns that service's result as is, so empty-input and missing-number behaviour is decided
 * there.
 */
package kd.hdtc.hrdm.business.domain.common.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.common.IBosEntityObjectDomainService;
import kd.hdtc.hrdm.business.domain.common.entity.IBosEntityObjectEntityService;

/**
 * 元数据实体实现类
 */
public class BosEntityObjectDomainServiceImpl implements IBosEntityObjectDomainService {

    private IBosEntityObjectEntityService bosEntityObjectEntityService = ServiceFactory.getService(IBosEntityObjectEntityService.class);

    @Override
    public DynamicObject queryOneByNumber(String entityNumber) {
        return bosEntityObjectEntityService.queryOneByNumber(entityNumber);
    }

    @Override
    public Map<String, DynamicObject> queryOneByNumberList(List<String> entityNumberList) {
        return bosEntityObjectEntityService.queryOneByNumberList(entityNumberList);
    }
}
