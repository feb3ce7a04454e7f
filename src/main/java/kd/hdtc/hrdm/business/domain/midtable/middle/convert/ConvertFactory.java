/*
 * Builds the fixed conversion chain that one meta node map passes through; each layer runs the
 * layer it wraps before applying its own change.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.convert;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.hdtc.hrdm.business.domain.midtable.middle.info.MetaInfoContext;

/**
 * Builds the chain of decorators applied to a meta node.
 */
public class ConvertFactory {

    private ConvertFactory() {
    }

    /**
     * The innermost layer runs first: copy, then multi-basedata, date, basedata-name, amount and
     * finally bill-number. For example, a TextField on a multi-basedata field is already
     * LargeTextField before any later layer sees it.
     */
    public static IMetaNodeConvert getConvert(Map<String, Object> map, MetaInfoContext metaInfoContext) {
        MulBasedataFieldConvert mulBasedataFieldConvert = new MulBasedataFieldConvert(getDefalutConvert(map, metaInfoContext));
        DateTypeBasedataConvert dateTypeBasedataConvert = new DateTypeBasedataConvert(mulBasedataFieldConvert);
        BasedataNameFieldConvert basedataNameFieldConvert = new BasedataNameFieldConvert(dateTypeBasedataConvert);
        MetaFieldTypeConvert metaFieldTypeConvert = new MetaFieldTypeConvert(basedataNameFieldConvert);
        return new BillNoFieldConvert(metaFieldTypeConvert);
    }

    /**
     * Returns a LinkedHashMap copy, so the type rewrites done by later layers change the copy and
     * leave the caller's map as it was.
     */
    public static AbstractMetaNodeConvert getDefalutConvert(Map<String, Object> map, MetaInfoContext metaInfoContext) {
        return new AbstractMetaNodeConvert(map, metaInfoContext) {
            @Override
            public Map<String, Object> convert() {
                return new LinkedHashMap<>(map);
            }
        };
    }
}
