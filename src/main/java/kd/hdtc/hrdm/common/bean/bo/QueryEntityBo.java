/*
 * An entity offered in the field picker of an import template: its number, display name and
 * whether it is the template's main entity.
 */
package kd.hdtc.hrdm.common.bean.bo;

/**
 * 查询实体信息
 */
public class QueryEntityBo {

    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * 实体名称
     */
    private String entityName;

    /**
     * 是否主实体
     */
    private Boolean mainEntity;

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

    public Boolean getMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(Boolean mainEntity) {
        this.mainEntity = mainEntity;
    }
}
