/*
 * Schedules work items grouped into named subqueues, shared by runner threads under the
 * MultiQueue's monitor. Producers add items, deduplicated per subqueue by hashId. Runners block in
 * take until a thread slot is free and some subqueue may serve. They must then call done with the
 * same item, so the running counts drop and waiting runners wake. Every setter and add calls
 * notifyAll, because changing a limit or adding work can unblock a take.
 */
package dalveza.portfolio.util;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.dto.FaultCode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Named subqueues of work served in turn by a limited number of threads. At most maxThreads items
 * run at once, and items of low-priority subqueues take at most the low-priority share of them
 * (at least one). A runner takes an item with {@link #take()} and hands it back with
 * {@link #done(QueueItem)}.
 */
public class MultiQueue {
    /**
     * An item of work.
     */
    public abstract static class QueueItem {
        /**
         * Records at take time whether the item counted against the low-priority share, so done
         * decrements the right counter even if the subqueue's flag changed in the meantime.
         */
        private boolean runningLowPriority_;

        public abstract String hashId();

        public abstract String getSubqueue();

        public abstract long retryPeriod();

        public abstract QueueItem retryItem();

        public abstract void setRetryPeriod(long retryPeriod);

        public abstract void onAddToQueue();

        public abstract void onCancel();

        /**
         * Does the item's work; runs on a runner thread. To be tried again later, the item sets a
         * retry period before it returns or throws.
         */
        public abstract void execute() throws Exception;
    }

    /**
     * One named subqueue.
     */
    public static class Subqueue {
        private final LinkedList<QueueItem> items_ = new LinkedList<QueueItem>();
        /**
         * Mirrors the hashIds of items_, so duplicates are found without scanning the list.
         */
        private final Set<String> hashIds_ = new HashSet<String>();
        /**
         * Only ever set, never cleared, so a subqueue stays low priority once any add marks it.
         */
        private boolean lowPriority_;

        /**
         * Takes the next item, or null when none is left. Not synchronized: for a subqueue that
         * was removed from its MultiQueue, or under the MultiQueue's lock.
         */
        public QueueItem unsafeGetNext() {
            QueueItem qi = items_.poll();
            if (qi != null)
                hashIds_.remove(qi.hashId());
            return qi;
        }
    }

    // Served in insertion order; a subqueue that gives an item moves to the end (round robin).
    private final LinkedHashMap<String, Subqueue> subqueues_ = new LinkedHashMap<String, Subqueue>();
    private int maxThreads_;
    /**
     * The default of 100 lets low-priority items use every thread.
     */
    private int maxLowPriorityThreadPercent_ = 100;
    /**
     * Items taken but not yet passed to done; take serves only while this is below maxThreads_.
     */
    private int running_;
    private int runningLowPriority_;

    public MultiQueue(int maxThreads) {
        maxThreads_ = maxThreads;
    }

    public synchronized void setMaxLowPriorityThreadPercent_(int percent) {
        maxLowPriorityThreadPercent_ = percent;
        // A larger share can let a waiting take serve a low-priority subqueue.
        notifyAll();
    }

    /**
     * Appends the items whose hashId is not already queued in the subqueue, creating it if
     * needed, and returns how many were added.
     */
    public synchronized int addToSubqueue(String subqueue, Collection<QueueItem> items, boolean lowPriority) {
        Subqueue sq = subqueues_.get(subqueue);
        if (sq == null) {
            sq = new Subqueue();
            subqueues_.put(subqueue, sq);
        }
        // An add can make a subqueue low priority but never normal again; for example, a normal
        // add to a low-priority subqueue leaves it low priority.
        sq.lowPriority_ |= lowPriority;
        int added = 0;
        for (QueueItem qi : items) {
            // Set.add returns false for a hashId already waiting here, which also skips duplicates
            // within the same batch.
            if (sq.hashIds_.add(qi.hashId())) {
                sq.items_.add(qi);
                // onAddToQueue runs only for items that were actually added, and it runs under the
                // queue's lock.
                qi.onAddToQueue();
                ++added;
            }
        }
        notifyAll();
        return added;
    }

    /**
     * Puts the items, in their order, ahead of what the subqueue holds; items whose hashId is
     * already queued there are skipped. The subqueue must exist.
     */
    public synchronized void addToFrontOfSubqueue(String subqueue, List<QueueItem> items, boolean lowPriority) throws EspException {
        Subqueue sq = subqueues_.get(subqueue);
        if (sq == null)
            throw new DamEspException(FaultCode.ItemNotFound, "no subqueue named " + subqueue);
        sq.lowPriority_ |= lowPriority;
        // Unlike addToSubqueue, this method does not call onAddToQueue for these items.
        List<QueueItem> front = new ArrayList<QueueItem>();
        for (QueueItem qi : items) {
            if (sq.hashIds_.add(qi.hashId()))
                front.add(qi);
        }
        // Inserting the whole list at index 0 keeps the given order; for example, adding [a, b] to
        // [x] gives [a, b, x].
        sq.items_.addAll(0, front);
        notifyAll();
    }

    public synchronized int getMaxThreads() {
        return maxThreads_;
    }

    public synchronized void setMaxThreads(int maxThreads) {
        maxThreads_ = maxThreads;
        // Lowering the limit does not stop running items; it only blocks new takes until running_
        // falls below the limit.
        notifyAll();
    }

    /**
     * Returns false when the subqueue already exists.
     */
    public synchronized boolean createSubqueue(String subqueue) {
        if (subqueues_.containsKey(subqueue))
            return false;
        subqueues_.put(subqueue, new Subqueue());
        return true;
    }

    public synchronized int getNumberOfSubqueues() {
        return subqueues_.size();
    }

    /**
     * Removes the subqueue and returns it with the items it still holds, or null when there is
     * none of that name. Items already taken run on.
     */
    public synchronized Subqueue removeSubqueue(String subqueue) {
        return subqueues_.remove(subqueue);
    }

    /**
     * The number of items waiting in all subqueues.
     */
    public synchronized long size() {
        long size = 0;
        for (Subqueue sq : subqueues_.values())
            size += sq.items_.size();
        return size;
    }

    /**
     * The number of items waiting in the subqueue whose class has the simple name type, or of
     * all its items when type is null.
     */
    public synchronized long getSubqueueSize(String subqueue, String type) {
        Subqueue sq = subqueues_.get(subqueue);
        if (sq == null)
            return 0;
        // Matches the simple class name only, so item classes with the same simple name in
        // different packages are counted together.
        return sq.items_.stream().filter(qi -> type == null || type.equals(qi.getClass().getSimpleName())).count();
    }

    /**
     * Waits until a thread is free and some subqueue may give an item, and takes it. The caller
     * must pass the item to {@link #done(QueueItem)} when it has run.
     */
    public synchronized QueueItem take() throws InterruptedException {
        while (true) {
            if (running_ < maxThreads_) {
                // Integer arithmetic rounds down, with a floor of 1; for example, 4 threads at 30
                // % gives 1, 10 threads at 25 % gives 2, and 0 % still allows 1.
                int maxLowPriority = Math.max(1, maxThreads_ * maxLowPriorityThreadPercent_ / 100);
                for (Map.Entry<String, Subqueue> entry : subqueues_.entrySet()) {
                    Subqueue sq = entry.getValue();
                    // Empty subqueues are skipped, and so are low-priority ones once the share is
                    // used up, so normal items can still run past them.
                    if (sq.items_.isEmpty() || (sq.lowPriority_ && runningLowPriority_ >= maxLowPriority))
                        continue;
                    QueueItem qi = sq.unsafeGetNext();
                    // Removing and re-inserting the entry moves the subqueue to the end of the
                    // iteration order, so the next take starts with the others. Because the method
                    // returns right after, the loop never iterates the changed map.
                    subqueues_.remove(entry.getKey());
                    subqueues_.put(entry.getKey(), sq);
                    qi.runningLowPriority_ = sq.lowPriority_;
                    ++running_;
                    if (sq.lowPriority_)
                        ++runningLowPriority_;
                    return qi;
                }
            }
            // wait releases the lock. Any notifyAll from an add, a setter or done wakes it to
            // check again, and the loop also covers spurious wakeups.
            wait();
        }
    }

    /**
     * Frees the thread slot of an item taken with {@link #take()}.
     */
    public synchronized void done(QueueItem qi) {
        // Must be called exactly once per item from take; any extra call lowers the counts below
        // what is actually running.
        --running_;
        if (qi.runningLowPriority_)
            --runningLowPriority_;
        notifyAll();
    }
}
