/*
 * Stand-in for the platform's TXHandle: one transaction scope; markRollback then close undoes
 * what the transaction wrote. commit ends the scope keeping its writes (a later close does
 * nothing more).
 */
package kd.bos.db.tx;

import kd.bos.stub.Tx;

public class TXHandle implements AutoCloseable {

    private final Tx.Scope scope;

    TXHandle(boolean requiresNew) {
        this.scope = Tx.begin(requiresNew);
    }

    public void markRollback() {
        Tx.markRollback(scope);
    }


    public void commit() {
        Tx.close(scope);
    }

    @Override
    public void close() {
        Tx.close(scope);
    }
}
