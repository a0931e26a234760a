/*
 * Part of the platform stand-in: a page's client view proxy (IClientViewProxy). Nothing is sent to
 * a client; each control method invoked is recorded (control key, method, arguments) in order.
 * The rows a user selects in an entry grid are set with selectRows.
 */
package kd.bos.stub.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    private final List<Object[]> calls = new ArrayList<>();

    @Override
    public synchronized void invokeControlMethod(String key, String methodName, Object... args) {
        calls.add(new Object[] {key, methodName, Arrays.asList(args)});
    }

    /** The methods invoked, in order, each as {control key, method name, argument list}. */
    public synchronized List<Object[]> getCalls() {
        return new ArrayList<>(calls);
    }

    private final java.util.Map<String, int[]> selectedRows = new java.util.HashMap<>();

    /** Selects rows of an entry grid, as the user would on the client. */
    public synchronized void selectRows(String entryKey, int... rows) {
        selectedRows.put(entryKey.toLowerCase(java.util.Locale.ROOT), rows);
    }

    @Override
    public synchronized kd.bos.form.EntryState getEntryState(String entryKey) {
        int[] rows = selectedRows.get(entryKey.toLowerCase(java.util.Locale.ROOT));
        return new kd.bos.form.EntryState(rows == null ? new int[0] : rows);
    }
}
