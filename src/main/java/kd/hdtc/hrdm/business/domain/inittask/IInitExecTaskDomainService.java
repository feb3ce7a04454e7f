/*
 * Domain contract for initialization execution tasks. It covers saving them, querying them by ids,
 * filter or parent id, and parsing one into a `TaskInfo`. It also drives their status changes:
 * finishing normally or with an error code and message, suspending, discarding, and retrying
 * serially or in parallel. `lockAndUpdateExectaskStatusWhenBegin` must run before a retry,
 * discard, real execution or termination. It checks and locks the task's current status,
 * optionally counting a retry, before the operation continues. `tryFinishParentTask`
 * reports whether the parent could be closed once a child task is done.
 */
package kd.hdtc.hrdm.business.domain.inittask;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdm.common.bean.TaskInfo;

/**
 * Both `queryExecTaskByIdList` overloads return arrays. The `QFilter` variant matches on the
 * filter, not on an id list. `getFinishCountByPid` counts only finished tasks started from the
 * given initialization task.
 */
public interface IInitExecTaskDomainService {


    /**
     * 解析任务详细内容至任务详情对象
     * @param execTask 任务
     * @return TaskInfo 任务详情对象
     */
    TaskInfo parseTaskInfo(DynamicObject execTask);

    /**
     * 保存多条执行任务
     *
     * @param execTasks 执行任务
     */
    void save(DynamicObject[] execTasks);

    /**
     * 保存单条执行任务
     *
     * @param execTask 执行任务
     */
    void save(DynamicObject execTask);

    /**
     * 完成任务状态
     * @param execTaskId 执行任务id
     */
    void finishTaskStatus(Long execTaskId);

    /**
     * 完成异常执行任务
     *
     * @param execTaskId 执行任务id
     * @param errMsg 异常信息
     * @param errStatus 异常状态
     */
    void finishExceptionTaskStatus(Long execTaskId, String errMsg,
                                   String errStatus);

    /**
     * 尝试完成父级任务
     *
     * @param execTaskId 执行任务id
     * @param execTask 执行任务
     * @return boolean true: 完成，false: 未完成
     */
    boolean tryFinishParentTask(Long execTaskId, DynamicObject execTask);

    /**
     * 根据id列表批量查询执行任务
     *
     * @param idList 执行任务id
     * @return 执行任务对象数组
     */
    DynamicObject[] queryExecTaskByIdList(List<Long> idList);

    /**
     * 根据过滤参数，查询执行任务
     *
     * @param qFilter 过滤参数
     * @return 执行任务对象数组
     */
    DynamicObject[] queryExecTaskByIdList(QFilter qFilter);

    /**
     * 重新执行任务
     *
     * @param execTasks 执行任务
     * @param updateRetryTimes 是否更新重试次数
     * @return 是否执行成功
     */
    boolean retry(List<DynamicObject> execTasks, boolean updateRetryTimes);

    /**
     * 判断执行任务是否存在
     *
     * @param taskId 执行任务id
     * @return true：存在, false: 不存在
     */
    boolean isExistExecTask(Long taskId);

    /**
     * 判断子执行任务是否存在
     *
     * @param taskId 执行任务id
     * @return true：存在, false: 不存在
     */
    boolean isExistSubExecTask(Long taskId);

    /**
     * 作废执行任务
     * @param execTasks 需要作废的任务
     */
    void discardExecTask(List<DynamicObject> execTasks);

    /**
     * 根据执行任务pid获取执行任务
     * @param execTaskPid 执行任务相关的初始化任务
     * @return 执行任务
     */
    DynamicObject[] getExecTasksByExecTaskPid(Long execTaskPid);

    /**
     * 根据执行任务pid查询根据初始化任务开启执行的执行任务中，状态为完成的数量
     * @param pid 执行任务相关的初始化任务
     * @return 执行任务状态为完成的数量
     */
    Long getFinishCountByPid(Long pid);

    /**
     * 执行任务暂停
     * @param pid 执行任务相关的初始化任务
     * @param unfinishedReason 未完成原因
     */
    void suspendInitTask(Long pid, String unfinishedReason);

    /**
     * 重试、丢弃、真正执行、终止执行任务时，检验和执行任务当前状态并锁定，看是否允许执行后续操作
     *
     * @param execTask: 需要校验的任务
     * @param updateRetryTimes: true： 重试，更新重试次数
     */
    void lockAndUpdateExectaskStatusWhenBegin(DynamicObject execTask, boolean updateRetryTimes);
}
