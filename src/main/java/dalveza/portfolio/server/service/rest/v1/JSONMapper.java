/*
 * Single-method conversion from S to T, used both to read REST input and to shape REST output.
 */
package dalveza.portfolio.server.service.rest.v1;

/**
 * Maps the result of an operation to what a REST endpoint answers.
 */
public interface JSONMapper<S, T> {
    T map(S value);
}
