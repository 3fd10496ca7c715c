package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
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
    boolean recordSearch;

    public GetAssets(String sessionId, String catalogId, AssetQuery query, AssetQueryResultOptions options, boolean recordSearch) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.query = query;
        this.options = options;
        this.recordSearch = recordSearch;
    }

    public GetAssets setIsNetpublish(boolean isNetpublish) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public AssetQueryResults invoke() throws DamEspException {
        throw new UnsupportedOperationException("issue 4");
    }
}
