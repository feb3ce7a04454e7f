/*
 * Last step of the chain: after the inner conversions, a bill number field type becomes a text
 * field under both type keys.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.convert;

import java.util.Map;

/**
 * bill no convert
 */
public class BillNoFieldConvert extends MetaNodeConvertDecorator {

    private static String BILL_NO_FIELD = "BillNoField";

    public BillNoFieldConvert(AbstractMetaNodeConvert metaNodeConvert) {
        super(metaNodeConvert);
    }

    @Override
    public Map<String, Object> convert() {
        super.convert();
        this.tryChangeTypeToTextField(BILL_NO_FIELD);
        return getNodeMap();
    }
}
