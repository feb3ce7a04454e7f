/*
 * What an exec task works on, stored as JSON in hrdm_exectask.taskinfo: the mid table and target
 * entity, the unique and group keys (pipe-joined), the serialized row filter, the write/rollback
 * operations and history-import mode, and, on a root task, the page size; a child task carries the
 * ids of its mid-table rows instead. treeModelResultMap holds one key: false -> null for a plain
 * entity, true -> {"curentlayer","parentlayer"} for a tree entity.
 */
package kd.hdtc.hrdm.common.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 执行任务信息
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskInfo {

    /**
     * 唯一性字段，以|分隔
     */
    private String bussinessKey;

    /**
     * 分组字段，以|分隔，可为空
     */
    private String groupByKey;

    /**
     * 序列化后的查询条件
     */
    private String qfilter;

    /**
     * 中间表编码
     */
    private String midTableNumber;

    /**
     * 业务实体编码
     */
    private String entityNumber;

    /**
     * 写入操作
     */
    private String writeInOperate;

    /**
     * 历史版本写入操作
     */
    private String hisWriteInOperate;

    /**
     * 回滚操作
     */
    private String rollbackOperate;

    /**
     * 历史版本导入方式："0"、"1"、"2"
     */
    private String importHisVersion;

    /**
     * 业务域编码
     */
    private String bizAreaNumber;

    /**
     * 分页大小（根任务）
     */
    private Integer pageSize;

    /**
     * 是否树形实体及层级字段；the null value of the false key is kept in the JSON.
     */
    @JsonInclude(value = JsonInclude.Include.ALWAYS, content = JsonInclude.Include.ALWAYS)
    private Map<Boolean, Map<String, String>> treeModelResultMap = new HashMap<>();

    /**
     * 中间表数据id（子任务）
     */
    private List<Long> midTblIdList;

    public String getBussinessKey() {
        return bussinessKey;
    }

    public void setBussinessKey(String bussinessKey) {
        this.bussinessKey = bussinessKey;
    }

    public String getGroupByKey() {
        return groupByKey;
    }

    public void setGroupByKey(String groupByKey) {
        this.groupByKey = groupByKey;
    }

    public String getQfilter() {
        return qfilter;
    }

    public void setQfilter(String qfilter) {
        this.qfilter = qfilter;
    }

    /**
     * 反序列化查询条件；each call returns a new QFilter, since callers extend it with and().
     */
    @JsonIgnore
    public QFilter findQFilterObj() {
        return QFilter.fromSerializedString(qfilter);
    }

    public String getMidTableNumber() {
        return midTableNumber;
    }

    public void setMidTableNumber(String midTableNumber) {
        this.midTableNumber = midTableNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getWriteInOperate() {
        return writeInOperate;
    }

    public void setWriteInOperate(String writeInOperate) {
        this.writeInOperate = writeInOperate;
    }

    public String getHisWriteInOperate() {
        return hisWriteInOperate;
    }

    public void setHisWriteInOperate(String hisWriteInOperate) {
        this.hisWriteInOperate = hisWriteInOperate;
    }

    public String getRollbackOperate() {
        return rollbackOperate;
    }

    public void setRollbackOperate(String rollbackOperate) {
        this.rollbackOperate = rollbackOperate;
    }

    public String getImportHisVersion() {
        return importHisVersion;
    }

    public void setImportHisVersion(String importHisVersion) {
        this.importHisVersion = importHisVersion;
    }

    public String getBizAreaNumber() {
        return bizAreaNumber;
    }

    public void setBizAreaNumber(String bizAreaNumber) {
        this.bizAreaNumber = bizAreaNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Map<Boolean, Map<String, String>> getTreeModelResultMap() {
        return treeModelResultMap;
    }

    public void setTreeModelResultMap(Map<Boolean, Map<String, String>> treeModelResultMap) {
        this.treeModelResultMap = treeModelResultMap;
    }

    public List<Long> getMidTblIdList() {
        return midTblIdList;
    }

    public void setMidTblIdList(List<Long> midTblIdList) {
        this.midTblIdList = midTblIdList;
    }
}
