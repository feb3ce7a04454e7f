// Stand-in for the platform API.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {

    private final FieldFeatures features = new FieldFeatures();

    public FieldFeatures getFeatures() {
        return features;
    }

    /** What a field allows (imported by the import templates, ...). */
    public static class FieldFeatures {

        private boolean importable = true;

        public boolean isImportable() {
            return importable;
        }

        public void setImportable(boolean importable) {
            this.importable = importable;
        }
    }
}
