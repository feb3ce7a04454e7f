package kd.hdtc.hrdm.business.domain.inittask;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdm.common.bean.TaskInfo;

/**
 * description: 初始化校验domain接口
 *
 */
public interface IInitValidateDomainService {

    /**
     * 执行校验任务
     *
     * @param taskId 初始化任务
     * @param taskInfo 任务信息
     * @param execTasks 执行校验任务
     * @param updateRetryTimes 是否更新重试次数
     */
    void executeExecTask(Long taskId, TaskInfo taskInfo, List<DynamicObject> execTasks, boolean updateRetryTimes);
}
