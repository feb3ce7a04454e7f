/*
 * Exercises the async task domain service in three ways. It creates and saves a waiting task with
 * JSON-serialized params, picks the latest successful generate key for each object, and runs a
 * task through the scheduler with a handler that does nothing. Tasks are made with createTask or
 * createTaskAndSave and read back by id. Statuses are compared as the stored codes 10, 20 and 30.
 */
package kd.hdtc.hrdm.business.domain.asynctask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.threads.PendingWork;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.common.constants.AsyncTaskSceneConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class AsyncTaskDomanServiceTest {

    private final IAsyncTaskDomanService service = ServiceFactory.getService(IAsyncTaskDomanService.class);

    @Test
    void createdTaskWaitsWithItsParamsAndScene() {
        DynamicObject task = service.createTaskAndSave(ImmutableMap.of("templateId", 5L), "mid_x", "op",
                AsyncTaskSceneConstants.SCENE_MIDTABLE_GENERATE);

        // Reading the task back by id means the checks see the stored record: the params map
        // written as JSON and the autoretry flag of its task type.
        DynamicObject stored = service.get(task.getLong("id"));
        assertEquals("10", stored.getString("status"));
        assertEquals("{\"templateId\":5}", stored.getString("params_tag"));
        assertTrue(stored.getDynamicObject("tasktype").getBoolean("autoretry"));
        assertEquals(1, service.getExecuteTasks().length);
        assertEquals("hrdm_midtable_generate", ServiceFactory.getService(IAsyncTaskSceneDomainService.class)
                .get(AsyncTaskSceneConstants.SCENE_MIDTABLE_GENERATE).getString("number"));
    }

    @Test
    void latestGenerateKeyIsTakenFromTheLastSuccessfulRunOfEachObject() {
        // For mid_y the key from endtime 2000 wins, because 1000 is older and the 3000 run has
        // status 30 rather than 20. mid_z has params that cannot be parsed, so it maps to an empty
        // string.
        finished("mid_y", "{\"templateId\":1,\"generateKey\":\"old\"}", "20", 1000L);
        finished("mid_y", "{\"templateId\":1,\"generateKey\":\"new\"}", "20", 2000L);
        finished("mid_y", "{\"templateId\":1,\"generateKey\":\"failed\"}", "30", 3000L);
        finished("mid_z", "not json", "20", 1000L);

        Map<String, String> keys = service.getLastestGenerateKey();
        assertEquals(ImmutableMap.of("mid_y", "new", "mid_z", ""), keys);
    }

    /**
     * Builds a task with createTask, overwrites its params, status and end time, and then saves
     * it, so the stored values are exactly the ones passed in.
     */
    private void finished(String objNumber, String params, String status, long endTime) {
        DynamicObject task = service.createTask(ImmutableMap.of(), objNumber, "op", AsyncTaskSceneConstants.SCENE_MIDTABLE_GENERATE);
        task.set("params_tag", params);
        task.set("status", status);
        task.set("endtime", new Date(endTime));
        service.save(task);
    }

    /** A handler that does nothing. */
    public static class NoopHandler implements IAsyncTaskService {
        @Override
        public boolean exec(Map<String, Object> params) {
            return true;
        }
    }

    @Test
    void startJobRunsTheTaskThroughTheScheduler() {
        // A new scene is saved with handleclass set to the handler's class name, and its generated
        // id becomes the task's scene. The handler's exec reports success for any params, so the
        // job is expected to end at status 20.
        DynamicObject scene = new HRBaseServiceHelper("hrdm_asynctaskscene").generateEmptyDynamicObject();
        scene.set("handleclass", NoopHandler.class.getName());
        new HRBaseServiceHelper("hrdm_asynctaskscene").save(new DynamicObject[]{scene});
        DynamicObject task = service.createTaskAndSave(ImmutableMap.of(), "mid_w", "op", scene.getLong("id"));

        service.startJob(task.getLong("id"));
        assertTrue(PendingWork.awaitIdle(60_000L));
        assertEquals("20", service.get(task.getLong("id")).getString("status"));
    }
}
