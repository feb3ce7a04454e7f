/*
 * Contract for turning database-reported type names into KSQL type names, either alone or with a
 * length suffix. Lengths are counted in bytes, and decimal types also carry a scale.
 */
package kd.hdtc.hrdm.business.domain.midtable.middle.table.type;

public interface DataTypeConverter {

    /**
     * @param dataType    datatype
     * @return dataType
     */
    String getKsqlDataType(String dataType);


    /**
     *   * 1.计算一个十进制型（decimal、numberic）数据的数据类型，长度，小数位
     * 	 * 2.计算一个字符型（char、varchar、varchar2）数据的数据类型，长度
     * 			    注：长度单位都是“字节”
     * 	 *
     * @param datatype  datatype
     * @param length    length
     *
     * @param decimal   decimal
     * @return KSQL长度，单位：字节和位(KSQL没有对长度施加单位)
     */
    String getKsqlDataTypeWithLength(String datatype, int length, int decimal);

}
