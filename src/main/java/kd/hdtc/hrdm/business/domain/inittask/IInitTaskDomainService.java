package kd.hdtc.hrdm.business.domain.inittask;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * description: 初始化任务domain接口
 *
 */
public interface IInitTaskDomainService {

    /**
     * 获取任务信息
     * @param initTaskId 任务id
     * @return 初始化任务
     */
    DynamicObject getTask(long initTaskId);

    /**
     * 获取任务信息
     * @param initTaskIds 任务id列表
     * @return 初始化任务
     */
    DynamicObject[] getTasks(Set<Long> initTaskIds);

    /**
     * 修改或更新初始化任务
     *
     * @param initTask 初始化任务
     */
    void save(DynamicObject initTask);

    /**
     * 修改或更新批量初始化任务
     *
     * @param initTaskArr 初始化任务
     */
    void save(DynamicObject[] initTaskArr);

    /**
     * 根据过滤条件返回任务
     * @param selectProperty selectProperty
     * @param initTaskFilter initTaskFilter
     * @return 初始化任务
     */
    DynamicObject[] getTasks(String selectProperty, QFilter[] initTaskFilter);

    /**
     * 检查任务负责人和执行人
     * @param selectRowIds 选择的记录id
     * @param operation 操作
     * @return 任务列表
     */
    List<DynamicObject> checkTaskLeaderAndProcessPerson(List<Long> selectRowIds, String operation);

    /**
     * 调整初始化任务负责人或执行人
     * @param dataEntity 任务实体
     */
    void adjustInitTaskLeaderOrProcessPerson(DynamicObject dataEntity);

    /**
     * 一键迁移任务
     * @param rows 任务列表
     */
    void onceClickMigrateTask(DynamicObjectCollection rows);

    /**
     * 保存执行编号
     * @param executionNumber executionNumber
     * @param initTask initTask
     */
    void saveExecutionNumber(final String executionNumber, DynamicObject initTask);

    /**
     * 修改任务状态为执行失败
     * @param initTask 任务
     * @param execDetail 执行详情
     * @param errInfo 错误信息
     */
    void execFail(DynamicObject initTask, DynamicObject execDetail, String errInfo);

    /**
     * 标记任务完成
     *
     * @param initTasks initTasks
     */
    void markFinish(DynamicObject[] initTasks);

    /**
     * 职位任务唤醒校验任务
     *
     * @param validateTasks 校验任务
     */
    void awakePosTaskInitValidateData(List<DynamicObject> validateTasks);

    /**
     * 通过任务编号查询初始化任务
     * @param taskNumbers 任务编号
     * @return 初始化任务
     */
    DynamicObject[] getTasksByNumbers(List<String> taskNumbers);

    /**
     * 通过编号查询初始化任务
     * @param taskNumber 任务编号
     * @return 初始化任务
     */
    DynamicObject getTaskByNumber(String taskNumber);
}
