/*
 * Stand-in for the maker's platform library (not served by any registry).
 */
package dalveza.esp.util;

/**
 * A fresh random unique id.
 */
public class UUID {
    private final String value = java.util.UUID.randomUUID().toString();

    @Override
    public String toString() {
        return value;
    }
}
