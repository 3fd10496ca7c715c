/*
 * Stand-in for the maker's platform library (not served by any registry).
 */
package dalveza.esp.exception;

/**
 * Thrown when a serial number is missing or refused.
 */
public class SerialNumberException extends EspException {
    public SerialNumberException(String message) {
        super(message);
    }
}
