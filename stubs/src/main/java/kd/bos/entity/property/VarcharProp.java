// Stand-in for the platform API.
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {

    public VarcharProp(String name, String alias) {
        super(name, alias, String.class);
    }
}
