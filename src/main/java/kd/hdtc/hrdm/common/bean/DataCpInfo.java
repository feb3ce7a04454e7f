/*
 * What a data-comparison exec task compares, stored as JSON in hrdm_cpexectask.taskinfo: the
 * comparison id, the mid table and target entity, the unique and group keys, the serialized row
 * filter, the comparison rule ("|"-joined codes), the sub entities of a main entity and, on a page
 * task, the ids of its mid-table rows.
 */
package kd.hdtc.hrdm.common.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 数据对比任务信息
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCpInfo {

    /**
     * 数据对比id
     */
    private Long dataComparisonId;

    /**
     * 中间表编码
     */
    private String midTableNumber;

    /**
     * 唯一性字段，以|分隔
     */
    private String bussinessKey;

    /**
     * 分组字段，以|分隔
     */
    private String groupByKey;

    /**
     * 业务实体编码
     */
    private String entityNumber;

    /**
     * 序列化后的查询条件
     */
    private String qFilter;

    /**
     * 对比规则，以|分隔；"1"为去除首尾空格后对比
     */
    private String cpRule;

    /**
     * 是否主实体
     */
    private boolean mainEntity;

    /**
     * 子实体编码
     */
    private List<String> subEntityNumbers;

    /**
     * 子实体关联主实体的字段
     */
    private String subEntityPrimaryKey;

    /**
     * 中间表数据id
     */
    private List<Long> midTblIds;

    public Long getDataComparisonId() {
        return dataComparisonId;
    }

    public void setDataComparisonId(Long dataComparisonId) {
        this.dataComparisonId = dataComparisonId;
    }

    public String getMidTableNumber() {
        return midTableNumber;
    }

    public void setMidTableNumber(String midTableNumber) {
        this.midTableNumber = midTableNumber;
    }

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

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @JsonProperty("qFilter")
    public String getqFilter() {
        return qFilter;
    }

    @JsonProperty("qFilter")
    public void setqFilter(String qFilter) {
        this.qFilter = qFilter;
    }

    public String getCpRule() {
        return cpRule;
    }

    public void setCpRule(String cpRule) {
        this.cpRule = cpRule;
    }

    public boolean isMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(boolean mainEntity) {
        this.mainEntity = mainEntity;
    }

    public List<String> getSubEntityNumbers() {
        return subEntityNumbers;
    }

    public void setSubEntityNumbers(List<String> subEntityNumbers) {
        this.subEntityNumbers = subEntityNumbers;
    }

    public String getSubEntityPrimaryKey() {
        return subEntityPrimaryKey;
    }

    public void setSubEntityPrimaryKey(String subEntityPrimaryKey) {
        this.subEntityPrimaryKey = subEntityPrimaryKey;
    }

    public List<Long> getMidTblIds() {
        return midTblIds;
    }

    public void setMidTblIds(List<Long> midTblIds) {
        this.midTblIds = midTblIds;
    }
}
