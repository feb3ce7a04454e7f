/*
 * Drives MidTableAutoGenerateTask.execute in three modes: with one template id, with no parameters
 * (a scan for changed templates), and with all_generate set. Results are read from three places.
 * The async task record is found by objnumber, which equals the mid table name. The physical table
 * is checked through JDBC column metadata and the ksql_indexes catalogue. The template and the
 * import-template configuration are also read. Every test uses its own mid table name, so counts
 * filtered by objnumber stay separate from other templates.
 */
package kd.hdtc.hrdm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.hdtc.hrdm.business.testdata.SampleData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;

class MidTableAutoGenerateTaskTest {

    private final HRBaseServiceHelper asyncTasks = new HRBaseServiceHelper("hrdm_asynchtask");

    /**
     * Lists column names through DatabaseMetaData.getColumns, with the table name used as an exact
     * pattern. The try-with-resources closes both the result set and the connection.
     */
    static List<String> columns(String table) throws Exception {
        List<String> names = new ArrayList<>();
        try (Connection connection = TX.__getConnection("hr", true);
             ResultSet rs = connection.getMetaData().getColumns(null, null, table, null)) {
            while (rs.next()) {
                names.add(rs.getString("column_name"));
            }
        }
        return names;
    }

    /**
     * Reads index names from the ksql_indexes catalogue. The caller passes the upper-case table
     * name, unlike the lower-case one given to columns.
     */
    private static List<String> indexes(String table) {
        return HRDBUtil.query(DBRoute.of("hr"), "select ksql_indname from ksql_indexes where ksql_indtabname = ?",
                new Object[]{table}, rs -> {
                    List<String> names = new ArrayList<>();
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                    return names;
                });
    }

    /**
     * A null key leaves the map empty, which makes the task scan templates instead of generating
     * one.
     */
    private static void run(String key, String value) {
        Map<String, Object> params = new HashMap<>();
        if (key != null) {
            params.put(key, value);
        }
        new MidTableAutoGenerateTask().execute(null, params);
    }

    @Test
    void generatesTheMidTableItsIndexesAndTheImportTemplateOfATemplate() throws Exception {
        DynamicObject template = SampleData.personTemplate(SampleData.MID_TABLE);
        run("need_generate_template_id", String.valueOf(template.getLong("id")));

        DynamicObject task = asyncTasks.queryOne("status,errormsg_tag,params_tag", new QFilter("objnumber", "=", SampleData.MID_TABLE).toArray());
        // The error text is the assertion message, so a failure shows the task's own reason.
        assertEquals("20", task.getString("status"), task.getString("errormsg_tag"));
        // params_tag holds the serialized parameters, and the check expects the JSON pair
        // "templateId": followed by the id, plus a generateKey entry.
        assertTrue(task.getString("params_tag").contains("\"templateId\":" + template.getLong("id")));
        assertTrue(task.getString("params_tag").contains("\"generateKey\""));

        List<String> columns = columns("t_hrdm_midperson");
        // Each imported field becomes f plus its number, and dept, imported by number, yields two
        // columns starting fhdept. The four remaining columns are added whatever the fields are,
        // and name is expected in the _l side table instead.
        assertTrue(columns.containsAll(List.of("fnumber", "fgender", "fbirthday", "fsalary", "fhdeptu", "fhdeptaa",
                "finitstatus", "fhrdmtaskid", "finitbatchnumber", "fhrdmsourcesysid")), columns.toString());
        assertTrue(columns("t_hrdm_midperson_l").contains("fname"));
        // Compares the full sorted list of IDX-prefixed indexes, so adding or dropping any
        // generated index fails this test.
        assertEquals(List.of("IDX_HRDM_MIDPERSON_FHD", "IDX_HRDM_MIDPERSON_FIR", "IDX_HRDM_MIDPERSON_FNR"),
                indexes("T_HRDM_MIDPERSON").stream().filter(i -> i.startsWith("IDX")).sorted().collect(java.util.stream.Collectors.toList()));

        DynamicObject importTemplate = new HRBaseServiceHelper("hies_diaetplconf").queryOne("fields",
                new QFilter("number", "=", "hrdm_midperson_IMPT").toArray());
        // An exact string, so the field order in the generated import template matters.
        assertEquals("number,name,gender,birthday,salary,dept,depta,hrdmsourcesys,id", importTemplate.getString("fields"));
        DynamicObject stored = new HRBaseServiceHelper("hrdm_importtemp").queryOne("generatetabletime,importtempnumber",
                new QFilter("id", "=", template.getLong("id")).toArray());
        assertNotNull(stored.getDate("generatetabletime"));
        // The import template number is the mid table name plus _IMPT.
        assertEquals("hrdm_midperson_IMPT", stored.getString("importtempnumber"));
    }

    @Test
    void aTemplateWithoutImportableFieldsFailsWithTheReason() {
        DynamicObject template = SampleData.personTemplate("hrdm_midempty");
        // Turns off isimport on every row, including the root and header rows, before saving
        // again.
        template.getDynamicObjectCollection("treeentryentity").forEach(row -> row.set("isimport", false));
        new HRBaseServiceHelper("hrdm_importtemp").save(new DynamicObject[]{template});
        run("need_generate_template_id", String.valueOf(template.getLong("id")));

        DynamicObject task = asyncTasks.queryOne("status,errormsg_tag", new QFilter("objnumber", "=", "hrdm_midempty").toArray());
        assertEquals("30", task.getString("status"));
        assertTrue(task.getString("errormsg_tag").contains("暂无可导入的属性"));
    }

    @Test
    void onlyChangedTemplatesAreRegeneratedUnlessAllAreAsked() throws Exception {
        DynamicObject template = SampleData.personTemplate("hrdm_midscan");
        QFilter runs = new QFilter("objnumber", "=", "hrdm_midscan");
        // The first scan generates this template once, and the second finds no change and creates
        // no new task, so the count stays 1.
        run(null, null);
        assertEquals(1, asyncTasks.query("id", runs.toArray()).length);
        run(null, null);
        assertEquals(1, asyncTasks.query("id", runs.toArray()).length);

        // Adds an importable remark field under the header row, and saving it makes the next scan
        // regenerate and add fremark.
        SampleData.row(template.getDynamicObjectCollection("treeentryentity"), SampleData.headId(template), "remark", "备注", true);
        new HRBaseServiceHelper("hrdm_importtemp").save(new DynamicObject[]{template});
        run(null, null);
        assertEquals(2, asyncTasks.query("id", runs.toArray()).length);
        assertTrue(columns("t_hrdm_midscan").contains("fremark"));

        // all_generate forces a run even though nothing changed, taking the count to 3.
        run("all_generate", "true");
        assertEquals(3, asyncTasks.query("id", runs.toArray()).length);
    }
}
