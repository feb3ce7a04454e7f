/*
 * Runs the sync and the business-check page handles over a manual task whose mid table holds two
 * rows already marked B1: one complete and one without a name. After each handle the test waits
 * for the asynchronous work. It then checks the row statuses, the business records written, the
 * step's execstatus in hrdm_taskexecinfodetail and, for sync, the exec task statuses.
 */
package kd.hdtc.hrdm.business.service.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.PendingWork;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.inittask.IInitTaskDomainService;
import kd.hdtc.hrdm.business.task.MidTableAutoGenerateTask;
import kd.hdtc.hrdm.business.testdata.SampleData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class SyncBizTablePageHandleTest {

    /** A manual task of a freshly generated mid table, with cleaned rows: one valid, one without a name. */
    private static long manualTaskWithCleanedRows(String midTable) {
        // The person template targets SampleData.BIZ_ENTITY, the entity checked after syncing.
        DynamicObject template = SampleData.personTemplate(midTable);
        Map<String, Object> params = new HashMap<>();
        params.put("need_generate_template_id", String.valueOf(template.getLong("id")));
        new MidTableAutoGenerateTask().execute(null, params);
        DynamicObject implItem = SampleData.implItem(template, "A");
        ServiceFactory.getService(IInitTaskDomainService.class).onceClickMigrateTask(SampleData.taskRows("0", implItem));
        long taskId = new HRBaseServiceHelper("hrdm_inittask").queryOne("id",
                new QFilter("implitemrel", "=", implItem.getLong("id")).toArray()).getLong("id");
        // Rows are saved directly as B1, so the handles can run without a cleaning step first; the
        // second row leaves out name.
        SampleData.save(midTable, "hrdmtaskid", taskId, "initstatus", "B1", "number", midTable + "_OK", "name", "张三", "gender", "1");
        SampleData.save(midTable, "hrdmtaskid", taskId, "initstatus", "B1", "number", midTable + "_NONAME", "gender", "2");
        return taskId;
    }

    private static Map<String, DynamicObject> rows(String midTable) {
        // A null filter reads every row of the mid table. Each test uses its own table, so keying
        // by number is unique.
        return Arrays.stream(new HRBaseServiceHelper(midTable).query("number,initstatus,initerrormsg,hrdmbizid", null))
                .collect(Collectors.toMap(d -> d.getString("number"), d -> d));
    }

    private static String step(long taskId, String operation) {
        // Returns the execstatus of one step of the task, picked by operation code ("D" for sync
        // and "C" for the check in these tests).
        return new HRBaseServiceHelper("hrdm_taskexecinfodetail").queryOne("execstatus",
                new QFilter("inittask", "=", taskId).and("operation", "=", operation).toArray()).getString("execstatus");
    }

    @Test
    void syncWritesTheCleanedRowsThroughTheWriteInOperation() {
        long taskId = manualTaskWithCleanedRows("hrdm_midsync");
        // The handle's work runs asynchronously, so the state below is only read after PendingWork
        // reports idle.
        new SyncBizTablePageHandle(new MidTableHandleInfo(taskId, "hrdm_midsync")).handle();
        assertTrue(PendingWork.awaitIdle(60_000L));

        Map<String, DynamicObject> rows = rows("hrdm_midsync");
        DynamicObject synced = rows.get("hrdm_midsync_OK");
        assertEquals("D1", synced.getString("initstatus"));
        DynamicObject person = new HRBaseServiceHelper(SampleData.BIZ_ENTITY).queryOne("number,name",
                new QFilter("id", "=", Long.parseLong(synced.getString("hrdmbizid"))).toArray());
        assertEquals("张三", person.getString("name"));
        assertEquals("D2", rows.get("hrdm_midsync_NONAME").getString("initstatus"));
        assertTrue(rows.get("hrdm_midsync_NONAME").getString("initerrormsg").contains("姓名"));
        // Only the valid row reaches the business entity: one record in the whole entity, read
        // without a filter.
        assertEquals(1, new HRBaseServiceHelper(SampleData.BIZ_ENTITY).query("id", null).length);
        // The sync step ends with execstatus "2", and every exec task whose batchnumber is this
        // task id ends with status "C".
        assertEquals("2", step(taskId, "D"));
        assertTrue(Arrays.stream(new HRBaseServiceHelper("hrdm_exectask").query("taskstatus",
                new QFilter("batchnumber", "=", taskId).toArray())).allMatch(t -> "C".equals(t.getString("taskstatus"))));
    }

    @Test
    void businessCheckOnlyValidates() {
        long taskId = manualTaskWithCleanedRows("hrdm_midcheck");
        new BizValidatePageHandle(new MidTableHandleInfo(taskId, "hrdm_midcheck")).handle();
        assertTrue(PendingWork.awaitIdle(60_000L));

        Map<String, DynamicObject> rows = rows("hrdm_midcheck");
        // The check marks rows C1 or C2 instead of D1 or D2 and writes nothing to the business
        // entity.
        assertEquals("C1", rows.get("hrdm_midcheck_OK").getString("initstatus"));
        assertEquals("C2", rows.get("hrdm_midcheck_NONAME").getString("initstatus"));
        assertEquals(0, new HRBaseServiceHelper(SampleData.BIZ_ENTITY).query("id",
                new QFilter("number", "like", "hrdm_midcheck%").toArray()).length);
        assertEquals("2", step(taskId, "C"));
    }
}
