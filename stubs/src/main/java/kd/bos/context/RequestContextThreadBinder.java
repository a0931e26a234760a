/*
 * Stand-in for the platform's RequestContextThreadBinder: binds a request context to the current
 * thread, so RequestContext.get() answers it there.
 */
package kd.bos.context;

public class RequestContextThreadBinder {

    public static void bind(RequestContext ctx) {
        RequestContext.set(ctx);
    }
}
