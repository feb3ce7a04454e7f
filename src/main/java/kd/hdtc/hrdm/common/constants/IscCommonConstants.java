/*
 * Constants of the data-integration service that copies source data into the mid tables. Its
 * execution states are S (succeeded), F (failed), X (revoked) and R (running).
 */
package kd.hdtc.hrdm.common.constants;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;

/**
 * 集成服务常量
 */
public class IscCommonConstants {

    /**
     * 集成执行的结束状态：成功、失败、撤销
     */
    public static final Collection<String> ENDING_STATUS = ImmutableSet.of("S", "F", "X");

    private IscCommonConstants() {
    }
}
