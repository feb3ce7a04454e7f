// Stand-in for the platform API.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

/** The items of an entity's designer metadata (its parent models' items included). */
public class EntityMetadata extends AbstractMetadata {

    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
