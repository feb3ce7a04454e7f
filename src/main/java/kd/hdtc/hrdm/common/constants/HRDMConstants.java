/*
 * General constants of the module: initial capacities for lists and maps, and the operations that
 * act on business data (business check and sync) rather than on the mid table alone.
 */
package kd.hdtc.hrdm.common.constants;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.hdtc.hrdm.common.enums.OperateEnum;

/**
 * 通用常量
 */
public class HRDMConstants {

    /**
     * 列表初始容量
     */
    public static final Integer LIST_SIZE = 16;

    /**
     * Map初始容量
     */
    public static final int MAP_SIZE = 16;

    /**
     * 处理业务数据的操作；contains(null) is false.
     */
    public static final Set<OperateEnum> BIZ_OPERATION_SET = Sets.immutableEnumSet(OperateEnum.BIZCHECK,
            OperateEnum.SYNCBIZ);

    private HRDMConstants() {
    }
}
