/*
 * Turns a DamEspException that escapes a JAX-RS resource into the response a thrown RestFault
 * would give, with the HTTP status and JSON body chosen from its fault code and message.
 */
package dalveza.portfolio.server.service.rest.v1;

import dalveza.portfolio.util.DamEspException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * A DamEspException thrown by a resource method answers like a RestFault with its fault code.
 */
@Provider
public class DamEspExceptionMapper implements ExceptionMapper<DamEspException> {
    @Override
    public Response toResponse(DamEspException e) {
        return new RestFault(e.getFaultCode(), e.getMessage()).getResponse();
    }
}
