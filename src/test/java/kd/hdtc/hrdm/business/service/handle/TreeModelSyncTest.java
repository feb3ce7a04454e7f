/*
 * Checks that a mid table mapped onto a tree-shaped business entity is written parent first. The
 * test enables the tree config for test_bizorg and builds a manual task. It inserts the
 * organisation rows child first, runs SyncBizTablePageHandle and waits. Then it reads each row's
 * layer and status and each written record's parent number.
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

class TreeModelSyncTest {

    @Test
    void parentsAreWrittenBeforeTheirChildren() {
        DynamicObject config = new HRBaseServiceHelper("hrdm_baseconfig").queryOne("value",
                new QFilter("number", "=", "tree.model.entity").toArray());
        // The config names test_bizorg as a tree with number as the node key and parent as the
        // parent link; it is saved before the task is created and synced.
        config.set("value", "{\"test_bizorg\":{\"curentlayer\":\"number\",\"parentlayer\":\"parent\"}}");
        new HRBaseServiceHelper("hrdm_baseconfig").save(new DynamicObject[]{config});
        // "parent:number" maps the parent field by the parent's number.
        DynamicObject template = SampleData.template("hrdm_midorg", "test_bizorg", "number", "name", "parent:number");
        Map<String, Object> params = new HashMap<>();
        params.put("need_generate_template_id", String.valueOf(template.getLong("id")));
        new MidTableAutoGenerateTask().execute(null, params);
        DynamicObject implItem = SampleData.implItem(template, "A");
        ServiceFactory.getService(IInitTaskDomainService.class).onceClickMigrateTask(SampleData.taskRows("0", implItem));
        // The unfiltered queryOne assumes this task is the only init task present.
        long taskId = new HRBaseServiceHelper("hrdm_inittask").queryOne("id", null).getLong("id");
        // Rows are saved child first (O3, O2, O1), so the write order has to come from layering,
        // not insertion order. X1 names a parent, NONE, that no row has.
        String[][] orgs = {{"O3", "班组", "O2"}, {"O2", "部门", "O1"}, {"O1", "公司", ""}, {"X1", "孤儿", "NONE"}};
        for (String[] org : orgs) {
            SampleData.save("hrdm_midorg", "hrdmtaskid", taskId, "initstatus", "B1", "number", org[0], "name", org[1], "parent", org[2]);
        }

        new SyncBizTablePageHandle(new MidTableHandleInfo(taskId, "hrdm_midorg")).handle();
        assertTrue(PendingWork.awaitIdle(60_000L));

        Map<String, DynamicObject> rows = Arrays.stream(new HRBaseServiceHelper("hrdm_midorg").query("number,initstatus,initlayer,initerrormsg", null))
                .collect(Collectors.toMap(d -> d.getString("number"), d -> d));
        // Layers count from the root: O1 has no parent, so it is layer 1; O2 is layer 2 and O3 is
        // layer 3.
        assertEquals(1, rows.get("O1").getInt("initlayer"));
        assertEquals(3, rows.get("O3").getInt("initlayer"));
        Map<String, DynamicObject> orgsWritten = Arrays.stream(new HRBaseServiceHelper("test_bizorg").query("number,parent", null))
                .collect(Collectors.toMap(d -> d.getString("number"), d -> d));
        // A resolved parent.number shows the parent record existed when the child was written.
        assertEquals("O2", orgsWritten.get("O3").getString("parent.number"));
        assertEquals("O1", orgsWritten.get("O2").getString("parent.number"));
        assertEquals("D1", rows.get("O3").getString("initstatus"));
    }
}
