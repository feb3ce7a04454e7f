/*
 * Constants of the step details of an init task (hrdm_taskexecinfodetail): the operation codes
 * A (trigger scheme), B (data cleaning), C (business check), D (sync) and their operate enums.
 */
package kd.hdtc.hrdm.common.constants;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;

import kd.hdtc.hrdm.common.enums.OperateEnum;

/**
 * 任务执行步骤常量
 */
public class TaskExecInfoDetailConstants {

    /**
     * 步骤操作编码 -> 操作枚举
     */
    public static final Map<String, OperateEnum> OPERATION_ENUM_MAP = ImmutableMap.of(
            "A", OperateEnum.TRIGGER_SCHEMA,
            "B", OperateEnum.INITCHECK,
            "C", OperateEnum.BIZCHECK,
            "D", OperateEnum.SYNCBIZ);

    /**
     * 操作枚举 -> 步骤操作编码
     */
    public static final Map<OperateEnum, String> ENUM_OEPRATION_MAP = ImmutableMap.of(
            OperateEnum.TRIGGER_SCHEMA, "A",
            OperateEnum.INITCHECK, "B",
            OperateEnum.BIZCHECK, "C",
            OperateEnum.SYNCBIZ, "D");

    /**
     * 自动任务中由前一步骤唤醒的步骤；C is left out, because C and D both follow B and D is the
     * one woken in an automatic task.
     */
    public static final Collection<String> AUTO_TASK_OPERATIONS = ImmutableList.of("A", "B", "D");

    private TaskExecInfoDetailConstants() {
    }
}
