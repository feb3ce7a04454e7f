/*
 * Drives ExecTaskParentFinishTask against exec task trees whose parent was left open.
 * suspendedTask builds an automatic task with one row per child exec task and sets the task to
 * status D, so the steps created next wait. Each test then sets the task to B and runs children
 * through retry. runChildrenWithoutClosingTheParent holds the parent's finish lock so no child can
 * close it. The sweeper run afterwards must finish the parent, mark the step done and move the
 * task on.
 */
package kd.hdtc.hrdm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.PendingWork;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.inittask.IInitExecTaskDomainService;
import kd.hdtc.hrdm.business.service.handle.InitValidatePageHandle;
import kd.hdtc.hrdm.business.service.handle.MidTableHandleInfo;
import kd.hdtc.hrdm.business.service.handle.SyncBizTablePageHandle;
import kd.hdtc.hrdm.business.testdata.SampleData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The scheduled sweeper closes parent exec tasks that no child closed, as happens when the last
 * children end together and none of them gets the parent's finish lock.
 */
class ExecTaskParentFinishTaskTest {

    /**
     * This service is shared by both tests and used only to retry child exec tasks.
     */
    private final IInitExecTaskDomainService execTasks = ServiceFactory.getService(IInitExecTaskDomainService.class);

    /** An automatic task of a new mid table, one row per child exec task; its steps wait (task suspended). */
    private static long suspendedTask(String midTable) {
        DynamicObject implItem = SampleData.implItem(SampleData.generatedPersonTemplate(midTable), "A");
        // A batch volume of 1 gives one child per row; for example, two rows give the root plus
        // two children, the three exec tasks asserted below.
        implItem.set("batchdatavolume", 1);
        new HRBaseServiceHelper("hrdm_implitem").save(new DynamicObject[]{implItem});
        long taskId = SampleData.initTask(implItem, "1").getLong("id");
        // Status "D" keeps the steps created next from running until the test sets the task to
        // "B".
        SampleData.setTaskStatus(taskId, "D");
        return taskId;
    }

    private static String status(DynamicObject execTask) {
        return new HRBaseServiceHelper("hrdm_exectask").queryOne("taskstatus", new QFilter("id", "=", execTask.getLong("id")).toArray()).getString("taskstatus");
    }

    private static String taskStatus(long taskId) {
        return new HRBaseServiceHelper("hrdm_inittask").queryOne("taskstatus", new QFilter("id", "=", taskId).toArray()).getString("taskstatus");
    }

    private static String rowStatus(String midTable, String number) {
        return new HRBaseServiceHelper(midTable).queryOne("initstatus",
                new QFilter("number", "=", number).toArray()).getString("initstatus");
    }

    /** Runs the children while another finisher holds the parent's finish lock, so none closes the parent. */
    private void runChildrenWithoutClosingTheParent(DynamicObject root, List<DynamicObject> children) {
        // The lock name must match the one the child finishers take, "LOCK_P_TASK_FINISH_" plus
        // the root id. The wait sits inside the try so the children end while the lock is held,
        // and the lock is released afterwards.
        try (DLock lock = DLock.create("LOCK_P_TASK_FINISH_" + root.getLong("id"))) {
            assertTrue(lock.tryLock());
            execTasks.retry(children, false);
            assertTrue(PendingWork.awaitIdle(60_000L));
        }
    }

    @Test
    void aSyncParentWithAllChildrenDoneIsFinishedAndTheTaskClosed() {
        String mid = "hrdm_midpfin";
        long taskId = suspendedTask(mid);
        SampleData.save(mid, "hrdmtaskid", taskId, "initstatus", "B1", "number", "PF1", "name", "张三", "gender", "1");
        SampleData.save(mid, "hrdmtaskid", taskId, "initstatus", "B1", "number", "PF2", "name", "李四", "gender", "2");
        new SyncBizTablePageHandle(new MidTableHandleInfo(taskId, mid)).handle();
        assertTrue(PendingWork.awaitIdle(60_000L));
        // Index 0 is taken to be the parent exec task of the sync step.
        DynamicObject[] sync = SampleData.execTasks(taskId, "D");
        assertEquals(3, sync.length);
        DynamicObject root = sync[0];
        // Status "B" lets the retried children run.
        SampleData.setTaskStatus(taskId, "B");

        // one child still waits: the parent is left alone
        execTasks.retry(Arrays.asList(sync[1]), false);
        assertTrue(PendingWork.awaitIdle(60_000L));
        // With sync[2] still waiting, the sweeper leaves the root at "A", the task at "B" and the
        // step at "0".
        new ExecTaskParentFinishTask().execute(null, new HashMap<>());
        assertEquals("A", status(root));
        assertEquals("B", taskStatus(taskId));
        assertEquals("0", SampleData.stepDetail(taskId, "D").getString("execstatus"));

        // The last child finishes ("C") under the held lock, so the root stays open, as when every
        // finisher misses the lock.
        runChildrenWithoutClosingTheParent(root, Arrays.asList(sync[2]));
        assertEquals("C", status(sync[2]));
        assertEquals("A", status(root));

        // Every child is now done, so the sweeper closes the root. The step moves to "2", the task
        // to "C", and PF2, synced by the second child, is D1.
        new ExecTaskParentFinishTask().execute(null, new HashMap<>());
        assertTrue(PendingWork.awaitIdle(60_000L));
        assertEquals("C", status(root));
        assertEquals("2", SampleData.stepDetail(taskId, "D").getString("execstatus"));
        assertEquals("C", taskStatus(taskId));
        assertEquals("D1", rowStatus(mid, "PF2"));
    }

    @Test
    void aFinishedCleaningParentStartsTheSyncOfAnAutomaticTask() {
        String mid = "hrdm_midpclean";
        long taskId = suspendedTask(mid);
        // Integration is marked done, and the rows are saved without initstatus, so they enter
        // cleaning raw.
        SampleData.setStepStatus(taskId, "A", "2");
        SampleData.save(mid, "hrdmtaskid", taskId, "number", "PC1", "name", "张三", "gender", "1");
        SampleData.save(mid, "hrdmtaskid", taskId, "number", "PC2", "name", "李四", "gender", "9");
        new InitValidatePageHandle(new MidTableHandleInfo(taskId, mid)).handle();
        assertTrue(PendingWork.awaitIdle(60_000L));
        DynamicObject[] cleaning = SampleData.execTasks(taskId, "B");
        DynamicObject root = cleaning[0];
        SampleData.setTaskStatus(taskId, "B");
        // All cleaning children run under the lock. PC1 stays B1 because no sync exec tasks exist
        // yet.
        runChildrenWithoutClosingTheParent(root, Arrays.asList(cleaning).subList(1, cleaning.length));
        assertEquals("B1", rowStatus(mid, "PC1"));
        assertEquals("A", status(root));
        assertEquals(0, SampleData.execTasks(taskId, "D").length);

        // Closing the cleaning parent of this automatic task also starts the sync. PC1 reaches D1
        // while PC2, with gender "9", stays B2, the sync step ends at "2" and the task at "C".
        new ExecTaskParentFinishTask().execute(null, new HashMap<>());
        assertTrue(PendingWork.awaitIdle(60_000L));
        assertEquals("C", status(root));
        assertEquals("2", SampleData.stepDetail(taskId, "B").getString("execstatus"));
        assertEquals("D1", rowStatus(mid, "PC1"));
        assertEquals("B2", rowStatus(mid, "PC2"));
        assertEquals("2", SampleData.stepDetail(taskId, "D").getString("execstatus"));
        assertEquals("C", taskStatus(taskId));
    }
}
