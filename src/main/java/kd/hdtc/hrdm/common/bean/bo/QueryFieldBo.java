/*
 * A field (or an entry) offered in the field picker of an import template: its type, key, alias,
 * owning entity, full number and name ("entity.entry.field"), the referenced entity of a basedata
 * field, the mandatory flag and, for a combo field, its options as {name, value} objects.
 */
package kd.hdtc.hrdm.common.bean.bo;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * 查询字段信息
 */
public class QueryFieldBo {

    /**
     * 字段类型（属性类的简单名称）
     */
    private String fieldType;

    /**
     * 字段名称
     */
    private String fieldName;

    /**
     * 字段编码
     */
    private String fieldNumber;

    /**
     * 字段别名
     */
    private String numberAlias;

    /**
     * 所属实体编码
     */
    private String entityNumber;

    /**
     * 所属实体名称
     */
    private String entityName;

    /**
     * 完整字段编码
     */
    private String fullFieldNumber;

    /**
     * 完整字段名称
     */
    private String fullFieldName;

    /**
     * 基础资料实体编码
     */
    private String baseEntityName;

    /**
     * 是否字段（分录为否）
     */
    private boolean field;

    /**
     * 是否复杂类型（基础资料）
     */
    private boolean complexType;

    /**
     * 是否必录
     */
    private boolean mustInput;

    /**
     * 下拉项
     */
    private List<JSONObject> comboItemList;

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getNumberAlias() {
        return numberAlias;
    }

    public void setNumberAlias(String numberAlias) {
        this.numberAlias = numberAlias;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFullFieldNumber() {
        return fullFieldNumber;
    }

    /**
     * Stored as given: nothing here checks that the value starts with entityNumber or ends with
     * fieldNumber, so the caller must keep the three consistent.
     */
    public void setFullFieldNumber(String fullFieldNumber) {
        this.fullFieldNumber = fullFieldNumber;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public String getBaseEntityName() {
        return baseEntityName;
    }

    /**
     * Stored as given; nothing here ties it to complexType, so a value may be set whether or not
     * complexType is true.
     */
    public void setBaseEntityName(String baseEntityName) {
        this.baseEntityName = baseEntityName;
    }

    /**
     * Reads false on a new instance, since a primitive boolean starts false, until setField(true)
     * is called.
     */
    public boolean isField() {
        return field;
    }

    public void setField(boolean field) {
        this.field = field;
    }

    public boolean isComplexType() {
        return complexType;
    }

    public void setComplexType(boolean complexType) {
        this.complexType = complexType;
    }

    /**
     * Reads false on a new instance until setMustInput(true), so an unset field counts as not
     * mandatory.
     */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /**
     * Null until setComboItemList is called, as the field has no initializer. The stored list
     * itself is returned, so a change made through it also changes this object.
     */
    public List<JSONObject> getComboItemList() {
        return comboItemList;
    }

    /**
     * Keeps the given list itself, not a copy, and accepts null.
     */
    public void setComboItemList(List<JSONObject> comboItemList) {
        this.comboItemList = comboItemList;
    }
}
