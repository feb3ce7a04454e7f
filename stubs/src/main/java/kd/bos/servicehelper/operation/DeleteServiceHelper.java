// Stand-in for the platform API.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Orm;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return Orm.delete(entity, filters);
    }
}
