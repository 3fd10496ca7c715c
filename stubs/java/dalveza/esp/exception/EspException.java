/*
 * Stand-in for the maker's platform library (not served by any registry): the platform's checked
 * exception.
 */
package dalveza.esp.exception;

/**
 * Base checked exception of the platform.
 */
public class EspException extends Exception {
    public EspException(String message) {
        super(message);
    }

    public EspException(String message, Throwable cause) {
        super(message, cause);
    }
}
