/*
 * Checks that ThreadPoolFactory's executors run work under a request context. The new executor
 * service is given each registered init task type along with an explicit context. The old executor
 * is expected to copy the caller's thread-bound context into its pool thread. Both tests let the
 * work finish, through PendingWork.awaitIdle or the future's get, before they assert.
 */
package kd.hdtc.hrdm.business.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.threads.PendingWork;

class ThreadPoolFactoryTest {

    /**
     * Each type is prefixed with "hdtc.hrdm.init." at the call site, and the test expects exactly
     * one map entry per type, so a type the executor does not run leaves the count short.
     */
    private static final List<String> TASK_TYPES = Arrays.asList("singleasyn", "commonhandle", "distributetask",
            "initvalidate", "orgdevelop", "talentsupply", "coremanpower", "workingholidays", "targetperformance",
            "talentdevelop", "salarybenefits", "baseservice", "deliverytools", "sharedservice", "datacomparison");

    @Test
    void workOfEveryRegisteredTypeRunsUnderTheGivenContext() {
        // A concurrent map, because workers write to it from pool threads; it is keyed by task
        // type so each type counts once.
        Map<String, Long> users = new ConcurrentHashMap<>();
        RequestContext context = new RequestContext(42L, Lang.get());
        for (String type : TASK_TYPES) {
            String taskType = "hdtc.hrdm.init." + type;
            ThreadPoolFactory.getInstance().getThreadExecutorService().execute(
                    () -> users.put(taskType, RequestContext.get().getCurrUserId()), taskType, context, OperationContext.get());
        }
        // The test fails unless pending work drains within 30 seconds; the asserts below are only
        // meaningful after that.
        assertTrue(PendingWork.awaitIdle(30_000L));
        assertEquals(TASK_TYPES.size(), users.size());
        // Every worker must read user 42 from the context passed to execute, not from whatever the
        // pool thread had bound.
        assertTrue(users.values().stream().allMatch(id -> id == 42L));
    }

    @Test
    void theOldExecutorCarriesTheCallersContext() throws Exception {
        // User 7 is bound to the test thread only, and the callable reads it on a pool thread, so
        // 7 comes back only if the executor carries the caller's context across.
        RequestContext.set(new RequestContext(7L, Lang.get()));
        try {
            Callable<Long> user = () -> RequestContext.get().getCurrUserId();
            assertEquals(7L, ThreadPoolFactory.getOldExecutor().invokeAll(Arrays.asList(user)).get(0).get());
        } finally {
            // Clearing in finally keeps user 7 from leaking into later tests on the same thread.
            RequestContext.set(null);
        }
    }
}
