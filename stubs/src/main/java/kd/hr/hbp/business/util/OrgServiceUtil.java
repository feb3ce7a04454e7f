// Stand-in for a sibling-module API: the organisation service.
package kd.hr.hbp.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Orm;

public class OrgServiceUtil {

    /** The root administrative organisation: the first one created; 0 when there is none. */
    public static long getAdminRootOrgId() {
        DynamicObject[] orgs = Orm.load("bos_adminorg", "id", null, "id", 0, 1);
        return orgs.length == 0 ? 0L : orgs[0].getLong("id");
    }
}
