// Stand-in for the platform API: business operations. Every operation checks the MustInput
// fields of each object and then, unless the option "onlyvalidate" is "true", saves the objects
// that passed.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.stub.Orm;
import kd.bos.stub.Values;

public class OperationServiceHelper {

    /**
     * Unlike the platform, which runs the operation that operationKey names (save, submit, audit,
     * delete and so on) with its configured validators and plugins, this stub ignores operationKey
     * and entityNumber, so every key acts as the check-then-save described above.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject obj : objects) {
            List<String> missing = new ArrayList<>();
            for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
                if (prop instanceof FieldProp && ((FieldProp) prop).isMustInput() && isEmpty(obj.get(prop.getName()))) {
                    missing.add(prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue());
                }
            }
            if (missing.isEmpty()) {
                passed.add(obj);
            } else {
                result.addError(obj.getPkValue(), "Required fields are empty: " + String.join(", ", missing));
            }
        }
        boolean onlyValidate = option != null && "true".equals(option.getVariableValue("onlyvalidate"));
        if (!onlyValidate && !passed.isEmpty()) {
            Orm.save(passed.toArray(new DynamicObject[0]));
        }
        for (DynamicObject obj : passed) {
            result.getSuccessPkIds().add(obj.getPkValue());
            if (obj.containsProperty("number")) {
                result.getBillNos().put(obj.getPkValue(), obj.getString("number"));
            }
        }
        return result;
    }

    private static boolean isEmpty(Object value) {
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return false;
        }
        return value == null || String.valueOf(value).trim().isEmpty() || value instanceof Number && Values.isEmptyId(value);
    }
}
