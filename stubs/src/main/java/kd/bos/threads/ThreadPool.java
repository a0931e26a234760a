/*
 * Stand-in for the platform's ThreadPool: a named pool of worker threads; a task runs with the
 * request context it is given (ThreadPools.newFixedThreadPool).
 */
package kd.bos.threads;

import kd.bos.context.RequestContext;

public interface ThreadPool {

    void execute(Runnable task, RequestContext ctx);
}
