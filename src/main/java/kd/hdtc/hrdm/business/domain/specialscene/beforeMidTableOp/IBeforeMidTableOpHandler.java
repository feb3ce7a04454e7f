package kd.hdtc.hrdm.business.domain.specialscene.beforeMidTableOp;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务表单入中间表前动态对象处理接口
 */
public interface IBeforeMidTableOpHandler {


    /**
     * 处理动态对象
     * @param midDyns 动态对象
     */
    void handle(DynamicObject[] midDyns);
}
