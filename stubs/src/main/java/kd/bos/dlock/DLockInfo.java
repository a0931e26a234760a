/*
 * Stand-in for the platform's DLockInfo: who holds a named DLock (the lock's name and the holding
 * thread's name).
 */
package kd.bos.dlock;

public class DLockInfo {

    private final String key;
    private final String owner;

    public DLockInfo(String key, String owner) {
        this.key = key;
        this.owner = owner;
    }

    public String getKey() {
        return key;
    }

    public String getOwner() {
        return owner;
    }
}
