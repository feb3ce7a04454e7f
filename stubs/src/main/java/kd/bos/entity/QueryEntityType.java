// Stand-in for the platform API.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.JoinEntity;

/** A query entity: a main entity joined with others. */
public class QueryEntityType extends MainEntityType {

    private String entityName;
    private final List<JoinEntity> joinEntitys = new ArrayList<>();

    public QueryEntityType(String name) {
        super(name);
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    public List<MainEntityType> getAllJoinEntityType() {
        List<MainEntityType> types = new ArrayList<>();
        types.add(EntityMetadataCache.getDataEntityType(entityName));
        joinEntitys.forEach(join -> types.add(EntityMetadataCache.getDataEntityType(join.getEntityName())));
        return types;
    }
}
