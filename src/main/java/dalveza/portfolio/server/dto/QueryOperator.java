/*
 * Enumerates the match operators that ElasticSearchServer turns into term, prefix and wildcard
 * queries.
 */
package dalveza.portfolio.server.dto;

/**
 * How a query term's values match a field's values: equals is exact, contains and startsWith
 * ignore case, quickFind is contains over every field.
 */
public enum QueryOperator {
    equals,
    contains,
    startsWith,
    quickFind
}
