/*
 * Helpers for the REST layer: a JSON option that asks for untouched originals, JSON array
 * conversion, and turning a GetAssetDerivatives run into an HTTP response. The derivatives helper
 * runs the method through InvocableMethodWrapper. It then either reports a job id or streams the
 * produced file and deletes it.
 */
package dalveza.portfolio.server.service.rest;

import dalveza.portfolio.server.implementation.GetAssetDerivatives;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.service.rest.v1.InvocableMethodWrapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.server.service.rest.v1.mappers.IdentityMapper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Helpers of the REST services.
 */
public class RestUtils {
    /**
     * imageOptions asking for the originals as they are.
     */
    public static JSONObject getOriginalOnlyOptions() {
        return new JSONObject(Collections.singletonMap(TaskSetting.originalOnly.toString(), true));
    }

    /**
     * The array's values as strings; a bad array is InvalidParameters.
     */
    public static List<String> jsonArrayOfStringsToList(JSONArray array) {
        List<String> result = new ArrayList<String>();
        try {
            // Conversion stops at the first bad element; partial results are dropped and the whole
            // array is shown in the fault message.
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
        } catch (JSONException e) {
            throw new RestFault(FaultCode.InvalidParameters, "expected an array of strings: " + array);
        }
        return result;
    }

    /**
     * The delivered file (one asset's, or a zip of several) as an attachment, deleted once sent;
     * for an async method 202 with the JSON {"jobId": ...}. A fault becomes a RestFault.
     */
    public static Response invokeGetAssetDerivativesAndReturnResponse(GetAssetDerivatives method) {
        File file = new InvocableMethodWrapper<File>().execute(method, new IdentityMapper<File>());
        // A null file means the method ran as a job. method.jobId is read after execute, so it
        // must be set by then.
        if (file == null) {
            return Response.status(Response.Status.ACCEPTED).type(MediaType.APPLICATION_JSON)
                    .entity(new JSONObject(Collections.singletonMap("jobId", method.jobId))).build();
        }
        // The copy runs later, when the container writes the body, so the file must still exist
        // after this method returns. The deletion is in finally, so it happens even if the copy
        // throws.
        StreamingOutput stream = out -> {
            try {
                Files.copy(file.toPath(), out);
            } finally {
                file.delete();
                // File.delete leaves a non-empty directory in place, so this removes the parent
                // folder only when the file was alone in it.
                file.getParentFile().delete();
            }
        };
        // The file's name goes into the header as it is, inside double quotes.
        return Response.ok(stream).type(MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"")
                .build();
    }
}
