/*
 * Runs the SYNCBIZ step through the shared distribute-task base handler. It differs only in the
 * SYNCBIZ status list, operate type and descriptions it supplies.
 */
package kd.hdtc.hrdm.business.service.handle;

import kd.bos.dataentity.resource.ResManager;
import kd.hdtc.hrdm.common.enums.OperateEnum;

public class SyncBizTablePageHandle extends AbstractInitPageDistributeTaskHandle {
    public SyncBizTablePageHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
        // Replaces whatever status list the shared info held, including the INITCHECK list when
        // InitValidatePageHandle chains here.
        handleInfo.setHandleStatusList(OperateEnum.SYNCBIZ.getHandleStatusList());
    }

    @Override
    protected String getNeedHandleDesc() {
        return ResManager.loadKDString("数据清洗成功和业务校验成功", "SyncBizTablePageHandle_0", "hdtc-hrdm-business");
    }

    @Override
    protected String getOperateType() {
        return OperateEnum.SYNCBIZ.getOperateType();
    }

    @Override
    protected String getHandleDesc() {
        return OperateEnum.SYNCBIZ.getOpName();
    }

    @Override
    protected OperateEnum getOperateEnum() {
        return OperateEnum.SYNCBIZ;
    }
}
