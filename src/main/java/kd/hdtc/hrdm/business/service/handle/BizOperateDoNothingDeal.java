/*
 * Stands in for the real operation on a task's mid-table rows. It loads the rows listed in the
 * task info and, when a historical version is being imported, keeps only the rows returned by the
 * related-data check. It marks every remaining row with the operation's success status and saves
 * them, without running the operation itself. It then finishes its own exec task and, if that
 * completes the parent task, runs the finish-all process. All state comes from fields inherited
 * from BizOperatCoreDeal.
 */
package kd.hdtc.hrdm.business.service.handle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdm.business.service.awake.FinishAllProcess;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 跳过实际操作，仅将中间表数据状态置为操作成功状态，并完成执行任务
 */
public class BizOperateDoNothingDeal extends BizOperatCoreDeal {
    private static Log LOG = LogFactory.getLog(BizOperateDoNothingDeal.class);

    public BizOperateDoNothingDeal(DynamicObject execTask, boolean updateRetryTimes, OperateEnum operate) {
        super(execTask, updateRetryTimes, operate);
    }

    @Override
    public boolean handle() {
        List<Long> midTblIdList = taskInfo.getMidTblIdList();
        DynamicObject[] midDys = BusinessDataServiceHelper.load(midTableNumber,
            HrdmDynamicObjectUtils.getFieldByPage(midTableNumber),
            new QFilter("id", "in", midTblIdList).toArray());
        // 导入历史版本时先做关联数据校验
        if (HRStringUtils.equalsAny(taskInfo.getImportHisVersion(), "1", "2")) {
            // The returned array replaces the loaded one, so only the rows it hands back are
            // marked and saved below.
            midDys = validateRelatedErr(midDys, operate);
        }
        for (DynamicObject midTblDyc : midDys) {
            // 变更中间表状态为操作成功状态
            midTblDyc.set("initstatus", operate.getSuccessStatus());
        }
        new HRBaseServiceHelper(midTableNumber).save(midDys);
        // Rows are saved before the exec task is marked finished, so a finished task always has
        // its rows in the success status.
        execTaskDomainService.finishTaskStatus(execTaskId);
        // 尝试完成父任务，若父任务已完成，则触发后置处理
        boolean finishParentTask = execTaskDomainService.tryFinishParentTask(execTaskId, execTask);
        if (finishParentTask) {
            new FinishAllProcess(execTask).handle();
        }
        // Always returns true, so in CurAndHisSerialDeal.parallelHandle this deal never makes a
        // batch count as failed.
        return true;
    }

}
