/*
 * Value conversions: numbers and texts to Long/Integer/String, arrays to mutable lists, the
 * errors of an operation result to a map of primary key -> messages, and the number of row
 * filters that may be OR-ed into one query (at most 100, and at most 1000 parameters).
 */
package kd.hdtc.hrdm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

/**
 * 转换工具类
 */
public class ConvertUtils {

    /**
     * 单次查询允许的参数个数上限
     */
    private static final int MAX_QUERY_PARAMS = 1000;

    /**
     * 单次查询合并的过滤条件个数上限; OR-ed filters nest one level each in the rendered SQL.
     */
    private static final int MAX_FILTERS_PER_QUERY = 100;

    private ConvertUtils() {
    }

    /**
     * 转换为Long；null或空字符串为0
     */
    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(text).longValue();
    }

    /**
     * 转换为Integer；null或空字符串为null
     */
    public static Integer toInteger(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        return new BigDecimal(text).intValue();
    }

    /**
     * 转换为字符串；null仍为null
     */
    public static String convert(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 每次查询可合并的过滤条件个数
     *
     * @param fieldsPerFilter 每个过滤条件的参数个数
     * @return 不小于1
     */
    public static int getPageSize(int fieldsPerFilter) {
        int pageSize = Math.min(MAX_FILTERS_PER_QUERY, MAX_QUERY_PARAMS / Math.max(1, fieldsPerFilter));
        return Math.max(1, pageSize);
    }

    /**
     * 校验结果转换为 主键 -> 错误信息
     */
    public static Map<Long, Set<String>> saveOpErrorConvert(ValidateResultCollection validateResultCollection) {
        Map<Long, Set<String>> errorMap = new HashMap<>();
        if (validateResultCollection == null || validateResultCollection.getValidateErrors() == null) {
            return errorMap;
        }
        for (ValidateResult validateResult : validateResultCollection.getValidateErrors()) {
            if (validateResult != null) {
                putErrors(errorMap, validateResult.getAllErrorInfo());
            }
        }
        return errorMap;
    }

    /**
     * 操作错误信息转换为 主键 -> 错误信息
     */
    public static Map<Long, Set<String>> saveOpErrorConvert2(List<OperateErrorInfo> errorInfoList) {
        Map<Long, Set<String>> errorMap = new HashMap<>();
        putErrors(errorMap, errorInfoList);
        return errorMap;
    }

    /**
     * An error without a primary key is kept under 0; each set is a mutable HashSet.
     */
    private static void putErrors(Map<Long, Set<String>> errorMap, List<OperateErrorInfo> errorInfoList) {
        if (errorInfoList == null) {
            return;
        }
        for (OperateErrorInfo errorInfo : errorInfoList) {
            if (errorInfo == null) {
                continue;
            }
            Long pk = toLong(errorInfo.getPkValue());
            errorMap.computeIfAbsent(pk, key -> new HashSet<>()).add(errorInfo.getMessage());
        }
    }

    /**
     * 数组转换为可修改的ArrayList
     */
    public static <T> List<T> transferArrayToList(T[] array) {
        if (array == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(array));
    }
}
