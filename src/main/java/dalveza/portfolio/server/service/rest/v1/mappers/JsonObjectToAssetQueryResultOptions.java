package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import org.codehaus.jettison.json.JSONObject;

/**
 * Reads the result options of a JSON query.
 */
public class JsonObjectToAssetQueryResultOptions implements JSONMapper<JSONObject, AssetQueryResultOptions> {
    @Override
    public AssetQueryResultOptions map(JSONObject value) {
        throw new UnsupportedOperationException("issue 4");
    }
}
