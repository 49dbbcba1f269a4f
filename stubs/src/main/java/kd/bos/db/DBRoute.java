// Stand-in for the host platform (kd.bos): names a database; the stand-in has one store.
package kd.bos.db;

public class DBRoute {

    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
