/*
 * Stand-in for the maker's platform library (not served by any registry).
 */
package dalveza.esp.exception;

/**
 * Thrown when a session or a user's credentials are not valid.
 */
public class InvalidCredentialsException extends EspException {
    public InvalidCredentialsException(String message) {
        super(message);
    }
}
