/*
 * Builds the JSON description of a set of fields: one object per FieldDefinition, in the
 * collection's order, with its names, type and capability flags. The optional value lists are
 * added only when present. The recursive nested helper walks the tree of nested predefined values
 * depth first, so a hierarchy of any depth keeps its shape.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;

import java.util.Collection;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Answers field definitions as JSON; nested predefined values become nestedPredefinedValues of
 * {value, children} objects.
 */
public class FieldDefinitionsToJSONArray implements JSONMapper<Collection<FieldDefinition>, JSONArray> {
    @Override
    public JSONArray map(Collection<FieldDefinition> value) {
        JSONArray result = new JSONArray();
        try {
            for (FieldDefinition f : value) {
                JSONObject json = new JSONObject();
                json.put("systemName", f.getSystemName());
                json.put("localizedNames", f.getLocalizedNames());
                json.put("type", f.getType());
                json.put("multivalued", f.isMultivalued());
                json.put("searchable", f.isSearchable());
                json.put("sortable", f.isSortable());
                json.put("extractable", f.isExtractable());
                // When a field has no such list, the key is left out rather than written as null,
                // so clients must test whether the key is present.
                if (f.getPredefinedValues() != null) {
                    json.put("predefinedValues", f.getPredefinedValues());
                }
                if (f.getNestedPredefinedValues() != null) {
                    json.put("nestedPredefinedValues", nested(f.getNestedPredefinedValues()));
                }
                result.put(json);
            }
        } catch (JSONException e) {
            // Any failure aborts the whole array: the partial result is discarded and the client
            // gets a 500 UnexpectedError.
            throw new RestFault(FaultCode.UnexpectedError, "unable to answer field definitions: " + e.getMessage());
        }
        return result;
    }

    /**
     * Each value's children go through the same call, so the recursion ends at a value with an
     * empty children list, written as []. Because children is iterated directly, it must not be
     * null.
     */
    private static JSONArray nested(List<FieldDefinition.NestedValue> values) throws JSONException {
        JSONArray result = new JSONArray();
        for (FieldDefinition.NestedValue v : values) {
            result.put(new JSONObject().put("value", v.value).put("children", nested(v.children)));
        }
        return result;
    }
}
