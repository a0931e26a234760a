/*
 * Stand-in for the platform's EventualConsistencyService: a service registered in a distributed
 * transaction; the distributed-transaction stand-in (kd.bos.stub.Dtx) runs its execute after the
 * business transaction commits.
 */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object param, Object lastReturn) throws Exception;
}
