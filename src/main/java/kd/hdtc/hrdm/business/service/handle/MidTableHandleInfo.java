/*
 * Holds the mutable, serializable parameters a mid-table handler works from. Handlers share one
 * instance: InitValidatePageHandle passes its own info to SyncBizTablePageHandle, whose
 * constructor replaces handleStatusList. Changes made by one handler are therefore visible to the
 * next.
 */
package kd.hdtc.hrdm.business.service.handle;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description 中间表业务处理Service需要的参数
 */
public class MidTableHandleInfo implements Serializable {
    /**
     * Fixed so serialized forms stay readable across builds as long as the fields stay compatible.
     */
    private static final long serialVersionUID = -1677847007848509831L;
    private long taskId;
    private String midTableNumber;
    @Deprecated
    private boolean retry;
    /**
     * Replaced by each handler constructor shown with its OperateEnum's list, so the most recently
     * built handler decides it.
     */
    private List<String> handleStatusList;
    private String writeInOperate;
    private String hisWriteInOperate;
    private String rollbackOperate;
    private String importHisVersion;
    private String bizAreaNumber;
    private List<Long> selectedIdList;

    public String getBizAreaNumber() {
        return bizAreaNumber;
    }

    public void setBizAreaNumber(String bizAreaNumber) {
        this.bizAreaNumber = bizAreaNumber;
    }

    public String getImportHisVersion() {
        return importHisVersion;
    }

    public void setImportHisVersion(String importHisVersion) {
        this.importHisVersion = importHisVersion;
    }

    public String getHisWriteInOperate() {
        return hisWriteInOperate;
    }

    public void setHisWriteInOperate(String hisWriteInOperate) {
        this.hisWriteInOperate = hisWriteInOperate;
    }

    public String getWriteInOperate() {
        return writeInOperate;
    }

    public void setWriteInOperate(String writeInOperate) {
        this.writeInOperate = writeInOperate;
    }

    public String getRollbackOperate() {
        return rollbackOperate;
    }

    public void setRollbackOperate(String rollbackOperate) {
        this.rollbackOperate = rollbackOperate;
    }

    /**
     * Initialized here so every constructor starts with an empty thread-safe map. The setter may
     * swap in any Map implementation, including one that is not thread-safe.
     */
    private Map<String, /* 实体Number */ Long /* 任务id */> entityTaskIdMapping = new ConcurrentHashMap<>();

    public MidTableHandleInfo() {
    }

    public MidTableHandleInfo(long taskId, String midTableNumber, boolean retry) {
        this.taskId = taskId;
        this.midTableNumber = midTableNumber;
        this.retry = retry;
    }

    public MidTableHandleInfo(long taskId, String midTableNumber) {
        // Delegates with retry false. The list constructor goes through here too, so it also
        // leaves retry false.
        this(taskId, midTableNumber, false);
    }

    public MidTableHandleInfo(long taskId, String midTableNumber, List<Long> selectedIdList) {
        this(taskId, midTableNumber);
        // selectedIdList has no setter, so this constructor is the only way to fill it; the other
        // constructors leave it null.
        this.selectedIdList = selectedIdList;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getMidTableNumber() {
        return midTableNumber;
    }

    public void setMidTableNumber(String midTableNumber) {
        this.midTableNumber = midTableNumber;
    }

    @Deprecated
    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public List<String> getHandleStatusList() {
        return handleStatusList;
    }

    public void setHandleStatusList(List<String> handleStatusList) {
        this.handleStatusList = handleStatusList;
    }

    public List<Long> getSelectedIdList() {
        return selectedIdList;
    }

    public void setEntityTaskIdMapping(Map<String, Long> entityTaskIdMapping) {
        this.entityTaskIdMapping = entityTaskIdMapping;
    }

    public Map<String, Long> getEntityTaskIdMapping() {
        return this.entityTaskIdMapping;
    }
}
