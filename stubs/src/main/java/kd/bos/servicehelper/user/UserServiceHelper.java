// Stand-in for the host platform's sign-in (kd.bos): nobody signs in here, so the current user is
// the id 0, which no stored user has.
package kd.bos.servicehelper.user;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return 0L;
    }
}
