/*
 * Holds the shared state of one metadata conversion: the wrapped metadata of each related business
 * object keyed by entity name, the wrapped middle-table metadata and the middle-field definitions.
 * It also holds mutable sets that collect handled Ids, ignored nodes and main-table columns to
 * drop. The constructor builds every wrapper eagerly, so all parsing and mapping is done before
 * any getter is used.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.info;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.hdtc.hrdm.business.domain.midtable.middle.MidField;
import kd.hdtc.hrdm.business.domain.midtable.middle.table.TableInfoHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 元信息转化context
 *
 */
public class MetaInfoContext {

    private Map<String, BizObjectMetaItemInfo> relationMetaInfoMap = new HashMap<>();

    private NewMetaItemInfo midNewMeta;

    private Map<String, MidField> midFieldMap;

    private Set<String> handleIdSet = Sets.newHashSet();

    private Set<String> ignoreNodeSet = Sets.newHashSet();

    private Set<String> dropMainTableColumnSet = Sets.newHashSet();

    private TableInfoHelper tableInfoHelper = new TableInfoHelper();

    /**
     * Each entry of bizObjectMetaMap is wrapped under the same key, so getBizObjectMeta returns
     * null for an entity name that was not passed in.
     */
    public MetaInfoContext(Map<String, Map<String, Object>> bizObjectMetaMap, Map<String, Object> midNewMeta,
        Map<String, MidField> midFieldMap) {
        bizObjectMetaMap.keySet().forEach(key -> {
            relationMetaInfoMap.put(key, new BizObjectMetaItemInfo(bizObjectMetaMap.get(key)));
        });
        this.midNewMeta = new NewMetaItemInfo(midNewMeta);
        this.midFieldMap = midFieldMap;
    }

    public BizObjectMetaItemInfo getBizObjectMeta(String entityName) {
        return relationMetaInfoMap.get(entityName);
    }

    public NewMetaItemInfo getMidNewMeta() {
        return midNewMeta;
    }

    public Map<String, MidField> getMidFieldMap() {
        return midFieldMap;
    }

    public Map<String, BizObjectMetaItemInfo> getRelationMetaInfoMap() {
        return relationMetaInfoMap;
    }

    /**
     * Returns true only when the field map exists, holds the node, and that field has a non-null
     * name property; a miss at any step gives false.
     */
    public boolean checkBasedataNumber(String node) {
        return Optional.ofNullable(getMidFieldMap()).map(it -> it.get(node)).map(MidField::getNameProp).isPresent();
    }
    public boolean isMulBasedata(String node) {
        return Optional.ofNullable(getMidFieldMap()).map(it -> it.get(node)).map(MidField::isMulBasedata).orElse(Boolean.FALSE);
    }

    /**
     * Returns the live set, so Ids added by callers stay recorded in this context.
     */
    public Set<String> getHandleIdSet() {
        return handleIdSet;
    }

    public TableInfoHelper getTableInfoHelper() {
        return tableInfoHelper;
    }

    /**
     * Null or empty nodes are never recorded.
     */
    public void addIgnoreNodeSet(String node) {
        if (HRStringUtils.isNotEmpty(node)) {
            ignoreNodeSet.add(node);
        }
    }

    public boolean containsIgnoreNode(String node) {
        return ignoreNodeSet.contains(node);
    }

    /**
     * Returns an immutable copy, so later additions do not show in it and callers cannot change
     * the stored set through it.
     */
    public Set<String> getIgnoreNodeSet() {
        return ImmutableSet.copyOf(ignoreNodeSet);
    }

    public void addDropMainTableColumnSet(String column) {
        dropMainTableColumnSet.add(column);
    }

    public Set<String> getDropMainTableColumnSet() {
        return dropMainTableColumnSet;
    }
}
