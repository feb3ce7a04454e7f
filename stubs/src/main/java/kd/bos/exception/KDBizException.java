// Stand-in for the platform API.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
