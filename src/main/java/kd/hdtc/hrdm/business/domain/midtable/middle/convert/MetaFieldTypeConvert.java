/*
 * After the inner conversions, turns amount fields into decimal fields and sets their precision
 * and scale.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.convert;

import java.util.Map;

import kd.hdtc.hrdm.business.domain.midtable.middle.MetaNodeConstants.FieldType;

public class MetaFieldTypeConvert extends MetaNodeConvertDecorator {

    public MetaFieldTypeConvert(AbstractMetaNodeConvert convert) {
        super(convert);
    }

    @Override
    public Map<String, Object> convert() {
        super.convert();

        // Precision is set only when the "_Type_" key matched: 19/4 if the node has
        // "AmountPrecisionType", otherwise 23/10.
        if (this.tryChangeType(FieldType.AMOUNT, "_Type_", FieldType.DECIMAL)) {
            if (getNodeMap().containsKey("AmountPrecisionType")) {
                getNodeMap().put(FieldType.PRECISION, 19);
                getNodeMap().put(FieldType.SCALE, 4);
            } else {
                getNodeMap().put(FieldType.PRECISION, 23);
                getNodeMap().put(FieldType.SCALE, 10);
            }
        }
        // A match on the "Type" key changes only the type and leaves precision and scale
        // untouched.
        this.tryChangeType(FieldType.AMOUNT, "Type", FieldType.DECIMAL);
        return getNodeMap();
    }
}
