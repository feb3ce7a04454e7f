// Stand-in for the platform API.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    public LongProp(String name, String alias) {
        super(name, alias, Long.class);
    }
}
