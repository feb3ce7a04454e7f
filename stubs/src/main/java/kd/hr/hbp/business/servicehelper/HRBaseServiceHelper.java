// Stand-in for a sibling-module API.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Orm;

/** Entity access bound to one entity number. */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /** A new object with the default values and no id. */
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject queryOne(String select, QFilter[] filters) {
        DynamicObject[] found = Orm.load(entityName, select, filters, null, 0, 1);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return Orm.load(entityName, select, filters, null, 0, 0);
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters) {
        return query(select, filters);
    }

    public DynamicObject[] load(String select, QFilter[] filters) {
        return query(select, filters);
    }

    public DynamicObject[] load(String select, QFilter[] filters, String orderBy) {
        return Orm.load(entityName, select, filters, orderBy, 0, 0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Orm.load(entityName, null, filters, null, 0, 0);
    }

    public int count(String entity, QFilter[] filters) {
        return Orm.count(entity, filters);
    }

    public boolean isExists(QFilter filter) {
        return Orm.count(entityName, filter == null ? null : filter.toArray()) > 0;
    }

    public Object[] save(DynamicObject[] objects) {
        Orm.save(objects);
        return objects;
    }

    public void update(DynamicObject[] objects) {
        Orm.save(objects);
    }

    public void deleteByFilter(QFilter[] filters) {
        Orm.delete(entityName, filters);
    }
}
