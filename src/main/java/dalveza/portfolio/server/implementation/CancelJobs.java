package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/**
 * Cancels asynchronous jobs.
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
        throw new UnsupportedOperationException("issue 6");
    }
}
