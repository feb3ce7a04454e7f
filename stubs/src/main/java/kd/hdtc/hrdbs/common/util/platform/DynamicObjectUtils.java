// Stand-in for a sibling-module API.
package kd.hdtc.hrdbs.common.util.platform;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObjectUtils {

    /** The text of a big-text field: its "_tag" part, else the field itself; "" when both are empty. */
    public static String getBigText(DynamicObject obj, String field) {
        String tag = obj.containsProperty(field + "_tag") ? obj.getString(field + "_tag") : null;
        if (tag != null && !tag.isEmpty()) {
            return tag;
        }
        String text = obj.getString(field);
        return text == null ? "" : text;
    }

    /** Copies the properties both objects have (the id, entries and multi-references included). */
    public static void copy(DynamicObject src, DynamicObject dst) {
        for (IDataEntityProperty prop : dst.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            if (!src.containsProperty(name)) {
                continue;
            }
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject srcRow : src.getDynamicObjectCollection(name)) {
                    copy(srcRow, rows.addNew());
                }
                dst.mark(name);
            } else if (prop instanceof MulBasedataProp) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                src.getDynamicObjectCollection(name).forEach(row -> rows.add(row));
                dst.set(name, rows);
            } else if (prop instanceof BasedataProp) {
                dst.set(name, src.getRefId(name));
            } else if (src.get(name) instanceof LocaleString) {
                OrmLocaleValue text = new OrmLocaleValue();
                text.putAll((LocaleString) src.get(name));
                dst.set(name, text);
            } else {
                dst.set(name, src.get(name));
            }
        }
    }
}
