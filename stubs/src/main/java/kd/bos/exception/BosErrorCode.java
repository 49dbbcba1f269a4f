// Stand-in for the host platform (kd.bos): the platform's error codes that the sources use.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode sQL = new ErrorCode("sQL", "SQL error: %s");
}
