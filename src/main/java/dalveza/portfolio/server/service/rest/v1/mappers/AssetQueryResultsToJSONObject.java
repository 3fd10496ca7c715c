package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import org.codehaus.jettison.json.JSONObject;

/**
 * Answers a page of found assets as JSON.
 */
public class AssetQueryResultsToJSONObject implements JSONMapper<AssetQueryResults, JSONObject> {
    public AssetQueryResultsToJSONObject(String catalogId, AssetQueryResultOptions options) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public JSONObject map(AssetQueryResults value) {
        throw new UnsupportedOperationException("issue 4");
    }
}
