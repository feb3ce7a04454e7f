// Stand-in for the platform API.
package kd.bos.entity.property;

public class LargeTextProp extends FieldProp {

    public LargeTextProp(String name, String alias) {
        super(name, alias, String.class);
    }
}
