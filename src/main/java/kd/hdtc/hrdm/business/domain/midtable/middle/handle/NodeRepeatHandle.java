/*
 * Renames FieldName values in the entity meta items so that none is fid and none is repeated.
 * handle first collects every FieldName into fieldSet, then renames fid items from suffix 2
 * upward, then renames every shared name from suffix 1 upward. Each new name is checked against
 * fieldSet and added to it, so it clashes with no earlier name.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.handle;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.hdtc.hrdm.business.domain.midtable.middle.info.MetaInfoContext;
import kd.hr.hbp.common.util.HRStringUtils;

public class NodeRepeatHandle {
    private List<Map<String, Object>> entityMetaItemList;

    private Map<String, String> fieldNameMap = Maps.newHashMap();

    private Set<String> fieldSet = Sets.newHashSet();

    private int index = 0;

    public NodeRepeatHandle(MetaInfoContext metaInfoContext) {
        this.entityMetaItemList = metaInfoContext.getMidNewMeta().getEntityMetaItemList();
    }

    public void handle() {
        modifyFieldNameRepeat();
    }

    /**
     * 重命名使用fid或重复的字段名
     */
    private void modifyFieldNameRepeat() {
        entityMetaItemList.forEach(entityMap -> {
            // Keyed by Key, so items that share a Key count only once when repeats are grouped
            // below.
            fieldNameMap.put((String)entityMap.get("Key"), (String)entityMap.get("FieldName"));
            fieldSet.add((String)entityMap.get("FieldName"));
        });
        // The groups are fixed before the fid pass. A repeated fid is therefore already renamed by
        // then, and its later pass matches no item.
        Map<String, List<String>> fieldListMap =
            fieldNameMap.keySet().stream().map(it -> fieldNameMap.get(it)).filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.groupingBy(Function.identity()));
        if (fieldSet.contains("fid")) {
            index = 2;
            doModify("fid", false);
        }
        fieldListMap.keySet().forEach(key -> {
            if (fieldListMap.get(key).size() > 1) {
                doModify(key, true);
            }
        });
    }

    private void doModify(String key, boolean reset) {
        if (reset) {
            // Every occurrence is renamed, including the first. Example: two name items, with
            // name1 already taken, become name2 and name3, because the field index stays 1 while
            // the local counter skips names already in fieldSet.
            index = 0;
        }
        entityMetaItemList.forEach(node -> {
            if (HRStringUtils.equals(node.get("FieldName"), key)) {
                node.put("FieldName", getFieldName(key));
            }
        });
    }

    private String getFieldName(String key) {
        if (index == 0) {
            index++;
        }
        return getFieldNameAndCheckExists(key, index);
    }

    private String getFieldNameAndCheckExists(String key, int index) {
        String fieldKey = key + index;
        while (true) {
            if (fieldSet.contains(fieldKey)) {
                index++;
                fieldKey = key + index;
                continue;
            }
            fieldSet.add(fieldKey);
            return fieldKey;
        }
    }

}
