// Stand-in for the host platform: an open transaction.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    public void close() {
    }
}
