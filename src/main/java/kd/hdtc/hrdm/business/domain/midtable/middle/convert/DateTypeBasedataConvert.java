/*
 * After the inner conversions, turns the create-date and modify-date field types into
 * DateTimeField.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.convert;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import kd.hdtc.hrdm.business.domain.midtable.middle.MetaNodeConstants;

public class DateTypeBasedataConvert extends MetaNodeConvertDecorator {
    private final static List<String> SRC_TEXT_FIELD_LIST = ImmutableList.of("CreateDateField", "ModifyDateField");
    private final static String TARGET_TYPE = "DateTimeField";

    public DateTypeBasedataConvert(AbstractMetaNodeConvert convert) {
        super(convert);
    }

    @Override
    public Map<String, Object> convert() {
        super.convert();
        // Tries every pair of source type and type key from TYPE_LIST; only keys whose value
        // matches exactly are changed.
        SRC_TEXT_FIELD_LIST.forEach(
                src -> MetaNodeConstants.TYPE_LIST.forEach(type -> this.tryChangeType(src, type, TARGET_TYPE)));
        return getNodeMap();
    }


}
