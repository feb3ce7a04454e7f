// Stand-in for a sibling-module API.
package kd.hdtc.hrdbs.business.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Orm;

public abstract class AbstractBaseEntityService implements IBaseEntityService {

    private final String entityNumber;

    protected AbstractBaseEntityService(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public DynamicObject[] query(String select, QFilter[] filters) {
        return Orm.load(entityNumber, select, filters, null, 0, 0);
    }

    @Override
    public DynamicObject query(String select, Object pk) {
        return queryOne(select, pk);
    }

    @Override
    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        return Orm.load(entityNumber, select, filters, orderBy, 0, 0);
    }

    @Override
    public DynamicObject queryOne(String select, QFilter[] filters) {
        return queryOne(select, filters, null);
    }

    @Override
    public DynamicObject queryOne(String select, QFilter[] filters, String orderBy) {
        DynamicObject[] found = Orm.load(entityNumber, select, filters, orderBy, 0, 1);
        return found.length == 0 ? null : found[0];
    }

    @Override
    public DynamicObject queryOne(String select, Object pk) {
        return queryOne(select, new QFilter("id", "=", pk).toArray());
    }

    @Override
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Orm.load(entityNumber, null, filters, null, 0, 0);
    }

    @Override
    public boolean isExists(QFilter filter) {
        return count(filter == null ? null : filter.toArray()) > 0;
    }

    @Override
    public int count(QFilter[] filters) {
        return Orm.count(entityNumber, filters);
    }

    @Override
    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    @Override
    public void save(DynamicObject object) {
        Orm.save(new DynamicObject[]{object});
    }

    @Override
    public void save(DynamicObject[] objects) {
        Orm.save(objects);
    }
}
