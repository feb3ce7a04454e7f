// Stand-in for the platform API.
package kd.bos.schedule.runner;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.PendingWork;

// The start of this program: runs one task as the scheduler would.
// Usage: TaskRunner <task class> [key=value ...]
public class TaskRunner {

    public static void main(String[] args) {
        System.exit(run(args));
    }

    static int run(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: TaskRunner <task class> [key=value ...]");
            return 1;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 0) {
                params.put(args[i], "");
            } else {
                params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        long timeoutSeconds = Long.parseLong(System.getProperty("hrdm.runner.timeoutSeconds", "600").trim());
        try {
            RequestContext context = RequestContext.get();
            RequestContext.set(context);
            AbstractTask task = TypesContainer.createInstance(args[0]);
            task.execute(context, params);
            if (!PendingWork.awaitIdle(timeoutSeconds * 1000L)) {
                System.out.println("task failed: background work still running after " + timeoutSeconds + " s");
                return 1;
            }
            System.out.println("task finished");
            return 0;
        } catch (Throwable t) {
            t.printStackTrace();
            System.out.println("task failed: " + t);
            return 1;
        }
    }
}
