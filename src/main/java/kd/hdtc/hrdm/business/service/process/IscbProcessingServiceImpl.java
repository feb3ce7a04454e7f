/*
 * Answers progress for trigger-schema detail rows (operation "A") by asking the ISC data copy
 * service for its execution state, and hands every other operation to the wrapped service. The
 * task's "diresultnumber" names the data integration result as a prefix and a number joined by
 * "$$"; only the "schema" prefix is resolved, any other value or an empty one yields zero counts.
 * Counts from the remote call are clamped at zero and summed into a finished count. Cache clearing
 * and counter refresh come from the wrapper and go straight to the wrapped service.
 */
package kd.hdtc.hrdm.business.service.process;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.inittask.IInitTaskDomainService;
import kd.hdtc.hrdm.common.bean.vo.TaskProcessingVO;
import kd.hdtc.hrdm.common.constants.TaskExecInfoDetailConstants;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.util.ConvertUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class IscbProcessingServiceImpl extends WrapperProcessingService {

    IInitTaskDomainService initTaskDomainService = ServiceFactory.getService(IInitTaskDomainService.class);

    @Override
    public TaskProcessingVO get(long taskId, DynamicObject taskExecDetail) {
        // 非触发方案的操作交给被包装的服务
        if (!"A".equals(taskExecDetail.getString("operation"))) {
            // With no wrapped service set, an empty progress object is returned instead of
            // failing.
            return Optional.ofNullable(processingService)
                .map(it -> it.get(taskId, taskExecDetail))
                .orElseGet(TaskProcessingVO::getInstance);
        }

        DynamicObject task = initTaskDomainService.getTask(taskId);
        // schema$$diresultId
        String diResultNumber = task.getString("diresultnumber");
        OperateEnum operateEnum = TaskExecInfoDetailConstants.OPERATION_ENUM_MAP.get(taskExecDetail.getString("operation"));
        if(HRStringUtils.isEmpty(diResultNumber)){
            return TaskProcessingVO.getInstance(0L, 0L, operateEnum, taskExecDetail);
        }

        // For example "schema$$ABC" splits into "schema" and "ABC", and "ABC" is the number sent
        // to the execution-state query.
        String[] diResult = diResultNumber.split("\\$\\$");
        if (HRStringUtils.equals(diResult[0], "schema")) {
            return handleStartupScheme(diResult[1], taskExecDetail);
        }

        return TaskProcessingVO.getInstance(0L, 0L, operateEnum, taskExecDetail);
    }

    private TaskProcessingVO handleStartupScheme(final String diNumber, final DynamicObject taskExecDetail) {
        // The result map is read by key; missing counts pass through handleCount and a missing
        // state stays null.
        Map<String, Object> executeResult = (Map<String, Object>) HRMServiceHelper.invokeBizService(
            "isc", "iscb", "ISCDataCopyService", "getExecutionState", new Object[]{diNumber});

        // 总数
        long totalCount = handleCount(executeResult.get("total_count"));
        // 成功数
        long successCount = handleCount(executeResult.get("success_count"));
        // 错误数
        long failedCount = handleCount(executeResult.get("failed_count"));
        // 已忽略数量
        long ignoredCount = handleCount(executeResult.get("ignored_count"));
        // 处理数量
        long finishCount = failedCount + ignoredCount + successCount;
        String state = (String) executeResult.get("state");

        // The remote state string is passed through unchanged alongside the counts.
        return TaskProcessingVO.getInstance(totalCount, finishCount, OperateEnum.TRIGGER_SCHEMA, state, taskExecDetail);
    }

    private long handleCount(Object count) {
        // Non-positive values come back as 0; e.g. total 100 with 60 successes, 5 failures and 5
        // ignored gives a finished count of 70.
        Long l = ConvertUtils.toLong(count);
        if (l <= 0) {
            return 0;
        }
        return l;
    }

}
