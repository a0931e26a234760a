/*
 * Stand-in for the platform's TX: opens transaction scopes on the stand-in store and database
 * (kd.bos.stub.Tx).
 */
package kd.bos.db.tx;

public class TX {

    /** Joins the open transaction, or opens one. */
    public static TXHandle required() {
        return new TXHandle(false);
    }


    /** Opens a transaction of its own. */
    public static TXHandle requiresNew() {
        return new TXHandle(true);
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }
}
