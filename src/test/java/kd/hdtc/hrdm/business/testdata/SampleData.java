package kd.hdtc.hrdm.business.testdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Sample data of the tests, made through the same helpers the code uses. */
public final class SampleData {

    public static final String BIZ_ENTITY = "test_bizperson";
    public static final String MID_TABLE = "hrdm_midperson";

    private SampleData() {
    }

    /** An import template of test_bizperson: number, name, gender, birthday, salary and dept (by number). */
    public static DynamicObject personTemplate(String midTable) {
        DynamicObject template = personTemplate("hrdm_importtemp", midTable);
        new HRBaseServiceHelper("hrdm_importtemp").save(new DynamicObject[]{template});
        return template;
    }

    /** The same template as a new, unsaved object of the given template entity. */
    public static DynamicObject personTemplate(String templateEntity, String midTable) {
        DynamicObject template = new HRBaseServiceHelper(templateEntity).generateEmptyDynamicObject();
        template.set("number", "TPL_" + midTable);
        template.set("name", "人员");
        template.set("intermediatetable", midTable);
        template.set("entityobjscope", BIZ_ENTITY);
        template.set("uniquestring", "number");
        DynamicObjectCollection rows = template.getDynamicObjectCollection("treeentryentity");
        long rootId = DB.genGlobalLongIds(1)[0];
        row(rows, 0L, BIZ_ENTITY, "测试人员", false).set("id", rootId);
        row(rows, rootId, "number", "*工号", true).set("ismustinput", true);
        row(rows, rootId, "name", "姓名", true);
        row(rows, rootId, "gender", "性别", true);
        row(rows, rootId, "birthday", "出生日期", true);
        row(rows, rootId, "salary", "薪资", true);
        DynamicObject dept = row(rows, rootId, "dept", "部门", true);
        dept.set("isbasedata", true);
        dept.set("importprop", "number");
        return template;
    }

    /** The id of the template's root row. */
    public static long rootId(DynamicObject template) {
        return template.getDynamicObjectCollection("treeentryentity").get(0).getLong("id");
    }

    /** Adds a field row under the given row. */
    public static DynamicObject row(DynamicObjectCollection rows, long pid, String number, String name, boolean imported) {
        DynamicObject row = rows.addNew();
        row.set("pid", pid);
        row.set("entitynumber", number);
        row.set("numberalias", pid == 0L ? "" : number);
        row.set("entityname", name);
        row.set("isimport", imported);
        row.set("isfield", pid != 0L);
        return row;
    }
}
