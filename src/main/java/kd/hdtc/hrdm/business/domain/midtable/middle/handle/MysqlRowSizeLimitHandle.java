/*
 * Adjusts entity fields of type MuliLangTextField. handle sets each one's GL entry to false and,
 * when the field has a FieldName, records that column in the shared MetaInfoContext as one to drop
 * from the main table. The entity item maps are changed in place, so later steps that read the
 * same list see the new values.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.handle;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdm.business.domain.midtable.middle.info.MetaInfoContext;
import kd.hr.hbp.common.util.HRStringUtils;

public class MysqlRowSizeLimitHandle {
    private static Log LOG = LogFactory.getLog(MysqlRowSizeLimitHandle.class);

    private MetaInfoContext metaInfoContext;

    private List<Map<String, Object>> entityMetaItemList;

    public MysqlRowSizeLimitHandle(MetaInfoContext metaInfoContext) {
        this.metaInfoContext = metaInfoContext;
        this.entityMetaItemList = metaInfoContext.getMidNewMeta().getEntityMetaItemList();
    }

    public void handle() {
        for (Map<String, Object> nodeMap : entityMetaItemList) {
            // An item without _Type_ defaults to empty and is skipped.
            String type = (String)nodeMap.getOrDefault("_Type_", "");
            if ("MuliLangTextField".equals(type)) {
                nodeMap.put("GL", false);
                String column = (String)nodeMap.get("FieldName");
                // 删除主表字段
                if (HRStringUtils.isNotEmpty(column)) {
                    metaInfoContext.addDropMainTableColumnSet(column);
                }
            }
        }
    }
}
