// Stand-in for the platform API: loads the preset data file into a new database.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;

final class Preset {

    private static final String FILE = "data/preset.json";

    private Preset() {
    }

    static void load() {
        try (InputStream in = Preset.class.getClassLoader().getResourceAsStream(FILE)) {
            if (in == null) {
                return;
            }
            Map<String, List<Map<String, Object>>> data = new ObjectMapper().readValue(in,
                    new TypeReference<LinkedHashMap<String, List<Map<String, Object>>>>() {
                    });
            data.forEach((entity, rows) -> rows.forEach(row -> {
                DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                row.forEach(obj::set);
                Orm.save(new DynamicObject[]{obj});
            }));
        } catch (IOException e) {
            throw new IllegalStateException("preset data failed", e);
        }
    }
}
