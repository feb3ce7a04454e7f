/*
 * Constants of the exec tasks (hrdm_exectask): statuses A running, C finished, D waiting,
 * G exception, H stopped by hand.
 */
package kd.hdtc.hrdm.common.constants;

import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * 执行任务常量
 */
public class InitExecTaskConstants {

    /**
     * 未完成（需要重试）的执行任务状态：执行中、等待、异常
     */
    public static final Collection<String> RETRY_TASKSTATUS_LIST = ImmutableList.of("A", "D", "G");

    private InitExecTaskConstants() {
    }
}
