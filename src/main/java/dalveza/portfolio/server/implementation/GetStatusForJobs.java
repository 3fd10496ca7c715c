package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/**
 * The status of asynchronous jobs.
 */
public class GetStatusForJobs implements Invocable<Object> {
    String sessionId;
    String[] jobIds;

    public GetStatusForJobs(String sessionId, String[] jobIds) {
        this.sessionId = sessionId;
        this.jobIds = jobIds;
    }

    @Override
    public Object invoke() throws DamEspException {
        throw new UnsupportedOperationException("issue 6");
    }
}
