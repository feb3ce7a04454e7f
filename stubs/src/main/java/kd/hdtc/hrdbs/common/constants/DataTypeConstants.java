// Stand-in for a sibling-module API.
package kd.hdtc.hrdbs.common.constants;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

public class DataTypeConstants {

    public static final Set<String> DATATYPE_CHAR_SET =
            ImmutableSet.of("CHAR", "VARCHAR", "NCHAR", "NVARCHAR", "VARCHAR2", "NVARCHAR2");

    public static final Set<String> DATATYPE_NUMBER_SET =
            ImmutableSet.of("INT", "INTEGER", "BIGINT", "SMALLINT", "DECIMAL", "NUMERIC", "NUMBER", "FLOAT", "DOUBLE");

    public static final Set<String> DECIAML_TYPE_SET = ImmutableSet.of("DECIMAL", "NUMERIC", "NUMBER");

    public static final Set<String> DATATYPE_WITH_LENGTH_SET = ImmutableSet.<String>builder()
            .addAll(DATATYPE_CHAR_SET).add("DECIMAL", "NUMERIC", "NUMBER").build();
}
