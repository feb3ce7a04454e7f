// Stand-in for the platform API.
package kd.bos.metadata.exception;

/** An error found while saving metadata. */
public class ErrorInfo {

    private final String errorMsg;

    public ErrorInfo(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return errorMsg;
    }
}
