/*
 * Reads paging and field selection for a search from the request body, filling in defaults for
 * absent keys. Type errors caught in the try and negative numbers checked after it both become
 * InvalidParameters.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.service.rest.RestUtils;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Reads the result options of a JSON query: {"fields": [names], "pageSize": n, "startingIndex": n},
 * by default ["Filename"], 50 and 0. A malformed or negative value is a RestFault
 * InvalidParameters.
 */
public class JsonObjectToAssetQueryResultOptions implements JSONMapper<JSONObject, AssetQueryResultOptions> {
    @Override
    public AssetQueryResultOptions map(JSONObject value) {
        AssetQueryResultOptions options = new AssetQueryResultOptions();
        // Set before parsing, so a request without "fields" still returns the Filename field.
        options.setFieldNames(new String[] { "Filename" });
        try {
            if (value.has("fields")) {
                options.setFieldNames(RestUtils.jsonArrayOfStringsToList(value.getJSONArray("fields")).toArray(new String[0]));
            }
            options.setPageSize(value.has("pageSize") ? value.getInt("pageSize") : 50);
            options.setStartingIndex(value.has("startingIndex") ? value.getInt("startingIndex") : 0);
        } catch (JSONException e) {
            throw new RestFault(FaultCode.InvalidParameters, "invalid result options: " + e.getMessage());
        }
        // Checked after parsing because getInt accepts any integer. For example, startingIndex -1
        // gives a 400 here instead of reaching the search, while pageSize 0 passes.
        if (options.getPageSize() < 0 || options.getStartingIndex() < 0) {
            throw new RestFault(FaultCode.InvalidParameters, "pageSize and startingIndex cannot be negative");
        }
        return options;
    }
}
