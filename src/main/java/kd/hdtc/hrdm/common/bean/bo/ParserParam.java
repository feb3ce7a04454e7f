/*
 * The naming context of one entity type while the field picker is built: the owning entity's
 * number and name, and the prefixes of full field numbers and names. A header field is
 * "entity.field"; an entry field is "entity.entry.field". Both prefixes end with ".", so cutting the
 * last character gives the id of the parent tree node.
 */
package kd.hdtc.hrdm.common.bean.bo;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;

/**
 * 实体解析参数
 */
public class ParserParam {

    private static final String SEPARATOR = ".";

    private final String entityNumber;

    private final String entityName;

    private final String fullFieldNumberPrefix;

    private final String fullFieldNamePrefix;

    public ParserParam(QueryEntityBo queryEntityBo, EntityType entityType) {
        this.entityNumber = queryEntityBo.getEntityNumber();
        this.entityName = queryEntityBo.getEntityName();
        if (entityType instanceof EntryType) {
            // 分录：实体.分录.
            this.fullFieldNumberPrefix = entityNumber + SEPARATOR + entityType.getName() + SEPARATOR;
            this.fullFieldNamePrefix = entityName + SEPARATOR + getDisplayName(entityType) + SEPARATOR;
        } else {
            // 单据头：实体.
            this.fullFieldNumberPrefix = entityNumber + SEPARATOR;
            this.fullFieldNamePrefix = entityName + SEPARATOR;
        }
    }

    /**
     * An entry without a display name is named by its key.
     */
    private static String getDisplayName(EntityType entityType) {
        LocaleString displayName = entityType.getDisplayName();
        String name = displayName == null ? null : displayName.getLocaleValue();
        return name == null || name.isEmpty() ? entityType.getName() : name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getFullFieldNumberPrefix() {
        return fullFieldNumberPrefix;
    }

    public String getFullFieldNamePrefix() {
        return fullFieldNamePrefix;
    }
}
