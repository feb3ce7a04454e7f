// Stand-in for the platform API.
package kd.bos.entity.operate.result;

/** One error of an operation on one object. */
public class OperateErrorInfo {

    private final Object pkValue;
    private final String message;

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }
}
