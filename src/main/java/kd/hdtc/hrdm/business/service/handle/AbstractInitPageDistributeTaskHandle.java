/*
 * A page handle whose parent execution task is split into child tasks in the background:
 * distributeTaskAsyncHandle submits an AutoGenerateExecTask for it to the shared thread pool and
 * returns at once, before any child task exists.
 */
package kd.hdtc.hrdm.business.service.handle;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.hdtc.hrdm.business.factory.ThreadPoolFactory;
import kd.hdtc.hrdm.business.service.distribute.AutoGenerateExecTask;

/**
 * 分页处理并异步拆分子任务 父类
 */
public abstract class AbstractInitPageDistributeTaskHandle extends AbstractInitPageHandle {

    public AbstractInitPageDistributeTaskHandle(MidTableHandleInfo handleInfo) {
        super(handleInfo);
    }


    @Override
    protected void distributeTaskAsyncHandle(DynamicObject pTask) {
        ThreadExecutorService threadExecutorService = ThreadPoolFactory.getInstance().getThreadExecutorService();
        // The job runs on a pool thread under this task name; the request and operation contexts
        // are read at submission time and passed along with it.
        threadExecutorService.execute(() -> {
            //自动生成子任务
            AutoGenerateExecTask autoGenerateExecTask = new AutoGenerateExecTask(pTask);
            autoGenerateExecTask.run();
        }, "hdtc.hrdm.init.distributetask", RequestContext.get(), OperationContext.get());
    }

}
