// Stand-in for the platform API.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/** The result of an operation: the keys it succeeded for and the errors it found. */
public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private String message = "";

    public boolean isSuccess() {
        return getAllErrorInfo().isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> errors = new ArrayList<>();
        validateResult.getValidateErrors().forEach(result -> errors.addAll(result.getAllErrorInfo()));
        return errors;
    }

    /** Records an error of the object with this key. */
    public void addError(Object pkValue, String error) {
        if (validateResult.getValidateErrors().isEmpty()) {
            validateResult.getValidateErrors().add(new ValidateResult());
        }
        validateResult.getValidateErrors().get(0).getAllErrorInfo().add(new OperateErrorInfo(pkValue, error));
        message = error;
    }

    public String getMessage() {
        return message;
    }
}
