/*
 * Runs an asset search on a catalog's Elasticsearch index after the catalog and session checks,
 * optionally recording the search words for auditing. The constructor takes everything except the
 * NetPublish flag, which the fluent setter adds before invoke. That flag only changes how Audit
 * records the values; the search is the same either way.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.audit.Audit;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/**
 * The assets of a catalog that a query finds, one page of them.
 */
public class GetAssets implements Invocable<AssetQueryResults> {
    String sessionId;
    String catalogId;
    AssetQuery query;
    AssetQueryResultOptions options;
    /**
     * When false, nothing is sent to Audit.
     */
    boolean recordSearch;
    boolean isNetpublish;

    public GetAssets(String sessionId, String catalogId, AssetQuery query, AssetQueryResultOptions options, boolean recordSearch) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.query = query;
        this.options = options;
        this.recordSearch = recordSearch;
    }

    /**
     * Marks the search as made through NetPublish, so recorded search values are NetPublish events.
     */
    public GetAssets setIsNetpublish(boolean isNetpublish) {
        this.isNetpublish = isNetpublish;
        return this;
    }

    /**
     * Runs the query against the catalog's index; with recordSearch the values of its quick-find
     * terms are recorded as audit events.
     */
    @Override
    public AssetQueryResults invoke() throws DamEspException {
        ImplementationUtils.checkValidCatalog(catalogId);
        ImplementationUtils.checkSessionId(sessionId, catalogId);
        if (recordSearch) {
            // Each quick-find term is recorded separately, and before the search runs, so values
            // are recorded even if the search then fails. Terms with other operators are never
            // recorded.
            for (AssetQueryTerm term : query.getTerms()) {
                if (term.getOperator() == QueryOperator.quickFind) {
                    Audit.recordQuickfindSearchValues(catalogId, term.getValues(), isNetpublish);
                }
            }
        }
        return ElasticSearchServer.search(catalogId, query, options);
    }
}
