// Stand-in for a sibling-module API: calls to HR services. Only the integration service that
// copies source data is here ("isc", "iscb", "ISCDataCopyService"): "execute" runs the scheme with
// the given number (isc_data_copy_trigger: every row of its source entity is copied into its
// target entity with the given hrdmtaskid and initbatchnumber) and returns the execution number;
// "getExecutionState" reports that execution (state "S" done, "F" failed). Executions are kept in
// isc_execution, so a later process finds them.
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Database;

public class HRMServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        if (!"ISCDataCopyService".equals(serviceName)) {
            throw new KDBizException("Unknown service: " + cloudId + "/" + appId + "/" + serviceName);
        }
        if ("getExecutionState".equals(methodName)) {
            DynamicObject[] executions = BusinessDataServiceHelper.load("isc_execution", "count",
                    new QFilter("number", "=", String.valueOf(args[0])).toArray());
            return executions.length == 0 ? state(0, "F") : state(executions[0].getInt("count"), "S");
        }
        return execute(String.valueOf(args[0]), (Map<String, Object>) args[1]);
    }

    private static Map<String, Object> execute(String schemeNumber, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject[] schemes = BusinessDataServiceHelper.load("isc_data_copy_trigger", "number,enable,sourceentity,targetentity",
                new QFilter("number", "=", schemeNumber).toArray());
        if (schemes.length == 0 || !"1".equals(schemes[0].getString("enable"))) {
            result.put("success", false);
            result.put("msg", "The scheme " + schemeNumber + " does not exist or is disabled.");
            return result;
        }
        int copied = copy(schemes[0].getString("sourceentity"), schemes[0].getString("targetentity"), params);
        String executionNumber = "EXE" + Database.nextIds(1)[0];
        DynamicObject execution = BusinessDataServiceHelper.newDynamicObject("isc_execution");
        execution.set("number", executionNumber);
        execution.set("count", copied);
        SaveServiceHelper.save(new DynamicObject[]{execution});
        result.put("success", true);
        result.put("msg", "");
        result.put("execution_number", executionNumber);
        return result;
    }

    private static int copy(String source, String target, Map<String, Object> params) {
        if (source == null || source.isEmpty() || target == null || target.isEmpty()) {
            return 0;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(source, null, null);
        DynamicObject[] copies = new DynamicObject[rows.length];
        for (int i = 0; i < rows.length; i++) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(target);
            for (IDataEntityProperty prop : copy.getDynamicObjectType().getProperties()) {
                String name = prop.getName();
                if ("id".equals(name) || prop instanceof EntryProp || prop instanceof MulBasedataProp || !rows[i].containsProperty(name)) {
                    continue;
                }
                Object value = prop instanceof BasedataProp ? rows[i].getRefId(name) : rows[i].get(name);
                copy.set(name, value);
            }
            params.forEach(copy::set);
            copies[i] = copy;
        }
        SaveServiceHelper.save(copies);
        return copies.length;
    }

    private static Map<String, Object> state(int count, String state) {
        Map<String, Object> map = new HashMap<>();
        map.put("total_count", count);
        map.put("success_count", "S".equals(state) ? count : 0);
        map.put("failed_count", 0);
        map.put("ignored_count", 0);
        map.put("state", state);
        return map;
    }
}
