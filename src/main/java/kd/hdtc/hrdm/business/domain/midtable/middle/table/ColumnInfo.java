/*
 * Describes one table column and, through bizColumnInfo, the business-model column it must match,
 * and turns that pair into one stored-procedure call that alters the column. MidTableAlterHandle
 * first fills type, length, decimal and allowNull on both sides from the database, then calls
 * generateAlterSqlByBizColumn on each mid-table column. A statement is built only when every
 * predicate in the static list accepts the column. Matching columns, geo point fields and columns
 * on the wrong kind of table all yield Optional.empty. The SQL takes type, length and decimal from
 * the biz column; nullability, the field-type code and the default follow from how that type is
 * classified.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.table;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import kd.bos.dataentity.utils.StringUtils;
import kd.hdtc.hrdbs.common.constants.DataTypeConstants;
import kd.hdtc.hrdbs.common.util.PredicateContainer;
import kd.hdtc.hrdm.business.domain.midtable.middle.MetaNodeConstants;
import kd.hdtc.hrdm.business.domain.midtable.middle.table.type.DataTypeConverter;
import kd.hdtc.hrdm.business.domain.midtable.middle.table.type.NormalDataTypeConverter;
import kd.hr.hbp.common.util.HRStringUtils;

public class ColumnInfo {

    /**
     * 增加或者修改表字段存储过程名称
     */
    private static final String ALTER_SQL = "EXEC p_AlterColumn '%s', '%s', '%s', '%s', '%s', %s;";
    private static final String NULLABLE = "NULL";
    private static final String NOT_NULLABLE = "NOT NULL";
    /**
     * Passed as the sixth, unquoted argument for character types; DEFAULT_INT is used for numeric
     * types and the bare word NULL for any other type.
     */
    private static final String DEFAULT_STR = "''' '''";
    private static final String DEFAULT_INT = "'0'";
    /**
     * Field-type codes passed as the fifth argument: numeric types get INT_TYPE, character types
     * get CHAR_TYPE and every other type gets DEFAULT_TYPE.
     */
    private static final String INT_TYPE = "1111";
    private static final String CHAR_TYPE = "0100";
    private static final String DEFAULT_TYPE = "0000";

    /**
     * 中台-地址强类型字段
     */
    private static final String GEO_POINT_FIELD = "GeoPointField";

    /**
     * Every predicate must hold before SQL is built. The rules are: the column exists, has a biz
     * column with a type, is not a geo point field and sits on the right kind of table.
     */
    private static List<Predicate<ColumnInfo>> predicateList = Lists.newArrayList();
    static {
        predicateList.add(Objects::nonNull);
        predicateList.add(column -> Objects.nonNull(column.getBizColumnInfo()));
        predicateList.add(column -> Objects.nonNull(column.getBizColumnInfo().getType()));
        predicateList.add(column -> !GEO_POINT_FIELD.equals(column.getControlType()));
        // A main table (name not ending in "_l") accepts only non-multi-lang fields, and an "_l"
        // table accepts only multi-lang text fields, so each field is altered on exactly one of
        // the pair.
        predicateList.add(column -> (column.getTableInfo().isMainTable() && !MetaNodeConstants.MULI_LANG_TEXT_FIELD.equals(column.getControlType()))
                || (!column.getTableInfo().isMainTable() && MetaNodeConstants.MULI_LANG_TEXT_FIELD.equals(column.getControlType())));
        // Only columns whose type, length or decimal differ from the biz column produce an alter
        // statement.
        predicateList.add(column -> !column.checkTypeAndLengthEqual());
    }

    /**
     * 字段名称
     */
    private String name;

    /**
     * 类型
     */
    private String type;

    /**
     * 控件类型, 对应控件idea
     */
    private String controlType;

    /**
     * 长度
     */
    private int length;

    /**
     * 小数点精度
     */
    private int decimal;

    /**
     * 唯一标识
     */
    private String key;

    /**
     * 默认值
     */
    private String defaultValue;

    /**
     * 创建表时字段是否可以为空
     */
    private boolean allowNull;

    private TableInfo tableInfo;
    private ColumnInfo bizColumnInfo;

    /**
     * Compares type (through HRStringUtils.equals), length and decimal with the biz column, all as
     * loaded from the database; returns false when there is no biz column.
     */
    public boolean checkTypeAndLengthEqual() {
        if (Objects.isNull(bizColumnInfo)) {
            return false;
        }
        return HRStringUtils.equals(this.type, this.bizColumnInfo.type)
                && this.bizColumnInfo.length == this.length
                && this.bizColumnInfo.decimal == this.decimal ;
    }

    /**
     * 基于业务模型字段生成修改第四代表字段的SQL语句
     * @return String - 修改SQL语句, 如果返回Optional.empty, 使用了存储过程, 修改对比条件判断需要扩展该类
     */
    public Optional<String> generateAlterSqlByBizColumn() {
        if (!getPredicateContainer().allMatch(this)) {
            return Optional.empty();
        }

        // The full biz type with length and decimal becomes the column-type argument, while the
        // bare type from getKsqlDataType is used only to classify the column.
        String dataTypeWithLength = getBizKsqlDataType();
        DataTypeConverter dataTypeConverter = new NormalDataTypeConverter();
        String dataType = dataTypeConverter.getKsqlDataType(this.bizColumnInfo.getType());

        // Example: a bare type containing "INT" gives NOT NULL, 1111 and '0'. A type containing
        // "CHAR" gives NOT NULL, 0100 and ''' '''. Any other type gives NULL or NOT NULL from the
        // biz column's allowNull, 0000 and NULL. Names are upper-cased with Locale.ROOT so the
        // result does not depend on the default locale.
        String sql = String.format(Locale.ROOT, ALTER_SQL, upperCase(this.getTableInfo().getTableName())
                // column name
                , upperCase(this.getName())
                // column type
                , upperCase(dataTypeWithLength)
                // nullable
                , upperCase(getNullable(dataType))
                // field_type
                , upperCase(getFieldType(dataType))
                // default_str
                , getSqlDefaultValue(dataType));
        return Optional.of(sql);
    }

    private static PredicateContainer<ColumnInfo> getPredicateContainer() {
        // The static predicate list is set on the instance returned by getInstance on every call,
        // before allMatch runs.
        PredicateContainer<ColumnInfo> predicateContainer = PredicateContainer.getInstance();
        predicateContainer.setPredicateList(predicateList);
        return predicateContainer;
    }

    private static String upperCase(String str) {
        return StringUtils.upperCase(str, Locale.ROOT);
    }

    private String getFieldType(String dataType) {
        // The numeric check runs first, so a type matching both checks gets INT_TYPE.
        if (isNumber(dataType)) {
            return INT_TYPE;
        }
        if (isChar(dataType)) {
            return CHAR_TYPE;
        }
        return DEFAULT_TYPE;
    }

    private String getNullable(String dataType) {
        return checkIsNullable(dataType) ? NULLABLE : NOT_NULLABLE;
    }

    private boolean checkIsNullable(String dataType) {
        // Numeric and character columns are always NOT NULL, which matches their non-null defaults
        // '0' and ''' '''. Only other types follow the biz column's allowNull.
        return this.bizColumnInfo.allowNull && !isNumber(dataType) && !isChar(dataType);
    }

    private String getSqlDefaultValue(String dataType) {
        if (isNumber(dataType)) {
            return DEFAULT_INT;
        }
        if (isChar(dataType)) {
            return DEFAULT_STR;
        }
        return NULLABLE;
    }

    private boolean isChar(String dataType) {
        // A type counts as character if it is in the constant set or its name contains "CHAR";
        // dataType must not be null because String.contains is called on it.
        if (DataTypeConstants.DATATYPE_CHAR_SET.contains(dataType)) {
            return true;
        }
        if (dataType.contains("CHAR")) {
            return true;
        }
        return false;
    }

    private boolean isNumber(String dataType) {
        // A type counts as numeric if it is in the constant set or its name contains "INT" or
        // "FLOAT".
        if (DataTypeConstants.DATATYPE_NUMBER_SET.contains(dataType)) {
            return true;
        }
        if (dataType.contains("INT") || dataType.contains("FLOAT")) {
            return true;
        }
        return false;
    }

    private String getBizKsqlDataType() {
        DataTypeConverter dataTypeConverter = new NormalDataTypeConverter();
        return dataTypeConverter.getKsqlDataTypeWithLength(this.bizColumnInfo.type
                , this.bizColumnInfo.length, this.bizColumnInfo.decimal);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getDecimal() {
        return decimal;
    }

    public void setDecimal(int decimal) {
        this.decimal = decimal;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }

    public void setTableInfo(TableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    public ColumnInfo getBizColumnInfo() {
        return bizColumnInfo;
    }

    public void setBizColumnInfo(ColumnInfo bizColumnInfo) {
        this.bizColumnInfo = bizColumnInfo;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isAllowNull() {
        return allowNull;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }

    public ColumnInfo getMutiLangColumnInfo() {
        // tableInfo must be set, since Optional.of rejects null. Returns null when the table has
        // no multi-lang table or that table has no column with this key.
        return Optional.of(this.getTableInfo()).map(TableInfo::getMutiLangTableInfo)
                .map(it -> it.getColumnInfo(this.getKey()))
                .orElseGet(() -> {
                    return null;
                });
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }
}
