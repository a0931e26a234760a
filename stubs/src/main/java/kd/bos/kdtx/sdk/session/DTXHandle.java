/*
 * Stand-in for the platform's DTXHandle: one distributed transaction (kd.bos.stub.Dtx). register
 * names an eventual-consistency service ("<cloud>", "<app>", "<service>") and its parameter;
 * markRollback undoes the business transaction and drops the registrations; close commits it and
 * then runs the registered services.
 */
package kd.bos.kdtx.sdk.session;

import kd.bos.stub.Dtx;

public class DTXHandle implements AutoCloseable {

    private final Dtx dtx;

    DTXHandle(String name) {
        this.dtx = Dtx.begin(name);
    }

    public void register(String cloudId, String appId, String serviceName, Object param) {
        dtx.register(appId, serviceName, param);
    }

    public void markRollback() {
        dtx.markRollback();
    }

    @Override
    public void close() {
        dtx.close();
    }
}
