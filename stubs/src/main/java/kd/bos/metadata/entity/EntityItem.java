// Stand-in for the platform API.
package kd.bos.metadata.entity;

/** One item of designer metadata: an entity, an entry or a field. */
public class EntityItem<T> {

    private String id;
    private String key;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
