// Stand-in for the platform API.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    public IntegerProp(String name, String alias) {
        super(name, alias, Integer.class);
    }
}
