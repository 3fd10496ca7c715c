/*
 * Runs an Invocable and passes its result through a JSONMapper, so a REST endpoint gets either the
 * mapped value or, on a DamEspException, a RestFault with the same fault code and message.
 */
package dalveza.portfolio.server.service.rest.v1;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

/**
 * Runs an operation for a REST endpoint and maps its result; a fault becomes a RestFault.
 */
public class InvocableMethodWrapper<T> {

    /**
     * A null mapper answers null.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public T execute(Invocable method, JSONMapper mapper) {
        try {
            Object result = method.invoke();
            // The operation still runs when mapper is null; only its result is dropped. The cast
            // to T is unchecked, so a mismatch shows up only where the caller uses the value.
            return mapper == null ? null : (T) mapper.map(result);
        } catch (DamEspException e) {
            // Only DamEspException is translated here; other runtime exceptions from invoke or map
            // pass through unchanged.
            throw new RestFault(e.getFaultCode(), e.getMessage());
        }
    }
}
