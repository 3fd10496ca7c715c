package dalveza.portfolio.server.service.rest;

import dalveza.portfolio.server.implementation.GetAssetDerivatives;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.service.rest.v1.RestFault;

import java.util.ArrayList;
import java.util.List;
import javax.ws.rs.core.Response;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Helpers of the REST services.
 */
public class RestUtils {
    public static JSONObject getOriginalOnlyOptions() {
        throw new UnsupportedOperationException("issue 6");
    }

    /**
     * The array's values as strings; a bad array is InvalidParameters.
     */
    public static List<String> jsonArrayOfStringsToList(JSONArray array) {
        List<String> result = new ArrayList<String>();
        try {
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
        } catch (JSONException e) {
            throw new RestFault(FaultCode.InvalidParameters, "expected an array of strings: " + array);
        }
        return result;
    }

    public static Response invokeGetAssetDerivativesAndReturnResponse(GetAssetDerivatives method) {
        throw new UnsupportedOperationException("issue 6");
    }
}
