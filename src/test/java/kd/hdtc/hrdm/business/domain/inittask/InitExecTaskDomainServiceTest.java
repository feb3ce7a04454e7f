/*
 * Tests how exec tasks of an init task are retried, failed and stopped by hand, and how their
 * results roll up to the root exec task, the step detail and the task. A test task is set to
 * status D first, so the page handles create exec tasks that wait. Status B is set before the
 * service is called. Each background run ends with PendingWork.awaitIdle, so the assertions read
 * settled rows. Most tests assert the exec-task rows, the step execstatus, the task status and
 * each mid-table row's initstatus.
 */
package kd.hdtc.hrdm.business.domain.inittask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.PendingWork;
import kd.bos.util.JSONUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.service.handle.InitValidatePageHandle;
import kd.hdtc.hrdm.business.service.handle.MidTableHandleInfo;
import kd.hdtc.hrdm.business.service.handle.SyncBizTablePageHandle;
import kd.hdtc.hrdm.business.testdata.SampleData;
import kd.hdtc.hrdm.common.bean.TaskInfo;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class InitExecTaskDomainServiceTest {

    private final IInitExecTaskDomainService service = ServiceFactory.getService(IInitExecTaskDomainService.class);

    /** A task of a new mid table with one row per child exec task, suspended so that its step runs wait. */
    private static long suspendedTask(String midTable, String taskType) {
        // batchdatavolume 1 gives one child exec task per mid-table row.
        DynamicObject implItem = SampleData.implItem(SampleData.generatedPersonTemplate(midTable), "A");
        implItem.set("batchdatavolume", 1);
        new HRBaseServiceHelper("hrdm_implitem").save(new DynamicObject[]{implItem});
        long taskId = SampleData.initTask(implItem, taskType).getLong("id");
        SampleData.setTaskStatus(taskId, "D");
        return taskId;
    }

    /** The exec tasks of the step run: root first; the children wait, as the task was suspended. */
    private static DynamicObject[] waitingSync(long taskId, String midTable) {
        // The handle creates the step's exec tasks. awaitIdle waits up to 60 seconds and returns
        // false on timeout, which fails the test.
        new SyncBizTablePageHandle(new MidTableHandleInfo(taskId, midTable)).handle();
        assertTrue(PendingWork.awaitIdle(60_000L));
        return SampleData.execTasks(taskId, "D");
    }

    private static DynamicObject execTask(long id) {
        // result_tag is loaded along with result because getBigText reads the result value through
        // it.
        return new HRBaseServiceHelper("hrdm_exectask").queryOne("taskstatus,result,result_tag,retrytime,lastretrytime,taskendtime",
                new QFilter("id", "=", id).toArray());
    }

    private static String taskStatus(long taskId) {
        return new HRBaseServiceHelper("hrdm_inittask").queryOne("taskstatus", new QFilter("id", "=", taskId).toArray())
                .getString("taskstatus");
    }

    private static String rowStatus(String midTable, String number) {
        return new HRBaseServiceHelper(midTable).queryOne("initstatus", new QFilter("number", "=", number).toArray())
                .getString("initstatus");
    }

    @Test
    void retryRunsTheFailedAndTheWaitingChildrenAgain() {
        String mid = "hrdm_midretry";
        long taskId = suspendedTask(mid, "0");
        // Two rows with initstatus B1 and one row per child give a root and two children, as the
        // length check below expects.
        SampleData.save(mid, "hrdmtaskid", taskId, "initstatus", "B1", "number", "RT1", "name", "张三", "gender", "1");
        SampleData.save(mid, "hrdmtaskid", taskId, "initstatus", "B1", "number", "RT2", "name", "李四", "gender", "2");
        DynamicObject[] sync = waitingSync(taskId, mid);
        long rootId = sync[0].getLong("id");
        assertEquals(3, sync.length);
        assertEquals(0L, service.getFinishCountByPid(rootId));
        // Fails one child with status G. The message is kept as big text in result, and
        // taskendtime is set.
        service.finishExceptionTaskStatus(sync[1].getLong("id"), "写入服务超时", "G");
        DynamicObject failed = execTask(sync[1].getLong("id"));
        assertEquals("G", failed.getString("taskstatus"));
        assertEquals("写入服务超时", HrdmDynamicObjectUtils.getBigText(failed, "result"));
        assertNotNull(failed.getDate("taskendtime"));
        SampleData.setTaskStatus(taskId, "B");

        // Reloaded so the retry sees the failed child's current status. subList(1, 3) skips the
        // root and keeps the failed and the waiting child.
        List<DynamicObject> children = Arrays.asList(SampleData.execTasks(taskId, "D")).subList(1, 3);
        assertTrue(service.retry(children, true));
        assertTrue(PendingWork.awaitIdle(60_000L));

        for (DynamicObject child : children) {
            DynamicObject after = execTask(child.getLong("id"));
            assertEquals("C", after.getString("taskstatus"));
            // One retry leaves retrytime at 1 and sets lastretrytime.
            assertEquals(1, after.getInt("retrytime"));
            assertNotNull(after.getDate("lastretrytime"));
        }
        assertEquals("D1", rowStatus(mid, "RT1"));
        assertEquals("D1", rowStatus(mid, "RT2"));
        assertEquals("C", execTask(rootId).getString("taskstatus"));
        assertEquals("2", SampleData.stepDetail(taskId, "D").getString("execstatus"));
        // Each child handled one row, so the root's finish count rises from 0 to 2.
        assertEquals(2L, service.getFinishCountByPid(rootId));
    }

    @Test
    void aRetryThatCannotStartFailsTheChildAndSuspendsTheTask() {
        String mid = "hrdm_midbroken";
        long taskId = suspendedTask(mid, "1");
        SampleData.save(mid, "hrdmtaskid", taskId, "initstatus", "B1", "number", "BR1", "name", "张三", "gender", "1");
        DynamicObject[] sync = waitingSync(taskId, mid);
        // Writes text that is not valid JSON into the root's taskinfo, so the retry cannot start
        // from it.
        HrdmDynamicObjectUtils.setBigText(sync[0], "taskinfo", "{broken");
        service.save(sync[0]);
        SampleData.setTaskStatus(taskId, "B");

        // the root listed first
        assertFalse(service.retry(Arrays.asList(sync[0], sync[1]), true));

        // The child is failed with status G and a non-empty result. The task goes back to D, the
        // step gets execstatus 3 with an error message, and row BR1 stays B1.
        DynamicObject child = execTask(sync[1].getLong("id"));
        assertEquals("G", child.getString("taskstatus"));
        assertFalse(HrdmDynamicObjectUtils.getBigText(child, "result").isEmpty());
        assertEquals("D", taskStatus(taskId));
        DynamicObject step = SampleData.stepDetail(taskId, "D");
        assertEquals("3", step.getString("execstatus"));
        assertFalse(HrdmDynamicObjectUtils.getBigText(step, "errormsg").isEmpty());
        assertEquals("B1", rowStatus(mid, "BR1"));
    }

    @Test
    void stoppingTheCleaningByHandClosesTheStepAndStartsTheSync() {
        String mid = "hrdm_midstop";
        long taskId = suspendedTask(mid, "1");
        // Step A is marked with execstatus 2 before the cleaning handle runs.
        SampleData.setStepStatus(taskId, "A", "2");
        // ST1 and ST2 are saved without initstatus, while ST3 starts at B1.
        SampleData.save(mid, "hrdmtaskid", taskId, "number", "ST1", "name", "张三", "gender", "1");
        SampleData.save(mid, "hrdmtaskid", taskId, "number", "ST2", "name", "李四", "gender", "2");
        SampleData.save(mid, "hrdmtaskid", taskId, "initstatus", "B1", "number", "ST3", "name", "王五", "gender", "1");
        new InitValidatePageHandle(new MidTableHandleInfo(taskId, mid)).handle();
        assertTrue(PendingWork.awaitIdle(60_000L));
        // The validate handle yields two exec tasks for step B, root first.
        DynamicObject[] cleaning = SampleData.execTasks(taskId, "B");
        assertEquals(2, cleaning.length);
        SampleData.setTaskStatus(taskId, "B");

        // Stops the only child. The root then finishes, the step closes and the sync runs, which
        // the awaitIdle below waits for.
        service.discardExecTask(Arrays.asList(cleaning[1]));
        assertTrue(PendingWork.awaitIdle(60_000L));

        DynamicObject stopped = execTask(cleaning[1].getLong("id"));
        assertEquals("H", stopped.getString("taskstatus"));
        assertTrue(HrdmDynamicObjectUtils.getBigText(stopped, "result").contains("手动终止"));
        assertEquals("C", execTask(cleaning[0].getLong("id")).getString("taskstatus"));
        // After the stop the root's finish count is 2.
        assertEquals(2L, service.getFinishCountByPid(cleaning[0].getLong("id")));
        assertEquals("2", SampleData.stepDetail(taskId, "B").getString("execstatus"));
        assertEquals("A", rowStatus(mid, "ST1"));
        // ST3 moving from B1 to D1 shows the sync step ran after the cleaning was stopped, while
        // ST1 ends at A.
        assertEquals("D1", rowStatus(mid, "ST3"));
        assertEquals("C", taskStatus(taskId));
    }

    @Test
    void stoppingSyncChildrenByHandStopsOnlyThoseAndTheLastOneFinishesTheTask() {
        String mid = "hrdm_midstopsync";
        long taskId = suspendedTask(mid, "0");
        SampleData.save(mid, "hrdmtaskid", taskId, "initstatus", "B1", "number", "SS1", "name", "张三", "gender", "1");
        SampleData.save(mid, "hrdmtaskid", taskId, "initstatus", "B1", "number", "SS2", "name", "李四", "gender", "2");
        DynamicObject[] sync = waitingSync(taskId, mid);
        SampleData.setTaskStatus(taskId, "B");

        // With one child still waiting, stopping the other marks only it H and leaves the root at
        // A and the task at B.
        service.discardExecTask(Arrays.asList(sync[1]));
        assertEquals("H", execTask(sync[1].getLong("id")).getString("taskstatus"));
        assertEquals("D", execTask(sync[2].getLong("id")).getString("taskstatus"));
        assertEquals("A", execTask(sync[0].getLong("id")).getString("taskstatus"));
        assertEquals("B", taskStatus(taskId));

        // Stopping the last waiting child closes the root, the step and the task at once, with no
        // awaitIdle needed. SS1 stays B1 because no child wrote it.
        service.discardExecTask(Arrays.asList(sync[2]));
        assertEquals("H", execTask(sync[2].getLong("id")).getString("taskstatus"));
        assertEquals("C", execTask(sync[0].getLong("id")).getString("taskstatus"));
        assertEquals("2", SampleData.stepDetail(taskId, "D").getString("execstatus"));
        assertEquals("C", taskStatus(taskId));
        assertEquals("B1", rowStatus(mid, "SS1"));
    }

    @Test
    void stoppingABatchOfVersionsStopsTheWaitingLaterBatchesOnlyWhenNoneOfItsBatchRuns() throws Exception {
        DynamicObject implItem = SampleData.implItem(SampleData.personTemplate("hrdm_midbatch"), "A");
        long taskId = SampleData.initTask(implItem, "0").getLong("id");
        SampleData.setTaskStatus(taskId, "B");
        // The TaskInfo is stored as JSON in both taskinfo and taskinfo_tag of the root.
        TaskInfo info = new TaskInfo();
        info.setMidTableNumber("hrdm_midbatch");
        info.setEntityNumber(SampleData.BIZ_ENTITY);
        info.setImportHisVersion("2");
        String json = JSONUtils.toString(info);
        DynamicObject root = SampleData.save("hrdm_exectask", "pid", 0L, "index", 0, "batchnumber", taskId,
                "operatetype", "D", "taskstatus", "A", "count", 100, "taskinfo", json, "taskinfo_tag", json,
                "taskexecdetailid", SampleData.stepDetail(taskId, "D").getLong("id"));
        long rootId = root.getLong("id");
        // Children in batches 1, 2, 2 and 3 with statuses C, A, A and D. Their counts 10, 20, 30
        // and 40 add up to the root's count of 100.
        DynamicObject done = child(rootId, taskId, 1, 1, "C", 10);
        DynamicObject running = child(rootId, taskId, 2, 2, "A", 20);
        DynamicObject alsoRunning = child(rootId, taskId, 3, 2, "A", 30);
        DynamicObject later = child(rootId, taskId, 4, 3, "D", 40);

        // Batch 2 still has alsoRunning at A, so the waiting batch-3 child stays D and the root
        // stays A.
        service.discardExecTask(Arrays.asList(running));
        assertEquals("H", execTask(running.getLong("id")).getString("taskstatus"));
        assertEquals("D", execTask(later.getLong("id")).getString("taskstatus"));
        assertEquals("A", execTask(rootId).getString("taskstatus"));

        service.discardExecTask(Arrays.asList(alsoRunning));
        // Once no batch-2 child is at A, the later waiting child is stopped as well, with a result
        // mentioning 前置任务.
        DynamicObject stoppedLater = execTask(later.getLong("id"));
        assertEquals("H", stoppedLater.getString("taskstatus"));
        assertTrue(HrdmDynamicObjectUtils.getBigText(stoppedLater, "result").contains("前置任务"));
        assertEquals("C", execTask(done.getLong("id")).getString("taskstatus"));
        assertEquals("C", execTask(rootId).getString("taskstatus"));
        // The finish count is 100, the root's count and the sum of all four children, including
        // the stopped ones.
        assertEquals(100L, service.getFinishCountByPid(rootId));
        assertEquals("2", SampleData.stepDetail(taskId, "D").getString("execstatus"));
        assertEquals("C", taskStatus(taskId));
    }

    /**
     * The child has a root parent, the task id as batchnumber and operatetype D, but no taskinfo
     * of its own.
     */
    private static DynamicObject child(long rootId, long taskId, int index, int batch, String status, int count) {
        return SampleData.save("hrdm_exectask", "pid", rootId, "index", index, "batchnumber", taskId, "operatetype", "D",
                "executebatch", batch, "taskstatus", status, "count", count);
    }
}
