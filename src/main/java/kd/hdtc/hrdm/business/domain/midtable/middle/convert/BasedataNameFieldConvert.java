/*
 * Runs the inner conversions first, then rewrites a multi-language text field to a plain text
 * field when the context says this field's type must change.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.convert;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdm.business.domain.midtable.middle.MetaNodeConstants;

/**
 * basedata name field convert
 * 字段需要修改类型时，将多语言文本字段改为文本字段
 */
public class BasedataNameFieldConvert extends MetaNodeConvertDecorator {
    private static Log LOG = LogFactory.getLog(BasedataNameFieldConvert.class);

    public BasedataNameFieldConvert(AbstractMetaNodeConvert convert) {
        super(convert);
    }

    @Override
    public Map<String, Object> convert() {
        super.convert();
        // Sees the map as already changed by the earlier decorators, so only a type that is still
        // the multi-language text field at this point gets rewritten.
        if (getMetaInfoContext().getMidFieldMap().get(getNumber()).needModifyFieldType()) {
            tryChangeType(MetaNodeConstants.MULI_LANG_TEXT_FIELD, "_Type_", MetaNodeConstants.TEXT_FIELD);
            tryChangeType(MetaNodeConstants.MULI_LANG_TEXT_FIELD, "Type", MetaNodeConstants.TEXT_FIELD);
        }
        return getNodeMap();
    }

}
