// Stand-in for the platform API: remote calls to other clouds' services. Only the HR
// employee-model config service is here: an entity's model type is the "EmployeeModelType" of
// its main designer item.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Types;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        if (!"IHRPIEmployeeModelConfigService".equals(serviceName) || !"queryConfigByEntityNumberList".equals(methodName)) {
            throw new KDBizException("Unknown service: " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
        }
        List<Map<String, Object>> configs = new ArrayList<>();
        for (Object number : (List<?>) args[0]) {
            Map<String, Object> main = Types.mainItem(String.valueOf(number));
            if (main != null && main.get("EmployeeModelType") != null) {
                Map<String, Object> config = new HashMap<>();
                config.put("entityNumber", number);
                config.put("modelType", String.valueOf(main.get("EmployeeModelType")));
                configs.add(config);
            }
        }
        return configs;
    }
}
