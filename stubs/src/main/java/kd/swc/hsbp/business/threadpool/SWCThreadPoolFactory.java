/*
 * Stand-in for the payroll base module's SWCThreadPoolFactory: each of its pools (common async,
 * common export, bank card match) runs each
 * task on a thread of its own that carries the submitter's request context and is tracked by
 * kd.bos.stub.Threads (so a host can wait for it with awaitIdle).
 */
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.Executor;

import kd.bos.threads.ThreadPools;

public class SWCThreadPoolFactory {

    private static final Executor COMMON_ASYNC = task -> ThreadPools.executeOnce("swc-common-async", task);

    private static final Executor COMMON_EXPORT = task -> ThreadPools.executeOnce("swc-common-export", task);

    private static final Executor BANKCARD_MATCH = task -> ThreadPools.executeOnce("swc-bankcard-match", task);

    private static final Executor CALRESULT_TOTAL = task -> ThreadPools.executeOnce("swc-calresult-total", task);

    public static Executor getCalresultTotalThreadpool() {
        return CALRESULT_TOTAL;
    }

    public static Executor getCommonAsyncThreadpool() {
        return COMMON_ASYNC;
    }

    public static Executor getCommonExportThreadpool() {
        return COMMON_EXPORT;
    }

    public static Executor getBankcardMatchThreadPool() {
        return BANKCARD_MATCH;
    }
}
