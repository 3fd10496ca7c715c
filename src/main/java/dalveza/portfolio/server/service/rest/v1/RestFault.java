/*
 * A WebApplicationException that JAX-RS answers as it stands. The constructor builds the whole
 * HTTP response up front: it maps the fault code to a status and writes the code and message into
 * a JSON body. Throwing it from any resource, mapper or wrapper therefore ends the request with
 * that response, and no further handling is needed.
 */
package dalveza.portfolio.server.service.rest.v1;

import dalveza.portfolio.server.dto.FaultCode;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * A fault answered to a REST client: an HTTP status for the fault code and a JSON body naming
 * the fault code and the message.
 */
public class RestFault extends WebApplicationException {

    public RestFault(FaultCode faultCode, String message) {
        super(message, Response.status(statusFor(faultCode)).type(MediaType.APPLICATION_JSON)
                .entity(body(faultCode, message)).build());
    }

    private static int statusFor(FaultCode faultCode) {
        // Client faults map to 4xx, and every other code, including UnexpectedError, becomes 500;
        // for example, NotAllowed gives 403 and InvalidParameters gives 400.
        switch (faultCode) {
            case InvalidParameters:
                return 400;
            case InvalidCredentials:
                return 401;
            case NotAllowed:
                return 403;
            case ItemNotFound:
                return 404;
            default:
                return 500;
        }
    }

    private static String body(FaultCode faultCode, String message) {
        try {
            return new JSONObject().put("faultCode", faultCode.toString()).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
