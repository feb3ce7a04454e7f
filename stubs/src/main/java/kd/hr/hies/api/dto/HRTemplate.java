// Stand-in for a sibling-module API.
package kd.hr.hies.api.dto;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/** An import/export template. */
public class HRTemplate {

    private String number;
    private LocaleString name;
    private LocaleString instruction;
    private String entitytype;
    private String tmpltype;
    private DynamicObject entity;
    private DynamicObject queryentity;
    private String allocationpolicy;
    private String importtype;
    private String mainentityuniqueval;
    private DynamicObject orgfield;
    private List<EntityFieldConfig> entityFieldConfigs = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setInstruction(LocaleString instruction) {
        this.instruction = instruction;
    }

    public void setEntitytype(String entitytype) {
        this.entitytype = entitytype;
    }

    public void setTmpltype(String tmpltype) {
        this.tmpltype = tmpltype;
    }

    public DynamicObject getEntity() {
        return entity;
    }

    public void setEntity(DynamicObject entity) {
        this.entity = entity;
    }

    public void setQueryentity(DynamicObject queryentity) {
        this.queryentity = queryentity;
    }

    public void setAllocationpolicy(String allocationpolicy) {
        this.allocationpolicy = allocationpolicy;
    }

    public void setImporttype(String importtype) {
        this.importtype = importtype;
    }

    public void setMainentityuniqueval(String mainentityuniqueval) {
        this.mainentityuniqueval = mainentityuniqueval;
    }

    public void setOrgfield(DynamicObject orgfield) {
        this.orgfield = orgfield;
    }

    public List<EntityFieldConfig> getEntityFieldConfigs() {
        return entityFieldConfigs;
    }

    public void setEntityFieldConfigs(List<EntityFieldConfig> entityFieldConfigs) {
        this.entityFieldConfigs = entityFieldConfigs;
    }
}
