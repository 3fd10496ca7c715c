/*
 * Five fault kinds, none carrying any data of its own.
 */
package dalveza.portfolio.server.dto;

/**
 * The kind of a fault reported to clients.
 */
public enum FaultCode {
    InvalidParameters,
    InvalidCredentials,
    ItemNotFound,
    NotAllowed,
    UnexpectedError
}
