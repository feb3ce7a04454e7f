/*
 * Runs async task records from the scheduler: either every task the domain service returns for
 * batch execution, or one task by id. Each record is marked 15 and saved. Its task type's
 * handleclass is then created by name and given the JSON in params_tag as a map. The status
 * becomes 20 on success, or 30 on any throwable with the stack trace stored in errormsg, and
 * endtime is stamped and saved in both cases. Failures are caught per task, so one failing handler
 * does not stop the rest of a batch.
 */
package kd.hdtc.hrdm.business.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.asynctask.IAsyncTaskDomanService;
import kd.hdtc.hrdm.business.domain.asynctask.IAsyncTaskService;
import kd.hdtc.hrdm.common.constants.HRDMConstants;
import kd.hdtc.hrdm.common.util.ConvertUtils;
import kd.hdtc.hrdm.common.util.ExceptionUtils;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.common.util.HRJSONUtils;

/**
 * description: 通过定时任务执行初始化异步任务
 *         初始化任务执行, 分批 以及 单条执行  标识:
 *          1. 传参 asyncTaskId 表示异步任务Id, 单个任务执行
 *          2. parameters 有值isBatch 作为分批执行异步任务的标识
 *          3. parameters 有值isAuto 时重试次数加一
 */
public class InitAsyncTask extends AbstractTask {

    private static Log LOG = LogFactory.getLog(InitAsyncTask.class);

    IAsyncTaskDomanService asyncTaskDomanService = ServiceFactory.getService(IAsyncTaskDomanService.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info(ResManager.loadKDString("异步任务执行开始", "InitAsyncTask_0", "hdtc-hrdbs-business"));

        // 是否分批执行
        boolean isBatch = map.containsKey("isBatch");
        // Like isBatch, only the presence of the key matters and its value is ignored; isAuto adds
        // one to retrytimes before each run.
        boolean isAuto = map.containsKey("isAuto");
        // 执行任务列表
        List<DynamicObject> tasks = new ArrayList<>(HRDMConstants.LIST_SIZE.intValue());
        // 批量执行
        if (isBatch) {
            tasks.addAll(Arrays.asList(asyncTaskDomanService.getExecuteTasks()));
        } else {
            // 单个任务
            Long asyncTaskId = ConvertUtils.toLong(map.get("asyncTaskId"));
            // Without isBatch, asyncTaskId must be in the map; it is converted with
            // ConvertUtils.toLong, and the loaded record is added as it is.
            tasks.add(asyncTaskDomanService.get  (asyncTaskId));
        }
        for (DynamicObject dynamicObject : tasks) {
            // 状态改为执行中
            dynamicObject.set("status", "15");
            if (isAuto) {
                // For example, a retrytimes of 2 becomes 3, which the first save in executeTask
                // writes.
                dynamicObject.set("retrytimes", Optional.ofNullable(dynamicObject.getInt("retrytimes")).orElseGet(() -> 0) + 1);
            }
            executeTask(dynamicObject);
        }
        LOG.info(ResManager.loadKDString("异步任务执行开始结束", "InitAsyncTask_1", "hdtc-hrdbs-business"));
    }
    private void executeTask(DynamicObject dynamicObject) {
        // Saving before the handler runs stores status 15 and any new retry count before any
        // handler work starts.
        asyncTaskDomanService.save(dynamicObject);
        try {
            DynamicObject taskType = dynamicObject.getDynamicObject("tasktype");
            String className = taskType.getString("handleclass");
            // handleclass must name a class implementing IAsyncTaskService. A wrong name or type
            // throws inside the try block and ends as status 30, like any handler failure.
            IAsyncTaskService taskService = TypesContainer.createInstance(className);
            taskService.exec(getParamMap(dynamicObject));
            dynamicObject.set("status", "20");
            // Clears an errormsg left by an earlier failed run of the same record.
            HrdmDynamicObjectUtils.clearBigText(dynamicObject, "errormsg");
        } catch (Throwable th) {
            LOG.error(th);
            dynamicObject.set("status", "30");
            HrdmDynamicObjectUtils.setBigText(dynamicObject, "errormsg", ExceptionUtils.getStackTraceString(th));
        }
        // 记录结束时间
        dynamicObject.set("endtime", new Date());
        // The second save writes the final status, the error text and endtime.
        asyncTaskDomanService.save(dynamicObject);
    }

    private Map<String, Object> getParamMap(DynamicObject dynamicObject) throws IOException {

        String paramStr = dynamicObject.getString("params_tag");
        // params_tag holds a JSON object whose keys become the handler's parameter map.
        return (Map<String, Object>) HRJSONUtils.cast(paramStr, Map.class);
    }
}
