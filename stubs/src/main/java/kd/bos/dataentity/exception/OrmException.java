// Stand-in for the host platform (kd.bos): a data access exception.
package kd.bos.dataentity.exception;

public class OrmException extends RuntimeException {

    public OrmException(String message) {
        super(message);
    }
}
