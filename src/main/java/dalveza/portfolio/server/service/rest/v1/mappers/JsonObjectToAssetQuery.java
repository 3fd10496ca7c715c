package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import org.codehaus.jettison.json.JSONObject;

/**
 * Reads an asset query from JSON.
 */
public class JsonObjectToAssetQuery implements JSONMapper<JSONObject, AssetQuery> {
    @Override
    public AssetQuery map(JSONObject value) {
        throw new UnsupportedOperationException("issue 4");
    }
}
