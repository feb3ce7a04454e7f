/*
 * Turns database type names into KSQL names and appends a length where the type needs one.
 * getKsqlDataTypeWithLength first normalises the name through getKsqlDataType. It then checks two
 * constant sets to decide whether to add nothing, "(length)" or "(length,decimal)".
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.table.type;

import java.util.Locale;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hdtc.hrdbs.common.constants.DataTypeConstants;

public class NormalDataTypeConverter implements DataTypeConverter {

    private static Log LOG = LogFactory.getLog(NormalDataTypeConverter.class);

    @Override
    public  String getKsqlDataType(String dataType) {
        String castType = StringUtils.upperCase(dataType, Locale.ROOT);
        // The name is upper-cased before matching, so "numeric" and "NUMERIC" both become DECIMAL;
        // names that match no case come back upper-cased.
        switch (castType) {
            case "NUMERIC":
                return "DECIMAL";
            case "INT8":
                return "BIGINT";
            case "INT4":
                return "INT";
            case "BPCHAR":
                return "CHAR";
            default:
                return StringUtils.upperCase(dataType, Locale.ROOT);
        }
    }

    @Override
    public  String getKsqlDataTypeWithLength(String datatype, int length, int decimal) {
        // 获取ksql类型
        String ksqlDataType = getKsqlDataType(datatype);
        StringBuilder ksqlDataTypeBuilder = new StringBuilder(ksqlDataType);
        // 检查是否需要添加长度
        if(checkTypeWithLength(ksqlDataType)){
            appendLength(ksqlDataTypeBuilder, ksqlDataType, length, decimal);
        }
        return ksqlDataTypeBuilder.toString();
    }

    private void appendLength(StringBuilder ksqlDataTypeBuilder, String ksqlDataType, int length, int decimal) {
        ksqlDataTypeBuilder.append("(");
        // Example: if DECIMAL is in this set, DECIMAL with length 18 and decimal 2 gives
        // DECIMAL(18,2); a type only in the length set, such as VARCHAR with 50, gives
        // VARCHAR(50).
        if(DataTypeConstants.DECIAML_TYPE_SET.contains(ksqlDataType)){
            ksqlDataTypeBuilder.append(length).append(",").append(decimal);
        }else{
            ksqlDataTypeBuilder.append(length);
        }
        ksqlDataTypeBuilder.append(")");
    }

    private boolean checkTypeWithLength(String ksqlDataType) {
        return DataTypeConstants.DATATYPE_WITH_LENGTH_SET.contains(ksqlDataType);
    }

}
