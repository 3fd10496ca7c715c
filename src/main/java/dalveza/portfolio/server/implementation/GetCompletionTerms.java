package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import java.util.Collection;

/**
 * Indexed terms of a catalog that start with a term.
 */
public class GetCompletionTerms implements Invocable<Collection<String>> {
    String sessionId;
    String catalogId;
    String term;

    public GetCompletionTerms(String sessionId, String catalogId, String term) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.term = term;
    }

    @Override
    public Collection<String> invoke() throws DamEspException {
        throw new UnsupportedOperationException("issue 4");
    }
}
