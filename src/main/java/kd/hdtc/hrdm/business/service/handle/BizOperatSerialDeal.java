/*
 * Runs initialization tasks one after another for a given operation and passes every task a shared
 * map of per-layer results, so a task can be compared with its parent layer's outcome. For a
 * retried business check, the parent layer's tasks are first re-handled over their own mid-table
 * rows with that map passed in. Each task is then processed by BizOperatCoreDeal, and its stored
 * status is reloaded afterwards so the run can stop early.
 */
package kd.hdtc.hrdm.business.service.handle;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.inittask.IInitExecTaskDomainService;
import kd.hdtc.hrdm.business.service.middyctranhandle.InitMidOpHandleFactory;
import kd.hdtc.hrdm.common.bean.TaskInfo;
import kd.hdtc.hrdm.common.constants.HRDMConstants;
import kd.hdtc.hrdm.common.enums.OperateEnum;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class BizOperatSerialDeal {

    private static Log LOG = LogFactory.getLog(BizOperatSerialDeal.class);

    private List<DynamicObject> taskList;

    /**
     * Together with BIZCHECK, makes handle preload the parent layer's results before processing
     * any task.
     */
    private boolean updateRetryTimes;

    private OperateEnum operate;

    /**
     * Optional extra condition on parent tasks in initParentLayerMap; null when the three-argument
     * constructor is used.
     */
    private QFilter executeBatchQFilter;

    private IInitExecTaskDomainService execTaskDomainService =
            ServiceFactory.getService(IInitExecTaskDomainService.class);

    public BizOperatSerialDeal(List<DynamicObject> taskList, boolean updateRetryTimes, OperateEnum operate) {
        this.taskList = taskList;
        this.updateRetryTimes = updateRetryTimes;
        this.operate = operate;
    }

    public BizOperatSerialDeal(List<DynamicObject> taskList, boolean updateRetryTimes, OperateEnum operate,
                               QFilter executeBatchQFilter) {
        this(taskList, updateRetryTimes, operate);
        this.executeBatchQFilter = executeBatchQFilter;
    }

    /**
     * @description: 串行处理业务数据，如果是重复校验，需要查询父节点的业务数据以供树形结构数据比较
     */
    public boolean handle() {
        Map<Integer, Map<String, DynamicObject>> parentLayerMap =
                Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE);
        if (updateRetryTimes && OperateEnum.BIZCHECK == operate) {
            initParentLayerMap(parentLayerMap);
        }
        for (DynamicObject task : taskList) {
            long pid = task.getLong("pid");
            // 业务校验、同步业务时跳过父任务
            boolean skip = pid == 0 && (OperateEnum.BIZCHECK == operate || OperateEnum.SYNCBIZ == operate);
            // Parent tasks have pid 0 and are skipped for BIZCHECK and SYNCBIZ; every other
            // operation processes them.
            if (skip) {
                continue;
            }
            // 保存上一层级的处理结果
            int curLayer = task.getInt("initlayer");
            // Keeps only the previous layer and above. For example, at layer 3, layer 1 and lower
            // are dropped while layers 2 and 3 stay.
            parentLayerMap.entrySet().removeIf(entry -> entry.getKey() < curLayer - 1);
            // Receives the shared map, which later tasks in the list also see.
            new BizOperatCoreDeal(task, updateRetryTimes, operate, parentLayerMap).handle();
            // 重新查询数据，根据结果判断是否中断
            DynamicObject[] execTaskArr =
                    execTaskDomainService.queryExecTaskByIdList(new QFilter("id", "=", task.getLong("id")));
            // Status G is read back after each task; when it appears, the remaining tasks are not
            // run and false is returned.
            if (HRStringUtils.equals(execTaskArr[0].getString("taskstatus"), "G")) {
                // 执行中断
                return false;
            }
        }
        return true;
    }

    /**
     * @description: 初始化父节点数据的结果集
     */
    private void initParentLayerMap(Map<Integer, Map<String, DynamicObject>> parentLayerMap) {
        // 重试的任务肯定是同一父节点任务下的数据
        DynamicObject curRetryExecTask = taskList.get(0);
        // Uses the first task as the representative, so taskList must not be empty and all its
        // tasks share one parent.
        int curRetryLayer = curRetryExecTask.getInt("initlayer");
        QFilter parentQFilter = new QFilter("pid", "=", curRetryExecTask.getLong("pid"));

        // 按上一层级及执行批次查询父节点任务
        QFilter qFilter = new QFilter("initlayer", "=", curRetryLayer - 1);
        if (executeBatchQFilter != null) {
            qFilter = qFilter.and(executeBatchQFilter);
        }
        // Selects tasks with the same pid on the previous layer, optionally narrowed by the batch
        // filter; for example, a retry on layer 3 loads the layer-2 tasks under its pid.
        DynamicObject[] execTaskArr = execTaskDomainService.queryExecTaskByIdList(parentQFilter.and(qFilter));
        // With no parent-layer tasks the map stays empty, and handle runs without parent results.
        if (execTaskArr == null || execTaskArr.length == 0) {
            return;
        }

        // 查询父节点任务执行结果
        Arrays.stream(execTaskArr).forEach(
                execTask -> {
                    // 获取任务信息
                    try {
                        // The task's stored JSON supplies the mid table, entity, business key and
                        // row ids needed to rebuild its results.
                        TaskInfo taskInfo =
                                JSONUtils.cast(DynamicObjectUtils.getBigText(execTask, "taskinfo"), TaskInfo.class);
                        // 获取中间表数据
                        String midTableNumber = taskInfo.getMidTableNumber();
                        // Loads only the rows this parent task covered; the handler is then given
                        // parentLayerMap and the retry layer.
                        DynamicObject[] midDys = BusinessDataServiceHelper.load(midTableNumber,
                                HrdmDynamicObjectUtils.getFieldByPage(midTableNumber),
                                new QFilter("id", "in", taskInfo.getMidTblIdList()).toArray());

                        // 处理数据获取保存结果数据
                        InitMidOpHandleFactory.getInitMidOpHandle(taskInfo.getEntityNumber(),
                                taskInfo.getBussinessKey(), midTableNumber, parentLayerMap,
                                taskInfo.getTreeModelResultMap(), curRetryLayer)
                                .handleData(midDys, operate, taskInfo.getImportHisVersion());
                    } catch (IOException e) {
                        // A task whose info cannot be parsed is logged and skipped; the remaining
                        // parent tasks are still handled.
                        LOG.error("initParentLayerMap error", e);
                    }

                }
        );

    }

}
