/*
 * After the inner conversions, widens text and multi-language text types to the large text type
 * when the field is a multi-basedata field.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.convert;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

import kd.hdtc.hrdm.business.domain.midtable.middle.MetaNodeConstants;

public class MulBasedataFieldConvert extends MetaNodeConvertDecorator {

    private final static List<String> SRC_TEXT_FIELD_LIST = ImmutableList.of(MetaNodeConstants.TEXT_FIELD, MetaNodeConstants.MULI_LANG_TEXT_FIELD);

    public MulBasedataFieldConvert(AbstractMetaNodeConvert convert) {
        super(convert);
    }

    @Override
    public Map<String, Object> convert() {
        super.convert();
        // The decision is made per field, using the number from getNumber, and every source type
        // and key pair in TYPE_LIST is tried.
        if (getMetaInfoContext().isMulBasedata(this.getNumber())) {
            SRC_TEXT_FIELD_LIST.forEach(src ->
                    MetaNodeConstants.TYPE_LIST.forEach(type ->
                            this.tryChangeType(src, type, MetaNodeConstants.LARGE_TEXT_FIELD)
                    ));
         }
        return getNodeMap();
    }
}
