/*
 * Builds form-level metadata items for a middle-table object. The constructor binds the handle to
 * the form meta item list of the new middle meta, and the inherited add and remove logic works on
 * that list. It uses the form mapping of the related business object, and each item the superclass
 * produces is tagged with the middle meta's parent id.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.handle;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdm.business.domain.midtable.middle.info.BizObjectMetaItemInfo;
import kd.hdtc.hrdm.business.domain.midtable.middle.info.MetaInfoContext;

public class FormMetaNodeHandle extends AbstractNodeHandle {
    private static final Log LOG = LogFactory.getLog(FormMetaNodeHandle.class);

    public FormMetaNodeHandle(MetaInfoContext metaInfoContext) {
        super(metaInfoContext);
        this.itemList = metaInfoContext.getMidNewMeta().getFormMetaItemList();
    }

    /**
     * ParentId
     * 根据业务对象扩展字段metaItem map配置
     *
     * @param node 字段key
     */
    @Override
    protected Map<String, Object> getMetaItem(String node) {
        Map<String, Object> nodeMeta = super.getMetaItem(node);
        // A null from the superclass is passed back unchanged, without a ParentId.
        if (nodeMeta != null) {
            nodeMeta.put("ParentId", getMetaInfoContext().getMidNewMeta().getParentId());
        }
        return nodeMeta;
    }

    @Override
    protected Map<String, Object> getMetaMapping(BizObjectMetaItemInfo relBizObjMeta) {
        return relBizObjMeta.getFormMetaMapping();
    }
}
