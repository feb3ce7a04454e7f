/*
 * Persistence contract for business sub-area records, extending the shared base entity service;
 * its methods match IBizSubAreaDomainService one for one.
 */
package kd.hdtc.hrdm.business.domain.bizsubarea.entity;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IBizSubAreaEntityService extends IBaseEntityService {

    DynamicObject[] getAppScopeById(Object id);

    DynamicObject[] getAppScope();

    boolean isInDb(String key, String value, Long pkId);

    DynamicObject[] getSubBizAreaCol();

    DynamicObject[] getSubBizAreaCol(Set<Long> idSet);

    DynamicObject[] getHrBusinessField();
}
