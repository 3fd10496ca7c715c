package dalveza.portfolio.util;

import dalveza.esp.exception.EspException;
import java.util.Collection;
import java.util.List;

/**
 * Named subqueues of work served in turn by a limited number of threads.
 */
public class MultiQueue {
    /**
     * An item of work.
     */
    public abstract static class QueueItem {
        public abstract String hashId();

        public abstract String getSubqueue();

        public abstract long retryPeriod();

        public abstract QueueItem retryItem();

        public abstract void setRetryPeriod(long retryPeriod);

        public abstract void onAddToQueue();

        public abstract void onCancel();
    }

    /**
     * One named subqueue.
     */
    public static class Subqueue {
        public QueueItem unsafeGetNext() {
            throw new UnsupportedOperationException("issue 6");
        }
    }

    public MultiQueue(int maxThreads) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setMaxLowPriorityThreadPercent_(int percent) {
        throw new UnsupportedOperationException("issue 6");
    }

    public int addToSubqueue(String subqueue, Collection<QueueItem> items, boolean lowPriority) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void addToFrontOfSubqueue(String subqueue, List<QueueItem> items, boolean lowPriority) throws EspException {
        throw new UnsupportedOperationException("issue 6");
    }

    public int getMaxThreads() {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setMaxThreads(int maxThreads) {
        throw new UnsupportedOperationException("issue 6");
    }

    public boolean createSubqueue(String subqueue) {
        throw new UnsupportedOperationException("issue 6");
    }

    public int getNumberOfSubqueues() {
        throw new UnsupportedOperationException("issue 6");
    }

    public Subqueue removeSubqueue(String subqueue) {
        throw new UnsupportedOperationException("issue 6");
    }

    public long size() {
        throw new UnsupportedOperationException("issue 6");
    }

    public long getSubqueueSize(String subqueue, String type) {
        throw new UnsupportedOperationException("issue 6");
    }
}
