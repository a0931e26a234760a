/*
 * Stand-in for the platform's DTX: opens a distributed transaction (kd.bos.stub.Dtx): a business
 * transaction of its own whose registered eventual-consistency services run once it commits.
 */
package kd.bos.kdtx.sdk.session;

import kd.bos.db.DBRoute;

public class DTX {

    public static DTXHandle requiresNew(String name, DBRoute route) {
        return new DTXHandle(name);
    }
}
