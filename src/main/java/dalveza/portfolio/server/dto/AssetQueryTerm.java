/*
 * Holds one search condition in final fields. The value list is kept as passed in, so later
 * changes to that list show through.
 */
package dalveza.portfolio.server.dto;

import java.util.List;

/**
 * One term of an asset query: a field, an operator and values, any one of which may match. A
 * quick-find term has no field.
 */
public class AssetQueryTerm {
    private final String fieldName;
    private final QueryOperator operator;
    private final List<String> values;

    /**
     * The values list is stored without a copy.
     */
    public AssetQueryTerm(String fieldName, QueryOperator operator, List<String> values) {
        this.fieldName = fieldName;
        this.operator = operator;
        this.values = values;
    }

    public String getFieldName() {
        return fieldName;
    }

    public QueryOperator getOperator() {
        return operator;
    }

    public List<String> getValues() {
        return values;
    }
}
