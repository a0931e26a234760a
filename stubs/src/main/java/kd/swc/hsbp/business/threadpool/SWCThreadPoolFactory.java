/*
 * Stand-in for the payroll base module's SWCThreadPoolFactory: its common async pool runs each
 * task on a thread of its own that carries the submitter's request context and is tracked by
 * kd.bos.stub.Threads (so a host can wait for it with awaitIdle).
 */
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.Executor;

import kd.bos.threads.ThreadPools;

public class SWCThreadPoolFactory {

    private static final Executor COMMON_ASYNC = task -> ThreadPools.executeOnce("swc-common-async", task);

    public static Executor getCommonAsyncThreadpool() {
        return COMMON_ASYNC;
    }
}
