// Stand-in for a sibling-module API.
package kd.hdtc.hrdbs.business.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Queries on any entity. */
public interface IBaseCommonDomainService {

    DynamicObject[] queryByFilter(String entityNumber, String select, QFilter[] filters);
}
