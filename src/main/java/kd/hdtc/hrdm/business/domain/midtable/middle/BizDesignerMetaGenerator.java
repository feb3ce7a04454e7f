/*
 * Builds designer metadata for a main entity and the entity types that MetadataUtils relates to
 * it. The constructor resolves the entity type list once. generate merges, for each type, the
 * Items of the entitytree, formmeta and entitymeta nodes of that type's extension designer
 * metadata into one DesignerMeta, then turns it into a plain map through JSON. generateAllMap
 * instead returns each type's extension metadata separately, keyed by entity name.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdm.business.domain.midtable.middle.util.MetadataUtils;
import kd.hr.hbp.common.util.HRJSONUtils;

/**
 * BizDesignerMetaGenerator
 *
 */
public class BizDesignerMetaGenerator {
    private static final Log LOG = LogFactory.getLog(BizDesignerMetaGenerator.class);

    private String number;

    private List<MainEntityType> entityTypeList = new ArrayList<>();

    /**
     * generate appends to these node lists and never clears them, so a second call on the same
     * instance adds every item again.
     */
    private DesignerMeta designerMeta = new DesignerMeta();

    public BizDesignerMetaGenerator(String mainEntityNumber) {
        this.number = mainEntityNumber;
        initEntityTypeList();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> generate() {
        entityTypeList.forEach(this::addDesignerMetaInfo);
        try {
            // The JSON round trip turns the DesignerMeta graph into nested maps, with one key per
            // node getter; each node's list appears under Items because of the annotation on Node.
            String jsonStr = HRJSONUtils.toString(designerMeta);
            return (Map<String, Object>) HRJSONUtils.cast(jsonStr, Map.class);
        } catch (IOException e) {
            LOG.error("json convert error", e);
            // The IOException is logged and rethrown as a KDBizException carrying its message.
            throw new KDBizException("jsoNewMetaItemInfon convert error, " + e.getMessage());
        }
    }

    public Map<String, Map<String, Object>> generateAllMap() {
        Map<String, Map<String, Object>> map = Maps.newHashMap();
        // This leaves designerMeta untouched; if two types share a name, the later one overwrites
        // the earlier entry.
        entityTypeList.forEach(entityType -> map.put(entityType.getName(), getExtDesignerMeta(entityType.getName())));
        return map;
    }

    private void addDesignerMetaInfo(MainEntityType entityType) {
        Map<String, Object> designerMetadataMap = getExtDesignerMeta(entityType.getName());

        designerMeta.entitytree.items.addAll(getItems(designerMetadataMap, MetaNodeConstants.NODE_ENTITYTREE));
        designerMeta.formmeta.items.addAll(getItems(designerMetadataMap, MetaNodeConstants.NODE_FORMMETA));
        designerMeta.entitymeta.items.addAll(getItems(designerMetadataMap, MetaNodeConstants.NODE_ENTITYMETA));
    }

    private Map<String, Object> getExtDesignerMeta(String number) {
        // The extension metadata number is derived from the entity name, and only that extension's
        // designer metadata is read.
        String extMetaNumber = MetadataUtils.getExtMetaNumber(number);
        return MetadataUtils.getDesignerMetadata(extMetaNumber);
    }

    @SuppressWarnings("unchecked")
    private Collection<? extends Map<String, Object>> getItems(Map<String, Object> designerMetadataMap, String nodeName) {
        // Any missing level (null metadata, an absent node or an absent Items entry) yields an
        // empty list, so that type contributes nothing.
        return Optional.ofNullable(designerMetadataMap)
                .map(it -> (Map<String, Object>) it.get(nodeName))
                .map(it -> (Collection<? extends Map<String, Object>>) it.get(MetaNodeConstants.NODE_ITEMS))
                .orElseGet(ArrayList::new);
    }

    private void initEntityTypeList() {
        this.entityTypeList = MetadataUtils.getEntityTypeList(this.number);
    }

    /**
     * Serialised through its getters, giving one key per node, each holding an Items list.
     */
    private static class DesignerMeta {
        private Node entitytree = new Node();
        private Node formmeta = new Node();
        private Node entitymeta = new Node();
        private Node ui = new Node();

        public Node getEntitytree() {
            return entitytree;
        }

        public void setEntitytree(Node entitytree) {
            this.entitytree = entitytree;
        }

        public Node getFormmeta() {
            return formmeta;
        }

        public void setFormmeta(Node formmeta) {
            this.formmeta = formmeta;
        }

        public Node getEntitymeta() {
            return entitymeta;
        }

        public void setEntitymeta(Node entitymeta) {
            this.entitymeta = entitymeta;
        }

        public Node getUi() {
            return ui;
        }

        public void setUi(Node ui) {
            this.ui = ui;
        }
    }

    private static class Node {
        @JsonProperty("Items")
        private List<Map<String, Object>> items = new ArrayList<>();

        public List<Map<String, Object>> getItems() {
            return items;
        }
    }
}
