/*
 * Binds the handle to the UI item list. Adding nodes does nothing and returns this, while removal
 * keeps the AbstractNodeHandle behaviour.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.handle;

import java.util.List;

import kd.hdtc.hrdm.business.domain.midtable.middle.info.MetaInfoContext;

public class UiNodeHandle extends AbstractNodeHandle {
    public UiNodeHandle(MetaInfoContext metaInfoContext) {
        super(metaInfoContext);
        this.itemList = metaInfoContext.getMidNewMeta().getUiItemList();
    }

    /**
     * 表单布局不处理
     */
    @Override
    public NodeHandle addNode(List<String> nodeList) {
        return this;
    }
}
