// Stand-in for the host platform (kd.bos): a business rule exception.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
