/*
 * Puts init tasks into stopped or failed states with SampleData, calls continueTask, and waits for
 * the queued background work before it reads task, step and mid-table row statuses. The first test
 * resumes a task that was stopped during cleaning after its child tasks already existed. The
 * second test continues three tasks in one call: one whose integration step failed, one whose sync
 * failed before it made any children, and one that is run by hand. Every check after awaitIdle
 * relies on the started work having finished, so the waits must stay between the calls and the
 * assertions.
 */
package kd.hdtc.hrdm.business.application.service.inittask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.PendingWork;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.inittask.IInitTaskDomainService;
import kd.hdtc.hrdm.business.service.handle.InitValidatePageHandle;
import kd.hdtc.hrdm.business.service.handle.MidTableHandleInfo;
import kd.hdtc.hrdm.business.testdata.SampleData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class InitTaskApplicationServiceTest {

    private final IInitTaskApplicationService service = ServiceFactory.getService(IInitTaskApplicationService.class);
    private final IInitTaskDomainService tasks = ServiceFactory.getService(IInitTaskDomainService.class);

    /**
     * Joins initstatus and the error message with a space, so startsWith("A ") matches status A
     * exactly and not a longer code that begins with A. The row is found by its number field.
     */
    private static String rowStatus(String midTable, String number) {
        DynamicObject row = new HRBaseServiceHelper(midTable).queryOne("initstatus,initerrormsg",
                new QFilter("number", "=", number).toArray());
        return row.getString("initstatus") + " " + row.getString("initerrormsg");
    }

    private String taskStatus(long taskId) {
        return tasks.getTask(taskId).getString("taskstatus");
    }

    @Test
    void aTaskStoppedInCleaningResumesItsWaitingChildrenAndGoesOnToTheSync() {
        String mid = "hrdm_midgo";
        DynamicObject implItem = SampleData.implItem(SampleData.generatedPersonTemplate(mid), "A");
        long taskId = SampleData.initTask(implItem, "1").getLong("id");
        // Step A gets execstatus 2, the same value that the later checks expect on steps B and D
        // once the task has run on.
        SampleData.setStepStatus(taskId, "A", "2");
        SampleData.save(mid, "hrdmtaskid", taskId, "number", "GO1", "name", "张三", "gender", "1");
        // stopped while cleaning: its children were made but wait
        SampleData.setTaskStatus(taskId, "D");
        // Handling the page while the task is stopped must leave the row at A. A false result from
        // awaitIdle fails the test, so the checks never read half-finished state.
        new InitValidatePageHandle(new MidTableHandleInfo(taskId, mid)).handle();
        assertTrue(PendingWork.awaitIdle(60_000L));
        assertTrue(rowStatus(mid, "GO1").startsWith("A "));

        // The task is read again here, so continueTask gets its stored status D and not an earlier
        // copy.
        service.continueTask(new DynamicObject[]{tasks.getTask(taskId)});
        assertTrue(PendingWork.awaitIdle(60_000L));

        // The row status is passed as the failure message, so a wrong result shows both its status
        // and its error text.
        assertTrue(rowStatus(mid, "GO1").startsWith("D1"), rowStatus(mid, "GO1"));
        assertEquals("2", SampleData.stepDetail(taskId, "B").getString("execstatus"));
        assertEquals("2", SampleData.stepDetail(taskId, "D").getString("execstatus"));
        assertEquals("C", taskStatus(taskId));
        // Every child exec task of step B must end at C, not only the parent task.
        assertTrue(Arrays.stream(SampleData.execTasks(taskId, "B")).allMatch(t -> "C".equals(t.getString("taskstatus"))));
    }

    @Test
    void theIntegrationAndTheSyncStartAgainAndAManualTaskIsOnlySetRunning() {
        String mid = "hrdm_midre";
        DynamicObject template = SampleData.generatedPersonTemplate(mid);
        SampleData.sourcePerson("RE1", "王五", "1", "");
        // the integration failed: its scheme was disabled
        DynamicObject diItem = SampleData.implItem(template, "B");
        // With the data copy trigger disabled, step A of the integration task ends at execstatus 3
        // when the task is created. The trigger is enabled again before continuing, so the retried
        // step can succeed.
        DynamicObject scheme = diItem.getDynamicObject("discheme");
        scheme.set("enable", "0");
        new HRBaseServiceHelper("isc_data_copy_trigger").save(new DynamicObject[]{scheme});
        long diTask = SampleData.initTask(diItem, "1").getLong("id");
        assertTrue(PendingWork.awaitIdle(60_000L));
        assertEquals("3", SampleData.stepDetail(diTask, "A").getString("execstatus"));
        scheme.set("enable", "1");
        new HRBaseServiceHelper("isc_data_copy_trigger").save(new DynamicObject[]{scheme});
        // the sync failed before it made any child
        long syncTask = SampleData.initTask(SampleData.implItem(template, "A"), "1").getLong("id");
        SampleData.setStepStatus(syncTask, "A", "2");
        SampleData.setStepStatus(syncTask, "B", "2");
        SampleData.setStepStatus(syncTask, "D", "3");
        // Steps A and B are set to 2, step D to 3, and the row is left at B1. No child tasks
        // exist, and the later check on step B's exec tasks depends on that.
        SampleData.setTaskStatus(syncTask, "D");
        SampleData.save(mid, "hrdmtaskid", syncTask, "initstatus", "B1", "number", "RS1", "name", "赵六", "gender", "2");
        // a manual task is run step by step by hand
        long manualTask = SampleData.initTask(SampleData.implItem(template, "A"), "0").getLong("id");
        SampleData.setTaskStatus(manualTask, "D");
        SampleData.save(mid, "hrdmtaskid", manualTask, "number", "RM1", "name", "孙七", "gender", "1");

        // All three tasks go through a single continueTask call, and the wait is 120 seconds,
        // twice that of the single-task test.
        service.continueTask(tasks.getTasks(new java.util.HashSet<>(Arrays.asList(diTask, syncTask, manualTask))));
        assertTrue(PendingWork.awaitIdle(120_000L));

        assertEquals("2", SampleData.stepDetail(diTask, "A").getString("execstatus"));
        assertTrue(rowStatus(mid, "RE1").startsWith("D1"), rowStatus(mid, "RE1"));
        assertEquals("C", taskStatus(diTask));
        assertTrue(rowStatus(mid, "RS1").startsWith("D1"), rowStatus(mid, "RS1"));
        assertEquals("2", SampleData.stepDetail(syncTask, "D").getString("execstatus"));
        // Step B of the sync task still has no exec tasks, so continuing ran the sync again
        // instead of resuming children.
        assertEquals(0, SampleData.execTasks(syncTask, "B").length);
        assertEquals("C", taskStatus(syncTask));
        // The manual task, created with mode 0, is only set to status B. Its row stays at A and
        // its step A stays at execstatus 0.
        assertEquals("B", taskStatus(manualTask));
        assertTrue(rowStatus(mid, "RM1").startsWith("A "));
        assertEquals("0", SampleData.stepDetail(manualTask, "A").getString("execstatus"));
    }
}
