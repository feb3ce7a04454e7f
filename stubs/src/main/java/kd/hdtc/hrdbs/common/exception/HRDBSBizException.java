// Stand-in for a sibling-module API.
package kd.hdtc.hrdbs.common.exception;

public class HRDBSBizException extends RuntimeException {

    public HRDBSBizException(String message) {
        super(message);
    }
}
