/*
 * Sets up the page-distribution handler for the business-check (BIZCHECK) operation. The
 * constructor narrows the shared handle info to that operation's handle statuses. The overrides
 * give the superclass the BIZCHECK type, name and enum, plus the success text it reports.
 */
package kd.hdtc.hrdm.business.service.handle;

import kd.bos.dataentity.resource.ResManager;
import kd.hdtc.hrdm.common.enums.OperateEnum;

public class BizValidatePageHandle extends AbstractInitPageDistributeTaskHandle {

    public BizValidatePageHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
        handleInfo.setHandleStatusList(OperateEnum.BIZCHECK.getHandleStatusList());
    }

    @Override
    protected String getNeedHandleDesc() {
        return ResManager.loadKDString("数据清洗成功", "BizValidatePageHandle_0", "hdtc-hrdm-business");
    }

    @Override
    protected String getOperateType() {
        return OperateEnum.BIZCHECK.getOperateType();
    }

    @Override
    protected String getHandleDesc() {
        return OperateEnum.BIZCHECK.getOpName();
    }

    @Override
    protected OperateEnum getOperateEnum() {
        return OperateEnum.BIZCHECK;
    }
}
