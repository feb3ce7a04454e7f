/*
 * Describes one mapped field of a mid table, built from a template row and the target entity's
 * property. When the row names an import property, the constructor resolves the referenced base
 * data entity. It checks that the import property exists there and is bound to a physical column,
 * and throws KDHrdmException otherwise; the property's display name then becomes nameProp. Callers
 * use getNumberAlias as the field key and needModifyFieldType to decide whether the base data
 * import property changes the compare type.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle;

import java.util.Locale;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * MidField
 *
 */
public class MidField {
    /**
     * model 中的字段名，如 customfield_7586
     */
    private String number;

    /**
     * model 中的数据是基础资料时，取其导入属性名称
     * （如果实体没有，则可以没有）
     */
    private String numberProp;

    /**
     * 中文名
     */
    private String name;

    /**
     * model 中的数据是基础资料时，取其导入属性的显示名称
     * （如果实体没有，则可以没有）
     */
    private String nameProp;

    /**
     * model 中的基础资料（引用实体）
     * （如果实体没有，则可以没有）
     */
    private String relationBasedataNumber;

    /**
     * 所属单据实体标识
     */
    private String ownEntityNumber;

    /**
     * model 中的字段别名，如 money
     */
    private String numberAlias;

    /**
     * 是否为多选基础资料
     */
    private boolean mulBasedata;

    public MidField(DynamicObject rowDy, DynamicProperty property, String entityNumber) {
        // This short form reads the alias, field number and import property from the row's
        // numberalias, entitynumber and importprop fields.
        this(rowDy, property, entityNumber, rowDy.getString("numberalias"), rowDy.getString("entitynumber"),
                rowDy.getString("importprop"));
    }

    public MidField(DynamicObject rowDy, DynamicProperty property, String entityNumber, String numberAlias, String number, String propKeyAndIndex) {
        this.number = number;
        // Asterisks are stripped from the display name, so "*Name" becomes "Name"; a null name
        // becomes an empty string.
        this.name = Optional.ofNullable(rowDy.getString("entityname")).map(it -> it.replace("*", "")).orElse("");

        // 基础资料
        if (HRStringUtils.isNotEmpty(propKeyAndIndex)) {
            this.relationBasedataNumber = HrdmDynamicObjectUtils.getRelationBasedataNumberByProperty(property);
            initBaseDataProp(propKeyAndIndex);
        }
        // This is set from the property type alone, whether or not an import property was given.
        this.mulBasedata = property instanceof MulBasedataProp;
        // The alias is trimmed, so a whitespace-only alias becomes empty and getNumberAlias falls
        // back to number.
        this.numberAlias = numberAlias == null ? "" : numberAlias.trim();
        this.ownEntityNumber = entityNumber;
    }

    private void initBaseDataProp(String propKeyAndIndex) {
        // The cast assumes the referenced entity is base data. relationBasedataNumber must already
        // be set, which the constructor does just before calling this.
        BasedataEntityType dataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(this.relationBasedataNumber);
        this.numberProp = HrdmDynamicObjectUtils.getImportProp(propKeyAndIndex, relationBasedataNumber);

        // 判断是否存在编码属性，以及是否存在编码对应的物理字段
        if (HRStringUtils.isEmpty(numberProp) || dataEntityType.getProperty(this.numberProp) == null) {
            String tipStr = ResManager.loadKDString("基础资料“%1$s”中没有该字段“%2$s”。", "MidField_1", "hdtc-hrdm-business");
            throw new KDHrdmException(String.format(Locale.ROOT, tipStr, dataEntityType.getName(), this.numberProp));
        }
        IDataEntityProperty numberProperty = dataEntityType.getProperty(this.numberProp);
        // A property without an alias has no physical column, so it is rejected here.
        if (HRStringUtils.isEmpty(numberProperty.getAlias())) {
            String tipStr = ResManager.loadKDString("基础资料“%1$s”中字段“%2$s”没有绑定物理字段。", "MidField_0", "hdtc-hrdm-business");
            throw new KDHrdmException(String.format(Locale.ROOT, tipStr, dataEntityType.getName(), this.numberProp));
        }
        // nameProp holds the display text in the current locale.
        this.nameProp = numberProperty.getDisplayName().getLocaleValue();
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameProp() {
        return nameProp;
    }

    public String getRelationBasedataNumber() {
        return relationBasedataNumber;
    }

    public boolean isMulBasedata() {
        return mulBasedata;
    }

    public String getNumberAlias() {
        // A non-empty alias wins. For example, alias "money" on field "customfield_7586" gives
        // "money", while an empty alias gives "customfield_7586".
        return HRStringUtils.isNotEmpty(numberAlias) ? numberAlias : this.number;
    }

    /**
     * 判断对比类型是否要取该字段来修改对比类型
     * 条件：如果numberProp不为空，且不是number，就需要走基础资料修改类型
     */
    public boolean needModifyFieldType() {
        // Plain fields have a null numberProp, so this returns false for them.
        return HRStringUtils.isNotEmpty(this.numberProp) && !"number".equals(this.numberProp);
    }

    public String getOwnEntityNumber() {
        return ownEntityNumber;
    }

    @Override
    public String toString() {
        // Each optional part is omitted when null, and numberProp is also omitted when empty.
        return "MidFiled{" +
                "number='" + number + '\'' +
                (HRStringUtils.isEmpty(numberProp) ? "" : ", numberProp='" + numberProp + '\'') +
                (name == null ? "" : ", name='" + name + '\'') +
                (nameProp == null ? "" : ", nameProp='" + nameProp + '\'') +
                (relationBasedataNumber == null ? "" : ", relationBasedataNumber='" + relationBasedataNumber +
                        '\'') +
                (ownEntityNumber == null ? "" : ", ownEntityNumber='" + ownEntityNumber + '\'') +
                (numberAlias == null ? "" : ", numberAlias='" + numberAlias + '\'') +
                ", mulBasedata=" + mulBasedata +
                '}';
    }
}
