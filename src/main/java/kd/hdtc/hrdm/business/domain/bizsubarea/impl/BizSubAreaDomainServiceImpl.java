/*
 * Exposes the business sub-area domain operations by passing each call unchanged to the sub-area
 * entity service and returning its result. It keeps no logic or state of its own beyond that one
 * delegate.
 */
package kd.hdtc.hrdm.business.domain.bizsubarea.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.bizsubarea.IBizSubAreaDomainService;
import kd.hdtc.hrdm.business.domain.bizsubarea.entity.IBizSubAreaEntityService;

public class BizSubAreaDomainServiceImpl implements IBizSubAreaDomainService {

	/**
	 * The entity service is obtained from ServiceFactory once, when this object is created, and
	 * every method below uses it.
	 */
	IBizSubAreaEntityService bizSubAreaEntityService = ServiceFactory.getService(IBizSubAreaEntityService.class);

	@Override
	public DynamicObject[] getAppScopeById(Object id) {
		return bizSubAreaEntityService.getAppScopeById(id);
	}

	@Override
	public DynamicObject[] getAppScope() {
		return bizSubAreaEntityService.getAppScope();
	}

	@Override
	public boolean isInDb(String key, String value, Long pkId) {
		return bizSubAreaEntityService.isInDb(key, value, pkId);
	}

	@Override
	public DynamicObject[] getSubBizAreaCol() {
		return bizSubAreaEntityService.getSubBizAreaCol();
	}

	@Override
	public DynamicObject[] getSubBizAreaCol(Set<Long> idSet) {
		return bizSubAreaEntityService.getSubBizAreaCol(idSet);
	}

	@Override
	public DynamicObject[] getHrBusinessField() {
		return bizSubAreaEntityService.getHrBusinessField();
	}
}
