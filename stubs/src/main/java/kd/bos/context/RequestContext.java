/*
 * Stand-in for the platform's RequestContext: the thread-bound context of the current request
 * (user, org, tenant, account, language, trace id). A thread without one gets a copy of the
 * default context; thread pools of the stand-in carry the caller's context into their workers.
 */
package kd.bos.context;

import java.io.Serializable;
import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final RequestContext DEFAULT = new RequestContext();
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(() -> DEFAULT.copy());

    private long currUserId = 1L;
    private long orgId = 100000L;
    private String tenantId = "swc";
    private String accountId = "swc_account";
    private Lang lang = Lang.zh_CN;
    private String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    /** Binds a copy of the given context to this thread and returns it. */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = ctx.copy();
        CURRENT.set(copy);
        return copy;
    }

    /** A context for the given tenant, account, user, org and language (a new trace id). */
    static RequestContext of(String tenantId, String accountId, long userId, long orgId, Lang lang) {
        RequestContext c = new RequestContext();
        c.tenantId = tenantId;
        c.accountId = accountId;
        c.currUserId = userId;
        c.orgId = orgId;
        c.lang = lang;
        return c;
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.orgId = orgId;
        c.tenantId = tenantId;
        c.accountId = accountId;
        c.lang = lang;
        c.traceId = traceId;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }


    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }


    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public Lang getLang() {
        return lang;
    }


    public String getTraceId() {
        return traceId;
    }
}
