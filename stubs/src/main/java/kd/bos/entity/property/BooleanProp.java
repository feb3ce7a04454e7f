// Stand-in for the platform API.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name, String alias) {
        super(name, alias, Boolean.class);
    }
}
