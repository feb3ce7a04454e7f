// Stand-in for the platform API.
package kd.bos.entity.list;

/** An entity joined into a query entity. */
public class JoinEntity {

    private final String entityName;

    public JoinEntity(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
