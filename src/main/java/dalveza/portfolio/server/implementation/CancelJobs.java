/*
 * Looks up each id in the derivatives job registry and asks each job found to cancel itself,
 * passing cancelRunning through; the session is checked first, with no catalog.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/**
 * Cancels asynchronous jobs: queued ones, and running ones when cancelRunning. Unknown ids are
 * skipped.
 */
public class CancelJobs implements Invocable<Void> {
    String sessionId;
    String[] jobIds;
    boolean cancelRunning;

    public CancelJobs(String sessionId, String[] jobIds, boolean cancelRunning) {
        this.sessionId = sessionId;
        this.jobIds = jobIds;
        this.cancelRunning = cancelRunning;
    }

    @Override
    public Void invoke() throws DamEspException {
        ImplementationUtils.checkSessionId(sessionId, null);
        for (String jobId : jobIds) {
            QueueItems.DerivativesJob job = QueueItems.DerivativesJob.get(jobId);
            // A null lookup is passed over so the remaining ids are still cancelled.
            if (job != null) {
                job.cancel(cancelRunning);
            }
        }
        return null;
    }
}
