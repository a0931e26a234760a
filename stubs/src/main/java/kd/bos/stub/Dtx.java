/*
 * Part of the platform stand-in: distributed transactions with eventual-consistency services
 * (DTX / DTXHandle). A distributed transaction opens a business transaction of its own (Tx);
 * register keeps a copy of the parameter (it is serialized, as the platform sends it) for the
 * service registered for "<app>.<service>" in kdtx/services.properties (an unknown one is refused
 * at once). When the business
 * transaction commits, its services run in order on the closing thread, each getting the previous
 * one's answer as its last return; a failed run is retried up to 3 times in all (the count is
 * chosen), a NoRetryException ends it at once. Each run is kept as a "kdtx_record" row (name,
 * service, status "success" or "fail", times, message). A rolled back transaction runs nothing.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.SerializationUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.exception.NoRetryException;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class Dtx {

    private static final Log LOG = LogFactory.getLog(Dtx.class);
    private static final int ATTEMPTS = 3;
    private static Properties services;

    private final String name;
    private final Tx.Scope scope;
    private final List<Object[]> registered = new ArrayList<>();

    private Dtx(String name) {
        this.name = name;
        this.scope = Tx.begin(true);
    }

    public static Dtx begin(String name) {
        return new Dtx(name);
    }

    public void register(String appId, String serviceName, Object param) {
        if (services().getProperty(appId + "." + serviceName) == null) {
            throw new UnsupportedOperationException("no eventual-consistency service registered for " + appId + "." + serviceName);
        }
        Object copy = param instanceof Serializable ? SerializationUtils.clone((Serializable) param) : param;
        registered.add(new Object[] {appId + "." + serviceName, copy});
    }

    public void markRollback() {
        Tx.markRollback(scope);
    }

    public void close() {
        if (scope.closed) {
            return;
        }
        boolean committed = !scope.tx.rollbackOnly;
        Tx.close(scope);
        Object last = null;
        for (Object[] service : committed ? registered : new ArrayList<Object[]>()) {
            last = run((String) service[0], service[1], last);
        }
    }

    private Object run(String service, Object param, Object last) {
        Object answer = null;
        String error = null;
        int times = 0;
        while (times < ATTEMPTS) {
            times++;
            try {
                answer = newService(service).execute(param, last);
                error = null;
                break;
            } catch (NoRetryException e) {
                error = e.getMessage();
                break;
            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
            }
        }
        if (error != null) {
            LOG.error("dtx " + name + ": " + service + " failed after " + times + " run(s): " + error);
        }
        DynamicObject row = new DynamicObject(Metadata.get("kdtx_record"));
        row.set("name", name);
        row.set("service", service);
        row.set("status", error == null ? "success" : "fail");
        row.set("times", times);
        row.set("message", error);
        Store.get().save(new DynamicObject[] {row});
        return answer;
    }

    private static EventualConsistencyService newService(String service) throws ReflectiveOperationException {
        String className = services().getProperty(service);
        return (EventualConsistencyService) Class.forName(className.trim()).newInstance();
    }

    private static synchronized Properties services() {
        if (services == null) {
            Properties all = new Properties();
            try {
                Enumeration<URL> urls = Dtx.class.getClassLoader().getResources("kdtx/services.properties");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        all.load(in);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            services = all;
        }
        return services;
    }
}
