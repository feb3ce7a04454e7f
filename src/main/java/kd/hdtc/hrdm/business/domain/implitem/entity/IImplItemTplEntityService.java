/*
 * Declares the query for implementation item templates by business sub-areas and one source system
 * version.
 */
package kd.hdtc.hrdm.business.domain.implitem.entity;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;

public interface IImplItemTplEntityService extends IBaseEntityService {

    DynamicObject[] queryByBizSubArea(Collection<Object> subAreas, Object sourceSysVersionId);
}
