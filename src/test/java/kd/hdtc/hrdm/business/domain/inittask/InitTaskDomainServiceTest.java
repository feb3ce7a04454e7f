/*
 * Checks the init-task domain service against stored data: one-click migration creating tasks,
 * step details and predecessor links, an automatic task copying and cleaning source rows,
 * first-step failure on an unusable integration scheme, direct mid-table cleaning, leader and
 * process-person changes, and mark-finish. After each service call the helpers task, details and
 * midRows read the state back from storage, so assertions see what was persisted rather than the
 * objects handed in. Where the service starts background work, a test waits on
 * PendingWork.awaitIdle and asserts its result, so a timeout fails the test instead of letting it
 * read half-finished state.
 */
package kd.hdtc.hrdm.business.domain.inittask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.PendingWork;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.service.handle.InitValidatePageHandle;
import kd.hdtc.hrdm.business.service.handle.MidTableHandleInfo;
import kd.hdtc.hrdm.business.task.MidTableAutoGenerateTask;
import kd.hdtc.hrdm.business.testdata.SampleData;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class InitTaskDomainServiceTest {

    private final IInitTaskDomainService service = ServiceFactory.getService(IInitTaskDomainService.class);
    /**
     * Helpers bound to the task entity and its step-detail entity, used to read back what the
     * service saved.
     */
    private final HRBaseServiceHelper tasks = new HRBaseServiceHelper("hrdm_inittask");
    private final HRBaseServiceHelper details = new HRBaseServiceHelper("hrdm_taskexecinfodetail");

    /**
     * Saves a sample template and runs MidTableAutoGenerateTask for it, with no context and the
     * template id passed as a string, so the template's mid table exists before any rows are
     * written into it.
     */
    static DynamicObject generatedTemplate(String midTable) {
        DynamicObject template = SampleData.personTemplate(midTable);
        Map<String, Object> params = new HashMap<>();
        params.put("need_generate_template_id", String.valueOf(template.getLong("id")));
        new MidTableAutoGenerateTask().execute(null, params);
        return template;
    }

    /**
     * Finds the task through its implitemrel link to the implementation item and loads only the
     * fields the assertions read. Once an item has a second task, the first test filters on
     * tasktype as well.
     */
    private DynamicObject task(DynamicObject implItem) {
        return tasks.queryOne("taskbatchnumber,taskstatus,diresultnumber,pretask,tasktype",
                new QFilter("implitemrel", "=", implItem.getLong("id")).toArray());
    }

    /**
     * Keys a task's step details by their operation code. Collectors.toMap is given no merge
     * function, so a duplicate operation within one task throws IllegalStateException and fails
     * the test.
     */
    private Map<String, DynamicObject> details(DynamicObject task) {
        return Arrays.stream(details.query("operation,execstatus,errormsg_tag,index,pretaskexecinfodetail",
                new QFilter("inittask", "=", task.getLong("id")).toArray()))
                .collect(Collectors.toMap(d -> d.getString("operation"), d -> d));
    }

    /**
     * Keys mid-table rows by number, with a null filter so every row is read. On a duplicate
     * number the first row is kept; in the cleaning test both rows named TWICE are expected to
     * share a status, so keeping either one is enough.
     */
    private Map<String, DynamicObject> midRows(String midTable) {
        return Arrays.stream(new HRBaseServiceHelper(midTable).query("number,initstatus,initerrormsg,initerrormsg_tag", null))
                .collect(Collectors.toMap(d -> d.getString("number"), d -> d, (a, b) -> a));
    }

    @Test
    void oneClickCreatesTasksWithTheirStepsAndPredecessors() {
        DynamicObject template = SampleData.personTemplate("hrdm_midone");
        DynamicObject front = SampleData.implItem(template, "A");
        // The second item lists the first in mulfrontimpl, which is what should turn into the
        // pretask link between their tasks.
        DynamicObject next = SampleData.save("hrdm_implitem", "number", "IMPL_NEXT", "name", "后续迁移",
                "initimporttemplat", template, "middletableconf", "hrdm_midone", "migratetype", "A",
                "mulfrontimpl", Arrays.asList(front));

        service.onceClickMigrateTask(SampleData.taskRows("1", front, next));

        DynamicObject frontTask = task(front);
        DynamicObject nextTask = task(next);
        String batch = frontTask.getString("taskbatchnumber");
        // The batch number must be today's date as yyyyMMdd, an underscore, then exactly four
        // digits.
        assertTrue(batch.matches(new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_\\d{4}"), batch);
        assertEquals("A", frontTask.getString("taskstatus"));
        // The successor's pretask collection stores the predecessor task id in its fbasedataid_id
        // column.
        assertEquals(frontTask.getLong("id"), nextTask.getDynamicObjectCollection("pretask").get(0).getLong("fbasedataid_id"));
        Map<String, DynamicObject> steps = details(nextTask);
        // The four steps form a chain in which A precedes B, and C and D both follow B.
        assertEquals(4, steps.size());
        assertEquals(steps.get("A").getLong("id"), steps.get("B").getLong("pretaskexecinfodetail.id"));
        assertEquals(steps.get("B").getLong("id"), steps.get("C").getLong("pretaskexecinfodetail.id"));
        assertEquals(steps.get("B").getLong("id"), steps.get("D").getLong("pretaskexecinfodetail.id"));

        service.onceClickMigrateTask(SampleData.taskRows("0", front));
        // Builds the expected batch number for the second run on the same day: the date prefix is
        // kept and the suffix after the underscore goes up by one, so a suffix of 0007 gives 0008
        // with the %04d padding.
        String nextBatch = String.format("%s_%04d", batch.substring(0, 8), Integer.parseInt(batch.substring(9)) + 1);
        QFilter manual = new QFilter("tasktype", "=", "0").and("implitemrel", "=", front.getLong("id"));
        assertEquals(nextBatch, tasks.queryOne("taskbatchnumber", manual.toArray()).getString("taskbatchnumber"));
        // The task from the second run is looked up by type and item because front now owns two
        // tasks. Its step B is expected to have no predecessor step, so the id read back is 0.
        assertEquals(0L, details(tasks.queryOne("id", manual.toArray())).get("B").getLong("pretaskexecinfodetail.id"));
    }

    @Test
    void anAutomaticTaskCopiesTheSourceDataCleansItAndGoesOn() {
        DynamicObject template = generatedTemplate(SampleData.MID_TABLE);
        SampleData.save("test_bizdept", "number", "D01", "name", "研发部");
        // P002 carries gender code 9, which cleaning must reject with a message naming the gender
        // field. P001 carries a valid code and should get through.
        SampleData.sourcePerson("P001", "张三", "1", "D01");
        SampleData.sourcePerson("P002", "李四", "9", "D01");
        DynamicObject implItem = SampleData.implItem(template, "B");

        service.onceClickMigrateTask(SampleData.taskRows("1", implItem));
        // The automatic task runs both the copy step and the cleaning step in the background, so
        // this test allows a longer wait than the others.
        assertTrue(PendingWork.awaitIdle(120_000L));

        DynamicObject task = task(implItem);
        // The recorded integration result number must begin with this fixed prefix.
        assertTrue(task.getString("diresultnumber").startsWith("schema$$EXE"));
        Map<String, DynamicObject> steps = details(task);
        assertEquals("2", steps.get("A").getString("execstatus"));
        assertEquals("2", steps.get("B").getString("execstatus"));
        Map<String, DynamicObject> rows = midRows(SampleData.MID_TABLE);
        assertEquals("B2", rows.get("P002").getString("initstatus"));
        assertTrue(rows.get("P002").getString("initerrormsg").contains("性别"));
        // the cleaned row goes on to the sync step of the automatic task
        assertEquals("D1", rows.get("P001").getString("initstatus"), rows.get("P001").getString("initerrormsg"));
    }

    @Test
    void aDisabledOrDeletedIntegrationSchemeFailsTheFirstStep() {
        DynamicObject template = SampleData.personTemplate("hrdm_midoff");
        DynamicObject implItem = SampleData.implItem(template, "B");
        DynamicObject scheme = implItem.getDynamicObject("discheme");
        // The first item's scheme is kept but switched off with enable set to 0. The second item's
        // scheme is deleted outright, so the two cases reach the first step in different ways.
        scheme.set("enable", "0");
        new HRBaseServiceHelper("isc_data_copy_trigger").save(new DynamicObject[]{scheme});
        DynamicObject gone = SampleData.implItem(SampleData.personTemplate("hrdm_midgone"), "B");
        new HRBaseServiceHelper("isc_data_copy_trigger").deleteByFilter(
                new QFilter("id", "=", gone.getLong("discheme.id")).toArray());

        service.onceClickMigrateTask(SampleData.taskRows("1", implItem, gone));
        assertTrue(PendingWork.awaitIdle(60_000L));

        // The entries of reasons and items are matched by index: each task's first-step error tag
        // must contain its own fragment, so the two arrays have to be reordered together.
        String[] reasons = {"状态不可用", "不存在"};
        DynamicObject[] items = {implItem, gone};
        for (int i = 0; i < items.length; i++) {
            DynamicObject task = task(items[i]);
            // Both tasks are expected to end with status D and their first step with execstatus 3.
            assertEquals("D", task.getString("taskstatus"));
            DynamicObject first = details(task).get("A");
            assertEquals("3", first.getString("execstatus"));
            assertTrue(first.getString("errormsg_tag").contains(reasons[i]));
        }
    }

    @Test
    void cleaningChecksRequiredFieldsCombosBaseDataAndUniqueness() {
        // Generates hrdm_midclean; the item is then built from a different template and pointed at
        // that table through middletableconf, and it is saved before the migration so the new task
        // uses the generated table.
        generatedTemplate("hrdm_midclean");
        DynamicObject implItem = SampleData.implItem(SampleData.personTemplate("hrdm_midcleantpl"), "A");
        implItem.set("middletableconf", "hrdm_midclean");
        new HRBaseServiceHelper("hrdm_implitem").save(new DynamicObject[]{implItem});
        service.onceClickMigrateTask(SampleData.taskRows("0", implItem));
        long taskId = task(implItem).getLong("id");
        SampleData.save("test_bizdept", "number", "D02", "name", "财务部");
        // The six rows are: one valid row, an empty number, gender code 9, department D99, which
        // is never saved, and two rows that share the number TWICE. Apart from the first, each row
        // should fail for its own reason.
        String[][] people = {{"OK1", "1", "D02"}, {"", "1", "D02"}, {"BAD", "9", "D02"}, {"NODEPT", "2", "D99"},
                {"TWICE", "1", "D02"}, {"TWICE", "2", "D02"}};
        for (String[] person : people) {
            SampleData.save("hrdm_midclean", "hrdmtaskid", taskId, "number", person[0], "name", "某人",
                    "gender", person[1], "dept", person[2]);
        }

        // The validation handler is run directly on the task id and mid-table name instead of
        // through a task run, so only the cleaning step is exercised.
        new InitValidatePageHandle(new MidTableHandleInfo(taskId, "hrdm_midclean")).handle();
        assertTrue(PendingWork.awaitIdle(60_000L));

        Map<String, DynamicObject> rows = midRows("hrdm_midclean");
        assertEquals("B1", rows.get("OK1").getString("initstatus"));
        assertEquals("B2", rows.get("").getString("initstatus"));
        assertEquals("B2", rows.get("BAD").getString("initstatus"));
        assertEquals("B2", rows.get("NODEPT").getString("initstatus"));
        assertEquals("B2", rows.get("TWICE").getString("initstatus"));
        // Step B is expected to finish with execstatus 2 even though most rows failed their
        // checks.
        assertEquals("2", details(task(implItem)).get("B").getString("execstatus"));
    }

    @Test
    void onlyLeadersOrProcessPersonsMayChangeATaskAndChangesAppendOrReplace() {
        DynamicObject implItem = SampleData.implItem(SampleData.personTemplate("hrdm_midlead"), "A");
        service.onceClickMigrateTask(SampleData.taskRows("0", implItem));
        DynamicObject task = task(implItem);
        // User id 1 is saved with the current-user name. The first check must find nothing to
        // report for the new task, so that user may already change it.
        SampleData.save("bos_user", "id", 1L, "number", "u1", "name", "当前用户");
        DynamicObject other = SampleData.save("bos_user", "number", "u2", "name", "用户2");
        List<Long> ids = Arrays.asList(task.getLong("id"));
        assertTrue(service.checkTaskLeaderAndProcessPerson(ids, "settaskleader").isEmpty());

        // The page object carries the task ids as a bracketed list string, the operation, the
        // update mode and both user collections. The collections come from an empty task object,
        // so they have the task entity's collection types.
        DynamicObject page = new DynamicObject();
        DynamicObject users = tasks.generateEmptyDynamicObject();
        page.set("taskids", "[" + task.getLong("id") + "]");
        page.set("operate", "settaskleader");
        page.set("updatemode", "2");
        page.set("taskleader", users.getDynamicObjectCollection("taskleader"));
        page.set("taskprocessperson", users.getDynamicObjectCollection("taskprocessperson"));
        users.getDynamicObjectCollection("taskleader").addNew().set("fbasedataid", other);
        // With update mode 2, the leader list is set to contain only the other user, after which
        // the check reports one entry for this task.
        service.adjustInitTaskLeaderOrProcessPerson(page);
        assertEquals(1, service.checkTaskLeaderAndProcessPerson(ids, "settaskleader").size());

        page.set("operate", "setprocessperson");
        page.set("updatemode", "1");
        users.getDynamicObjectCollection("taskprocessperson").addNew().set("fbasedataid", 1L);
        // The second call has the same input as the first. The process-person collection must
        // still hold a single entry afterwards, so repeating the call does not add a duplicate.
        service.adjustInitTaskLeaderOrProcessPerson(page);
        service.adjustInitTaskLeaderOrProcessPerson(page);
        assertTrue(service.checkTaskLeaderAndProcessPerson(ids, "setprocessperson").isEmpty());
        assertEquals(1, service.getTask(task.getLong("id")).getDynamicObjectCollection("taskprocessperson").size());
    }

    @Test
    void markFinishClosesManualTasksOnlyAndWakesTheirWaitingSuccessors() {
        DynamicObject template = generatedTemplate("hrdm_midfinish");
        DynamicObject front = SampleData.implItem(template, "A");
        DynamicObject next = SampleData.save("hrdm_implitem", "number", "IMPL_AFTER", "name", "后续",
                "initimporttemplat", template, "middletableconf", "hrdm_midfinish", "migratetype", "A",
                "mulfrontimpl", Arrays.asList(front));
        service.onceClickMigrateTask(SampleData.taskRows("0", front, next));
        DynamicObject frontTask = service.getTask(task(front).getLong("id"));
        DynamicObject nextTask = service.getTask(task(next).getLong("id"));
        // Makes the successor look as if it is waiting on its predecessor: its status is forced to
        // B and its first step to execstatus 2, both saved before markFinish runs.
        nextTask.set("taskstatus", "B");
        service.save(nextTask);
        DynamicObject firstStep = details(nextTask).get("A");
        firstStep.set("execstatus", "2");
        details.save(new DynamicObject[]{firstStep});

        // An unsaved task with only tasktype 1 set is enough for markFinish to reject it with
        // KDHrdmException.
        DynamicObject automatic = tasks.generateEmptyDynamicObject();
        automatic.set("tasktype", "1");
        assertThrows(KDHrdmException.class, () -> service.markFinish(new DynamicObject[]{automatic}));
        service.markFinish(new DynamicObject[]{frontTask});
        assertTrue(PendingWork.awaitIdle(60_000L));

        // Finishing the manual predecessor must set its status to C and move the successor's step
        // B to execstatus 2 in the background.
        assertEquals("C", service.getTask(frontTask.getLong("id")).getString("taskstatus"));
        assertEquals("2", details(nextTask).get("B").getString("execstatus"));
    }
}
