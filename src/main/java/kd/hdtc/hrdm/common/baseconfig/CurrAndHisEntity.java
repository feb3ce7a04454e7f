/*
 * One entry of the config "currandhis.entity" (a JSON array): how an entity imports current and
 * history versions. entityId is the entity number; a missing flag reads as false.
 */
package kd.hdtc.hrdm.common.baseconfig;

/**
 * 当前版本与历史版本导入配置
 */
public class CurrAndHisEntity {

    /**
     * 实体编码
     */
    private String entityId;

    /**
     * 历史版本是否分批导入
     */
    private boolean hisVersionInBatches;

    /**
     * 是否保留失效日期
     */
    private boolean reservedBsled;

    /**
     * 是否跳过历史版本的业务校验
     */
    private boolean skipedHisValidate;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public boolean getHisVersionInBatches() {
        return hisVersionInBatches;
    }

    public void setHisVersionInBatches(boolean hisVersionInBatches) {
        this.hisVersionInBatches = hisVersionInBatches;
    }

    public boolean getReservedBsled() {
        return reservedBsled;
    }

    public void setReservedBsled(boolean reservedBsled) {
        this.reservedBsled = reservedBsled;
    }

    public boolean getSkipedHisValidate() {
        return skipedHisValidate;
    }

    public void setSkipedHisValidate(boolean skipedHisValidate) {
        this.skipedHisValidate = skipedHisValidate;
    }

    @Override
    public String toString() {
        return "CurrAndHisEntity{entityId=" + entityId + ", hisVersionInBatches=" + hisVersionInBatches
                + ", reservedBsled=" + reservedBsled + ", skipedHisValidate=" + skipedHisValidate + "}";
    }
}
