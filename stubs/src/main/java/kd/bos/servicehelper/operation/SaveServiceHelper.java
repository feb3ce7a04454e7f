// Stand-in for the platform API.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Orm;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Orm.save(objects);
        return objects;
    }
}
