/*
 * Marks the middle meta context as developer metadata. handle writes a fixed Isv value into the
 * nested formmeta map and sets isDeveloper, changing the shared context in place and also
 * returning it.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.handle;

import java.util.Map;

import kd.hdtc.hrdm.business.domain.midtable.middle.info.MetaInfoContext;

public class IsvInfoHandle {
    /**
     * 设置表单元数据的Isv并标记为开发者
     *
     * @param metaInfoContext metaInfoContext
     */
    public Map<String, Object> handle(MetaInfoContext metaInfoContext) {
        Map<String, Object> metaContext = metaInfoContext.getMidNewMeta().getMetaContext();
        Map<String, Object> formmetaMap = (Map<String, Object>)metaInfoContext.getMidNewMeta().getMetaContext().get("formmeta");
        formmetaMap.put("Isv", "kingdee");
        metaContext.put("isDeveloper", true);
        return metaContext;
    }
}
