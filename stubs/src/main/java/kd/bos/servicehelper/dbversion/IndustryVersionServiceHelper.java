// Stand-in for the platform API.
package kd.bos.servicehelper.dbversion;

import kd.bos.dbversion.IndustryVersionInfo;

public class IndustryVersionServiceHelper {

    // The installed version comes from the setting hrdm.hr.version; an empty value means none.
    public static IndustryVersionInfo getVersion(String product, String isv) {
        String version = System.getProperty("hrdm.hr.version", "1.0.0");
        return version.trim().isEmpty() ? null : new IndustryVersionInfo(version.trim());
    }
}
