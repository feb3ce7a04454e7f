/*
 * Base for handlers that edit a list of meta item maps, removing nodes by field number and adding
 * the converted metadata for new ones. Adding looks up the field's source business object, takes
 * the node map by property id from a subclass-given mapping, rewrites its key and names, and then
 * runs it through the conversion chain and masking. Nodes that cannot be resolved are put in the
 * context's ignore set, and each handler class, node and id combination is handled only once per
 * context.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.handle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdm.business.domain.midtable.middle.MidField;
import kd.hdtc.hrdm.business.domain.midtable.middle.convert.ConvertFactory;
import kd.hdtc.hrdm.business.domain.midtable.middle.info.BizObjectMetaItemInfo;
import kd.hdtc.hrdm.business.domain.midtable.middle.info.MetaInfoContext;
import kd.hdtc.hrdm.business.domain.midtable.middle.util.MaskUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public abstract class AbstractNodeHandle implements NodeHandle {
    private final static Log LOG = LogFactory.getLog(AbstractNodeHandle.class);

    /**
     * Subclasses assign this in their constructors; both removeNode and addNode change it in
     * place.
     */
    protected List<Map<String, Object>> itemList;

    private MetaInfoContext metaInfoContext;

    protected AbstractNodeHandle(MetaInfoContext metaInfoContext) {
        this.metaInfoContext = metaInfoContext;
    }

    @Override
    public NodeHandle removeNode(List<String> nodeList) {
        nodeList.forEach(this::removeItemNode);
        return this;
    }

    private void removeItemNode(String node) {
        // Removal goes through the iterator so that entries can be dropped while looping over the
        // list.
        Iterator<Map<String, Object>> it = getItemList().iterator();
        while (it.hasNext()) {
            Map<String, Object> map = it.next();
            if (isRemoveNode(node, map)) {
                it.remove();
            }
        }
    }

    protected boolean isRemoveNode(String node, Map<String, Object> map) {
        String id = getMetaInfoContext().getMidNewMeta().getNumberIdMapping().get(node);
        if (HRStringUtils.isEmpty(id)) {
            return false;
        }
        return id.equals(map.get("Id"));
    }

    public List<Map<String, Object>> getItemList() {
        return itemList;
    }

    public MetaInfoContext getMetaInfoContext() {
        return metaInfoContext;
    }

    @Override
    public NodeHandle addNode(List<String> nodeList) {
        nodeList.forEach(this::addMetaNode);
        return this;
    }

    private void addMetaNode(String node) {
        // add field
        Map<String, Object> metaItem = getMetaItem(node);
        if (metaItem != null) {
            this.getItemList().add(metaItem);
        }
    }

    /**
     * "Id" is set to the new meta's id before conversion, so the converted copy carries it;
     * masking runs last, on the final map.
     */
    protected Map<String, Object> getMetaItem(String node) {
        Map<String, Object> nodeMeta = getNodeMetaMap(node);
        if (nodeMeta == null) {
            return null;
        }
        nodeMeta.put("Id", getMetaInfoContext().getMidNewMeta().getIdByNumber(node));
        nodeMeta = ConvertFactory.getConvert(nodeMeta, this.getMetaInfoContext()).convert();
        MaskUtils.maskItem(nodeMeta);
        return nodeMeta;
    }

    protected boolean checkBasedataNumber(String node) {
        return getMetaInfoContext().checkBasedataNumber(node);
    }

    protected BizObjectMetaItemInfo getRelBizObjMeta(MidField midField) {
        // For basedata fields, the related basedata's metadata is used when available, with a
        // fallback to the field's own entity.
        if (this.checkBasedataNumber(midField.getNumberAlias())) {
            BizObjectMetaItemInfo bizObjectMetaItemInfo =
                    getMetaInfoContext().getBizObjectMeta(midField.getRelationBasedataNumber());
            if (bizObjectMetaItemInfo != null) {
                return bizObjectMetaItemInfo;
            }
        }
        return getMetaInfoContext().getBizObjectMeta(midField.getOwnEntityNumber());
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> getNodeMetaMap(String node) {
        // skip nodes marked as ignored
        if (getMetaInfoContext().containsIgnoreNode(node)) {
            return null;
        }
        MidField midField = getMetaInfoContext().getMidFieldMap().get(node);
        BizObjectMetaItemInfo relBizObjMeta = this.getRelBizObjMeta(midField);
        Map<String, Object> metaMapping = getMetaMapping(relBizObjMeta);
        if (this.checkBasedataNumber(node)) {
            // Basedata fields are resolved through the property named by numberProp on the related
            // object, not through the field number.
            String id = relBizObjMeta.getNumberIdMapping().get(midField.getNumberProp());
            // A repeat of the same handler, node and id returns null, so the same item is not
            // added twice.
            if (addHandleIdSet(node, id)) {
                return null;
            }
            Map<String, Object> propMap = (Map<String, Object>) metaMapping.get(id);
            // id not exist
            if (propMap == null) {
                getMetaInfoContext().addIgnoreNodeSet(node);
                LOG.info("basedate propMap is null, node: {}, midfield: {}", node, midField);
                return null;
            }
            // change key value
            propMap.computeIfPresent("Key", (k, v) -> midField.getNumberAlias());
            // Name becomes field name, a dot, then nameProp.
            propMap.computeIfPresent("Name", (k, v) -> midField.getName() + "." + midField.getNameProp());
            // For example, alias "dept" with numberProp "number" gives "fhdeptu"; any other
            // numberProp gives "fhdepta".
            propMap.computeIfPresent("FieldName", (k, v) -> "fh" + midField.getNumberAlias() + ("number".equals(midField.getNumberProp()) ? "u" : "a"));
            this.addColumnInfo(propMap, relBizObjMeta, midField);
            return propMap;
        } else {
            // Non-basedata fields are resolved by the field's own number.
            String id = relBizObjMeta.getNumberIdMapping().get(midField.getNumber());
            if (addHandleIdSet(node, id)) {
                return null;
            }
            Map<String, Object> nodeMap = (Map<String, Object>) metaMapping.get(id);
            // A subclass hook may fill in a missing FieldName or return null to reject the node.
            nodeMap = getNodeMapAndCheckFieldNameExists(nodeMap, node);
            // field not exist
            if (nodeMap == null) {
                getMetaInfoContext().addIgnoreNodeSet(node);
                LOG.info("basedate propMap is null, node: {}, midfield: {}", node, midField);
                return null;
            }
            this.addColumnInfo(nodeMap, relBizObjMeta, midField);
            return nodeMap;
        }
    }

    private boolean addHandleIdSet(String node, String id) {
        // The key joins the simple class name, node and id, so different handler classes track the
        // same node separately.
        String handleKey = this.getClass().getSimpleName() + node + id;
        if (getMetaInfoContext().getHandleIdSet().contains(handleKey)) {
            return true;
        }
        getMetaInfoContext().getHandleIdSet().add(handleKey);
        return false;
    }

    /**
     * 检查nodeMap的fieldName是否为空，否则添加
     * 为空则返回null
     */
    protected Map<String, Object> getNodeMapAndCheckFieldNameExists(Map<String, Object> nodeMap, String node) {
        // The default does no check and returns the map as given.
        return nodeMap;
    }

    protected void addColumnInfo(Map<String, Object> nodeMap, BizObjectMetaItemInfo relBizObjMeta, MidField midField) {
        // Only an existing "Key" is rewritten to the alias; a map without Key is left as it is.
        nodeMap.computeIfPresent("Key", (k, v) -> midField.getNumberAlias());
    }

    protected Map<String, Object> getMetaMapping(BizObjectMetaItemInfo relBizObjMeta) {
        // The default mapping is empty, so every lookup misses and the node is ignored unless a
        // subclass overrides this.
        return new HashMap<>();
    }
}
