/*
 * String helpers of the module: filling "{key}" placeholders of a template.
 */
package kd.hdtc.hrdm.common.util;

import java.util.Map;

/**
 * 字符串工具类
 */
public class HrdmStringUtils {

    private HrdmStringUtils() {
    }

    /**
     * 替换模板中的所有{key}占位符；a null value becomes "".
     */
    public static String replaceHold(String template, Map<String, String> params) {
        if (template == null || params == null) {
            return template;
        }
        String result = template;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue() == null ? "" : entry.getValue();
            result = result.replace("{" + entry.getKey() + "}", value);
        }
        return result;
    }
}
