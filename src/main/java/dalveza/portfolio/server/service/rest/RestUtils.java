package dalveza.portfolio.server.service.rest;

import dalveza.portfolio.server.implementation.GetAssetDerivatives;
import java.util.List;
import javax.ws.rs.core.Response;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Helpers of the REST services.
 */
public class RestUtils {
    public static JSONObject getOriginalOnlyOptions() {
        throw new UnsupportedOperationException("issue 6");
    }

    public static List<String> jsonArrayOfStringsToList(JSONArray array) {
        throw new UnsupportedOperationException("issue 3");
    }

    public static Response invokeGetAssetDerivativesAndReturnResponse(GetAssetDerivatives method) {
        throw new UnsupportedOperationException("issue 6");
    }
}
