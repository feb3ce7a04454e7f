/*
 * Turns an exception into its full stack trace text, as stored in error fields and logs.
 */
package kd.hdtc.hrdm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具类
 */
public class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * 获取完整堆栈信息；null gives "".
     */
    public static String getStackTraceString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        try (PrintWriter printWriter = new PrintWriter(writer)) {
            throwable.printStackTrace(printWriter);
        }
        return writer.toString();
    }
}
