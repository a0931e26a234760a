/*
 * Stand-in for the platform's IClientViewProxy: the page's channel to the client, through which a
 * control method is invoked and the client's entry state (its selected rows) is read. The stand-in's implementation is kd.bos.stub.form.ClientViewProxy.
 */
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);

    EntryState getEntryState(String entryKey);
}
