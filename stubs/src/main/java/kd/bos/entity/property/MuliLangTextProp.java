// Stand-in for the platform API.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.OrmLocaleValue;

/** Stored in the entity's multi-language table (the table name with "_l"). */
public class MuliLangTextProp extends FieldProp {

    public MuliLangTextProp(String name, String alias) {
        super(name, alias, OrmLocaleValue.class);
    }
}
