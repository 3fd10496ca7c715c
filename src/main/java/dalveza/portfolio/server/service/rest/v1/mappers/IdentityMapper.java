/*
 * Pass-through mapper for endpoints whose operation already returns the object to answer; it gives
 * InvocableMethodWrapper a non-null mapper.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.rest.v1.JSONMapper;

/**
 * Answers the operation's result as it is.
 */
public class IdentityMapper<T> implements JSONMapper<T, T> {
    @Override
    public T map(T value) {
        return value;
    }
}
