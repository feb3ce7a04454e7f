/*
 * Base for the node conversion chain: it holds a field's meta node map and the shared
 * MetaInfoContext, and gives decorators helpers that rewrite type values in the map. It also
 * resolves a node's field number, which decorators use to look up that field's settings in the
 * context.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.convert;

import java.util.Map;

import kd.hdtc.hrdm.business.domain.midtable.middle.MetaNodeConstants;
import kd.hdtc.hrdm.business.domain.midtable.middle.info.MetaInfoContext;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc: abstract class respond to convert field type
 */
public abstract class AbstractMetaNodeConvert implements IMetaNodeConvert {

    private Map<String, Object> nodeMap;
    private MetaInfoContext metaInfoContext;

    protected AbstractMetaNodeConvert(Map<String, Object> nodeMap, MetaInfoContext metaInfoContext) {
        this.nodeMap = nodeMap;
        this.metaInfoContext = metaInfoContext;
    }

    public Map<String, Object> getNodeMap() {
        return nodeMap;
    }

    public void setNodeMap(Map<String, Object> nodeMap) {
        this.nodeMap = nodeMap;
    }

    public MetaInfoContext getMetaInfoContext() {
        return metaInfoContext;
    }

    /**
     * Node maps can carry the type under either "_Type_" or "Type", so both keys are checked.
     */
    protected void tryChangeTypeToTextField(String originType) {
        this.tryChangeType(originType, "_Type_");
        this.tryChangeType(originType, "Type");
    }

    protected void tryChangeType(String originType, String typeKey) {
        tryChangeType(originType, typeKey, MetaNodeConstants.TEXT_FIELD);
    }

    /**
     * The value is replaced only on an exact match with originType; the return value tells the
     * caller whether a change happened, and absent keys are left alone.
     */
    protected boolean tryChangeType(String originType, String typeKey, String tarType) {
        if (originType.equals(getNodeMap().get(typeKey))) {
            getNodeMap().put(typeKey, tarType);
            return true;
        }
        return false;
    }

    /**
     * Prefers the node's "Key", mapped through midFieldMap to its alias; with an empty Key it
     * falls back to resolving the node's "Id" through the new meta.
     */
    protected String getNumber() {
        String key = (String) getNodeMap().get("Key");
        if (HRStringUtils.isNotEmpty(key)) {
            return getMetaInfoContext().getMidFieldMap().get(key).getNumberAlias();
        }
        String id = (String) getNodeMap().get("Id");
        return getMetaInfoContext().getMidNewMeta().getNumberById(id);
    }
}
