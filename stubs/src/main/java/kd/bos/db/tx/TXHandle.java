// Stand-in for the host platform (kd.bos): an open transaction; the in-memory store applies each
// statement at once, so closing has nothing left to do.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
