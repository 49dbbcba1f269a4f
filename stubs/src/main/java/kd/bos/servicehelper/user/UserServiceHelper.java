// Stand-in for the host platform's sign-in (kd.bos): the current user is the id the host set.
package kd.bos.servicehelper.user;

public class UserServiceHelper {
    private static long currentUserId;

    public static long getCurrentUserId() {
        return currentUserId;
    }

    public static void setCurrentUserId(long userId) {
        currentUserId = userId;
    }
}
