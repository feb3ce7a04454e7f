// Stand-in for the platform API.
package kd.bos.xdb.datasource;

public enum DBType {
    h2, oracle, oceanbase_oracle
}
