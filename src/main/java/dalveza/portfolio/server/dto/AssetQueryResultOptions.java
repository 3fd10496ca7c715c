/*
 * Holds the field selection and paging settings for a search result, with no checks.
 */
package dalveza.portfolio.server.dto;

/**
 * Which fields of the found assets to return, and which page of them.
 */
public class AssetQueryResultOptions {
    private String[] fieldNames;
    /**
     * Zero until set.
     */
    private int pageSize;
    /**
     * Zero until set, like pageSize. Neither is checked here against the other or against the
     * result size.
     */
    private int startingIndex;

    public String[] getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getStartingIndex() {
        return startingIndex;
    }

    public void setStartingIndex(int startingIndex) {
        this.startingIndex = startingIndex;
    }
}
