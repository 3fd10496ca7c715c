/*
 * Describes one catalog field: its id, system name, numeric type and flags, plus optional
 * predefined values. The values are held either as a flat string list or as a tree of NestedValue
 * nodes. DB builds the object from a row, fixing id, name, type and multivalued.
 * populatePredefinedValues then fills one of the two value lists. The other flags and the
 * localized names are set later through setters.
 */
package dalveza.portfolio.server.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The definition of a field of a catalog.
 */
public class FieldDefinition {
    /**
     * Also the key DB uses to match value rows to their field and to build the bigint id array.
     */
    private long id;
    private String systemName;
    private int type;
    private boolean multivalued;
    private boolean searchable;
    private boolean sortable;
    /**
     * The only flag that starts true. searchable and sortable start false.
     */
    private boolean extractable = true;
    /**
     * Null until set. DB.populatePredefinedValues with nested false gives it a fresh list and
     * leaves nestedPredefinedValues as it was.
     */
    private List<String> predefinedValues;
    /**
     * Null until set. With nested true, DB.populatePredefinedValues fills it with the nodes whose
     * rows have no parent.
     */
    private List<NestedValue> nestedPredefinedValues;
    /**
     * Null until set, and stored as given.
     */
    private Map<String, String> localizedNames;

    /**
     * A nested predefined value and the values below it.
     */
    public static class NestedValue {
        public final String value;
        /**
         * The reference is final but the list is mutable: DB appends child nodes here while
         * linking the tree.
         */
        public final List<NestedValue> children = new ArrayList<NestedValue>();

        public NestedValue(String value) {
            this.value = value;
        }
    }

    /**
     * These four values have no setters, so they are fixed once built.
     */
    public FieldDefinition(long id, String systemName, int type, boolean multivalued) {
        this.id = id;
        this.systemName = systemName;
        this.type = type;
        this.multivalued = multivalued;
    }

    public long getId() {
        return id;
    }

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

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public boolean isExtractable() {
        return extractable;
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

    public List<NestedValue> getNestedPredefinedValues() {
        return nestedPredefinedValues;
    }

    public void setNestedPredefinedValues(List<NestedValue> nestedPredefinedValues) {
        this.nestedPredefinedValues = nestedPredefinedValues;
    }

    public Map<String, String> getLocalizedNames() {
        return localizedNames;
    }

    public void setLocalizedNames(Map<String, String> localizedNames) {
        this.localizedNames = localizedNames;
    }
}
