/*
 * Part of the platform stand-in: a page's client view proxy (IClientViewProxy). Nothing is sent to
 * a client; each control method invoked is recorded (control key, method, arguments) in order.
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
}
