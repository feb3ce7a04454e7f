/*
 * Fallback handler for entities without a specific mapping; handle leaves the records unchanged.
 */
package kd.hdtc.hrdm.business.domain.specialscene.beforeMidTableOp.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdm.business.domain.specialscene.beforeMidTableOp.IBeforeMidTableOpHandler;

/** 默认入中间表前处理类
 *
 */
public class DefaultBeforeMidTableOpHandler implements IBeforeMidTableOpHandler {
    @Override
    public void handle(DynamicObject[] midDyns) {
        // do nothing
    }
}
