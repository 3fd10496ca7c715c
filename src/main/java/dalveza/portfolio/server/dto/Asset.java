/*
 * Holds one asset's id and its field values. Each field name maps to a list of strings, and fields
 * keep the order in which they were first set.
 */
package dalveza.portfolio.server.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An asset of a catalog: its id and its field values by field name.
 */
public class Asset {
    private String assetId;
    /**
     * A linked map, so fields iterate in the order they were first put.
     */
    private Map<String, List<String>> fieldValues = new LinkedHashMap<String, List<String>>();

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getSingleValueForName(String name) {
        List<String> values = fieldValues.get(name);
        // Returns the first value only. A missing field and a field set to an empty list both give
        // null.
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    public void setSingleValueForName(String name, String value) {
        // Replaces any earlier values of the field with a list holding only this one.
        List<String> values = new ArrayList<String>();
        values.add(value);
        fieldValues.put(name, values);
    }

    /**
     * All values of a field, empty when it has none.
     */
    public List<String> getValuesForName(String name) {
        List<String> values = fieldValues.get(name);
        // The empty list given for a missing field is new and is not stored, so adding to it
        // leaves the asset unchanged. For a field that is present, the stored list itself is
        // returned.
        return values == null ? new ArrayList<String>() : values;
    }

    public void setValuesForName(String name, List<String> values) {
        // The list is stored as given, without a copy.
        fieldValues.put(name, values);
    }

    /**
     * The field values by field name.
     */
    public Map<String, List<String>> getFieldValues() {
        // This is the live map, so changes made through it change the asset.
        return fieldValues;
    }
}
