// Stand-in for the platform API.
package kd.bos.entity.cache;

public class CacheKeyUtil {

    /** The account (tenant data center) id, from the setting hrdm.acct.id. */
    public static String getAcctId() {
        return System.getProperty("hrdm.acct.id", "hrdm");
    }
}
