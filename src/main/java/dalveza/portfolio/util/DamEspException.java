/*
 * An exception type that ties a FaultCode to a message, so the REST layer can pick the HTTP status
 * from it. damEspExceptionForException funnels any exception into this type and marks foreign ones
 * as UnexpectedError, keeping them as the cause.
 */
package dalveza.portfolio.util;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.dto.FaultCode;

/**
 * An EspException that carries the FaultCode reported to clients.
 */
public class DamEspException extends EspException {
    private final FaultCode faultCode;

    public DamEspException(FaultCode faultCode, String message) {
        super(message);
        this.faultCode = faultCode;
    }

    public DamEspException(FaultCode faultCode, String message, Throwable cause) {
        super(message, cause);
        this.faultCode = faultCode;
    }

    public FaultCode getFaultCode() {
        return faultCode;
    }

    /**
     * Wraps any exception, keeping a DamEspException as it is.
     */
    public static DamEspException damEspExceptionForException(Exception e) {
        // An existing DamEspException is returned as it is, keeping its fault code instead of
        // downgrading it to UnexpectedError.
        if (e instanceof DamEspException) {
            return (DamEspException) e;
        }
        // The message falls back to toString when the exception has none; for example, a bare
        // NullPointerException gives "java.lang.NullPointerException", so clients never get a null
        // message.
        return new DamEspException(FaultCode.UnexpectedError, e.getMessage() == null ? e.toString() : e.getMessage(), e);
    }
}
