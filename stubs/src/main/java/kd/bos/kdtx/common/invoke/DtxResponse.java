/*
 * Stand-in for the platform's DtxResponse: what an eventual-consistency service answers for one
 * run; the distributed-transaction stand-in hands it to the next service of the transaction as its
 * last return.
 */
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

public class DtxResponse implements Serializable {

    private static final long serialVersionUID = 1L;
}
