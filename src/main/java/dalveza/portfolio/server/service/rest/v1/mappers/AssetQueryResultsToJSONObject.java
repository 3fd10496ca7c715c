/*
 * Writes a page of query results as the JSON answer of an asset search. Each asset becomes its id
 * plus an attributes object holding every field-value list it carries. The total next to them
 * counts matches across all pages, not only the assets on this page.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Answers a page of found assets as JSON:
 * {"totalNumberOfAssets": n, "assets": [{"id": id, "attributes": {field: [values]}}]}. The results
 * already hold only the asked fields, so the catalog and options are not needed here.
 */
public class AssetQueryResultsToJSONObject implements JSONMapper<AssetQueryResults, JSONObject> {
    /**
     * Both arguments are discarded; nothing in map depends on the catalog or the options.
     */
    public AssetQueryResultsToJSONObject(String catalogId, AssetQueryResultOptions options) {
    }

    @Override
    public JSONObject map(AssetQueryResults value) {
        try {
            JSONArray assets = new JSONArray();
            for (Asset asset : value.getAssets()) {
                JSONObject attributes = new JSONObject();
                for (String name : asset.getFieldValues().keySet()) {
                    // Every field the asset carries is written as an array, even when it has a
                    // single value; for example, Filename becomes ["a.jpg"].
                    attributes.put(name, new JSONArray(asset.getFieldValues().get(name)));
                }
                assets.put(new JSONObject().put("id", asset.getAssetId()).put("attributes", attributes));
            }
            return new JSONObject().put("totalNumberOfAssets", value.getTotalNumberOfAssets()).put("assets", assets);
        } catch (JSONException e) {
            // A serialization failure is answered as a 500 UnexpectedError, not as a parameter
            // fault, because the data came from the server.
            throw new RestFault(FaultCode.UnexpectedError, e.getMessage());
        }
    }
}
