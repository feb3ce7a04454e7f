// Stand-in for the platform API.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    public TextProp(String name, String alias) {
        super(name, alias, String.class);
    }
}
