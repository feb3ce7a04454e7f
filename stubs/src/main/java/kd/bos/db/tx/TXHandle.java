// Stand-in for the platform API.
package kd.bos.db.tx;

import kd.bos.stub.Database;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        Database.markRollback();
    }

    @Override
    public void close() {
        Database.end();
    }
}
