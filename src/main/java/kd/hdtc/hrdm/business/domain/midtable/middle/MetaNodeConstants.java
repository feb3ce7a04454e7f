/*
 * Shared key names for the JSON of form and entity designer metadata and for fields of the
 * mid-table template rows. Field type names are taken from the simple class names of the platform
 * metadata classes, so they follow those classes rather than literal strings. As interface fields,
 * every constant is implicitly public static final.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextField;

/**
 * 实体和表单的JSON中字段常量
 *
 */
public interface MetaNodeConstants {
    /**
     * TYPE is the key spelled _Type_ and TREE_TYPE is the plain Type key; TYPE_LIST holds both, so
     * callers can check either spelling.
     */
    String TYPE = "_Type_";
    String TREE_TYPE = "Type";
    String BUSINESS_AP = "businessap";
    String PARENT_ID = "ParentId";
    String PARENT_ID_SYM = "parentId";
    String NAME = "Name";

    /**
     * 字段类型
     * 字符串
     */
    String TEXT_FIELD = TextField.class.getSimpleName();
    /**
     * 字段类型
     * 多语言
     */
    String MULI_LANG_TEXT_FIELD = MuliLangTextField.class.getSimpleName();
    /**
     * 字段类型
     * 大文本
     */
    String LARGE_TEXT_FIELD = LargeTextField.class.getSimpleName();
    /**
     * 分录
     */
    String ENTRY_ENTITY = EntryEntity.class.getSimpleName();
    /**
     * 单据参数
     * 是否继承
     */
    String INHERIT = "Inherit";
    /**
     * 业务单元
     */
    String BIZ_UNIT_ID = "5//89WT1IGWC";
    /**
     * 中间模板
     */
    String MID_TEMP_ID = "4ST4RQ52I/+M";
    /**
     * 业务应用
     */
    String HRDM_APP_ID = "5//702J9C=E9";

    // 实体树上的index
    String INDEX = "Index";

    /**
     * 表单和实体中的字段
     */
    String BIZ_APP_ID = "bizappid";

    String FORM = "form";
    String BIZ_UNIT = "bizunit";

    String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";

    String BIZ_UNIT_ID_SYM = "bizunitid";

    String BIZ_APP = "bizapp";

    /**
     * 单据参数
     * 模型类型
     */
    String MODEL_TYPE = "modelType";

    /**
     * 实体结构的字段
     */
    String ENTITY_NUMBER = "entitynumber";

    String NUMBER_ALIAS = "numberalias";

    String INTER_MEDIATE_TABLE = "intermediatetable";

    String HRDM_INITMIDTPL = "hrdm_initmidtpl";

    /**
     * This is the same key that BizDesignerMetaGenerator reads from each node and that its Node
     * class writes.
     */
    String NODE_ITEMS = "Items";

    /**
     * 表单元数据结构
     */
    String NODE_UI = "ui";
    String NODE_FORMMETA = "formmeta";

    String NODE_LISTMETA = "ListMeta";
    String NODE_ENTITYTREE = "entitytree";
    String NODE_ENTITYMETA = "entitymeta";
    String NODE_DBROUTE = "dbRoute";
    String NODE_BUSINESSAP = "businessap";
    /**
     * ID and NODE_ID hold the same value, so either name yields Id.
     */
    String ID = "Id";
    String NODE_ID = "Id";
    String NODE_KEY = "Key";
    String NODE_TABLENAME = "TableName";
    String NODE_BASEENTITY = "BaseEntity";
    String NODE_ISV = "Isv";
    String NODE_ISDEVELOPER = "isDeveloper";
    String NODE_FIELDNAME = "FieldName";

    /**
     * StartDateFieldKey and EndDateFieldKey in this set are also declared below as
     * NODE_START_DATE_FIELD_KEY and NODE_END_DATE_FIELD_KEY.
     */
    Set<String> RANGE_KEY_SET = ImmutableSet.of("StartDateFieldKey", "EndDateFieldKey",
            "LongitudeFieldName", "LatitudeFieldName", "AddressFieldName");
    Set<String> RANGE_TYPE_SET = ImmutableSet.of("DateRangeField", "TimeRangeField", "AddressField");

    List<String> TYPE_LIST = ImmutableList.of(TYPE, TREE_TYPE);

    String DEV_TYPE = "devType";

    /**
     * The locale is written in the platform's underscore form, not with the hyphen used by
     * language tags.
     */
    String DEFAULT_LOCALE = "zh_CN";

    /**
     * 日期字段
     */
    String NODE_STARTDATE_FIELDNAME = "StartDateFieldName";
    String NODE_ENDDATE_FIELDNAME = "EndDateFieldName";
    String NODE_START_DATE_FIELD_KEY = "StartDateFieldKey";
    String NODE_END_DATE_FIELD_KEY = "EndDateFieldKey";

    /**
     * Constants of a nested interface are also implicitly static, so they are referenced as
     * FieldType.DECIMAL and so on.
     */
    interface FieldType {
        String DECIMAL = "DecimalField";
        String SCALE = "Scale";
        String PRECISION = "Precision";
        String AMOUNT = "AmountField";
    }
}
