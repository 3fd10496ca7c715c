/*
 * Exercises the asset processing engine with items whose execute records the running thread and
 * start time, releases a semaphore and then runs a lambda. All tests share one engine with two
 * runner threads. Several tests call occupyRunners to hold both threads on latch-waiting items
 * while they inspect what is queued, and counting down the latch lets the queued work run.
 * Semaphore acquisitions with timeouts serve as the waits for runs to start, and a missed start
 * within the timeout counts as "did not run".
 */
package dalveza.portfolio.server.async;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalveza.portfolio.util.MultiQueue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One engine (it cannot be restarted) for the whole class, with 2 active runner threads. It is
 * not stopped: other test classes of the same JVM use it too.
 */
class AssetProcessingEngineTest {
    /**
     * Source of unique hash ids for all items of the class, so no two items are taken as
     * duplicates by chance.
     */
    private static final AtomicInteger ids = new AtomicInteger();
    private static final AssetProcessingEngine engine = AssetProcessingEngine.instance();

    @TempDir
    static Path dir;

    /**
     * Body of an item's run. It receives the item itself, so it can read its starts or set its
     * retry period.
     */
    interface Work {
        void run(TestItem self) throws Exception;
    }

    static class TestItem extends MultiQueue.QueueItem {
        final String id = "item" + ids.incrementAndGet();
        final String subqueue;
        final Work work;
        /**
         * Released once per execute call, so tryAcquire(n, ...) waits until the n-th run has
         * begun.
         */
        final Semaphore runs = new Semaphore(0);
        /**
         * Copy-on-write because runner threads append to it while the test thread reads it.
         */
        final List<Long> starts = new CopyOnWriteArrayList<Long>();
        volatile String threadName;
        volatile boolean cancelled;
        volatile long retryPeriod;

        TestItem(String subqueue, Work work) {
            this.subqueue = subqueue;
            this.work = work;
        }

        @Override public String hashId() { return id; }
        @Override public String getSubqueue() { return subqueue; }
        @Override public long retryPeriod() { return retryPeriod; }
        /**
         * Returns this same item for retries, so starts and runs accumulate across attempts.
         */
        @Override public MultiQueue.QueueItem retryItem() { return this; }
        @Override public void setRetryPeriod(long retryPeriod) { this.retryPeriod = retryPeriod; }
        @Override public void onAddToQueue() { }
        @Override public void onCancel() { cancelled = true; }

        @Override
        public void execute() throws Exception {
            threadName = Thread.currentThread().getName();
            starts.add(System.currentTimeMillis());
            // Released before the work runs, so the test sees a start even while the work blocks
            // on a latch.
            runs.release();
            work.run(this);
        }
    }

    @BeforeAll
    static void start() {
        // Must be set before initialize; the assertion below shows that initialize creates this
        // folder.
        System.setProperty("work.folder", dir.resolve("work").toString());
        AssetProcessingEngine.initialize();
        assertTrue(new File(dir.toFile(), "work").isDirectory());
    }

    /** Fills both active threads with items that wait for the returned latch. */
    private static CountDownLatch occupyRunners() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Both items use the gate subqueue. Each waits at most 10 seconds, so a test that fails
        // before counting down still frees the threads.
        TestItem a = new TestItem("gate", self -> release.await(10, TimeUnit.SECONDS));
        TestItem b = new TestItem("gate", self -> release.await(10, TimeUnit.SECONDS));
        engine.addItems("gate", Arrays.asList(a, b));
        // Waiting until both items have started makes sure both runner threads are busy before the
        // caller queues anything.
        assertTrue(a.runs.tryAcquire(5, TimeUnit.SECONDS) && b.runs.tryAcquire(5, TimeUnit.SECONDS));
        return release;
    }

    @Test
    void itemsRunOnRunnerThreadsAndQueuedDuplicatesAreSkipped() throws Exception {
        CountDownLatch release = occupyRunners();
        TestItem a = new TestItem("a", self -> { });
        TestItem b = new TestItem("b", self -> { });
        // The same item given twice in one call is added once, so the count is 1.
        assertEquals(1, engine.addItems("a", Arrays.asList(a, a)));
        assertTrue(engine.addItem("b", b));
        // Adding b again while it is still queued is refused.
        assertFalse(engine.addItem("b", b));
        // The count is per item type: one TestItem is waiting in subqueue a, and no video preview
        // items.
        assertEquals(1, engine.subqueueSize("a", "TestItem"));
        assertEquals(0, engine.subqueueSize("a", "CreateVideoPreviewItem"));
        // Only a and b are counted; the two running gate items are not, so size covers waiting
        // items only.
        assertEquals(2, engine.size());
        release.countDown();

        assertTrue(a.runs.tryAcquire(5, TimeUnit.SECONDS) && b.runs.tryAcquire(5, TimeUnit.SECONDS));
        // Runner threads carry this name prefix.
        assertTrue(a.threadName.startsWith("Asset Processor "));
    }

    @Test
    void failingItemRunsAgainAfterItsRetryPeriod() throws Exception {
        // The first run sets a 300 ms retry period and throws; the second run does nothing and
        // succeeds.
        TestItem item = new TestItem("retry", self -> {
            if (self.starts.size() == 1) {
                self.setRetryPeriod(300);
                throw new IllegalStateException("not yet");
            }
        });
        engine.addItem("retry", item);

        // Waits for two starts in all.
        assertTrue(item.runs.tryAcquire(2, 10, TimeUnit.SECONDS));
        assertTrue(item.starts.get(1) - item.starts.get(0) >= 300);
        // The test expects the period to be back at 0 after the retry, even though the work itself
        // only ever sets it to 300.
        assertEquals(0, item.retryPeriod);
    }

    @Test
    void videoQueueUsesAtMostItsShareOfThreads() throws Exception {
        String video = AssetProcessingEngine.STATIC_VIDEO_PREVIEW_QUEUE_NAME;
        CountDownLatch release = new CountDownLatch(1);
        // first holds the video queue's single thread until the latch is released.
        TestItem first = new TestItem(video, self -> release.await(10, TimeUnit.SECONDS));
        TestItem second = new TestItem(video, self -> { });
        engine.addItems(video, Arrays.asList(first, second));
        assertTrue(first.runs.tryAcquire(5, TimeUnit.SECONDS));
        TestItem other = new TestItem("other", self -> { });
        engine.addItem("other", other);

        // 25% of 2 threads gives the video queue one: the free thread runs only the other item.
        assertTrue(other.runs.tryAcquire(5, TimeUnit.SECONDS));
        assertFalse(second.runs.tryAcquire(300, TimeUnit.MILLISECONDS));
        release.countDown();
        // Once first finishes, the freed thread takes second.
        assertTrue(second.runs.tryAcquire(5, TimeUnit.SECONDS));
    }

    @Test
    void destroySubqueueCancelsWhatIsLeft() throws Exception {
        CountDownLatch release = occupyRunners();
        TestItem left = new TestItem("doomed", self -> { });
        // doomed is queued behind the busy gate items, so destroySubqueue finds it still waiting.
        engine.addItem("doomed", left);
        engine.destroySubqueue("doomed");
        release.countDown();

        // The destroyed item got onCancel and never starts, even after the runner threads become
        // free.
        assertTrue(left.cancelled);
        assertFalse(left.runs.tryAcquire(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void videoPreviewIsPendingUntilDoneOrCancelled() throws Exception {
        String video = AssetProcessingEngine.STATIC_VIDEO_PREVIEW_QUEUE_NAME;
        // A three-byte file serves as the original; the preview path lies in a previews folder
        // that does not exist yet.
        File original = Files.write(dir.resolve("clip.mp4"), new byte[] {1, 2, 3}).toFile();
        File preview = dir.resolve("previews/42.mp4").toFile();
        CountDownLatch release = occupyRunners();
        // Items for ids 42 and 43 wait behind the gate; pending is looked up by catalog and
        // numeric id.
        engine.addItem(video, new QueueItems.CreateVideoPreviewItem("cat", "42", original, preview));
        engine.addItem(video, new QueueItems.CreateVideoPreviewItem("cat", "43", original, preview));
        assertTrue(engine.isVideoPreviewPending("cat", 42) && engine.isVideoPreviewPending("cat", 43));
        // Destroying the video subqueue removes both waiting items, so 43 is no longer pending.
        engine.destroySubqueue(video);
        assertFalse(engine.isVideoPreviewPending("cat", 43));

        // A fresh item for 42 is queued after the destroy and runs once the gate opens.
        engine.addItem(video, new QueueItems.CreateVideoPreviewItem("cat", "42", original, preview));
        release.countDown();
        // Polls for up to 5 seconds, since nothing signals when the preview is done.
        long deadline = System.currentTimeMillis() + 5000;
        while (engine.isVideoPreviewPending("cat", 42) && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertFalse(engine.isVideoPreviewPending("cat", 42));
        // The finished preview is byte for byte the same as the three-byte original.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(preview.toPath()));
    }
}
