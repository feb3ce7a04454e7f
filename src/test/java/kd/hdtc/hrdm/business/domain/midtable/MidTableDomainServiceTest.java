/*
 * Checks the mid-table domain service and entity service against one mid table, which is generated
 * once from the sample person template before any test runs. Each test writes its rows under its
 * own hrdmtaskid values and filters on those ids or on distinct numbers, so its queries pick out
 * only its own rows. The row helper builds unsaved rows, and ids is called only after
 * service.save, which the tests expect to fill in each id. The tests cover counting and paging,
 * status updates, duplicate groups, comparison with synced rows, revision checks, field mapping
 * and base-data lookup.
 */
package kd.hdtc.hrdm.business.domain.midtable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.midtable.entity.IMidTableEntityService;
import kd.hdtc.hrdm.business.task.MidTableAutoGenerateTask;
import kd.hdtc.hrdm.business.testdata.SampleData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class MidTableDomainServiceTest {

    private static final String MID = SampleData.MID_TABLE;

    private final IMidTableDomainService service = ServiceFactory.getService(IMidTableDomainService.class);
    private final IMidTableEntityService entities = ServiceFactory.getService(IMidTableEntityService.class);

    @BeforeAll
    static void generateTheMidTable() {
        Map<String, Object> params = new HashMap<>();
        params.put("need_generate_template_id", String.valueOf(SampleData.personTemplate(MID).getLong("id")));
        new MidTableAutoGenerateTask().execute(null, params);
    }

    private DynamicObject row(long taskId, String number, String name, String status) {
        DynamicObject row = entities.generateEmptyDynamicObject(MID);
        row.set("hrdmtaskid", taskId);
        row.set("number", number);
        row.set("name", name);
        row.set("initstatus", status);
        return row;
    }

    private static Set<Long> ids(DynamicObject... rows) {
        return Arrays.stream(rows).map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    private static List<String> numbers(DynamicObject[] rows) {
        return Arrays.stream(rows).map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /**
     * Saves a record of any entity with a number and one extra field, and returns the saved object
     * so its id can be compared later.
     */
    private static DynamicObject save(String entity, String number, String field, Object value) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = helper.generateEmptyDynamicObject();
        obj.set("number", number);
        obj.set(field, value);
        helper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void savesCountsAndReadsTheRowsOfATaskPageByPage() {
        // Three of the four rows belong to task 1; P4 is under task 9 and must not be counted.
        service.save(MID, new DynamicObject[]{row(1L, "P3", "甲", "A"), row(1L, "P1", "乙", "A"),
                row(1L, "P2", "丙", "B1"), row(9L, "P4", "丁", "A")});
        QFilter[] task = new QFilter("hrdmtaskid", "=", 1L).toArray();

        assertEquals(3, service.queryCount(MID, task));
        DynamicObject[] all = service.queryPageCollection(MID, task);
        // With no order field, rows come back in the order they were saved: P3, P1, P2.
        assertEquals(List.of("P3", "P1", "P2"), numbers(all));
        assertEquals("乙", all[1].getString("name"));
        // The expected results show that the last two arguments act as page index and page size.
        // Page 1 of size 2 skips two of the three rows and leaves only P2; with order by number,
        // page 0 of size 1 gives P1.
        assertEquals(List.of("P2"), numbers(service.queryPageCollection(MID, "number", task, "", 1, 2)));
        assertEquals(List.of("P1"), numbers(service.queryPageCollection(MID, "number", task, "number", 0, 1)));

        // Only initstatus is loaded. The rows are changed in memory and written back with
        // updateMidForDisuse, after which exactly their ids must match status B2 within task 1.
        DynamicObject[] failed = service.queryData(MID, new QFilter("number", "in", List.of("P1", "P2")).toArray(), "initstatus");
        Arrays.stream(failed).forEach(r -> r.set("initstatus", "B2"));
        service.updateMidForDisuse(Arrays.asList(failed), MID);
        assertEquals(ids(failed), service.getErrorDataPkIdSet(MID,
                new QFilter("initstatus", "=", "B2").and(new QFilter("hrdmtaskid", "=", 1L))));
        assertEquals("丙", entities.getMidTblData(MID, new QFilter("number", "=", "P2").toArray(), "name")[0].getString("name"));
        assertTrue(entities.isExists(MID, new QFilter("number", "=", "P4")));
        // A filter that matches no row gives an empty id set rather than null.
        assertTrue(service.getErrorDataPkIdSet(MID, new QFilter("initstatus", "=", "D3")).isEmpty());
    }

    @Test
    void duplicateGroupsAreRowsOfTheTaskInASuccessStatusSharingTheUniqueValues() {
        long task = 2L;
        // Every task-2 row except synced shares number D1. c differs in gender and birthday,
        // failed has status B2, and otherTask belongs to task 3, so the expected groups show which
        // of these differences rule a row out.
        DynamicObject a = row(task, "D1", "甲", "A");
        DynamicObject b = row(task, "D1", "乙", "B1");
        DynamicObject c = row(task, "D1", "丙", "C1");
        c.set("gender", "2");
        c.set("birthday", new Date(0L));
        DynamicObject failed = row(task, "D1", "丁", "B2");
        DynamicObject otherTask = row(3L, "D1", "戊", "A");
        DynamicObject synced = row(task, "D2", "甲", "D1");
        service.save(MID, new DynamicObject[]{a, b, c, failed, otherTask, synced});
        Set<String> none = Set.of();

        // Only a and b are expected to match on number and gender: c has a different gender, and
        // failed, otherTask and synced are left out of the group.
        assertEquals(ids(a, b), service.queryUniqueFieldGroup(none, none, none, "number,gender", "fnumber,fgender",
                MID, task, null, none));
        // multi-language values are compared in the rows of the current language
        assertEquals(ids(a, synced), service.queryUniqueFieldGroup(none, none, Set.of("fname"), "name", "fname",
                MID, task, null, none));
        // empty dates are equal
        assertEquals(ids(a, b), service.queryUniqueFieldGroup(Set.of("fbirthday"), none, none, "number,birthday",
                "fnumber,fbirthday", MID, task, null, none));
        // An empty property list yields an empty group.
        assertTrue(service.queryUniqueFieldGroup(none, none, none, "", "fnumber", MID, task, null, none).isEmpty());
    }

    @Test
    void newRowsOfTheTaskAreComparedWithTheRowsSyncedByAnyTask() {
        DynamicObject waiting = row(4L, "S1", "甲", "A");
        DynamicObject cleaned = row(4L, "S1", "乙", "B1");
        DynamicObject synced = row(5L, "S1", "丙", "D1");
        DynamicObject emptyWaiting = row(4L, "", "丁", "A");
        DynamicObject emptySynced = row(6L, "", "戊", "D1");
        service.save(MID, new DynamicObject[]{waiting, cleaned, synced, emptyWaiting, emptySynced});
        Set<String> none = Set.of();

        // Rows of task 4 are compared with rows in status D1 from any task. cleaned, in status B1,
        // is left out, and the passed filter number != "" keeps the two empty-number rows out, so
        // only waiting and synced remain.
        assertEquals(ids(waiting, synced), service.queryUniqueFieldSyncSucIdSet(none, none, none, "number", "fnumber",
                MID, 4L, new QFilter("number", "!=", ""), none));
    }

    @Test
    void onlyRowsInAWaitingOrFailedStatusMayBeRevised() {
        DynamicObject waiting = row(7L, "R1", "甲", "A");
        DynamicObject failed = row(7L, "R2", "乙", "C3");
        DynamicObject synced = row(7L, "R3", "丙", "D1");
        service.save(MID, new DynamicObject[]{waiting, failed, synced});

        // The check returns the string true when every id is revisable. A D1 row among them yields
        // a message containing the shown fragment, and an id with no row yields a fixed not-found
        // message.
        assertEquals("true", service.getMidTableDataStatusCheckResult(MID, new Object[]{waiting.getLong("id"), failed.getLong("id")}));
        assertTrue(service.getMidTableDataStatusCheckResult(MID, new Object[]{waiting.getLong("id"), synced.getLong("id")})
                .contains("方可修订"));
        assertEquals("所选数据不存在。", service.getMidTableDataStatusCheckResult(MID, new Object[]{-1L}));
    }

    @Test
    void templateMapsEntityFieldsToMidTableColumnsAndNamesTheHeadKeys() {
        DynamicObject template = SampleData.personTemplate("hrdm_importtemp", "hrdm_midmap");
        // The unique-field string has spaces around its names, and the salary rows are excluded
        // from import, so salary appears in neither expected map.
        template.set("uniquestring", "number, name ,remark");
        DynamicObjectCollection rows = template.getDynamicObjectCollection("treeentryentity");
        rows.get(0).set("istablehead", true);
        rows.stream().filter(r -> "salary".equals(r.getString("entitynumber"))).forEach(r -> r.set("isimport", false));
        // Adds an entry node under the first tree row. It is a table head but not a field, and
        // gets a blank alias and a fresh global id, because the remark row below is attached to it
        // through that id.
        DynamicObject entry = SampleData.row(rows, rows.get(0).getLong("id"), "billentry", "分录", false);
        entry.set("id", DB.genGlobalLongIds(1)[0]);
        entry.set("numberalias", "");
        entry.set("istablehead", true);
        entry.set("isfield", false);
        SampleData.row(rows, entry.getLong("id"), "remark", "备注", true);
        new HRBaseServiceHelper("hrdm_importtemp").save(new DynamicObject[]{template});

        // Copied into a HashMap because Map.of is immutable and the name mapping is added to it
        // later. The remark column maps straight to test_bizperson.remark, without the entry node
        // in its path.
        Map<String, String> expected = new HashMap<>(Map.of("test_bizperson.number", "number", "test_bizperson.name", "name",
                "test_bizperson.gender", "gender", "test_bizperson.birthday", "birthday",
                "test_bizperson.dept.number", "dept", "test_bizperson.remark", "remark"));
        // The variant without names is keyed the other way round, column to entity path, so the
        // expected map is inverted before comparing.
        assertEquals(expected.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey)),
                service.getMidTableAndEntityMappingWithoutName("hrdm_midmap"));
        // Only the full mapping also includes the department name, under the column depta.
        expected.put("test_bizperson.dept.name", "depta");
        assertEquals(expected, service.getMidTableAndEntityMapping("hrdm_midmap"));
        // The expected set holds number and name but not remark, although all three are listed in
        // the unique-field string.
        assertEquals(Set.of("number", "name"), service.getBillHeadNumberAlias("hrdm_midmap"));
    }

    @Test
    void baseDataIsFoundByItsImportPropertyInItsCurrentVersion() {
        save("test_bizdept", "BD1", "name", "研发");
        save("test_bizdept", "BD2", "name", "销售");
        // BDX does not exist, so only the two saved numbers come back, and a lookup of only
        // missing numbers gives an empty result.
        assertEquals(Set.of("BD1", "BD2"), service.loadBaseDataFromDBByImportProp("test_bizdept", Set.of("BD1", "BD2", "BDX"),
                "id,number", "number").stream().map(d -> d.getString("number")).collect(Collectors.toSet()));
        assertTrue(service.loadBaseDataFromDBByImportProp("test_bizdept", Set.of("BDX"), "id,number", "number").isEmpty());

        // Two HD1 rows differ only in iscurrentversion; only the one saved with value 1 is
        // expected back.
        save("test_hisdept", "HD1", "iscurrentversion", "0");
        DynamicObject current = save("test_hisdept", "HD1", "iscurrentversion", "1");
        assertEquals(List.of(current.getLong("id")), service.loadBaseDataFromDBByImportProp("test_hisdept", Set.of("HD1"),
                "id", "number").stream().map(d -> d.getLong("id")).collect(Collectors.toList()));

        // Two ORG1 rows differ only in otclassify; only the one saved with 1010 is expected back.
        save("haos_adminorghrf7", "ORG1", "otclassify", 1020L);
        DynamicObject adminOrg = save("haos_adminorghrf7", "ORG1", "otclassify", 1010L);
        assertEquals(List.of(adminOrg.getLong("id")), service.loadBaseDataFromDBByImportProp("haos_adminorghrf7", Set.of("ORG1"),
                "id", "number").stream().map(d -> d.getLong("id")).collect(Collectors.toList()));
    }
}
