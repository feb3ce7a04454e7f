/*
 * Maps a business area (the number of hrdm_implitem.group) to the thread-pool task type that runs
 * its init tasks, so each business area gets its own share of the pool. The enum uses the area
 * codes of its task types as the business-area numbers; a null or unknown number runs under the
 * common handle task type.
 */
package kd.hdtc.hrdm.common.enums;

/**
 * 业务域与线程任务类型的映射
 */
public enum BizAreaThreadTaskEnum {

    ORG_DEVELOP("orgdevelop", "hdtc.hrdm.init.orgdevelop"),

    TALENT_SUPPLY("talentsupply", "hdtc.hrdm.init.talentsupply"),

    CORE_MANPOWER("coremanpower", "hdtc.hrdm.init.coremanpower"),

    WORKING_HOLIDAYS("workingholidays", "hdtc.hrdm.init.workingholidays"),

    TARGET_PERFORMANCE("targetperformance", "hdtc.hrdm.init.targetperformance"),

    TALENT_DEVELOP("talentdevelop", "hdtc.hrdm.init.talentdevelop"),

    SALARY_BENEFITS("salarybenefits", "hdtc.hrdm.init.salarybenefits"),

    BASE_SERVICE("baseservice", "hdtc.hrdm.init.baseservice"),

    DELIVERY_TOOLS("deliverytools", "hdtc.hrdm.init.deliverytools"),

    SHARED_SERVICE("sharedservice", "hdtc.hrdm.init.sharedservice");

    /**
     * 未匹配业务域时使用的线程任务类型
     */
    public static final String DEFAULT_TASK_TYPE = "hdtc.hrdm.init.commonhandle";

    private final String bizAreaNumber;

    private final String taskType;

    BizAreaThreadTaskEnum(String bizAreaNumber, String taskType) {
        this.bizAreaNumber = bizAreaNumber;
        this.taskType = taskType;
    }

    public String getBizAreaNumber() {
        return bizAreaNumber;
    }

    public String getTaskType() {
        return taskType;
    }

    /**
     * 根据业务域编码获取线程任务类型
     *
     * @param bizAreaNumber 业务域编码
     * @return 线程任务类型, the common handle type for a null or unknown number
     */
    public static String getTaskTypeByBizAreaNumber(String bizAreaNumber) {
        if (bizAreaNumber == null) {
            return DEFAULT_TASK_TYPE;
        }
        for (BizAreaThreadTaskEnum taskEnum : values()) {
            if (taskEnum.bizAreaNumber.equals(bizAreaNumber)) {
                return taskEnum.taskType;
            }
        }
        return DEFAULT_TASK_TYPE;
    }
}
