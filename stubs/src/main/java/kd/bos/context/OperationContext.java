// Stand-in for the platform API.
package kd.bos.context;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    public static OperationContext get() {
        OperationContext context = CURRENT.get();
        return context != null ? context : new OperationContext();
    }

    // null clears the thread's context.
    public static void set(OperationContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }
}
