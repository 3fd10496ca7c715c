/*
 * A deferred server operation whose failures arrive as DamEspException; InvocableMethodWrapper
 * runs it.
 */
package dalveza.portfolio.util;

/**
 * An operation of the server, run by invoke.
 */
public interface Invocable<T> {
    T invoke() throws DamEspException;
}
