// Stand-in for the platform API: permissions. The super users are the ids in the setting
// hrdm.superusers (comma-separated).
package kd.bos.servicehelper.permission;

import java.util.Arrays;

public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        return Arrays.stream(System.getProperty("hrdm.superusers", "").split(","))
                .anyMatch(id -> id.trim().equals(String.valueOf(userId)));
    }
}
