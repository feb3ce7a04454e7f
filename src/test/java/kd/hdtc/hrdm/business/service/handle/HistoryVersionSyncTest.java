/*
 * Exercises syncing history-model mid tables into test_bizhis and test_hisorg. Each test builds a
 * manual task through task(...), which generates the mid table from a template, saves an impl item
 * with the import mode and creates the init task. It then inserts rows already marked B1, runs
 * SyncBizTablePageHandle and waits for the asynchronous work. Finally it reads back row statuses
 * (D1 passed, D2 failed) and the business versions written. With mode "1" a history row attaches
 * to an existing current version. With mode "2" the current and history versions both come from
 * the mid table in batches.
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
import kd.hdtc.hrdm.common.util.HrdmCacheUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class HistoryVersionSyncTest {

    private static java.util.Date date(String text) {
        // Parses "yyyy-MM-dd" text, for example "2018-01-01", into a java.sql.Date, which is a
        // java.util.Date, so it can be saved and compared with getDate results.
        return java.sql.Date.valueOf(text);
    }

    /** A manual task of a history-model mid table whose migration object imports in the given mode. */
    private static long task(String midTable, String importHisVersion) {
        // The template maps number, name, bsed and bsled onto test_bizhis; the overload below does
        // the generation and task setup.
        return task(SampleData.template(midTable, "test_bizhis", "number", "name", "bsed", "bsled"), importHisVersion);
    }

    private static long task(DynamicObject template, String importHisVersion) {
        Map<String, Object> params = new HashMap<>();
        // The generator takes the template id as a string under this key, and it must run before
        // any row is saved into the mid table.
        params.put("need_generate_template_id", String.valueOf(template.getLong("id")));
        new MidTableAutoGenerateTask().execute(null, params);
        DynamicObject implItem = SampleData.implItem(template, "A");
        // The import mode ("1" or "2" in these tests) and the "save" write-in operation are set
        // and saved before the task is created from the impl item.
        implItem.set("importhisversion", importHisVersion);
        implItem.set("hiswriteinoperate", "save");
        new HRBaseServiceHelper("hrdm_implitem").save(new DynamicObject[]{implItem});
        ServiceFactory.getService(IInitTaskDomainService.class).onceClickMigrateTask(SampleData.taskRows("0", implItem));
        // The new task is found again through its implitemrel link to this impl item.
        return new HRBaseServiceHelper("hrdm_inittask").queryOne("id",
                new QFilter("implitemrel", "=", implItem.getLong("id")).toArray()).getLong("id");
    }

    private static void config(String number, String value) {
        // Only the value of an existing config row is changed; the row is looked up by number.
        DynamicObject config = new HRBaseServiceHelper("hrdm_baseconfig").queryOne("value", new QFilter("number", "=", number).toArray());
        config.set("value", value);
        new HRBaseServiceHelper("hrdm_baseconfig").save(new DynamicObject[]{config});
        // The value also goes into HrdmCacheUtils, so reads through the cache see it as well as
        // reads of the saved row.
        HrdmCacheUtils.put(number, value);
    }

    private static Map<String, DynamicObject> byName(String entity, String select, QFilter filter) {
        // Collectors.toMap throws on a duplicate key, so every name must be unique among the rows
        // the filter returns.
        return Arrays.stream(new HRBaseServiceHelper(entity).query(select, filter.toArray()))
                .collect(Collectors.toMap(d -> d.getString("name"), d -> d));
    }

    @Test
    void historyVersionsOfExistingObjectsTakeTheirBoid() {
        // H1 already has a current version in the business table, with boid pointing to its own
        // id.
        DynamicObject current = SampleData.save("test_bizhis", "number", "H1", "name", "当前", "bsed", date("2020-01-01"),
                "iscurrentversion", "1", "initdatasource", "1");
        current.set("boid", current.getLong("id"));
        new HRBaseServiceHelper("test_bizhis").save(new DynamicObject[]{current});
        long taskId = task("hrdm_midhisone", "1");
        // The H1 row is a 2018–2019 history version meant to join H1's current version; NOBO has
        // no current version to join.
        SampleData.save("hrdm_midhisone", "hrdmtaskid", taskId, "initstatus", "B1", "number", "H1", "name", "历史",
                "bsed", date("2018-01-01"), "bsled", date("2019-12-31"));
        SampleData.save("hrdm_midhisone", "hrdmtaskid", taskId, "initstatus", "B1", "number", "NOBO", "name", "无",
                "bsed", date("2018-01-01"), "bsled", date("2019-12-31"));

        new SyncBizTablePageHandle(new MidTableHandleInfo(taskId, "hrdm_midhisone")).handle();
        assertTrue(PendingWork.awaitIdle(60_000L));
        Map<String, DynamicObject> rows = byName("hrdm_midhisone", "initstatus,initerrormsg", new QFilter("hrdmtaskid", "=", taskId));
        assertEquals("D1", rows.get("历史").getString("initstatus"));
        assertEquals("D2", rows.get("无").getString("initstatus"));
        // The failed row keeps a message mentioning the missing BO.
        assertTrue(rows.get("无").getString("initerrormsg").contains("BO"));
        DynamicObject history = byName("test_bizhis", "boid,bsed", new QFilter("number", "=", "H1")).get("历史");
        // The history version takes boid equal to the current version's id and keeps its own start
        // date.
        assertEquals(current.getLong("id"), history.getLong("boid"));
        assertEquals(date("2018-01-01"), history.getDate("bsed"));
    }

    @Test
    void currentAndHistoryVersionsAreWrittenInBatches() {
        // Mode "2" with no existing version, so both rows of H2 come from the mid table.
        long taskId = task("hrdm_midhistwo", "2");
        SampleData.save("hrdm_midhistwo", "hrdmtaskid", taskId, "initstatus", "B1", "number", "H2", "name", "旧",
                "bsed", date("2019-01-01"), "bsled", date("2019-12-31"));
        SampleData.save("hrdm_midhistwo", "hrdmtaskid", taskId, "initstatus", "B1", "number", "H2", "name", "新",
                "bsed", date("2020-01-01"));

        new SyncBizTablePageHandle(new MidTableHandleInfo(taskId, "hrdm_midhistwo")).handle();
        assertTrue(PendingWork.awaitIdle(60_000L));
        Map<String, DynamicObject> rows = byName("hrdm_midhistwo", "initstatus,executebatch", new QFilter("hrdmtaskid", "=", taskId));
        assertEquals("D1", rows.get("旧").getString("initstatus"));
        assertEquals("D1", rows.get("新").getString("initstatus"));
        Map<String, DynamicObject> versions = byName("test_bizhis", "boid,iscurrentversion", new QFilter("number", "=", "H2"));
        // executebatch tells which row was written first. If "旧" has batch 1, first is the 旧
        // version and later is 新, and vice versa. Either way the first-written version must become
        // the current one ("1"), and its id must become the boid of both.
        DynamicObject first = versions.get(rows.get("旧").getInt("executebatch") == 1 ? "旧" : "新");
        DynamicObject later = versions.get(rows.get("旧").getInt("executebatch") == 1 ? "新" : "旧");
        assertEquals(first.getLong("id"), first.getLong("boid"));
        assertEquals(first.getLong("id"), later.getLong("boid"));
        assertEquals("1", first.getString("iscurrentversion"));
        assertEquals("0", later.getString("iscurrentversion"));
    }

    @Test
    void batchedHistoryDistributesEveryLayerOfTheCurrentTree() {
        // Registers test_hisorg as a tree keyed by number with parent links in parent, and turns
        // on batched history for it; both go through config() so the cache matches.
        config("tree.model.entity", "{\"test_hisorg\":{\"curentlayer\":\"number\",\"parentlayer\":\"parent\"}}");
        config("currandhis.entity", "[{\"entityId\":\"test_hisorg\",\"hisVersionInBatches\":true}]");
        long taskId = task(SampleData.template("hrdm_midhisorg", "test_hisorg", "number", "name", "parent:number", "bsed", "bsled"), "2");
        // T1 has a 2019 version and a 2020 version, and T2 and T3 hang below it, giving three
        // layers. Rows starting in 2019 end on 2019-12-31; the rest end on 9999-12-31.
        String[][] orgs = {{"T1", "旧总部", "", "2019-01-01"}, {"T1", "总部", "", "2020-01-01"}, {"T2", "部门", "T1", "2020-01-01"},
                {"T3", "班组", "T2", "2020-01-01"}};
        for (String[] org : orgs) {
            SampleData.save("hrdm_midhisorg", "hrdmtaskid", taskId, "initstatus", "B1", "number", org[0], "name", org[1],
                    "parent", org[2], "bsed", date(org[3]), "bsled", date(org[3].startsWith("2019") ? "2019-12-31" : "9999-12-31"));
        }

        new SyncBizTablePageHandle(new MidTableHandleInfo(taskId, "hrdm_midhisorg")).handle();
        assertTrue(PendingWork.awaitIdle(60_000L));
        Map<String, DynamicObject> rows = byName("hrdm_midhisorg", "initstatus,initerrormsg", new QFilter("hrdmtaskid", "=", taskId));
        // The deepest node, 班组 (T3), must pass, and that needs its parents written first; its
        // error message is the assert's failure text.
        assertEquals("D1", rows.get("班组").getString("initstatus"), rows.get("班组").getString("initerrormsg"));
    }
}
