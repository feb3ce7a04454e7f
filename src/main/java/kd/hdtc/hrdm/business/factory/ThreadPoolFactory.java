/*
 * Holds two process-wide executors, each built lazily through its own holder class. The first is a
 * unified pool named hdtc-threadpool, built from a strategy with registered task types and
 * returned by getInstance().getThreadExecutorService(). The second is a plain ExecutorService from
 * ThreadPools, returned by getOldExecutor. Because the holders are separate, using one never
 * builds the other.
 */
package kd.hdtc.hrdm.business.factory;

import java.util.concurrent.ExecutorService;

import kd.bos.threads.ThreadPools;
import kd.bos.unifiedthreadpool.api.PoolRejectedExecutionHandler;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategy;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategyFactory;
import kd.bos.unifiedthreadpool.policy.CallerRunsPolicy;
import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.TaskType;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

/** 线程池工厂类
 */
public class ThreadPoolFactory {

    /**
     * 创建一个单例的线程池
     */
    private ThreadPoolFactory() {
        // The constructor is private, so this setup runs only through the holder below, and the
        // strategy settings apply to the pool as a whole.
        ThreadPoolStrategy strategy = ThreadPoolStrategyFactory.create();
        strategy.setMinThreadNum(13)
                .setMaxThreadNum(40)
                .setOverflowThreadNum(10)
                .setThreadIdeMinutes(1L);
        PoolRejectedExecutionHandler handler = new CallerRunsPolicy();
        strategy.setRejectedExecutionHandler(handler);

        // Every task type shares priority FIVE, the NUMBER model and 2000. They differ only in
        // name and the fourth argument: 1 here, 8 for datacomparison, and 5 for the rest.
        TaskType singleAsynTaskType = new TaskType("hdtc.hrdm.init.singleasyn", Priority.FIVE, ThreadLimitedModel.NUMBER, 1, 2000);
        TaskType commonHanleTaskType = new TaskType("hdtc.hrdm.init.commonhandle", Priority.FIVE, ThreadLimitedModel.NUMBER, 5, 2000);
        TaskType distributeTaskTaskType = new TaskType("hdtc.hrdm.init.distributetask", Priority.FIVE, ThreadLimitedModel.NUMBER, 5, 2000);
        TaskType initValitateTaskType = new TaskType("hdtc.hrdm.init.initvalidate", Priority.FIVE, ThreadLimitedModel.NUMBER, 5, 2000);
        TaskType orgDevelopTaskType = new TaskType("hdtc.hrdm.init.orgdevelop", Priority.FIVE, ThreadLimitedModel.NUMBER, 5, 2000);
        TaskType talentSupplyTaskType = new TaskType("hdtc.hrdm.init.talentsupply", Priority.FIVE, ThreadLimitedModel.NUMBER, 5, 2000);
        TaskType coreManpowerTaskType = new TaskType("hdtc.hrdm.init.coremanpower", Priority.FIVE, ThreadLimitedModel.NUMBER, 5, 2000);
        TaskType workingHolidaysTaskType = new TaskType("hdtc.hrdm.init.workingholidays", Priority.FIVE, ThreadLimitedModel.NUMBER, 5, 2000);
        TaskType targetPerformanceTaskType = new TaskType("hdtc.hrdm.init.targetperformance", Priority.FIVE, ThreadLimitedModel.NUMBER, 5, 2000);
        TaskType talentDevelopTaskType = new TaskType("hdtc.hrdm.init.talentdevelop", Priority.FIVE, ThreadLimitedModel.NUMBER, 5, 2000);
        TaskType salaryBenefitsTaskType = new TaskType("hdtc.hrdm.init.salarybenefits", Priority.FIVE, ThreadLimitedModel.NUMBER, 5, 2000);
        TaskType baseServiceTaskType = new TaskType("hdtc.hrdm.init.baseservice", Priority.FIVE, ThreadLimitedModel.NUMBER, 5, 2000);
        TaskType deliveryToolsTaskType = new TaskType("hdtc.hrdm.init.deliverytools", Priority.FIVE, ThreadLimitedModel.NUMBER, 5, 2000);
        TaskType shareServiceTaskType = new TaskType("hdtc.hrdm.init.sharedservice", Priority.FIVE, ThreadLimitedModel.NUMBER, 5, 2000);
        TaskType dataComparisonTaskType = new TaskType("hdtc.hrdm.init.datacomparison", Priority.FIVE, ThreadLimitedModel.NUMBER, 8, 2000);


        // All fifteen types are registered before the pool is created from the strategy below, so
        // a new type needs both a constructor line and a register call here.
        strategy.register(singleAsynTaskType);
        strategy.register(commonHanleTaskType);
        strategy.register(distributeTaskTaskType);
        strategy.register(initValitateTaskType);
        strategy.register(orgDevelopTaskType);
        strategy.register(talentSupplyTaskType);
        strategy.register(coreManpowerTaskType);
        strategy.register(workingHolidaysTaskType);
        strategy.register(targetPerformanceTaskType);
        strategy.register(talentDevelopTaskType);
        strategy.register(salaryBenefitsTaskType);
        strategy.register(baseServiceTaskType);
        strategy.register(deliveryToolsTaskType);
        strategy.register(shareServiceTaskType);
        strategy.register(dataComparisonTaskType);

        // The fully qualified name is needed because this class is itself called
        // ThreadPoolFactory; the result is what getThreadExecutorService hands out.
        this.threadExecutorService = kd.bos.unifiedthreadpool.api.ThreadPoolFactory.create("hdtc", "hdtc-threadpool", strategy);
    }

    /**
     * Assigned once in the constructor and never replaced, so every caller of the singleton shares
     * one pool.
     */
    private ThreadExecutorService threadExecutorService;

    /**
     * 单例实例
     */
    private static class ThreadPoolGet{
        /**
         * The JVM initializes this holder class once, on the first getInstance call, so the
         * constructor runs exactly once without explicit locking, even under concurrent first
         * calls.
         */
        private static final ThreadPoolFactory INSTANCE = new ThreadPoolFactory();
    }

    public static ThreadPoolFactory getInstance() {
        return ThreadPoolGet.INSTANCE;
    }

    public ThreadExecutorService getThreadExecutorService() {
        return threadExecutorService;
    }


    /**
     * Class initialization builds OLD_EXECUTOR once, on first access from getOldExecutor.
     */
    private static class OldThreadPoolGet{
        private static final ExecutorService OLD_EXECUTOR = initThreadPool();
    }
    /**
     * 获取默认线程池(老的线程池)
     * @return 线程池
     */
    public static ExecutorService getOldExecutor() {
        return OldThreadPoolGet.OLD_EXECUTOR;
    }

    /**
     * 默认初始化线程池
     * @return 线程池
     */
    private static final ExecutorService initThreadPool() {
        // Built through ThreadPools under its own name with the argument 8, separate from the
        // unified hdtc pool and its task types.
        return ThreadPools.newExecutorService("CUR_AND_HIS_EXECUTE_THREAD_POOLS", 8);
    }


}
