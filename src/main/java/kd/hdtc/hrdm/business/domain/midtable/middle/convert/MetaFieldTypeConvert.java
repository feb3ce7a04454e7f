/*
 * After the inner conversions, turns amount fields into decimal fields and sets their precision
 * and scale.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.convert;

import java.util.Map;

public class MetaFieldTypeConvert extends MetaNodeConvertDecorator {

    public MetaFieldTypeConvert(AbstractMetaNodeConvert convert) {
        super(convert);
    }

    @Override
    public Map<String, Object> convert() {
        super.convert();

        // Precision is set only when the "_Type_" key matched: 19/4 if the node has
        // "AmountPrecisionType", otherwise 23/10.
        if (this.tryChangeType("AmountField", "_Type_", "DecimalField")) {
            if (getNodeMap().containsKey("AmountPrecisionType")) {
                getNodeMap().put("Precision", 19);
                getNodeMap().put("Scale", 4);
            } else {
                getNodeMap().put("Precision", 23);
                getNodeMap().put("Scale", 10);
            }
        }
        // A match on the "Type" key changes only the type and leaves precision and scale
        // untouched.
        this.tryChangeType("AmountField", "Type", "DecimalField");
        return getNodeMap();
    }
}
