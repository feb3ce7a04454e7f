/*
 * Runs InitAsyncTask against stored async task records and checks what it writes back. Each test
 * saves a scene whose handler class is RecordingHandler, creates tasks through the async task
 * domain service, and calls execute with a parameter map. It then re-reads the status fields and
 * inspects CALLS, the static list that the handler appends to. Tasks the run does not touch keep
 * status "10". A successful run sets "20" with an end time, and a thrown handler error gives "30".
 */
package kd.hdtc.hrdm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.asynctask.IAsyncTaskDomanService;
import kd.hdtc.hrdm.business.domain.asynctask.IAsyncTaskService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class InitAsyncTaskTest {

    /**
     * The scene stores only the handler's class name, so the test never holds the instance that
     * runs. This static list is the only way the handler's input reaches the assertions.
     */
    static final List<Map<String, Object>> CALLS = new ArrayList<>();

    /** A handler that records its parameters and fails when asked to. */
    public static class RecordingHandler implements IAsyncTaskService {
        @Override
        public boolean exec(Map<String, Object> params) {
            CALLS.add(params);
            // Any task whose stored params contain the key "fail" throws, which is how the failure
            // test reaches status "30".
            if (params.containsKey("fail")) {
                throw new IllegalStateException("handler failed on purpose");
            }
            return true;
        }
    }

    @BeforeEach
    void clearCalls() {
        // Cleared before each test because the batch test asserts an exact call count of 1.
        CALLS.clear();
    }

    private final IAsyncTaskDomanService service = ServiceFactory.getService(IAsyncTaskDomanService.class);

    /**
     * Saves a new scene on every call, and scenes with the same flag share a number. The id is
     * read from the object after save, so it relies on save assigning the key into it.
     */
    static long scene(boolean autoRetry) {
        DynamicObject scene = new HRBaseServiceHelper("hrdm_asynctaskscene").generateEmptyDynamicObject();
        scene.set("number", "test_scene_" + autoRetry);
        scene.set("autoretry", autoRetry);
        scene.set("handleclass", RecordingHandler.class.getName());
        new HRBaseServiceHelper("hrdm_asynctaskscene").save(new DynamicObject[]{scene});
        return scene.getLong("id");
    }

    /**
     * Queries the record afresh, so assertions see what execute persisted rather than the
     * in-memory task object.
     */
    private DynamicObject reload(DynamicObject task) {
        return new HRBaseServiceHelper("hrdm_asynchtask").queryOne("status,endtime,errormsg,errormsg_tag,retrytimes",
                new QFilter("id", "=", task.getLong("id")).toArray());
    }

    @Test
    void runsTheSceneHandlerWithTheStoredParams() {
        DynamicObject task = service.createTaskAndSave(ImmutableMap.of("templateId", 7L), "mid_a", "op", scene(true));
        // Seeds an old error text before the run so the test can check that a success resets
        // errormsg_tag to "".
        task.set("errormsg_tag", "an earlier failure");
        service.save(task);
        // Passes the id as a Long here and as a String in the next test, so both forms are
        // exercised.
        new InitAsyncTask().execute(null, new HashMap<>(ImmutableMap.of("asyncTaskId", task.getLong("id"))));

        DynamicObject done = reload(task);
        assertEquals("20", done.getString("status"));
        assertNotNull(done.getDate("endtime"));
        assertEquals("", done.getString("errormsg_tag"));
        // Casts to Number so the check holds whether the stored params come back holding an
        // Integer or a Long.
        assertEquals(7, ((Number) CALLS.get(0).get("templateId")).intValue());
    }

    @Test
    void aFailingHandlerEndsInStatus30WithTheStackTrace() {
        DynamicObject task = service.createTaskAndSave(ImmutableMap.of("fail", true), "mid_b", "op", scene(true));
        new InitAsyncTask().execute(null, new HashMap<>(ImmutableMap.of("asyncTaskId", String.valueOf(task.getLong("id")))));

        DynamicObject failed = reload(task);
        assertEquals("30", failed.getString("status"));
        assertTrue(failed.getString("errormsg_tag").contains("handler failed on purpose"));
        assertNotNull(failed.getDate("endtime"));
    }

    @Test
    void batchRunsRecentRetryableWaitingTasksAndCountsRetries() {
        long retryable = scene(true);
        DynamicObject waiting = service.createTaskAndSave(ImmutableMap.of("n", 1), "mid_c", "op", retryable);
        DynamicObject noRetry = service.createTaskAndSave(ImmutableMap.of("n", 2), "mid_d", "op", scene(false));
        // Built unsaved so its start time can be moved back 3,600,000 ms, one hour, before saving.
        // It then stays at "10", which shows the batch skips tasks started that long ago.
        DynamicObject old = service.createTask(ImmutableMap.of("n", 3), "mid_e", "op", retryable);
        old.set("starttime", new Date(System.currentTimeMillis() - 3_600_000L));
        service.save(old);

        Map<String, Object> params = new HashMap<>();
        // Both flags are keyed with empty values, so their presence selects batch mode.
        params.put("isBatch", "");
        params.put("isAuto", "");
        new InitAsyncTask().execute(null, params);

        assertEquals("20", reload(waiting).getString("status"));
        assertEquals(1, reload(waiting).getInt("retrytimes"));
        // Its scene has autoretry false, so the batch leaves it waiting.
        assertEquals("10", reload(noRetry).getString("status"));
        assertEquals("10", reload(old).getString("status"));
        assertEquals(1, CALLS.size());
    }
}
