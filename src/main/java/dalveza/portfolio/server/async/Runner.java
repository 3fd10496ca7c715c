/*
 * Runs queue items on worker threads and publishes what each thread is doing in a static map keyed
 * by thread id. run registers a ThreadStatus, then loops: it takes an item, executes it, marks it
 * done in the queue and hands it to the retry queue if asked. It removes its entry when the loop
 * ends.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.util.MultiQueue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes items from the queue and runs them. An item that asks to be retried after running goes to
 * the engine's retry queue. Ends when interrupted once the engine shuts down.
 */
public class Runner implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(Runner.class);

    /**
     * One entry for each live runner thread, read from other threads through getStatus.
     */
    private static final Map<Long, ThreadStatus> statuses = new ConcurrentHashMap<Long, ThreadStatus>();

    private final MultiQueue queue_;

    public Runner(MultiQueue queue) {
        queue_ = queue;
    }

    /**
     * The status of a runner thread; an idle status for a thread that runs no runner.
     */
    public static ThreadStatus getStatus(long threadId) {
        ThreadStatus status = statuses.get(threadId);
        // A thread with no entry gets a fresh idle status instead of null, so callers need no null
        // check.
        return status == null ? new ThreadStatus() : status;
    }

    @Override
    public void run() {
        long threadId = Thread.currentThread().getId();
        ThreadStatus status = new ThreadStatus();
        // Registered before the loop and removed in the outer finally, so a thread whose run has
        // ended leaves no entry behind.
        statuses.put(threadId, status);
        try {
            // The shutdown flag is checked once for each item, so a runner finishes its current
            // item before it stops.
            while (false == AssetProcessingEngine.instance().shouldShutdown_) {
                MultiQueue.QueueItem qi;
                try {
                    qi = queue_.take();
                }
                catch (InterruptedException e) {
                    // An interrupt while waiting only leads back to the shutdown check.
                    // Interrupting the thread after the flag is set therefore ends the loop.
                    continue;
                }

                status.qi = qi;
                status.startOfCurrentOperation = System.currentTimeMillis();
                status.state = ThreadStatus.State.executing;
                try {
                    qi.execute();
                }
                catch (Exception e) {
                    // A failure is logged and the loop goes on, so a single bad item does not stop
                    // the thread.
                    log.error("item " + qi.hashId() + " failed", e);
                }
                finally {
                    status.state = ThreadStatus.State.finalizing;
                    // done runs in finally, so the queue is told even when execute throws. The
                    // retry check comes only after that.
                    queue_.done(qi);
                    if (qi.retryPeriod() > 0)
                        AssetProcessingEngine.instance().addToRetryQueue(qi);
                    status.qi = null;
                    status.state = ThreadStatus.State.idle;
                }
            }
        }
        finally {
            statuses.remove(threadId);
        }
    }
}
