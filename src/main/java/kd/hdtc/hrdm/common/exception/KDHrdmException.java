/*
 * The module's own unchecked business exception. It carries either a plain message or the text
 * of an HRDMErrorEnum entry together with the cause.
 */
package kd.hdtc.hrdm.common.exception;

import kd.bos.exception.KDBizException;
import kd.hdtc.hrdm.common.enums.HRDMErrorEnum;

/**
 * 迁移业务异常
 */
public class KDHrdmException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public KDHrdmException(String message) {
        super(message);
    }

    /**
     * The message is "code:message" of the error entry, so the log shows which entry was raised.
     */
    public KDHrdmException(HRDMErrorEnum errorEnum, Throwable cause) {
        super(errorEnum.getCode() + ":" + errorEnum.getMessage(), cause);
    }
}
