/*
 * Stand-in for the platform's PermissionServiceHelper. The users of the stand-in have full access:
 * every user is a super user (no data rule holds for them).
 */
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        return true;
    }
}
