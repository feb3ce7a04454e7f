/*
 * Decides whether an init task's validation step may start and, if so, starts it under a
 * distributed lock. A task passes only when it is running, all its prerequisite tasks are
 * complete, its execution detail with operation A has executed, and the one with operation B is
 * still waiting. Any failed check logs and returns. The awakened B detail is saved as running
 * first; then the mid-table validation handler runs, and an exception from it marks the task
 * failed instead of propagating.
 */
package kd.hdtc.hrdm.business.service.awake;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.inittask.IInitTaskDomainService;
import kd.hdtc.hrdm.business.domain.inittask.entity.ITaskExecInfoDetailService;
import kd.hdtc.hrdm.business.service.handle.InitValidatePageHandle;
import kd.hdtc.hrdm.business.service.handle.MidTableHandleInfo;
import kd.hdtc.hrdm.common.util.ExceptionUtils;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;

/**
 * 导入校验任务唤醒类
 *
 */
public class AwakeInitValidate {

    private static final Log LOG = LogFactory.getLog(AwakeInitValidate.class);
    private final IInitTaskDomainService initTaskDomainService =
        ServiceFactory.getService(IInitTaskDomainService.class);
    private final ITaskExecInfoDetailService taskExecInfoDetailService =
        ServiceFactory.getService(ITaskExecInfoDetailService.class);

    public void awakeInitValidateData(DynamicObject task) {
        LOG.info("begin awakeInitValidateData, currTaskId:{}", task.getLong("id"));
        // 1.前序任务全部完成
        String taskStatus = task.getString("taskstatus");
        // Status B is the running state; a task in any other state, null included, is left alone.
        if (!StringUtils.equals("B", taskStatus)) {
            LOG.info("taskStatus is not running. currTaskId:{}", task.getLong("id"));
            return;
        }

        // 判断前序任务是否已完成
        DynamicObjectCollection mulPreTaskDyEntities = task.getDynamicObjectCollection("pretask");
        // Prerequisites come from a multi-select base data entry, so ids are read from
        // fbasedataid_id and duplicates collapse in the set.
        Set<Long> preTaskIds =
            mulPreTaskDyEntities.stream().map(preTaskDy -> preTaskDy.getLong("fbasedataid_id")).collect(Collectors.toSet());
        DynamicObject[] preTaskDys = initTaskDomainService.getTasks(preTaskIds);
        // A single prerequisite outside status C is enough to stop the awakening.
        boolean preTaskDyNotFinished =
            Arrays.stream(preTaskDys).anyMatch(preTaskDy -> !"C".equals(preTaskDy.get("taskstatus")));
        if (preTaskDyNotFinished) {
            LOG.info("preTask not complete. currTaskId:{}", task.getLong("id"));
            return;
        }

        // 2.仅B前序的日志执行状态为已执行，B的执行状态为"未执行"(可唤醒)
        QFilter[] execInfoDetailqFilters = new QFilter("inittask", "=", task.getLong("id")).toArray();
        DynamicObject[] taskExecInfoDetails = taskExecInfoDetailService.query(
            "id,execstatus,begindate,enddate,errormsg,errormsg_tag,operation,inittask", execInfoDetailqFilters);
        // Details are keyed by operation. If two share an operation, the first one returned wins
        // and the later one is never checked.
        Map<String, DynamicObject> detailDyMap = Arrays.stream(taskExecInfoDetails)
            .collect(Collectors.toMap(detailDy -> detailDy.getString("operation"), dy -> dy, (dy1, dy2) -> dy1));

        // 2.1日志A的判断
        DynamicObject diDataTaskDetail = detailDyMap.get("A");
        // Execstatus 2 means executed, so the detail with operation A must be done before
        // validation may start.
        if (diDataTaskDetail == null || !"2".equals(diDataTaskDetail.getString("execstatus"))) {
            LOG.info("diTaskDetail not complete. currTaskId:{}", task.getLong("id"));
            return;
        }

        // 2.2多源日志B的判断
        DynamicObject nextTaskExecInfoDetail = detailDyMap.get("B");
        // Only a B detail still at 0, not yet executed, can be awakened. One that is already
        // running or done is skipped, which keeps a repeated call from starting it twice.
        if (nextTaskExecInfoDetail == null || !"0".equals(nextTaskExecInfoDetail.getString("execstatus"))) {
            LOG.info("initValidateTaskDetail not wait executing. currTaskId:{}", task.getLong("id"));
            return;
        }

        // 防并发问题: 获取分布式锁
        String lockKey = getKey(task.getLong("id"), nextTaskExecInfoDetail.getLong("id"));

        // The lock is released when the try block ends. If it cannot be obtained within 2000 ms,
        // only a warning is logged and nothing is awakened.
        try (final DLock dLock = DLock.create(lockKey)) {
            if (!dLock.tryLock(2000)) {
                LOG.warn("user do not get lock,lockKey:{}", lockKey);
            } else if (!"0".equals(taskExecInfoDetailService.queryOne("execstatus", nextTaskExecInfoDetail.getLong("id"))
                    .getString("execstatus"))) {
                // Another call awakened it while this one waited for the lock.
                LOG.info("initValidateTaskDetail not wait executing. currTaskId:{}", task.getLong("id"));
            } else {
                // 3.do awake B
                doAwake(task, nextTaskExecInfoDetail);
            }
        }

    }

    /**
     * The detail is saved as running before validation runs, with a fresh begin date and a cleared
     * end date and error text, so any later check no longer finds it at status 0.
     */
    private void doAwake(DynamicObject task, DynamicObject nextTaskExecInfoDetail) {
        // 3.1 更新下一个任务执行详情
        nextTaskExecInfoDetail.set("execstatus", "1");
        nextTaskExecInfoDetail.set("begindate", new Date());
        nextTaskExecInfoDetail.set("enddate", null);
        HrdmDynamicObjectUtils.setBigText(nextTaskExecInfoDetail, "errormsg", null);
        taskExecInfoDetailService.save(nextTaskExecInfoDetail);

        // 3.2 执行业务，对指定的索引任务进行初始化校验处理
        DynamicObject implItem = task.getDynamicObject("implitemrel");
        // The id of the linked middletableconf is what gets passed to MidTableHandleInfo as the
        // mid-table number.
        String midTableNumber = implItem.getString("middletableconf.id");
        try {
            new InitValidatePageHandle(new MidTableHandleInfo(task.getLong("id"), midTableNumber)).handle();
        } catch (Exception ex) {
            // Failures are recorded through execFail with the full stack trace;
            // awakeInitValidateData returns normally either way.
            LOG.error("doAwake throws Exception.", ex);
            // 更改执行任务，为失败中断
            initTaskDomainService.execFail(task, nextTaskExecInfoDetail, ExceptionUtils.getStackTraceString(ex));
        }
    }

    /**
     * Combining the class name, task id and detail id gives each task and detail pair its own
     * lock.
     */
    private String getKey(long taskId, long taskDetailId) {
        return this.getClass().getName() + "_" + taskId + "_" + taskDetailId;
    }
}
