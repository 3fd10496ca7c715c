/*
 * Gives autocomplete suggestions for a catalog. After the catalog and session checks it hands the
 * prefix to ElasticSearchServer.getCompletionTerms and returns that collection as it is.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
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

    /**
     * Up to 10 sorted Keywords values of the catalog that start with the term, ignoring case (a
     * null term counts as empty).
     */
    @Override
    public Collection<String> invoke() throws DamEspException {
        ImplementationUtils.checkValidCatalog(catalogId);
        ImplementationUtils.checkSessionId(sessionId, catalogId);
        // Null becomes the empty string, so the search layer always gets a prefix, and an empty
        // prefix lets every value qualify.
        return ElasticSearchServer.getCompletionTerms(catalogId, term == null ? "" : term);
    }
}
