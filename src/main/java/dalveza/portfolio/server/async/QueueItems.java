/*
 * Defines the two kinds of work item the asset processing engine queues: a video preview copy and
 * a generic derivatives job that produces a result file. Both extend MultiQueue.QueueItem, so a
 * runner takes them from the subqueue named by getSubqueue, calls execute, tells the queue it is
 * done and then checks retryPeriod. hashId names the item, and the runner logs that name on
 * failure. Derivatives jobs are also entered in a static map by id when they are queued. Callers
 * can therefore poll state and result, or cancel, while the queue holds the item.
 */
package dalveza.portfolio.server.async;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.util.MultiQueue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The items of work of the asset processing engine.
 */
public class QueueItems {
    private static final Logger log = LoggerFactory.getLogger(QueueItems.class);

    /**
     * The folder of derived files, previews and job results: the setting work.folder.
     */
    public static File workFolder() {
        return new File(new PreferencesManager().getDefaultPreference("work.folder"));
    }

    /**
     * Makes the video preview of an asset. No transcoder runs here, so its stand-in work copies
     * the original as the preview (through a temporary file, so a half-written preview is never
     * seen). When it ends or is cancelled the asset's preview is no longer pending.
     */
    public static class CreateVideoPreviewItem extends MultiQueue.QueueItem {
        public String assetId;
        private final String catalogId;
        private final File original;
        private final File preview;
        /**
         * Zero until setRetryPeriod is called. The runner passes the item to the engine's retry
         * queue only while this is above zero.
         */
        private long retryPeriod;

        public CreateVideoPreviewItem(String catalogId, String assetId, File original, File preview) {
            this.catalogId = catalogId;
            this.assetId = assetId;
            this.original = original;
            this.preview = preview;
        }

        public String getCatalogId() {
            return catalogId;
        }

        @Override
        public String hashId() {
            // Joins the kind, catalog and asset. For example, catalog c1 and asset a9 give
            // "CreateVideoPreview c1 a9", so two preview items for the same asset share one name.
            return "CreateVideoPreview " + catalogId + " " + assetId;
        }

        @Override
        public String getSubqueue() {
            // Every preview goes to the engine's static video preview subqueue, whatever its
            // catalog.
            return AssetProcessingEngine.STATIC_VIDEO_PREVIEW_QUEUE_NAME;
        }

        @Override
        public long retryPeriod() {
            return retryPeriod;
        }

        @Override
        public MultiQueue.QueueItem retryItem() {
            // A retry reuses this same item, so the next attempt keeps its files and ids.
            return this;
        }

        @Override
        public void setRetryPeriod(long retryPeriod) {
            this.retryPeriod = retryPeriod;
        }

        @Override
        public void onAddToQueue() {
        }

        @Override
        public void onCancel() {
            // If the item is cancelled before execute runs, the pending mark has to be cleared
            // here, because only execute's finally clears it otherwise.
            AssetProcessingEngine.instance().unregisterPendingVideoPreview(catalogId, assetId);
        }

        @Override
        public void execute() throws Exception {
            try {
                // Creates the preview's folder first, since Files.copy does not create missing
                // parents. The result of mkdirs is ignored because a folder that already exists is
                // fine.
                preview.getParentFile().mkdirs();
                // The .part file sits in the preview's own folder, so the move below is a rename
                // within that folder.
                File part = new File(preview.getPath() + ".part");
                // REPLACE_EXISTING lets a later attempt overwrite a .part file left by an earlier
                // failed one.
                Files.copy(original.toPath(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Only a fully copied file is renamed into place. If the copy throws, the preview
                // path is left untouched and the exception reaches the runner after the finally
                // below.
                Files.move(part.toPath(), preview.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            finally {
                // Runs on success and on failure alike, so a failed copy still clears the pending
                // mark.
                AssetProcessingEngine.instance().unregisterPendingVideoPreview(catalogId, assetId);
            }
        }
    }

    /**
     * An asynchronous job that produces a result file, with its record kept by id (once queued)
     * for status and cancel. A job cancelled while queued does nothing when its turn comes; one
     * cancelled while running has its result deleted when its work ends.
     */
    public static class DerivativesJob extends MultiQueue.QueueItem {
        /**
         * All derivatives jobs share this one subqueue.
         */
        public static final String SUBQUEUE = "Asset Derivatives";

        /**
         * The states of a job.
         */
        public enum State { queued, running, done, failed, cancelled }

        /**
         * Shared across threads: callers read it through get while runners execute jobs. Entries
         * are added in onAddToQueue, keyed by jobId, so a second job with the same id replaces the
         * first in the map.
         */
        private static final Map<String, DerivativesJob> jobs = new ConcurrentHashMap<String, DerivativesJob>();

        private final String jobId;
        private final Callable<File> work;
        /**
         * Starts as queued. Like result, it is read and written only under the job's own monitor,
         * because execute and cancel run on different threads.
         */
        private State state = State.queued;
        private File result;

        public DerivativesJob(String jobId, Callable<File> work) {
            this.jobId = jobId;
            this.work = work;
        }

        /**
         * The job of that id, or null when there is none.
         */
        public static DerivativesJob get(String jobId) {
            return jobs.get(jobId);
        }

        public synchronized State getState() {
            return state;
        }

        /**
         * The result file once the job is done, else null.
         */
        public synchronized File getResult() {
            return result;
        }

        /**
         * With cancelRunning false, only a queued job is cancelled; with true, a running one is
         * too. Done, failed or already cancelled jobs are left as they are. For example,
         * cancel(false) on a running job changes nothing, and the job finishes normally.
         */
        public synchronized void cancel(boolean cancelRunning) {
            if (state == State.queued || (state == State.running && cancelRunning))
                state = State.cancelled;
        }

        @Override
        public String hashId() {
            return jobId;
        }

        @Override
        public String getSubqueue() {
            return SUBQUEUE;
        }

        @Override
        public long retryPeriod() {
            // Always zero, so the runner never sends a derivatives job to the retry queue.
            return 0;
        }

        @Override
        public MultiQueue.QueueItem retryItem() {
            return this;
        }

        /**
         * Ignored, so retryPeriod stays zero.
         */
        @Override
        public void setRetryPeriod(long retryPeriod) {
        }

        @Override
        public void onAddToQueue() {
            // Registration happens only on queueing, so get returns null for a job that was
            // created but never added.
            jobs.put(jobId, this);
        }

        @Override
        public void onCancel() {
            // A cancel from the queue acts like cancel(false): a job that is already running is
            // not stopped.
            cancel(false);
        }

        @Override
        public void execute() throws Exception {
            // The state check and the switch to running happen under one lock. A concurrent cancel
            // therefore either comes first, and the job is skipped, or comes after and sees
            // running.
            synchronized (this) {
                if (state != State.queued)
                    return;
                state = State.running;
            }
            File file = null;
            try {
                // The work runs outside the lock, so getState, getResult and cancel do not wait
                // for a long job.
                file = work.call();
            }
            catch (Exception e) {
                // The exception is logged and swallowed, leaving file null. The job then ends as
                // failed, and the runner sees a normal return.
                log.error("job " + jobId + " failed", e);
            }
            synchronized (this) {
                // A cancel(true) that arrived during the work wins: the file produced is discarded
                // and the state stays cancelled.
                if (state == State.cancelled) {
                    // The parent folder is removed only after the file itself was deleted, and
                    // File.delete removes a folder only when it is empty, so a folder still
                    // holding other files is kept.
                    if (file != null && file.delete())
                        file.getParentFile().delete();
                    return;
                }
                result = file;
                // A null file from the work is treated like an exception, so the job ends as
                // failed with a null result.
                state = file == null ? State.failed : State.done;
            }
        }
    }
}
