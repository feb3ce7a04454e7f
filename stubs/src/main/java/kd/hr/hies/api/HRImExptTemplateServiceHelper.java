// Stand-in for a sibling-module API: the HR import/export template service. Templates are kept
// in hies_diaetplconf (number, name, entity, enable, fields).
package kd.hr.hies.api;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hies.api.dto.EntityFieldConfig;
import kd.hr.hies.api.dto.HRTemplate;

public class HRImExptTemplateServiceHelper {

    private static final String ENTITY = "hies_diaetplconf";

    /** Adds the templates; a number that is already taken is an error. */
    public static OperationResult addTemplate(List<HRTemplate> templates) {
        OperationResult result = new OperationResult();
        for (HRTemplate template : templates) {
            if (BusinessDataServiceHelper.load(ENTITY, "id", new QFilter("number", "=", template.getNumber()).toArray()).length > 0) {
                result.addError(template.getNumber(), "Template number already exists: " + template.getNumber());
                continue;
            }
            DynamicObject conf = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            conf.set("number", template.getNumber());
            conf.set("name", template.getName());
            conf.set("entity", template.getEntity());
            conf.set("enable", "1");
            conf.set("fields", template.getEntityFieldConfigs().stream().map(EntityFieldConfig::getFieldnumber)
                    .collect(Collectors.joining(",")));
            SaveServiceHelper.save(new DynamicObject[]{conf});
            result.getSuccessPkIds().add(conf.getPkValue());
        }
        return result;
    }

    /** Disables the templates of the given entities. */
    public static OperationResult disableTemplate(List<String> entityIds) {
        DynamicObject[] confs = BusinessDataServiceHelper.load(ENTITY, "enable", new QFilter("entity", "in", entityIds).toArray());
        for (DynamicObject conf : confs) {
            conf.set("enable", "0");
        }
        SaveServiceHelper.save(confs);
        return new OperationResult();
    }

    /** Deletes the templates with the given numbers. */
    public static OperationResult deleteTemplate(List<String> numbers) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("number", "in", numbers).toArray());
        return new OperationResult();
    }
}
