// Stand-in for the platform API.
package kd.bos.entity.property;

/** Values are kept as ",A,B,". */
public class MulComboProp extends ComboProp {

    public MulComboProp(String name, String alias) {
        super(name, alias);
    }
}
