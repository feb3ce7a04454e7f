// Stand-in for a sibling-module API.
package kd.hdtc.hrdbs.business.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Entity access bound to the entity number given to the implementation. */
public interface IBaseEntityService {

    DynamicObject[] query(String select, QFilter[] filters);

    DynamicObject query(String select, Object pk);

    DynamicObject[] query(String select, QFilter[] filters, String orderBy);

    DynamicObject queryOne(String select, QFilter[] filters);

    DynamicObject queryOne(String select, QFilter[] filters, String orderBy);

    DynamicObject queryOne(String select, Object pk);

    DynamicObject[] loadDynamicObjectArray(QFilter[] filters);

    boolean isExists(QFilter filter);

    int count(QFilter[] filters);

    DynamicObject generateEmptyDynamicObject();

    void save(DynamicObject object);

    void save(DynamicObject[] objects);
}
