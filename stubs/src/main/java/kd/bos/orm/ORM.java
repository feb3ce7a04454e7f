// Stand-in for the platform API.
package kd.bos.orm;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.stub.Database;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(IDataEntityType type) {
        return Database.nextIds(1)[0];
    }

    public long[] genLongIds(String entity, int count) {
        return Database.nextIds(count);
    }
}
