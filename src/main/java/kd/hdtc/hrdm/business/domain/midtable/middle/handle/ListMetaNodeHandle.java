/*
 * Generates list column entries for a middle-table list view. At construction it finds the highest
 * existing column Index and builds three lookups: captions by field key, range start keys to their
 * end keys, and field types from the entity tree. Before any add or remove, each range start key
 * in the request is followed by its end key, so both halves of a date or time range are handled
 * together. Each new column gets a fresh id, a key and an index above all existing ones.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.handle;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.list.SeqColumnType;
import kd.hdtc.hrdm.business.domain.midtable.middle.info.MetaInfoContext;
import kd.hr.hbp.common.util.HRStringUtils;

public class ListMetaNodeHandle extends AbstractNodeHandle {
    private static final String END_DATE_FIELD_KEY = "EndDateFieldKey";

    private static final String NAME = "Name";

    private static final String KEY = "Key";

    private static final String TYPE = "_Type_";

    private static final String TYPE_NO_UNDERLINE = "Type";

    /**
     * Maps a field key to its column caption; the end key of a range gets the end suffix and its
     * start key the start suffix.
     */
    private Map<String, String> keyNameMapping = new HashMap<>();

    /**
     * Maps a range start field key to its EndDateFieldKey.
     */
    private Map<String, String> startEndMapping = new HashMap<>();

    private Map<String, String> fieldTypeMapping = new HashMap<>();

    /**
     * Holds the highest Index seen; getMetaIndex raises it before each use, so the indexes it
     * hands out stay above all existing items.
     */
    private int maxIndex = 0;

    public ListMetaNodeHandle(MetaInfoContext metaInfoContext) {
        super(metaInfoContext);
        this.itemList = metaInfoContext.getMidNewMeta().getListMetaItemList();
        initMaxIndex();
        initKeyNameMapping();
    }

    private void initMaxIndex() {
        for (Map<String, Object> map : getItemList()) {
            // Items with no Index count as 0, so an empty list leaves maxIndex at 0.
            int index = map.get("Index") == null ? 0 : (int)map.get("Index");
            maxIndex = maxIndex < index ? index : maxIndex;
        }
    }

    private void initKeyNameMapping() {
        getMetaInfoContext().getMidNewMeta().getEntityMetaItemList().forEach(it -> {
            // Entity items must run first, because the startEndMapping built here decides below
            // whether a form item gets the start suffix.
            if (isDateRangeField(it)) {
                keyNameMapping.put(it.get(END_DATE_FIELD_KEY).toString(), it.get(NAME).toString() + getEndSuffix());
                startEndMapping.put(it.get(KEY).toString(), it.get(END_DATE_FIELD_KEY).toString());
            }
        });
        getMetaInfoContext().getMidNewMeta().getFormMetaItemList().forEach(it -> {
            if (startEndMapping.containsKey(it.get(KEY).toString())) {
                keyNameMapping.put((String)it.get(KEY), (String)it.get(NAME) + getStartSuffix());
            } else {
                keyNameMapping.put((String)it.get(KEY), (String)it.get(NAME));
            }
        });
        // Types come from each entity tree item's Type entry; getType reads them to choose a
        // numeric column.
        getMetaInfoContext().getMidNewMeta().getEntityTreeList()
            .forEach(it -> fieldTypeMapping.put((String)it.get(KEY), (String)it.get(TYPE_NO_UNDERLINE)));
    }

    private String getStartSuffix() {
        return ResManager.loadKDString(".开始", "ListMetaNodeHandle_0", "hdtc-hrdm-business");
    }

    private String getEndSuffix() {
        return ResManager.loadKDString(".结束", "ListMetaNodeHandle_1", "hdtc-hrdm-business");
    }

    @Override
    public NodeHandle removeNode(List<String> nodeList) {
        return super.removeNode(getNeedGenNodeList(nodeList));
    }

    private boolean isDateRangeField(Map<String, Object> map) {
        // Only the _Type_ entry is checked, so a map qualifies when that value is DateRangeField
        // or TimeRangeField.
        long count = map.entrySet().stream().filter(e -> HRStringUtils.equals(e.getKey(), TYPE))
            .filter(e -> HRStringUtils.equals(e.getValue().toString(), "DateRangeField")
                || HRStringUtils.equals(e.getValue().toString(), "TimeRangeField"))
            .count();
        if (count > 0) {
            return true;
        }
        return false;
    }

    @Override
    public NodeHandle addNode(List<String> nodeList) {
        // The mappings are rebuilt from the current meta before adding; entries are overwritten
        // but not cleared, so keys seen earlier stay.
        initKeyNameMapping();
        return super.addNode(getNeedGenNodeList(nodeList));
    }

    private List<String> getNeedGenNodeList(List<String> nodeList) {
        // The caller's list is copied and left unchanged. Example: with start s mapped to e, the
        // list a, s, b becomes a, s, e, b.
        List<String> needGenNodeList = Lists.newArrayList(nodeList);
        for (Map.Entry<String, String> entry : startEndMapping.entrySet()) {
            if (needGenNodeList.contains(entry.getKey())) {
                needGenNodeList.add(needGenNodeList.indexOf(entry.getKey()) + 1, entry.getValue());
            }
        }
        return needGenNodeList;
    }

    @Override
    protected boolean isRemoveNode(String node, Map<String, Object> map) {
        return node.equals(map.get("ListFieldId"));
    }

    @Override
    protected Map<String, Object> getMetaItem(String node) {
        // A key with no caption, meaning neither a form field nor a range end, gets no column.
        if (!keyNameMapping.containsKey(node)) {
            return null;
        }
        Map<String, Object> nodeMeta = new LinkedHashMap<>();
        nodeMeta.put("ParentId", "gridview");
        nodeMeta.put(TYPE, getType(node));
        nodeMeta.put(NAME, getNodeName(node));
        nodeMeta.put("Order", "NotOrder");
        nodeMeta.put("SeqColumnType", SeqColumnType.NotSeq.name());
        // getMetaIndex runs twice per item, here and again in getListKey. With maxIndex 5, the
        // item gets Index 6 and Key listcolumnap7, and maxIndex is left at 7.
        nodeMeta.put("Index", getMetaIndex());
        nodeMeta.put("ListFieldId", getFieldId(node));
        nodeMeta.put("ColumnOrderAndFilter", true);
        nodeMeta.put("Id", generateListId());
        nodeMeta.put(KEY, getListKey());
        addZeroShow(nodeMeta);
        return nodeMeta;
    }

    private void addZeroShow(Map<String, Object> nodeMeta) {
        if (HRStringUtils.equals(nodeMeta.get(TYPE).toString(), "DecimalListColumnAp")) {
            nodeMeta.put("ZeroShow", true);
        }
    }

    private String getType(String node) {
        // BigIntField, IntegerField and DecimalField give a decimal column, which addZeroShow then
        // marks to show zeros. All other types, and keys absent from the entity tree, give a plain
        // column.
        if (HRStringUtils.equalsAny(fieldTypeMapping.get(node),
            new String[] {"BigIntField", "IntegerField", "DecimalField"})) {
            return "DecimalListColumnAp";
        }
        return "ListColumnAp";
    }

    private String getListKey() {
        return "listcolumnap" + getMetaIndex();
    }

    private String generateListId() {
        return ID.genStringId();
    }

    private String getFieldId(String node) {
        return node;
    }

    private int getMetaIndex() {
        maxIndex++;
        return maxIndex;
    }

    private String getNodeName(String node) {
        return keyNameMapping.get(node);
    }
}
