/*
 * Part of the platform stand-in: thread-bound transactions behind TX / TXHandle. A "required"
 * scope joins the open transaction, a "requires new" scope opens its own; store writes and SQL
 * made inside are undone when the scope that opened the transaction closes after markRollback
 * (a joined scope's markRollback marks the whole transaction).
 */
package kd.bos.stub;

import java.sql.Savepoint;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class Tx {

    /** One transaction: its undo steps, its rollback mark and its savepoint in the database. */
    static final class Transaction {
        final List<Runnable> undo = new ArrayList<>();
        boolean rollbackOnly;
        Savepoint savepoint;
    }

    /** One open scope (a TXHandle): the transaction it belongs to, and whether it opened it. */
    public static final class Scope {
        final Transaction tx;
        final boolean owner;
        boolean closed;

        Scope(Transaction tx, boolean owner) {
            this.tx = tx;
            this.owner = owner;
        }
    }

    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    private Tx() {
    }

    public static Scope begin(boolean requiresNew) {
        Deque<Scope> scopes = SCOPES.get();
        Scope scope = requiresNew || scopes.isEmpty() ? new Scope(new Transaction(), true)
                : new Scope(scopes.peek().tx, false);
        scopes.push(scope);
        return scope;
    }

    public static void markRollback(Scope scope) {
        scope.tx.rollbackOnly = true;
    }


    public static void close(Scope scope) {
        if (scope.closed) {
            return;
        }
        scope.closed = true;
        Deque<Scope> scopes = SCOPES.get();
        scopes.remove(scope);
        if (!scope.owner) {
            return;
        }
        if (scope.tx.rollbackOnly) {
            Sql.rollback(scope.tx.savepoint);
            for (int i = scope.tx.undo.size() - 1; i >= 0; i--) {
                scope.tx.undo.get(i).run();
            }
        } else if (scopes.isEmpty()) {
            Sql.commit();
        }
    }

    /** Records how to undo a store write in the current transaction, if one is open. */
    static void onWrite(Runnable undo) {
        Scope scope = SCOPES.get().peek();
        if (scope != null) {
            scope.tx.undo.add(undo);
        }
    }

    /** The current transaction's savepoint (taken on its first SQL), or null outside one. */
    static boolean inTransaction() {
        return !SCOPES.get().isEmpty();
    }

    static Transaction current() {
        Scope scope = SCOPES.get().peek();
        return scope == null ? null : scope.tx;
    }
}
