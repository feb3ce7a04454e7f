/*
 * Triggers the data-integration start scheme configured on an init task's implementation item and
 * waits for it to end. It records the exec task for the init task, then checks that the item has a
 * scheme id and an integration service type and that the scheme record is enabled. It then calls
 * the ISC data copy service with the task id and a generated batch number. After saving the
 * returned execution number, it polls the processing service every two seconds until an ending
 * status appears. A failed call, an F or X result, or any exception marks the init task failed
 * through execFail. On success it closes the exec-info detail and wakes up init validation for the
 * task.
 */
package kd.hdtc.hrdm.business.service.handle;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdbs.common.util.ObjectUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.implitem.IImplItemDomainService;
import kd.hdtc.hrdm.business.service.awake.AwakeInitValidate;
import kd.hdtc.hrdm.business.service.process.IProcessingService;
import kd.hdtc.hrdm.business.service.process.ProcessingServiceFactory;
import kd.hdtc.hrdm.common.bean.vo.TaskProcessingVO;
import kd.hdtc.hrdm.common.constants.IscCommonConstants;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hdtc.hrdm.common.util.ExceptionUtils;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class DiTaskHandle extends AbstractInitHandle {

    private static final Log LOG = LogFactory.getLog(DiTaskHandle.class);

    private final IImplItemDomainService implItemDomainService =
        ServiceFactory.getService(IImplItemDomainService.class);

    /**
     * The init task being run; its id is used for the DI params, the execution number and polling.
     */
    private final DynamicObject task;

    /**
     * The exec-info detail row, set to finished on success or passed to execFail on every failure
     * path.
     */
    private final DynamicObject taskExecInfoDetail;

    public DiTaskHandle(MidTableHandleInfo handleInfo, DynamicObject task, DynamicObject taskExecInfoDetail) {
        super(handleInfo);
        this.task = task;
        this.taskExecInfoDetail = taskExecInfoDetail;
    }

    @Override
    protected String getOperateType() {
        return OperateEnum.TRIGGER_SCHEMA.getOperateType();
    }

    @Override
    protected String getHandleDesc() {
        return OperateEnum.TRIGGER_SCHEMA.getOpName();
    }

    @Override
    protected OperateEnum getOperateEnum() {
        return OperateEnum.TRIGGER_SCHEMA;
    }

    @Override
    protected void doHandle() {
        LOG.info("di task handle start.inittaskId:{}", task.getLong("id"));
        // 保存初始化任务的执行任务信息
        savePExecTaskForInitTask(Lists.newArrayList());
        DynamicObject implItem = task.getDynamicObject("implitemrel");
        long diSchemeId = implItem.getLong(String.join(".", "discheme", "id"));
        String integrationServiceType = implItem.getString("integrationservicetype");
        // Both values are needed: the service type is the entity the scheme is loaded from, and
        // the id selects the record.
        if (ObjectUtils.isEmpty(diSchemeId) || HRStringUtils.isEmpty(integrationServiceType)) {
            String failMsg = ResManager.loadKDString("迁移对象配置的启动方案不存在，无法自动执行，请配置启动方案后点击列表“继续执行”。",
                "ExecDiTaskProcessor_1", "hdtc-hrdm-business");
            initTaskDomainService.execFail(task, taskExecInfoDetail, failMsg);
            return;
        }
        String enableField = "enable";
        QFilter qFilter = new QFilter("id", "=", diSchemeId);
        DynamicObject[] resultArr = BusinessDataServiceHelper.load(integrationServiceType, enableField, qFilter.toArray());
        // Only an enable value of "1" lets the scheme run; any other value takes the not-enabled
        // failure branch.
        if (!ObjectUtils.isEmpty(resultArr) && HRStringUtils.equals(resultArr[0].getString(enableField), "1")) {
            try {
                // Arguments to execute: the scheme number, the params from handleDiParams and an
                // empty map.
                Object[] args = {resultArr[0].getString("number"), handleDiParams(task.getLong("id")), new HashMap<>()};
                // The result map is read for success, msg and, on success, execution_number.
                Map<String, Object> executeResult =
                    (Map<String, Object>)HRMServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService",
                        "execute", args);
                boolean success = (boolean)executeResult.get("success");
                if (!success) {
                    String msgStr = SerializationUtils.toJsonString(executeResult.get("msg"));
                    LOG.warn("di schema execute fail.executeResult:{}", msgStr);
                    // The remote msg becomes the suffix of the failure text; the empty exec result
                    // selects the generic message in diTaskFailure.
                    diTaskFailure(implItem, String.valueOf(executeResult.get("msg")), "");
                    return;
                }
                String executionNumber = executeResult.get("execution_number").toString();
                // The execution number is saved before polling starts, so it is stored even when
                // the wait ends in failure.
                initTaskDomainService.saveExecutionNumber(executionNumber, task);
                TaskProcessingVO taskProcessingVO = waitDiServiceResult(task, taskExecInfoDetail);
                // F and X are the ending statuses treated as failure; X gets its own revoked
                // message in diTaskFailure.
                if (StringUtils.equalsAny(taskProcessingVO.getExecResult(), "F", "X")) {
                    LOG.warn("di schema executed has failure.executeResult:{}", taskProcessingVO.getExecResult());
                    diTaskFailure(implItem, "", taskProcessingVO.getExecResult());
                    return;
                }
                LOG.info("di schema execute success.initTaskId:{}, taskProcessingVO:{}", task.getLong("id"),
                    taskProcessingVO);
                // 调用集成成功后将批次任务执行结束
                HrdmDynamicObjectUtils.setBigText(taskExecInfoDetail, "errormsg", null);
                taskExecInfoDetail.set("execstatus", "2");
                taskExecInfoDetail.set("enddate", new Date());
                taskExecInfoDetailDomainService.save(new DynamicObject[] {taskExecInfoDetail});
                // The task is reloaded by id, so validation works on the stored record rather than
                // the in-memory field.
                DynamicObject currTask = initTaskDomainService.getTask(task.getLong("id"));
                new AwakeInitValidate().awakeInitValidateData(currTask);
            } catch (Exception ex) {
                LOG.error("call ISCDataCopyService throw Exception.", ex);
                // Any exception, including one raised while waiting, records its full stack trace
                // as the failure message.
                initTaskDomainService.execFail(task, taskExecInfoDetail, ExceptionUtils.getStackTraceString(ex));
            }
        } else if (ObjectUtils.isEmpty(resultArr)) {
            String failMsg = ResManager.loadKDString("迁移对象配置的启动方案不存在，无法自动执行，请配置启动方案后点击列表“继续执行”。",
                "ExecDiTaskProcessor_1", "hdtc-hrdm-business");
            initTaskDomainService.execFail(task, taskExecInfoDetail, failMsg);
        } else {
            // The scheme's localized name is put into the not-enabled message.
            String filedValue = resultArr[0].getLocaleString("name").getLocaleValue();
            String failMsg = ResManager.loadKDString("当前迁移任务匹配的启动方案“%1$s”状态不可用，请先启用。", "ExecDiTaskProcessor_2",
                "hdtc-hrdm-business", filedValue);
            initTaskDomainService.execFail(task, taskExecInfoDetail, failMsg);
        }
    }

    /**
     * Builds the failure text for execFail. By default the text wraps suffixMsg. When the
     * implementation item is found again, X gives the revoked message, and any other result gives
     * a message with the item name, the current trace id and suffixMsg.
     */
    private void diTaskFailure(DynamicObject implItem, String suffixMsg, String execResult) {
        String traceId = RequestContext.get().getTraceId();
        // The item is reloaded by id only to read its name for the message.
        DynamicObject[] implItems =
            implItemDomainService.getImplItemByIds(Lists.newArrayList(implItem.getLong("id")));
        String failMsg = ResManager.loadKDString("启动方案执行失败。\n%1$s", "ExecDiTaskProcessor_3",
            "hdtc-hrdm-business", suffixMsg);
        if (implItems.length > 0) {
            if ("X".equals(execResult)) {
                failMsg = ResManager.loadKDString(
                    "迁移对象配置的启动方案%1$s执行过程中被撤销，启动方案可能发生变更，请击列表“继续执行”继续执行迁移任务。",
                    "ExecDiTaskProcessor_5", "hdtc-hrdm-business", implItems[0].getString("name"));
            } else {
                failMsg = ResManager.loadKDString(
                    "启动方案“%1$s”执行异常，请前往集成迁移配置>数据集成监控>执行日志列表或monitor日志查看失败原因。traceid:%2$s\n%3$s",
                    "ExecDiTaskProcessor_4", "hdtc-hrdm-business", implItems[0].getString("name"), traceId, suffixMsg);
            }
        }
        initTaskDomainService.execFail(task, taskExecInfoDetail, failMsg);
    }

    /**
     * Blocks the calling thread, sleeping 2 seconds before each query, until the result is
     * non-empty and listed in IscCommonConstants.ENDING_STATUS or the thread is interrupted; e.g. an
     * ending status on the third query returns after about 6 seconds.
     */
    private TaskProcessingVO waitDiServiceResult(DynamicObject task, DynamicObject taskExecInfoDetail) {
        IProcessingService processingService = ProcessingServiceFactory.getProcessingService();
        TaskProcessingVO taskProcessingVO;
        String execResult;
        do {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // An interrupt ends the wait; doHandle then marks the task failed.
                LOG.warn("execute dealDiService throw Exception:", e);
                Thread.currentThread().interrupt();
                throw new KDHrdmException(e.getMessage());
            }
            taskProcessingVO = processingService.get(task.getLong("id"), taskExecInfoDetail);
            execResult = taskProcessingVO.getExecResult();
        } while (!(HRStringUtils.isNotEmpty(execResult) && IscCommonConstants.ENDING_STATUS.contains(execResult)));
        return taskProcessingVO;
    }

    /**
     * 执行启动方案需要的参数
     */
    private Map<String, Object> handleDiParams(long taskId) {
        Map<String, Object> params = new HashMap<>();
        // The init task id goes with the scheme run under the key hrdmtaskid.
        params.put("hrdmtaskid", taskId);
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        // Separators are stripped from the timestamp, giving "DI" plus 17 digits: 8 for the date,
        // 6 for the time and 3 for the milliseconds.
        params.put("initbatchnumber", "DI" + dateStr.replace("-", "").replace(":", "").replace(" ", "").replace(".", ""));
        return params;
    }
}
