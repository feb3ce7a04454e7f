/*
 * Wraps another converter: it shares that converter's node map and context and first replaces its
 * own map with the wrapped converter's result.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.convert;

import java.util.Map;

public class MetaNodeConvertDecorator extends AbstractMetaNodeConvert {

    private AbstractMetaNodeConvert convert;

    MetaNodeConvertDecorator(AbstractMetaNodeConvert convert) {
        super(convert.getNodeMap(), convert.getMetaInfoContext());
        this.convert = convert;
    }

    @Override
    public Map<String, Object> convert() {
        // Subclasses call this before their own edits, so their helpers act on the map returned
        // from the inner layers.
        this.setNodeMap(convert.convert());
        return getNodeMap();
    }
}
