/*
 * Stand-in for the platform's NoRetryException: thrown by an eventual-consistency service whose
 * failure must not be retried; the distributed-transaction stand-in then gives the run up at once.
 */
package kd.bos.kdtx.common.exception;

public class NoRetryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoRetryException(String message) {
        super(message);
    }
}
