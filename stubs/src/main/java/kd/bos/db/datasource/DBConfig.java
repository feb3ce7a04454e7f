// Stand-in for the platform API.
package kd.bos.db.datasource;

public class DBConfig {

    private final String user;

    public DBConfig(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }
}
