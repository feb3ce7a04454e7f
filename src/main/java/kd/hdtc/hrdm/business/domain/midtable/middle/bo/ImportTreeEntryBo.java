/*
 * Builds a parent/child tree in memory from a flat collection of entry rows, where each row's
 * "pid" holds its parent's "id". The public constructor makes the instance itself the root, from
 * the row whose pid is 0, and creates a child node for every other row through the private
 * constructor. It then links each node to the node whose id equals its pid. Rows whose pid matches
 * no id stay unlinked and cannot be reached from the root.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.bo;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.exception.HRDBSBizException;

/**
 * Tree built from entry rows linked by id and pid; the row with pid 0 is the root.
 */
public class ImportTreeEntryBo {
    private static final Log LOG = LogFactory.getLog(ImportTreeEntryBo.class);
    private ImportTreeEntryBo parent;
    private List<ImportTreeEntryBo> childList = Lists.newArrayList();
    private DynamicObject dynamicObject;

    /**
     * A null collection only logs and returns, which leaves the root with no row and no children,
     * so callers can get a null from getDynamicObject.
     */
    public ImportTreeEntryBo(DynamicObjectCollection dynamicObjectCollection) {
        if (dynamicObjectCollection == null) {
            LOG.warn("entry is empty");
            return;
        }
        // findAny picks just one row when several have pid 0; the other pid-0 rows are left out of
        // the tree entirely.
        this.dynamicObject = dynamicObjectCollection.stream().filter(
                it -> it.getLong("pid") == 0L).findAny().orElse(null);

        if (this.dynamicObject == null) {
            throw new HRDBSBizException("can not find root node");
        }

        // Duplicate ids keep the first row, and LinkedHashMap keeps input order, so each childList
        // follows the order of the rows.
        Map<Long, ImportTreeEntryBo> idToNodeMap = dynamicObjectCollection.stream()
                .filter(it -> it.getLong("pid") != 0L)
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), ImportTreeEntryBo::new,
                        (o1, o2) -> o1, LinkedHashMap::new));
        // The root is added after the non-root rows, so a non-root row that shares the root's id
        // is replaced by the root.
        idToNodeMap.put(dynamicObject.getLong("id"), this);
        idToNodeMap.forEach((k, v) -> {
            Long parentId = v.dynamicObject.getLong("pid");
            if (parentId != null) {
                ImportTreeEntryBo parent = idToNodeMap.get(parentId);
                if (parent != null) {
                    parent.addChild(v);
                    v.parent = parent;
                }
            }
        });
    }

    private ImportTreeEntryBo(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    private void addChild(ImportTreeEntryBo child) {
        childList.add(child);
    }

    public List<ImportTreeEntryBo> getChildList() {
        return childList;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public ImportTreeEntryBo getParent() {
        return parent;
    }
}
