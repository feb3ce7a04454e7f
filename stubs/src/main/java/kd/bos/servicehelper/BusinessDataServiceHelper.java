// Stand-in for the platform API.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Orm;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return Orm.load(entity, select, filters, null, 0, 0);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return Orm.load(entity, select, filters, orderBy, 0, 0);
    }

    /** pageIndex counts from 0. */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        return Orm.load(entity, select, filters, orderBy, pageIndex * pageSize, pageSize);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, select, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(String entity, String select, QFilter[] filters) {
        DynamicObject[] found = load(entity, select, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Orm.loadReference(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        DynamicObject[] found = load(entity, null, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * Unlike the platform, which fills the new object's default values when setDefaultValue is
     * true, this stub ignores setDefaultValue and params and returns the same bare object as
     * newDynamicObject(entity).
     */
    public static DynamicObject newDynamicObject(String entity, boolean setDefaultValue, Map<String, Object> params) {
        return newDynamicObject(entity);
    }
}
