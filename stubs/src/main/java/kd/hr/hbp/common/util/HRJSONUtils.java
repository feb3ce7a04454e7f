// Stand-in for a sibling-module API.
package kd.hr.hbp.common.util;

import java.io.IOException;

import kd.bos.util.JSONUtils;

public class HRJSONUtils {

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return JSONUtils.cast(json, type);
    }

    public static String toString(Object value) throws IOException {
        return JSONUtils.toString(value);
    }
}
