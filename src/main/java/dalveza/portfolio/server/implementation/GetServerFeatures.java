package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import java.util.Set;

/**
 * The names of the features this server offers.
 */
public class GetServerFeatures implements Invocable<Set<String>> {
    String sessionId;

    public GetServerFeatures(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public Set<String> invoke() throws DamEspException {
        throw new UnsupportedOperationException("issue 3");
    }
}
