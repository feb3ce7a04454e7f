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
        long[] ids = DB.genGlobalLongIds(2);
        long rootId = ids[0];
        row(rows, 0L, BIZ_ENTITY, "测试人员", false).set("id", rootId);
        DynamicObject head = row(rows, rootId, "billhead", "表头", false);
        head.set("id", ids[1]);
        head.set("istablehead", true);
        head.set("isfield", false);
        long headId = ids[1];
        row(rows, headId, "number", "*工号", true).set("ismustinput", true);
        row(rows, headId, "name", "姓名", true);
        row(rows, headId, "gender", "性别", true);
        row(rows, headId, "birthday", "出生日期", true);
        row(rows, headId, "salary", "薪资", true);
        DynamicObject dept = row(rows, headId, "dept", "部门", true);
        dept.set("isbasedata", true);
        dept.set("importprop", "number");
        dept.set("isvalidateexist", true);
        return template;
    }

    /**
     * A saved import template of the entity whose rows import the given fields; "field:number"
     * imports a reference by number.
     */
    public static DynamicObject template(String midTable, String entity, String... fields) {
        DynamicObject template = new HRBaseServiceHelper("hrdm_importtemp").generateEmptyDynamicObject();
        template.set("number", "TPL_" + midTable);
        template.set("name", entity);
        template.set("intermediatetable", midTable);
        template.set("entityobjscope", entity);
        template.set("uniquestring", "number");
        DynamicObjectCollection rows = template.getDynamicObjectCollection("treeentryentity");
        long[] ids = DB.genGlobalLongIds(2);
        row(rows, 0L, entity, entity, false).set("id", ids[0]);
        DynamicObject head = row(rows, ids[0], "billhead", "表头", false);
        head.set("id", ids[1]);
        head.set("istablehead", true);
        head.set("isfield", false);
        for (String field : fields) {
            String[] parts = field.split(":");
            DynamicObject row = row(rows, ids[1], parts[0], parts[0], true);
            if (parts.length > 1) {
                row.set("isbasedata", true);
                row.set("importprop", parts[1]);
            }
        }
        new HRBaseServiceHelper("hrdm_importtemp").save(new DynamicObject[]{template});
        return template;
    }

    /** Saves an object of the entity with the given field values (name, value, name, value, ...). */
    public static DynamicObject save(String entity, Object... values) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject obj = helper.generateEmptyDynamicObject();
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        helper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * A migration object of the template: its integration scheme copies test_srcperson into the
     * mid table, and it writes test_bizperson with the "save" operation.
     */
    public static DynamicObject implItem(DynamicObject template, String migrateType) {
        DynamicObject scheme = save("isc_data_copy_trigger", "number", "SCH_" + template.getString("intermediatetable"),
                "name", "方案", "enable", "1", "sourceentity", "test_srcperson",
                "targetentity", template.getString("intermediatetable"));
        DynamicObject group = save("hbss_hrbusinessfield", "number", "coremanpower", "name", "核心人力", "enable", "1");
        return save("hrdm_implitem", "number", "IMPL_" + template.getString("intermediatetable"), "name", "人员迁移",
                "group", group, "entityobjscope", template.getRefId("entityobjscope"), "initimporttemplat", template,
                "middletableconf", template.getString("intermediatetable"), "migratetype", migrateType,
                "writeinoperate", "save", "importhisversion", "0", "batchdatavolume", 1000,
                "discheme", scheme, "integrationservicetype", "isc_data_copy_trigger");
    }

    /** The rows of the one-click migration page: one automatic task per migration object. */
    public static DynamicObjectCollection taskRows(String taskType, DynamicObject... implItems) {
        DynamicObjectCollection rows = new DynamicObjectCollection(
                new HRBaseServiceHelper("hrdm_inittask").generateEmptyDynamicObject().getDynamicObjectType());
        for (DynamicObject implItem : implItems) {
            DynamicObject row = rows.addNew();
            row.set("implitemrel", implItem);
            row.set("name", implItem.getString("name"));
            row.set("number", "TASK_" + implItem.getString("number"));
            row.set("tasktype", taskType);
            row.getDynamicObjectCollection("taskleader").addNew().set("fbasedataid", 1L);
        }
        return rows;
    }

    /** A person of the source system. */
    public static DynamicObject sourcePerson(String number, String name, String gender, String dept) {
        return save("test_srcperson", "number", number, "name", name, "gender", gender, "dept", dept,
                "birthday", new java.util.Date(0L), "salary", new java.math.BigDecimal("1000.5"));
    }

    /** The id of the template's header row, the parent of its fields. */
    public static long headId(DynamicObject template) {
        return template.getDynamicObjectCollection("treeentryentity").get(1).getLong("id");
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

    /** A person template whose mid table has been generated by the scheduled generation task. */
    public static DynamicObject generatedPersonTemplate(String midTable) {
        DynamicObject template = personTemplate(midTable);
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("need_generate_template_id", String.valueOf(template.getLong("id")));
        new kd.hdtc.hrdm.business.task.MidTableAutoGenerateTask().execute(null, params);
        return template;
    }

    /** The init task ("0" manual, "1" automatic) that the one-click page makes for the migration object. */
    public static DynamicObject initTask(DynamicObject implItem, String taskType) {
        kd.hdtc.hrdm.business.domain.inittask.IInitTaskDomainService service = kd.hdtc.hrdm.business.common.ServiceFactory
                .getService(kd.hdtc.hrdm.business.domain.inittask.IInitTaskDomainService.class);
        service.onceClickMigrateTask(taskRows(taskType, implItem));
        return service.getTask(new HRBaseServiceHelper("hrdm_inittask").queryOne("id",
                new kd.bos.orm.query.QFilter("implitemrel", "=", implItem.getLong("id"))
                        .and("tasktype", "=", taskType).toArray()).getLong("id"));
    }

    /** Sets the status of an init task (A new, B running, C finished, D failed/suspended). */
    public static void setTaskStatus(long taskId, String status) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrdm_inittask");
        DynamicObject task = helper.queryOne("taskstatus", new kd.bos.orm.query.QFilter("id", "=", taskId).toArray());
        task.set("taskstatus", status);
        helper.save(new DynamicObject[]{task});
    }

    /** The step detail of an init task: operation A integration, B cleaning, C business check, D sync. */
    public static DynamicObject stepDetail(long taskId, String operation) {
        return new HRBaseServiceHelper("hrdm_taskexecinfodetail").queryOne("execstatus,errormsg,errormsg_tag,operation",
                new kd.bos.orm.query.QFilter("inittask", "=", taskId).and("operation", "=", operation).toArray());
    }

    /** Sets the exec status of a step detail ("0" not run, "1" running, "2" done, "3" failed). */
    public static void setStepStatus(long taskId, String operation, String execStatus) {
        DynamicObject detail = stepDetail(taskId, operation);
        detail.set("execstatus", execStatus);
        new HRBaseServiceHelper("hrdm_taskexecinfodetail").save(new DynamicObject[]{detail});
    }

    /** The exec tasks of an init task's step run (operatetype B cleaning, C check, D sync): the root first, then its children. */
    public static DynamicObject[] execTasks(long taskId, String operateType) {
        return kd.hdtc.hrdm.business.common.ServiceFactory
                .getService(kd.hdtc.hrdm.business.domain.inittask.IInitExecTaskDomainService.class)
                .queryExecTaskByIdList(new kd.bos.orm.query.QFilter("batchnumber", "=", taskId)
                        .and("operatetype", "=", operateType));
    }
}
