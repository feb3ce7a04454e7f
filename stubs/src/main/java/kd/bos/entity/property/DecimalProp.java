// Stand-in for the platform API.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    public DecimalProp(String name, String alias) {
        super(name, alias, java.math.BigDecimal.class);
    }
}
