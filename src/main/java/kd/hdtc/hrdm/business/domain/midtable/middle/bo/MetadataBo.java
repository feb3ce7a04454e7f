/*
 * The identity of one designer metadata: its id, its number and when it was last modified.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.bo;

import java.util.Date;

/**
 * 元数据信息
 */
public class MetadataBo {

    private final String id;
    private final String number;
    private final Date modifyDate;

    public MetadataBo(String id, String number, Date modifyDate) {
        this.id = id;
        this.number = number;
        this.modifyDate = modifyDate;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Null when the metadata has no modify date.
     */
    public Date getModifyDate() {
        return modifyDate;
    }
}
