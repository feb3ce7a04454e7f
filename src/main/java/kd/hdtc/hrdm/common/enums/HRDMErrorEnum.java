/*
 * Error entries of the module: a stable code and a message, raised through KDHrdmException.
 */
package kd.hdtc.hrdm.common.enums;

/**
 * 错误码枚举
 */
public enum HRDMErrorEnum {

    JSON_PARSE_ERROR("HRDM_JSON_001", "JSON parse or serialize error.");

    private final String code;

    private final String message;

    HRDMErrorEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
