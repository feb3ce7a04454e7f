/*
 * Helpers for data objects. A big-text field "f" keeps its first 255 characters in "f" and the
 * full text in "f_tag". Also: the select list of every field of an entity, the entity a reference
 * field points to, and the property key behind an import property ("number"/"name") of a basedata.
 */
package kd.hdtc.hrdm.common.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;

/**
 * 数据包工具类
 */
public class HrdmDynamicObjectUtils {

    /**
     * 大文本字段主字段的最大长度
     */
    private static final int BIG_TEXT_SHORT_LENGTH = 255;

    private static final String TAG_SUFFIX = "_tag";

    private static final String IMPORT_PROP_NUMBER = "number";

    private static final String IMPORT_PROP_NAME = "name";

    private HrdmDynamicObjectUtils() {
    }

    /**
     * 设置大文本；null clears both parts.
     *
     * @param dy    数据包
     * @param field 大文本字段
     * @param text  文本
     */
    public static void setBigText(DynamicObject dy, String field, String text) {
        String fullText = text == null ? "" : text;
        String tagField = field + TAG_SUFFIX;
        // Without a tag property the whole text goes into the field itself.
        if (!dy.containsProperty(tagField)) {
            dy.set(field, fullText);
            return;
        }
        String shortText = fullText.length() > BIG_TEXT_SHORT_LENGTH
                ? fullText.substring(0, BIG_TEXT_SHORT_LENGTH) : fullText;
        dy.set(field, shortText);
        dy.set(tagField, fullText);
    }

    /**
     * 清空大文本
     */
    public static void clearBigText(DynamicObject dy, String field) {
        setBigText(dy, field, null);
    }

    /**
     * 获取大文本：the full text when set, else the short part, else "".
     */
    public static String getBigText(DynamicObject dy, String field) {
        return DynamicObjectUtils.getBigText(dy, field);
    }

    /**
     * 实体所有字段（含分录字段、大文本的_tag字段），以逗号分隔。
     * Header fields are named by key, entry fields as "entry.key".
     */
    public static String getFieldByPage(String entityNumber) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Set<String> fieldSet = new LinkedHashSet<>();
        fieldSet.add("id");
        for (Map.Entry<String, EntityType> entity : mainEntityType.getAllEntities().entrySet()) {
            EntityType entityType = entity.getValue();
            String prefix = entityType == mainEntityType ? "" : entityType.getName() + ".";
            for (IDataEntityProperty prop : entityType.getFields().values()) {
                fieldSet.add(prefix + prop.getName());
                String tagField = prop.getName() + TAG_SUFFIX;
                if (prop instanceof LargeTextProp && entityType.getProperty(tagField) != null) {
                    fieldSet.add(prefix + tagField);
                }
            }
        }
        return String.join(",", fieldSet);
    }

    /**
     * 获取基础资料字段关联的基础资料编码；null for any other property.
     */
    public static String getRelationBasedataNumberByProperty(IDataEntityProperty property) {
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        }
        if (property instanceof MulBasedataProp) {
            return ((MulBasedataProp) property).getBaseEntityId();
        }
        return null;
    }

    /**
     * 导入属性转换为基础资料的属性：
     * "number"/"name" give the basedata's number/name property, other values stay as they are.
     *
     * @param importProp     导入属性
     * @param basedataNumber 基础资料编码
     * @return 属性编码，null when importProp is null
     */
    public static String getImportProp(String importProp, String basedataNumber) {
        if (importProp == null) {
            return null;
        }
        if (!IMPORT_PROP_NUMBER.equals(importProp) && !IMPORT_PROP_NAME.equals(importProp)) {
            return importProp;
        }
        MainEntityType basedataType = basedataNumber == null ? null
                : EntityMetadataCache.getDataEntityType(basedataNumber);
        if (basedataType == null || basedataType.getProperty(importProp) != null) {
            return importProp;
        }
        // A basedata without a property of that very key takes its first field whose key ends
        // with it, e.g. "empnumber".
        for (String fieldKey : basedataType.getFields().keySet()) {
            if (fieldKey.endsWith(importProp)) {
                return fieldKey;
            }
        }
        return importProp;
    }
}
