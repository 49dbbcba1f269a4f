// Stand-in for the host platform (kd.bos): the platform's base exception.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args), cause);
    }

    public KDException(String message) {
        super(message);
    }
}
