// Stand-in for the platform API: creates or extends the tables of an entity type.
package kd.bos.stub;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * Tables: the header (pk fid); "_l" (fid, flocaleid, multi-language columns); each entry (pk
 * fentryid, fid of the owner, fseq); each multi-reference (pk fpkid, fid of the owner,
 * fbasedataid).
 */
final class Schema {

    private Schema() {
    }

    static void ensure(DynamicObjectType type) {
        ensure(type, null);
    }

    private static void ensure(DynamicObjectType type, String ownerColumn) {
        if (type.getAlias().isEmpty()) {
            return;
        }
        DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
        String pkColumn = Types.column(pk);
        Database.execute("create table if not exists " + type.getAlias() + " (" + pk.getAlias() + " " + pkColumn
                + " primary key)");
        if (ownerColumn != null) {
            addColumn(type.getAlias(), "fid", ownerColumn);
        }
        boolean multiLang = false;
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                ensure(((EntryProp) prop).getDynamicCollectionItemPropertyType(), pkColumn.replace(" primary key", ""));
            } else if (prop instanceof MulBasedataProp) {
                ensure(((MulBasedataProp) prop).getDynamicCollectionItemPropertyType(), pkColumn);
            } else if (prop instanceof MuliLangTextProp) {
                if (!multiLang) {
                    Database.execute("create table if not exists " + type.getAlias() + "_l (" + pk.getAlias() + " " + pkColumn
                            + ", flocaleid varchar(20), primary key (" + pk.getAlias() + ", flocaleid))");
                    multiLang = true;
                }
                addColumn(type.getAlias() + "_l", prop.getAlias(), Types.column((DynamicProperty) prop));
            } else if (prop != pk && !prop.getAlias().isEmpty() && Types.column((DynamicProperty) prop) != null) {
                addColumn(type.getAlias(), prop.getAlias(), Types.column((DynamicProperty) prop));
            }
        }
    }

    private static void addColumn(String table, String column, String definition) {
        Database.execute("alter table " + table + " add column if not exists " + column + " " + definition);
    }
}
