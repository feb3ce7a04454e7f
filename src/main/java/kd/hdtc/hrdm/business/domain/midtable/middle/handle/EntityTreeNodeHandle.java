/*
 * Handles the entity tree list, resolving nodes against the business object's tree metadata and
 * relying on the base class for everything else.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.handle;

import java.util.Map;

import kd.hdtc.hrdm.business.domain.midtable.middle.info.BizObjectMetaItemInfo;
import kd.hdtc.hrdm.business.domain.midtable.middle.info.MetaInfoContext;

/**
 * entity treeList handle
 */
public class EntityTreeNodeHandle extends AbstractNodeHandle {

    public EntityTreeNodeHandle(MetaInfoContext metaInfoContext) {
        super(metaInfoContext);
        this.itemList = metaInfoContext.getMidNewMeta().getEntityTreeList();
    }

    @Override
    protected Map<String, Object> getMetaMapping(BizObjectMetaItemInfo relBizObjMeta) {
        // Base hooks stay in place, so tree nodes get no FieldName check and only their Key
        // rewritten.
        return relBizObjMeta.getEntityTreeMapping();
    }
}
