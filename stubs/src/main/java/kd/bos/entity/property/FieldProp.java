// Stand-in for the platform API.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements ISimpleProperty {

    private boolean mustInput;

    public FieldProp(String name, String alias, Class<?> propertyType) {
        super(name, alias, propertyType);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
