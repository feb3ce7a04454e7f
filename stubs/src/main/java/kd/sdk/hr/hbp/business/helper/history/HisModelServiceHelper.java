// Stand-in for a sibling-module API: the history-model configuration. An entity is a history
// model when its main designer item names a "HisModelType" (a HisModelTypeEnum value).
package kd.sdk.hr.hbp.business.helper.history;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.Types;
import kd.hr.hbp.common.constants.history.EntityInheritTypeEnum;
import kd.hr.hbp.common.constants.history.HisModelTypeEnum;
import kd.hr.hbp.common.model.history.HisModelEntityConfig;

public class HisModelServiceHelper {

    private static final Map<String, Optional<HisModelTypeEnum>> TYPES = new ConcurrentHashMap<>();

    private static HisModelTypeEnum modelType(String entityNumber) {
        if (entityNumber == null) {
            return null;
        }
        return TYPES.computeIfAbsent(entityNumber, number -> {
            Map<String, Object> main = Types.mainItem(number);
            Object type = main == null ? null : main.get("HisModelType");
            return type == null ? Optional.empty() : Optional.of(HisModelTypeEnum.valueOf(String.valueOf(type)));
        }).orElse(null);
    }

    /** The configuration, or null when the entity is not a history model. */
    public static HisModelEntityConfig queryHisModelEntityConfig(String entityNumber) {
        HisModelTypeEnum type = modelType(entityNumber);
        return type == null ? null : new HisModelEntityConfig(type);
    }

    public static boolean isInheritHisModelTemplate(String entityNumber) {
        return modelType(entityNumber) != null;
    }

    public static EntityInheritTypeEnum queryEntityModelType(String entityNumber) {
        HisModelTypeEnum type = modelType(entityNumber);
        return type == null ? null : EntityInheritTypeEnum.valueOf(type.name());
    }
}
