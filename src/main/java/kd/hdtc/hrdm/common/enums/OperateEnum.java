/*
 * The steps of an init task. Each step has the operate type stored on its exec tasks, a display
 * name, and the mid-table initstatus values it writes (success, error, related error) and selects
 * (handle status list). Statuses run A (awaiting cleaning) -> B1/B2/B3 (cleaning ok/failed/related
 * failed) -> C1/C2/C3 (business check) -> D1/D2/D3 (sync into business tables). The trigger step
 * only starts the data integration and writes no mid-table status.
 */
package kd.hdtc.hrdm.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 迁移任务操作枚举
 */
public enum OperateEnum {

    /**
     * 导入数据：数据写入中间表后的状态为待清洗
     */
    INITIMPORTDATA("0", "导入数据", "OperateEnum_0", "A", null, null, Collections.emptyList()),

    /**
     * 触发方案：启动数据集成，不处理中间表状态
     */
    TRIGGER_SCHEMA("A", "触发方案", "OperateEnum_1", null, null, null, Collections.emptyList()),

    /**
     * 数据清洗：处理待清洗的数据
     */
    INITCHECK("B", "数据清洗", "OperateEnum_2", "B1", "B2", "B3", Collections.singletonList("A")),

    /**
     * 业务校验：处理清洗成功的数据
     */
    BIZCHECK("C", "业务校验", "OperateEnum_3", "C1", "C2", "C3", Collections.singletonList("B1")),

    /**
     * 同步业务数据：处理清洗成功和业务校验成功的数据
     */
    SYNCBIZ("D", "同步业务数据", "OperateEnum_4", "D1", "D2", "D3",
            Collections.unmodifiableList(Arrays.asList("B1", "C1")));

    private final String operateType;

    private final String opName;

    private final String opNameResId;

    private final String successStatus;

    private final String errorStatus;

    private final String relatedErrorStatus;

    private final List<String> handleStatusList;

    OperateEnum(String operateType, String opName, String opNameResId, String successStatus, String errorStatus,
                String relatedErrorStatus, List<String> handleStatusList) {
        this.operateType = operateType;
        this.opName = opName;
        this.opNameResId = opNameResId;
        this.successStatus = successStatus;
        this.errorStatus = errorStatus;
        this.relatedErrorStatus = relatedErrorStatus;
        this.handleStatusList = handleStatusList;
    }

    /**
     * 操作类型，存于执行任务的operatetype
     */
    public String getOperateType() {
        return operateType;
    }

    /**
     * 操作名称
     */
    public String getOpName() {
        return ResManager.loadKDString(opName, opNameResId, "hdtc-hrdm-business");
    }

    /**
     * 处理成功后中间表的状态
     */
    public String getSuccessStatus() {
        return successStatus;
    }

    /**
     * 处理失败后中间表的状态
     */
    public String getErrorStatus() {
        return errorStatus;
    }

    /**
     * 关联数据失败后中间表的状态
     */
    public String getRelatedErrorStatus() {
        return relatedErrorStatus;
    }

    /**
     * 本操作需要处理的中间表状态；the list is unmodifiable.
     */
    public List<String> getHandleStatusList() {
        return handleStatusList;
    }

    /**
     * 根据操作类型获取枚举，unknown or null gives null.
     */
    public static OperateEnum getOperateEnumByOperateType(String operateType) {
        for (OperateEnum operateEnum : values()) {
            if (operateEnum.operateType.equals(operateType)) {
                return operateEnum;
            }
        }
        return null;
    }
}
