/*
 * Holds one import template row: alias, required and import flags, import property and
 * description, with toString giving the pipe-separated form that ImportTempBo hashes.
 */
package kd.hdtc.hrdm.business.domain.importtemp.bo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 初始导入模板行 数据包
 *
 */
public class ImportTempEntryBo {

    /**
     * 字段标识
     */
    private String number;

    /**
     * 别名标识
     */
    private String aliasNumber;

    /**
     * 必输标识
     */
    private boolean must;

    /**
     * 是否导入
     */
    private boolean impt;

    /**
     * 导入属性
     */
    private String imptProp;

    /**
     * 说明
     */
    private String desc;

    /**
     * Sets all six fields directly, including number.
     */
    public ImportTempEntryBo(String number, String aliasNumber, boolean must, boolean impt, String imptProp, String desc) {
        this.number = number;
        this.aliasNumber = aliasNumber;
        this.must = must;
        this.impt = impt;
        this.imptProp = imptProp;
        this.desc = desc;
    }

    /**
     * Reads numberalias, ismustinput, isimport, importprop and entitydescription from a
     * treeentryentity row.
     */
    public ImportTempEntryBo(DynamicObject entry) {
        aliasNumber = entry.getString("numberalias");
        must = entry.getBoolean("ismustinput");
        impt = entry.getBoolean("isimport");
        imptProp = entry.getString("importprop");
        desc = entry.getString("entitydescription");
    }

    public String getNumber() {
        return number;
    }

    public String getAliasNumber() {
        return aliasNumber;
    }

    public boolean isMust() {
        return must;
    }

    public boolean isImpt() {
        return impt;
    }

    public String getImptProp() {
        return imptProp;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        // The format is {alias|must|impt|importProp|description} with booleans as 1 or 0, e.g.
        // alias name, required, imported, prop p, description d gives "{name|1|1|p|d}"; number is
        // left out, and any change here changes every template digest.
        return "{"
                + aliasNumber + "|" + (must ? "1" : "0") + "|" +  (impt ? "1" : "0") + "|" + imptProp + "|" + desc +
                "}";
    }
}
