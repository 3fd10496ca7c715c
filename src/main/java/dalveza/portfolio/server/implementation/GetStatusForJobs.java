/*
 * Looks up several asynchronous derivative jobs by id in one call, after a session check that
 * involves no catalog.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The status of asynchronous jobs: each asked id with its job, or null when there is none.
 */
public class GetStatusForJobs implements Invocable<Map<String, QueueItems.DerivativesJob>> {
    String sessionId;
    String[] jobIds;

    public GetStatusForJobs(String sessionId, String[] jobIds) {
        this.sessionId = sessionId;
        this.jobIds = jobIds;
    }

    @Override
    public Map<String, QueueItems.DerivativesJob> invoke() throws DamEspException {
        ImplementationUtils.checkSessionId(sessionId, null);
        // The LinkedHashMap keeps the ids in the order asked. A repeated id stays at its first
        // position and has one entry.
        Map<String, QueueItems.DerivativesJob> result = new LinkedHashMap<String, QueueItems.DerivativesJob>();
        for (String jobId : jobIds) {
            result.put(jobId, QueueItems.DerivativesJob.get(jobId));
        }
        return result;
    }
}
