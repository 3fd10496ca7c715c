/*
 * Runs queued asset-processing work on a pool of daemon threads that pull from one shared
 * MultiQueue, with a single process-wide engine instance. start (reached through initialize)
 * creates the queue, starts the workers and a watcher thread; adding items or changing subqueues
 * before that throws EspException. Until stop is called, the watcher matches the worker count and
 * the queue's thread limit to media engine capacity, puts retry items whose time has come back at
 * the front of their subqueues, and can log the status of each worker. Video preview items are
 * also recorded per catalog so callers can ask whether a preview is still pending.
 */
package dalveza.portfolio.server.async;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.manager.MediaEngineManager;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessor;
import dalveza.portfolio.server.service.UtilityServlet;
import dalveza.portfolio.util.MultiQueue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetProcessingEngine {
    private static final Logger log = LoggerFactory.getLogger(AssetProcessingEngine.class);

    /**
     * Only this subqueue name gets the true flag on enqueue, and only its items are recorded as
     * pending video previews.
     */
    public static final String STATIC_VIDEO_PREVIEW_QUEUE_NAME = "Video Preview Queue";
    
    /**
     * Created when the class loads; instance() always returns this object.
     */
    protected static AssetProcessingEngine singleInstance_ = new AssetProcessingEngine();
    
    /**
     * Null until start runs; size() checks for null, and the other queue methods call checkStarted
     * first.
     */
    protected MultiQueue mq_ = null;
    /**
     * Every worker is created in this group, so stop can interrupt them all with one call and the
     * watcher can enumerate them.
     */
    protected ThreadGroup tg_ = new ThreadGroup("asset processing thread group");
    protected boolean isStarted_ = false;
    /**
     * Number of worker threads started so far; start sets it and updateCapacity only ever raises
     * it.
     */
    protected int numThreads_hardLimit_;

    /**
     * Maps a catalog id to the asset ids of its queued previews. A catalog's list is never removed
     * from the map, only emptied.
     */
    protected Map<String, List<String> > pendingVideoPreviews = Collections.synchronizedMap(new HashMap<String, List<String> >());

    protected final static String endOfLine = "\r\n";
    
    /**
     * Set by stop; the watcher loop ends once it reads this as true.
     */
    public boolean shouldShutdown_ = false;
    
    /**
     * Created with the engine but started only by start, whose isStarted_ guard keeps it from
     * being started twice.
     */
    protected Thread watcherThread_ = new WatcherThread(this);
    
    /**
     * Used only to number worker thread names, starting from 1.
     */
    protected AtomicInteger threadNumber = new AtomicInteger(0);

    /**
     * Holds one item waiting to be resubmitted, the subqueue it returns to and its due time in ms.
     * It has no equals or hashCode, so the set compares entries by identity.
     */
    private static class RetryQueueEntry {
        public String subQueueName;
        public long time;
        public MultiQueue.QueueItem item;

    }

    /**
     * Every access is inside a synchronized method of the engine.
     */
    protected Set<RetryQueueEntry> retryQueue = new HashSet<RetryQueueEntry>();
    
    /**
     * Due entries are collected first and removed after the loop, because removing from the
     * HashSet while iterating it would throw ConcurrentModificationException. An entry whose
     * resubmission fails is logged and still dropped. For example, at now=10600 an entry due at
     * 10500 is resubmitted, while one due at 11000 waits for a later pass.
     */
    private synchronized void serviceRetryQueue() {
        List<RetryQueueEntry> itemsToRemove = new ArrayList<RetryQueueEntry>();
        
        long now = new Date().getTime();
        for (RetryQueueEntry entry : retryQueue) {
            if (entry.time <= now) {
                itemsToRemove.add(entry);
                try {
                    singleInstance_.mq_.addToFrontOfSubqueue(entry.subQueueName, Arrays.asList(entry.item), false);
                } catch (EspException e) {
                    log.error("unable to add item " + entry.item.hashId() + " to subqueue " + entry.subQueueName, e);
                }
            }
        }
        
        retryQueue.removeAll(itemsToRemove);
    }
    
    /**
     * Schedules qi.retryItem() for qi.retryPeriod() ms from now; for example, a period of 5000 at
     * now=100000 gives a due time of 105000, which the watcher handles on its first pass at or
     * after that time.
     */
    protected synchronized void addToRetryQueue(MultiQueue.QueueItem qi) {
        RetryQueueEntry retryEntry = new RetryQueueEntry();
        retryEntry.subQueueName = qi.getSubqueue();
        retryEntry.time = qi.retryPeriod() + new Date().getTime();
        retryEntry.item = qi.retryItem();
        retryEntry.item.setRetryPeriod(0);
        // Entries compare by identity, so this add always succeeds and onAddToQueue runs on every
        // call.
        if (retryQueue.add(retryEntry)) 
            retryEntry.item.onAddToQueue();
    }

    /**
     * Called by stop, so scheduled retries are discarded rather than run.
     */
    protected synchronized void clearRetryQueue() {
        retryQueue.clear();
    }

    static class WatcherThread extends Thread {
        AssetProcessingEngine engine_;

        public WatcherThread(AssetProcessingEngine engine) {
            super("AssetProcessingEngine Watcher");
            engine_ = engine;
        }

        @Override
        public void run() {
            while (false == engine_.shouldShutdown_) {
                engine_.updateCapacity();

                try {
                    // The periodic-logging setting doubles as the poll interval. Zero or a
                    // negative value turns logging off and polls every 1000 ms, so retries are
                    // still picked up within about a second.
                    int timeToSleep = UtilityServlet.log_mediaProcessing_periodic;
                    if (timeToSleep <= 0) {
                        timeToSleep = 1000;  // wake up once per sec to check retry queue
                    }
                    Thread.sleep(timeToSleep);
                }
                catch (Exception e) {
                    Thread.interrupted(); // clear interrupt flag and continue           
                    continue; // if losing sleep, then skip logging below
                }

                engine_.serviceRetryQueue();

                if (UtilityServlet.log_mediaProcessing_periodic > 0) {
                    long now = new Date().getTime();
                    // Sized to the number of workers started; enumerate copies at most that many
                    // threads and returns how many it copied.
                    Thread[] threads = new Thread[engine_.numThreads_hardLimit_];
                    int nThreads = engine_.tg_.enumerate(threads);
                    
                    int executingThreads = 0;
                    int finalizingThreads = 0;
                    
                    for (int i = 0; i < nThreads; i++) {
                        long threadId = threads[i].getId();
                        // Only the executing and finalizing states are counted; other states are
                        // just logged.
                        ThreadStatus status = Runner.getStatus(threadId);
                        switch (status.state) {
                            case executing:
                                executingThreads++;
                                break;
                            case finalizing:
                                finalizingThreads++;
                                break;
                            default:
                                break;
                        }

                        StringBuilder sb = new StringBuilder("Thread id ");
                        sb.append(threadId + ", " + threads[i].getName());
                        sb.append(", " + status.state);
                        
                        if (UtilityServlet.log_mediaProcessing_applicationInfo && status.qi != null)
                            sb.append(" [" + status.qi.hashId() + "]");

                        sb.append(endOfLine);

                        if (UtilityServlet.log_mediaProcessing_callstacks) {
                            StackTraceElement[] stack = threads[i].getStackTrace();
                            
                            for (StackTraceElement e : stack) {
                                sb.append(e.toString());
                                sb.append(endOfLine);
                            }
                        }

                        // Shown only for threads inside an operation, as now minus the operation's
                        // start in ms; for example, a start of 40000 with now=43500 prints 3500.
                        if (UtilityServlet.log_mediaProcessing_currentElapsedTime && (ThreadStatus.State.executing == status.state || ThreadStatus.State.finalizing == status.state)) {
                            sb.append("elapsed time of current operation: ")
                                                .append(now - status.startOfCurrentOperation)
                                                .append(endOfLine);
                            
                        }

                        log.info(sb.toString());
                    }

                    if (UtilityServlet.log_mediaProcessing_highLevelStatus) {
                        log.info("totalThreads=" + nThreads + ", executingThreads=" + executingThreads + ", finalizingThread=" + finalizingThreads);
                    }
                }
            }
        }
    }
    
    /**
     * Starts 4 workers with an initial active limit of 2. A failure in media processor startup is
     * only logged and does not undo the start.
     */
    public static void initialize() {
        AssetProcessingEngine singleInstance = AssetProcessingEngine.instance();
        
        singleInstance.start(2, 4);

        try {
            MediaProcessor.initializeForServerStartup();
        }
        catch (Exception e) {
            log.error("Unable to initialize built-in media processor for server startup.", e);
        }
    }
    
    protected AssetProcessingEngine() {
    }
    
    public static AssetProcessingEngine instance() {
        return singleInstance_;
    }
    
    /**
     * Daemon threads do not keep the JVM alive; each runs a Runner over the current queue.
     */
    protected void startThread() {
        Thread thread = new Thread(tg_, new Runner(mq_), "Asset Processor " + threadNumber.incrementAndGet());
        thread.setDaemon(true);
        thread.start();
    }
    
    /**
     * A second call returns at once and keeps the first limits. The soft limit becomes the queue's
     * thread limit, while hardLimit workers are started right away, and the video priority setting
     * caps the share of threads given to low-priority work.
     */
    public synchronized void start(int numThreads_softLimit, int hardLimit) {
        if (isStarted_)
            return;
        
        numThreads_hardLimit_ = hardLimit;
        
        log.info("Starting AssetProcessingEngine with " + numThreads_softLimit + " initial active threads and " + numThreads_hardLimit_ + " total threads.");
        
        isStarted_ = true;
        mq_ = new MultiQueue(numThreads_softLimit);
        mq_.setMaxLowPriorityThreadPercent_(GlobalSettingsManager.getVideoPriority());
        
        for (int i = 0; i < numThreads_hardLimit_; ++i)
            startThread();

        watcherThread_.start();
    }

    /**
     * Queued items are not cancelled here; the interrupt on the thread group reaches every worker.
     */
    public synchronized void stop() {
        shouldShutdown_ = true;
        clearRetryQueue();
        tg_.interrupt();
        watcherThread_.interrupt();
    }
    
    /**
     * A negative capacity is ignored. Otherwise workers are added until their number reaches
     * capacity, and the queue limit is set to exactly that capacity, so the limit can also fall.
     * For example, with 4 workers and a capacity of 6, two workers are started and the limit
     * becomes 6; if capacity later drops to 3, no worker stops but the limit becomes 3.
     */
    private synchronized void updateCapacity() {
        int newCapacity = MediaEngineManager.getTotalCapacity();

        if (newCapacity < 0) {
            return;
        }
        
        if (numThreads_hardLimit_ < newCapacity) {
            // create more threads because more engines have appeared since last check
            int n = newCapacity - numThreads_hardLimit_;
            for (int i = 0; i < n; ++i) {
                startThread();
                ++numThreads_hardLimit_;
            }
        }
            
        // This also overwrites any limit change made by createSubqueue or destroySubqueue on the
        // watcher's next pass.
        if (mq_.getMaxThreads() != newCapacity) {
            log.info("AssetProcessingEngine.updateCapacity: setting max threads to " + newCapacity);
            mq_.setMaxThreads(newCapacity);
        }
    }
    
    /**
     * Throws EspException until start has run.
     */
    protected void checkStarted() throws EspException {
        if (false == isStarted_)
            throw new EspException("engine not started");
    }

    /**
     * Returns the queue's count of items added; every element of items is still checked for
     * preview registration, whatever that count is.
     */
    public int addItems(String subqueue, Collection<MultiQueue.QueueItem> items) throws EspException {
        checkStarted();

        int itemsAdded = mq_.addToSubqueue(subqueue, items, STATIC_VIDEO_PREVIEW_QUEUE_NAME.equals(subqueue));

        registerPendingVideoPreviews(subqueue, items);
        
        return itemsAdded;
    }

    /**
     * True when the queue reports at least one item added; the preview is registered either way.
     */
    public boolean addItem(String subqueue, MultiQueue.QueueItem qi) throws EspException {
        checkStarted();

        int itemsAdded = mq_.addToSubqueue(subqueue, toCollection(qi), STATIC_VIDEO_PREVIEW_QUEUE_NAME.equals(subqueue));

        registerPendingVideoPreview(subqueue, qi);

        return itemsAdded != 0;
    }
    
    /**
     * Tracks only CreateVideoPreviewItem instances on the video preview subqueue; an asset id
     * already listed for its catalog is not added again.
     */
    private synchronized void registerPendingVideoPreview(String subqueue, MultiQueue.QueueItem qi) {
        if (STATIC_VIDEO_PREVIEW_QUEUE_NAME.equals(subqueue) && qi instanceof QueueItems.CreateVideoPreviewItem) {
            QueueItems.CreateVideoPreviewItem cvpi = (QueueItems.CreateVideoPreviewItem) qi;
            
            List<String> statusesForCatalog = pendingVideoPreviews.get(cvpi.getCatalogId());
            if (null == statusesForCatalog) {
                statusesForCatalog = Collections.synchronizedList(new ArrayList<String>());
                pendingVideoPreviews.put(cvpi.getCatalogId(), statusesForCatalog);
            }

            if (!statusesForCatalog.contains(cvpi.assetId)) {
                statusesForCatalog.add(cvpi.assetId);
            }
        }
    }

    /**
     * A null or empty collection registers nothing.
     */
    private void registerPendingVideoPreviews(String subqueue, Collection<MultiQueue.QueueItem> items) {
        if (null == items || items.size() <= 0)
            return;
        
        for (MultiQueue.QueueItem qi : items) {
            registerPendingVideoPreview(subqueue, qi);
        }
    }

    /**
     * An unknown catalog or asset id changes nothing.
     */
    synchronized void unregisterPendingVideoPreview(String catalogName, String assetId) {
        List<String> catalogStatus = pendingVideoPreviews.get(catalogName);
        if (null != catalogStatus) {
            catalogStatus.remove(assetId);
        }
    }
    
    /**
     * rid is matched as its decimal string; for example, 42 looks for "42".
     */
    public synchronized boolean isVideoPreviewPending(String catalog, long rid) {
        String assetId = String.valueOf(rid);
        return pendingVideoPreviews.get(catalog) == null ? false : 
            pendingVideoPreviews.get(catalog).contains(assetId);
    }

    /**
     * If mq_.createSubqueue returns false nothing changes. Otherwise the active limit rises by one
     * when subqueues now outnumber it and it is below the hard limit; for example, with a hard
     * limit of 4, a limit of 2 and a third subqueue, the limit becomes 3.
     */
    public synchronized void createSubqueue(String queueName) throws EspException {
        checkStarted();
        if (mq_.createSubqueue(queueName)) {
            int numThreads_softLimit = mq_.getMaxThreads();
            /*
             * Add an active thread while subqueues outnumber active threads,
             * up to the hard limit.
             */
            if ((numThreads_hardLimit_ > numThreads_softLimit) && (mq_.getNumberOfSubqueues() > numThreads_softLimit)) {
                ++numThreads_softLimit;
                mq_.setMaxThreads(numThreads_softLimit);
                log.info("AssetProcessingEngine.createSubqueue: setting max threads to " + numThreads_softLimit);
            }
        }
    }
    
    /**
     * Lowers the active limit by one only when capacity is known (not negative) and the limit is
     * above it; for example, a limit of 3 with capacity 2 becomes 2. The removed subqueue is then
     * drained and onCancel is called on each item left in it.
     */
    public synchronized void destroySubqueue(String queueName) throws Exception {
        checkStarted();
        MultiQueue.Subqueue sq = mq_.removeSubqueue(queueName);
        if (null != sq) {
            int numThreads_softLimit = mq_.getMaxThreads();
            int mediaEngineCapacity = MediaEngineManager.getTotalCapacity();
            if (mediaEngineCapacity >= 0 && numThreads_softLimit > mediaEngineCapacity) {
                --numThreads_softLimit;
                mq_.setMaxThreads(numThreads_softLimit);
                log.info("AssetProcessingEngine.destroySubqueue: setting max threads to " + numThreads_softLimit);
            }
            
            while (true) {
                MultiQueue.QueueItem qi = sq.unsafeGetNext();
                if (null == qi)
                    break;
                qi.onCancel();
            }
        }
    }
    
    /**
     * Returns 0 before start instead of throwing.
     */
    public long size() {
        if (mq_ == null)
            return 0;
        return mq_.size();
    }
    
    
    public long subqueueSize(String queueName, String type) throws EspException {
        checkStarted();
        return mq_.getSubqueueSize(queueName, type);
    }
    
    /**
     * Wraps the items as a fixed-size list backed by the varargs array.
     */
    static Collection<MultiQueue.QueueItem> toCollection(MultiQueue.QueueItem ...items) {
        return Arrays.asList(items);
    }
    
}
