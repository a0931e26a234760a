/*
 * Stand-in for the platform's RequestContextCreator: creates the context of a batch (background)
 * run for a tenant, account, user, org and language, binds it to the current thread and returns it.
 */
package kd.bos.context;

import kd.bos.lang.Lang;

public final class RequestContextCreator {

    private RequestContextCreator() {
    }

    public static RequestContext createBatch(String tenantId, String accountId, String userId, long orgId, Lang lang,
            boolean option) {
        // the caller passes false for the last flag; its meaning is not revealed, so it changes nothing
        RequestContext ctx = RequestContext.of(tenantId, accountId, Long.parseLong(userId), orgId, lang);
        RequestContext.set(ctx);
        return ctx;
    }
}
