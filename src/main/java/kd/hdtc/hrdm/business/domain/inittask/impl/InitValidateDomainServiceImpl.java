/*
 * Fans out initialization validation across a thread pool. One InitValidateServiceDeal is built
 * from the task id and TaskInfo and shared by every submitted InitValidateThread. Each eligible
 * execution-task row gets its own submission under the business tag hdtc.hrdm.init.initvalidate,
 * and the method does not wait on any of the submitted work.
 */
package kd.hdtc.hrdm.business.domain.inittask.impl;

import java.util.List;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.hdtc.hrdm.business.domain.inittask.IInitValidateDomainService;
import kd.hdtc.hrdm.business.factory.ThreadPoolFactory;
import kd.hdtc.hrdm.business.service.handle.InitValidateServiceDeal;
import kd.hdtc.hrdm.business.service.handle.InitValidateThread;
import kd.hdtc.hrdm.common.bean.TaskInfo;

/**
 * 初始化校验
 *
 */
public class InitValidateDomainServiceImpl implements IInitValidateDomainService {

    @Override
    public void executeExecTask(Long taskId, TaskInfo taskInfo, List<DynamicObject> taskList, boolean updateRetryTimes) {
        // 实例化 InitValidateServiceDeal，传入任务ID和任务信息
        InitValidateServiceDeal initValidateServiceDeal = new InitValidateServiceDeal(taskId, taskInfo);
        // 获取当前请求和操作上下文
        RequestContext requestContext = RequestContext.get();
        // Both contexts are read once on the calling thread and handed to every submission, so the
        // pooled work runs under the caller's request and operation context.
        OperationContext operationContext = OperationContext.get();
        for (DynamicObject execTask : taskList) {
            // 检查父任务ID是否为0，如果是，则跳过该任务
            long pid = execTask.getLong("pid");
            // Rows whose pid is 0 are never submitted; only rows with a nonzero parent id get a
            // validation thread.
            if (pid == 0) {
                continue;
            }
            // 获取线程池服务
            ThreadExecutorService threadExecutorService = ThreadPoolFactory.getInstance().getThreadExecutorService();
            // 将初始化校验线程提交到线程池中，设置业务标识和上下文
            threadExecutorService.execute(() -> new InitValidateThread(execTask, initValidateServiceDeal, updateRetryTimes).run(),
                    "hdtc.hrdm.init.initvalidate", requestContext, operationContext);
        }
    }
}
