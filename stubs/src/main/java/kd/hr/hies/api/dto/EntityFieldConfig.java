// Stand-in for a sibling-module API.
package kd.hr.hies.api.dto;

import kd.bos.dataentity.entity.ILocaleString;

/** One field of an import template. */
public class EntityFieldConfig {

    private String entityName;
    private String parentEntityName;
    private String fieldnumber;
    private boolean ismustinput;
    private String imptattr;
    private ILocaleString fieldimportdesc;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getParentEntityName() {
        return parentEntityName;
    }

    public void setParentEntityName(String parentEntityName) {
        this.parentEntityName = parentEntityName;
    }

    public String getFieldnumber() {
        return fieldnumber;
    }

    public void setFieldnumber(String fieldnumber) {
        this.fieldnumber = fieldnumber;
    }

    public boolean isIsmustinput() {
        return ismustinput;
    }

    public void setIsmustinput(boolean ismustinput) {
        this.ismustinput = ismustinput;
    }

    public String getImptattr() {
        return imptattr;
    }

    public void setImptattr(String imptattr) {
        this.imptattr = imptattr;
    }

    public ILocaleString getFieldimportdesc() {
        return fieldimportdesc;
    }

    public void setFieldimportdesc(ILocaleString fieldimportdesc) {
        this.fieldimportdesc = fieldimportdesc;
    }
}
