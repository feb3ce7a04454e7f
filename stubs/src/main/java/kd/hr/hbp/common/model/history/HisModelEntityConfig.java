// Stand-in for a sibling-module API.
package kd.hr.hbp.common.model.history;

import kd.hr.hbp.common.constants.history.HisModelTypeEnum;

/** The history-model configuration of an entity. */
public class HisModelEntityConfig {

    private final HisModelTypeEnum modelType;

    public HisModelEntityConfig(HisModelTypeEnum modelType) {
        this.modelType = modelType;
    }

    public HisModelTypeEnum getModelType() {
        return modelType;
    }
}
