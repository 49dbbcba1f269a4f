// Stand-in for the host platform (kd.bos): opens transactions.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
