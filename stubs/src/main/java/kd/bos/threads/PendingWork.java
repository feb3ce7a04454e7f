// Stand-in for the platform API.
package kd.bos.threads;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

// Stub-internal: counts async work from submission until it finishes, so runners and tests can
// wait for background work.
public class PendingWork {

    private static final Object LOCK = new Object();
    private static int pending;

    public static void begin() {
        synchronized (LOCK) {
            pending++;
        }
    }

    public static void end() {
        synchronized (LOCK) {
            if (pending > 0) {
                pending--;
            }
            if (pending == 0) {
                LOCK.notifyAll();
            }
        }
    }

    // true when no work is pending, false when the timeout passed first.
    public static boolean awaitIdle(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (LOCK) {
            while (pending > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    LOCK.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return pending == 0;
                }
            }
            return true;
        }
    }

    // Counts the task as pending now (call end() yourself if it is never run) and returns a
    // runnable that runs it under the given contexts (null = the default one), restores the
    // worker's own contexts and ends the count, also when it throws.
    public static Runnable track(Runnable task, RequestContext requestContext, OperationContext operationContext) {
        begin();
        return () -> {
            try {
                runWith(task, requestContext, operationContext);
            } finally {
                end();
            }
        };
    }

    private static void runWith(Runnable task, RequestContext requestContext, OperationContext operationContext) {
        RequestContext previousRequest = RequestContext.get();
        OperationContext previousOperation = OperationContext.get();
        RequestContext.set(requestContext);
        OperationContext.set(operationContext);
        try {
            task.run();
        } finally {
            RequestContext.set(previousRequest);
            OperationContext.set(previousOperation);
        }
    }
}
