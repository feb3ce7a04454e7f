/*
 * Finds top-level exec tasks (pid 0) in status A or G. It loads their child tasks and their task
 * exec detail records in two batched queries. For each parent whose children are all in status C,
 * it asks the domain service to finish the parent. When that succeeds, the detail record's
 * operation picks the follow-up: FinishAllProcess for operation D and AwakeSyncData for anything
 * else, both built from the parent's first child. Parents with no children, an unfinished child or
 * no matching detail record are only logged or passed over; nothing here changes them, so a later
 * run sees them again.
 */
package kd.hdtc.hrdm.business.task;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.inittask.IInitExecTaskDomainService;
import kd.hdtc.hrdm.business.domain.inittask.ITaskExecInfoDetailDomainService;
import kd.hdtc.hrdm.business.service.awake.AwakeSyncData;
import kd.hdtc.hrdm.business.service.awake.FinishAllProcess;

/**
 * Finishes parent exec tasks whose child tasks are all complete.
 */
public class ExecTaskParentFinishTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(ExecTaskParentFinishTask.class);
    /**
     * Both services are resolved once in the constructor and kept for every execute call.
     */
    private final IInitExecTaskDomainService initExecTaskDomainService;
    private final ITaskExecInfoDetailDomainService taskExecInfoDetailDomainService;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> parameters) throws KDException {
        // Only rows with pid 0 are treated as parents, and only statuses A and G are still
        // candidates for finishing.
        QFilter qFilter = new QFilter("pid", "=", 0L)
                .and("taskstatus", "in", ImmutableSet.of("A", "G"));
        DynamicObject[] parentExecTasks = initExecTaskDomainService.queryExecTaskByIdList(qFilter);
        if (parentExecTasks.length == 0) {
            return;
        }
        // Parent ids feed the child query and detail ids feed the detail query, so each needs only
        // one round trip.
        List<Long> pidList = Lists.newArrayListWithExpectedSize(parentExecTasks.length);
        List<Long> taskExecDetailIds = Lists.newArrayListWithExpectedSize(parentExecTasks.length);
        for (DynamicObject pExecTask : parentExecTasks) {
            pidList.add(pExecTask.getLong("id"));
            taskExecDetailIds.add(pExecTask.getLong("taskexecdetailid"));
        }
        qFilter = new QFilter("pid", "in", pidList);
        DynamicObject[] allChildExecTasks = initExecTaskDomainService.queryExecTaskByIdList(qFilter);
        // Grouping by pid gives each parent its children. A parent with no child rows has no key
        // here, so get returns null, which the isEmpty check below handles.
        Map<Long, List<DynamicObject>> groupedChildTaskMap = Arrays.stream(allChildExecTasks).collect(Collectors.groupingBy(execTask -> execTask.getLong("pid")));

        DynamicObject[] taskExecDetails = taskExecInfoDetailDomainService.query("id,execstatus,begindate,enddate,errormsg,errormsg_tag,operation,inittask", new QFilter("id", "in", taskExecDetailIds).toArray());
        // Keyed by detail id. If the query returns the same id twice, the merge function keeps the
        // later record instead of throwing.
        Map<Long, DynamicObject> taskExecDetailMap = Arrays.stream(taskExecDetails)
                .collect(Collectors.toMap(taskExecDetail -> taskExecDetail.getLong("id"), taskExecDetail -> taskExecDetail, (taskExecDetail1, taskExecDetail2) -> taskExecDetail2));

        for (DynamicObject pExecTask : parentExecTasks) {
            List<DynamicObject> childExecTasks = groupedChildTaskMap.get(pExecTask.getLong("id"));
            if (CollectionUtils.isEmpty(childExecTasks)) {
                LOG.info("sub tasks is empty, skip.PID：{}", pExecTask.getLong("id"));
                continue;
            }
            // Counts children not in status C. For example, children with statuses C, C and A give
            // a count of 1, so the parent is left for a later run.
            long count = childExecTasks.stream().filter(childExecTask -> !"C".equals(childExecTask.getString("taskstatus"))).count();
            if (count > 0) {
                continue;
            }

            DynamicObject taskExecDetailDy = taskExecDetailMap.get(pExecTask.getLong("taskexecdetailid"));
            if (taskExecDetailDy == null) {
                LOG.info("taskExecDetailDy is null, skip.PID：{}", pExecTask.getLong("id"));
                continue;
            }
            // The first child in the group stands in for the parent, both in the finish call and
            // in the follow-up handler; which child comes first follows the query's order.
            DynamicObject childTask = childExecTasks.get(0);
            boolean parentTaskUpdateSuccess = initExecTaskDomainService.tryFinishParentTask(childTask.getLong("id"), childTask);
            // The follow-up runs only when the finish call reports success; a false result means
            // this parent gets no handler in this run.
            if (parentTaskUpdateSuccess) {
                String operation = taskExecDetailDy.getString("operation");
                if (StringUtils.equals(operation, "D")) {
                    LOG.info("parent task is finished, start to finish all process.PID：{}", pExecTask.getLong("id"));
                    new FinishAllProcess(childTask).handle();
                } else {
                    LOG.info("parent task is finished, start to awake sync data.PID：{}", pExecTask.getLong("id"));
                    new AwakeSyncData(childTask).handle();
                }
            }
        }
    }

    public ExecTaskParentFinishTask() {
        this.initExecTaskDomainService = ServiceFactory.getService(IInitExecTaskDomainService.class);
        this.taskExecInfoDetailDomainService = ServiceFactory.getService(ITaskExecInfoDetailDomainService.class);
    }
}
