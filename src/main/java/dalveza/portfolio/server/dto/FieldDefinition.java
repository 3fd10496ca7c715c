package dalveza.portfolio.server.dto;

import java.util.List;

/**
 * The definition of a field of a catalog.
 */
public class FieldDefinition {
    private String systemName;
    private int type;
    private boolean multivalued;
    private boolean searchable;
    private boolean sortable;
    private boolean extractable = true;
    private List<String> predefinedValues;

    public String getSystemName() {
        return systemName;
    }

    public int getType() {
        return type;
    }

    public boolean isMultivalued() {
        return multivalued;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public void setExtractable(boolean extractable) {
        this.extractable = extractable;
    }

    public List<String> getPredefinedValues() {
        return predefinedValues;
    }

    public void setPredefinedValues(List<String> predefinedValues) {
        this.predefinedValues = predefinedValues;
    }
}
