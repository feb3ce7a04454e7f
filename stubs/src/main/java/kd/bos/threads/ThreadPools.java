// Stand-in for the platform API.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public class ThreadPools {

    // A fixed pool of daemon threads; each task runs under the submitting thread's contexts and
    // counts as pending work.
    public static ExecutorService newExecutorService(String name, int threads) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), daemonThreadFactory(name));
        executor.allowCoreThreadTimeOut(true);
        return new ContextExecutorService(executor);
    }

    // Stub-internal: daemon threads named name-1, name-2, ...
    public static ThreadFactory daemonThreadFactory(String name) {
        AtomicInteger count = new AtomicInteger();
        ThreadFactory base = Executors.defaultThreadFactory();
        return runnable -> {
            Thread thread = base.newThread(runnable);
            thread.setName(name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    private static final class ContextExecutorService extends AbstractExecutorService {

        private final ThreadPoolExecutor delegate;

        private ContextExecutorService(ThreadPoolExecutor delegate) {
            this.delegate = delegate;
        }

        @Override
        public void execute(Runnable command) {
            Runnable tracked = PendingWork.track(command, RequestContext.get(), OperationContext.get());
            try {
                delegate.execute(tracked);
            } catch (RejectedExecutionException e) {
                PendingWork.end();
                throw e;
            }
        }

        @Override
        public void shutdown() {
            delegate.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            List<Runnable> dropped = delegate.shutdownNow();
            dropped.forEach(task -> PendingWork.end());
            return dropped;
        }

        @Override
        public boolean isShutdown() {
            return delegate.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return delegate.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return delegate.awaitTermination(timeout, unit);
        }
    }
}
