/*
 * Builds mid tables from person and employee templates, writes synced mid rows alongside business
 * records, and then runs startComparison. It checks the stored exec tasks, the results for each
 * unit and the totals. Each test saves a comparison config that names the compared fields and a
 * rule, runs it, waits for the background work and reloads the comparison. The shared config sets
 * the batch size to 3 rows and declares test_empinfo as a main entity whose sub-entities are
 * matched by empnumber. In these checks a field result is A for equal values, B for differing
 * values and C where only one side has a value.
 */
package kd.hdtc.hrdm.business.domain.datacomparison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.PendingWork;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.task.MidTableAutoGenerateTask;
import kd.hdtc.hrdm.business.testdata.SampleData;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class DataComparisonDomainServiceTest {

    private final IDataComparisonDomainService service = ServiceFactory.getService(IDataComparisonDomainService.class);
    private final HRBaseServiceHelper comparisons = new HRBaseServiceHelper("hrdm_datacomparison");
    private final HRBaseServiceHelper execTasks = new HRBaseServiceHelper("hrdm_cpexectask");
    private final HRBaseServiceHelper results = new HRBaseServiceHelper("hrdm_cpresultdata");

    /** Batches of 3 rows, read in coarse pages of 3 rows; test_empinfo is a main entity with sub-entities. */
    @BeforeAll
    static void settings() {
        // The rows are updated in place in @BeforeAll, so every test of this class runs with a
        // batch of 3 and a page size of 6.
        config("datacp.batch.count", "3");
        config("global.default.pagesize", "6");
        config("datacp.special.entity", "{\"mainEntities\":[{\"mainEntity\":\"test_empinfo\","
                + "\"subEntityPrimaryKey\":\"empnumber\",\"subEntities\":[\"hrpi_employee\",\"test_empphone\"]}]}");
    }

    /**
     * Overwrites the value of the existing config row found by number.
     */
    private static void config(String number, String value) {
        HRBaseServiceHelper configs = new HRBaseServiceHelper("hrdm_baseconfig");
        DynamicObject config = configs.queryOne("number,value", new QFilter("number", "=", number).toArray());
        config.set("value", value);
        configs.save(new DynamicObject[]{config});
    }

    /**
     * Runs the auto-generate task in this thread, passing the template id as a string, before any
     * rows are saved into the template's mid table. The same template is returned so calls can be
     * chained.
     */
    private static DynamicObject generated(DynamicObject template) {
        Map<String, Object> params = new HashMap<>();
        params.put("need_generate_template_id", String.valueOf(template.getLong("id")));
        new MidTableAutoGenerateTask().execute(null, params);
        return template;
    }

    /** A mid row that the sync step wrote into the business record. */
    private static void synced(String midTable, DynamicObject task, DynamicObject biz, Object... values) {
        // The row is saved first, then stamped with the task id, status D1 and the business id,
        // and saved again. A missing business record is stored as "0".
        DynamicObject row = SampleData.save(midTable, values);
        row.set("hrdmtaskid", task.getLong("id"));
        row.set("initstatus", "D1");
        row.set("hrdmbizid", biz == null ? "0" : String.valueOf(biz.getLong("id")));
        new HRBaseServiceHelper(midTable).save(new DynamicObject[]{row});
    }

    private static DynamicObject person(String number, String name, DynamicObject dept) {
        return SampleData.save(SampleData.BIZ_ENTITY, "number", number, "name", name, "dept", dept);
    }

    /** A comparison of the template's mid table; a field is "midField", or "midField@targetEntity" for a sub-entity. */
    private DynamicObject comparison(DynamicObject template, DynamicObject task, String cpRule, String... fields) {
        // Example: comparison(template, task, "1", "name", "phone@test_empphone") gives the number
        // CP_ plus the mid table name plus _1, a name row, and a phone row whose
        // correspondingentity is test_empphone. With no fields, the tree entry stays empty.
        DynamicObject cp = comparisons.generateEmptyDynamicObject();
        cp.set("number", "CP_" + template.getString("intermediatetable") + "_" + cpRule);
        cp.set("entityobjscope", template.getRefId("entityobjscope"));
        cp.set("mediatetable", template);
        cp.set("inittask", task);
        HrdmDynamicObjectUtils.setBigText(cp, "configinfo", "{\"cprule\":\"" + cpRule + "\"}");
        DynamicObjectCollection rows = cp.getDynamicObjectCollection("treeentryentity");
        for (String field : fields) {
            String[] parts = field.split("@");
            DynamicObject row = rows.addNew();
            row.set("iscpfield", true);
            row.set("entitynumber", parts[0]);
            row.set("biztblfieldname", parts[0]);
            row.set("biztblfieldnumber", parts[0]);
            if (parts.length > 1) {
                row.set("correspondingentity", parts[1]);
            }
        }
        comparisons.save(new DynamicObject[]{cp});
        return cp;
    }

    private DynamicObject run(DynamicObject cp) {
        // Starts the run, waits up to 60 seconds for the queued work, and reads the comparison
        // again so its status and counts are the stored ones.
        service.startComparison(cp.getLong("id"));
        assertTrue(PendingWork.awaitIdle(60_000L));
        return service.queryById(cp.getLong("id"));
    }

    private DynamicObject[] tasksOf(DynamicObject cp) {
        return execTasks.query("taskstatus,count,allcount,entitytype,result_tag,taskendtime",
                new QFilter("datacptask", "=", cp.getLong("id")).toArray());
    }

    /** Unit key (uniquestring, plus "@entity" for sub-entities) to its result record. */
    private Map<String, DynamicObject> resultsOf(DynamicObject cp, boolean withEntity) {
        // Collectors.toMap throws IllegalStateException on a repeated key, so two results for one
        // unit fail the test. withEntity adds the entity to the key, so a unit compared against
        // several sub-entities keeps one key per entity.
        return Arrays.stream(results.loadDynamicObjectArray(new QFilter("datacomparison", "=", cp.getLong("id")).toArray()))
                .collect(Collectors.toMap(r -> r.getString("uniquestring")
                        + (withEntity ? "@" + r.getString("entityobjscope") : ""), r -> r));
    }

    /** The field rows of a result as "fieldnumber=mid/biz:result". */
    private static List<String> fieldRows(DynamicObject result) {
        // An empty value prints as nothing, so "dept=D01/:C" means there is a mid value but no
        // business value.
        return result.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getString("fieldnumber") + "=" + e.getString("midtblfieldvalue") + "/"
                        + e.getString("bizfieldvalue") + ":" + e.getString("fieldcpresult"))
                .collect(Collectors.toList());
    }

    @Test
    void theSyncedRowsOfTheTaskAreComparedInPagedTasksAndTheCountsStored() {
        DynamicObject template = generated(SampleData.personTemplate("hrdm_midcp"));
        DynamicObject task = SampleData.save("hrdm_inittask", "number", "T_CP", "name", "迁移");
        DynamicObject dept = SampleData.save("test_bizdept", "number", "D01", "name", "研发部");
        synced("hrdm_midcp", task, person("P001", "张三", dept), "number", "P001", "name", "张三", "dept", "D01");
        synced("hrdm_midcp", task, person("P002", "李四", dept), "number", "P002", "name", "李五", "dept", "D01");
        // P003's person has no dept, so its dept field is one-sided. P002's mid name differs from
        // the business name.
        synced("hrdm_midcp", task, person("P003", "王五", null), "number", "P003", "name", "王五", "dept", "D01");
        synced("hrdm_midcp", task, person("P004", "赵六", dept), "number", "P004", "name", "赵六", "dept", "D01");
        // neither a row still in cleaning nor a synced row of another task is compared
        SampleData.save("hrdm_midcp", "hrdmtaskid", task.getLong("id"), "initstatus", "B1", "number", "P009", "name", "孙九");
        synced("hrdm_midcp", SampleData.save("hrdm_inittask", "number", "T_OTHER"), person("P005", "钱七", dept),
                "number", "P005", "name", "钱八");

        // Four rows qualify, so with a batch of 3 the run makes two tasks, with 3 rows and 1 row,
        // and each task records the total of 4.
        DynamicObject cp = run(comparison(template, task, "1", "number", "name", "dept"));

        assertEquals("C", cp.getString("cpstatus"));
        // compareTo is used so that a progress of 1 stored at any scale, such as 1.00, still
        // counts as equal to one.
        assertEquals(0, cp.getBigDecimal("cprogressp").compareTo(BigDecimal.ONE));
        // Of the four units, P002 and P003 differ while P001 and P004 match, which gives 4, 2 and
        // 2.
        assertEquals(List.of(4, 2, 2), List.of(cp.getInt("cpcount"), cp.getInt("diffcount"), cp.getInt("cpsamecount")));
        DynamicObject[] tasks = tasksOf(cp);
        assertEquals(List.of(1, 3), Arrays.stream(tasks).map(t -> t.getInt("count")).sorted().collect(Collectors.toList()));
        // The first task's result_tag is the failure message, so any error stored on a task is
        // shown.
        assertTrue(Arrays.stream(tasks).allMatch(t -> "C".equals(t.getString("taskstatus")) && t.getInt("allcount") == 4
                && "0".equals(t.getString("entitytype")) && t.getDate("taskendtime") != null), tasks[0].getString("result_tag"));
        Map<String, DynamicObject> units = resultsOf(cp, false);
        assertEquals(4, units.size(), units.keySet().toString());
        // Each unit key is the uniquestring value followed by "|", as in P001|.
        assertEquals("1", units.get("P001|").getString("cpresult"));
        assertEquals(List.of("number=P001/P001:A", "name=张三/张三:A", "dept=D01/D01:A"), fieldRows(units.get("P001|")));
        assertEquals("0", units.get("P002|").getString("cpresult"));
        assertEquals("name=李五/李四:B", fieldRows(units.get("P002|")).get(1));
        assertEquals("0", units.get("P003|").getString("cpresult"));
        assertEquals("dept=D01/:C", fieldRows(units.get("P003|")).get(2));
        // The result row also stores the field's display name, 姓名 for the name field.
        assertEquals("姓名", units.get("P002|").getDynamicObjectCollection("entryentity").get(1).getString("fieldname"));
    }

    @Test
    void valuesAreTrimmedOnlyUnderRuleOneAndAOneSidedValueIsReportedApart() {
        DynamicObject template = generated(SampleData.personTemplate("hrdm_midrule"));
        DynamicObject task = SampleData.save("hrdm_inittask", "number", "T_RULE", "name", "迁移");
        DynamicObject dept = SampleData.save("test_bizdept", "number", "D11", "name", "财务部");
        synced("hrdm_midrule", task, person("R001", "张三", dept), "number", "R001", "name", " 张三 ", "gender", "1");
        // the business record of this synced row is gone
        synced("hrdm_midrule", task, null, "number", "R002", "name", "李四");

        // The same rows are compared twice. Rule 2|1 includes rule 1 and trims values, while the
        // empty rule does not, so " 张三 " equals 张三 only in the first run.
        DynamicObject trimmed = run(comparison(template, task, "2|1", "name", "gender", "dept", "birthday"));
        DynamicObject untrimmed = run(comparison(template, task, "", "name", "gender", "dept", "birthday"));

        // mid value only (gender), business value only (dept), neither (birthday)
        assertEquals(List.of("name= 张三 /张三:A", "gender=1/:C", "dept=/D11:C", "birthday=/:A"),
                fieldRows(resultsOf(trimmed, false).get("R001|")));
        assertEquals("name= 张三 /张三:B", fieldRows(resultsOf(untrimmed, false).get("R001|")).get(0));
        // R002 has no business record, so its name is one-sided, while fields that are empty on
        // both sides count as equal.
        assertEquals(List.of("name=李四/:C", "gender=/:A", "dept=/:A", "birthday=/:A"),
                fieldRows(resultsOf(trimmed, false).get("R002|")));
        // Both units differ in the trimmed run: R001 through its one-sided gender and dept, and
        // R002 through its name.
        assertEquals(List.of(2, 2, 0), List.of(trimmed.getInt("cpcount"), trimmed.getInt("diffcount"), trimmed.getInt("cpsamecount")));
    }

    @Test
    void rowsOfOneGroupStayInOneTaskBeyondTheBatchSize() {
        DynamicObject template = SampleData.personTemplate("hrdm_midgroup");
        // Grouping by dept is set on the template and saved before the mid table is generated.
        template.set("groupfield", "dept");
        new HRBaseServiceHelper("hrdm_importtemp").save(new DynamicObject[]{template});
        generated(template);
        DynamicObject task = SampleData.save("hrdm_inittask", "number", "T_GROUP", "name", "迁移");
        DynamicObject one = SampleData.save("test_bizdept", "number", "G01", "name", "一部");
        DynamicObject two = SampleData.save("test_bizdept", "number", "G02", "name", "二部");
        DynamicObject three = SampleData.save("test_bizdept", "number", "G03", "name", "三部");
        for (String number : new String[]{"G1", "G2", "G3", "G4"}) {
            synced("hrdm_midgroup", task, person(number, number, one), "number", number, "name", number, "dept", "G01");
        }
        synced("hrdm_midgroup", task, person("G5", "G5", two), "number", "G5", "name", "G5", "dept", "G02");
        synced("hrdm_midgroup", task, person("G6", "G6", three), "number", "G6", "name", "G6", "dept", "G03");

        // Worked case: the four G01 rows stay in one task of 4 even though the batch is 3. G02
        // then adds one row, which is less than a batch, so G03 joins it, giving tasks of 4 and 2.
        DynamicObject cp = run(comparison(template, task, "1", "name", "dept"));

        // a task is cut only where the group changes, and only once it holds a full batch
        assertEquals(List.of(2, 4), Arrays.stream(tasksOf(cp)).map(t -> t.getInt("count")).sorted().collect(Collectors.toList()));
        assertEquals(List.of("C", 6, 6), List.of(cp.getString("cpstatus"), cp.getInt("cpcount"), cp.getInt("cpsamecount")));
    }

    @Test
    void aMainEntityIsComparedPerEmployeeAcrossItsSubEntities() {
        // The template maps the main entity test_empinfo with the fields empnumber, name and
        // phone. It uses empnumber as the unit key, which matches the subEntityPrimaryKey in the
        // shared config.
        DynamicObject template = SampleData.template("hrdm_midemp", "test_empinfo", "empnumber", "name", "phone");
        template.set("uniquestring", "empnumber");
        new HRBaseServiceHelper("hrdm_importtemp").save(new DynamicObject[]{template});
        generated(template);
        DynamicObject task = SampleData.save("hrdm_inittask", "number", "T_EMP", "name", "迁移");
        DynamicObject e1 = SampleData.save("hrpi_employee", "empnumber", "E001", "name", "张三");
        DynamicObject e2 = SampleData.save("hrpi_employee", "empnumber", "E002", "name", "李四");
        SampleData.save("test_empphone", "employee", e1, "phone", "111");
        SampleData.save("test_empphone", "employee", e2, "phone", "222");
        SampleData.save("test_empphone", "employee", e2, "phone", "333");
        synced("hrdm_midemp", task, e1, "empnumber", "E001", "name", "张三", "phone", "111");
        synced("hrdm_midemp", task, e2, "empnumber", "E002", "name", "李四", "phone", "999");
        // no employee of this number exists
        synced("hrdm_midemp", task, null, "empnumber", "E003", "name", "王五", "phone", "555");

        DynamicObject cp = run(comparison(template, task, "1", "name@hrpi_employee", "phone@test_empphone"));

        // The exec task stores entitytype 1 here, compared with 0 for the plain person template.
        assertEquals("1", tasksOf(cp)[0].getString("entitytype"));
        Map<String, DynamicObject> units = resultsOf(cp, true);
        // Three employee numbers times two sub-entities give six units. E003 gets both units even
        // though no employee with that number exists.
        assertEquals(6, units.size(), units.keySet().toString());
        assertEquals("1", units.get("E001@hrpi_employee").getString("cpresult"));
        assertEquals(List.of("phone=111/111:A"), fieldRows(units.get("E001@test_empphone")));
        assertEquals("1", units.get("E002@hrpi_employee").getString("cpresult"));
        // the extra phone of the business side is reported as one-sided
        assertEquals(List.of("phone=999/222:B", "phone=/333:C"), fieldRows(units.get("E002@test_empphone")));
        assertEquals(List.of("name=王五/:C"), fieldRows(units.get("E003@hrpi_employee")));
        // The matching units are E001 on both entities and E002 on hrpi_employee. The differing
        // units are E002's phones and both E003 units, which gives 6, 3 and 3.
        assertEquals(List.of(6, 3, 3), List.of(cp.getInt("cpcount"), cp.getInt("diffcount"), cp.getInt("cpsamecount")));
        assertEquals("C", cp.getString("cpstatus"));
    }

    @Test
    void aFailingTaskIsStoredWithItsErrorAndTheComparisonStillEnds() {
        DynamicObject template = SampleData.template("hrdm_midempbad", "test_empinfo", "empnumber", "name");
        template.set("uniquestring", "empnumber");
        new HRBaseServiceHelper("hrdm_importtemp").save(new DynamicObject[]{template});
        generated(template);
        DynamicObject task = SampleData.save("hrdm_inittask", "number", "T_BAD", "name", "迁移");
        DynamicObject employee = SampleData.save("hrpi_employee", "empnumber", "E101", "name", "张三");
        synced("hrdm_midempbad", task, employee, "empnumber", "E101", "name", "张三");

        // test_bizdept has no employee reference to find the employee's rows by
        DynamicObject cp = run(comparison(template, task, "1", "name@test_bizdept"));

        // The single exec task ends with status D, a result_tag holding error text that names the
        // failing class, and an end time.
        DynamicObject failed = tasksOf(cp)[0];
        assertEquals("D", failed.getString("taskstatus"));
        assertTrue(failed.getString("result_tag").contains("DtatComparisonDealCoreDeal"), failed.getString("result_tag"));
        assertNotNull(failed.getDate("taskendtime"));
        assertEquals("C", cp.getString("cpstatus"));
        assertTrue(resultsOf(cp, false).isEmpty());
    }

    @Test
    void comparisonsAreFoundByNumberOrIdAndTheirTasksAndResultsCountedApart() {
        DynamicObject template = SampleData.personTemplate("hrdm_midquery");
        DynamicObject task = SampleData.save("hrdm_inittask", "number", "T_QUERY", "name", "迁移");
        // These comparisons are saved with no fields and are never run. Their results and exec
        // tasks are written directly, so the counting queries can be checked on their own.
        DynamicObject first = comparison(template, task, "1");
        DynamicObject second = comparison(template, task, "2");
        ICpResultDataDomainService resultService = ServiceFactory.getService(ICpResultDataDomainService.class);
        ICpExecTaskDomainService taskService = ServiceFactory.getService(ICpExecTaskDomainService.class);
        List<DynamicObject> rows = new ArrayList<>();
        // The first comparison gets three results, one with cpresult 1 and two with 0, and the
        // counts below are total 3, diff 2 and same 1. The second comparison gets one result.
        for (Object[] result : new Object[][]{{first, "1"}, {first, "0"}, {first, "0"}, {second, "1"}}) {
            DynamicObject row = results.generateEmptyDynamicObject();
            row.set("datacomparison", result[0]);
            row.set("cpresult", result[1]);
            rows.add(row);
        }
        resultService.batchSave(rows);
        List<DynamicObject> tasks = new ArrayList<>();
        // Two exec tasks belong to the first comparison and one to the second.
        for (DynamicObject owner : new DynamicObject[]{first, first, second}) {
            DynamicObject execTask = execTasks.generateEmptyDynamicObject();
            execTask.set("datacptask", owner);
            execTask.set("taskstatus", "C");
            tasks.add(execTask);
        }
        taskService.saveTasks(tasks);

        assertEquals(first.getLong("id"), service.queryByNumber(first.getString("number")).getLong("id"));
        assertEquals(second.getString("number"), service.queryById(second.getLong("id")).getString("number"));
        assertNull(service.queryByNumber("CP_NONE"));
        // An unknown number or id returns null rather than throwing.
        assertNull(service.queryById(-1L));
        assertEquals(List.of(3, 2, 1, 1), List.of(resultService.countTotal(first.getLong("id")),
                resultService.countDiff(first.getLong("id")), resultService.countSame(first.getLong("id")),
                resultService.countTotal(second.getLong("id"))));
        assertEquals(2, taskService.queryByDataCpId(first.getLong("id")).length);
        assertEquals("C", taskService.queryByDataCpId(second.getLong("id"))[0].getString("taskstatus"));
    }
}
