/*
 * Parses a search request body into an AssetQuery. The body holds either a single term or a flat
 * list of terms joined by and/or, and the term helper turns each term into an AssetQueryTerm.
 * Every parse problem, from a missing key to an unknown operator name, is caught in one place and
 * answered as InvalidParameters. The search code therefore only receives well-formed queries.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.service.rest.RestUtils;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import java.util.List;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Reads an asset query from JSON: {"galleryId": id, "query": Q}, where Q is one term
 * {"term": {"field": name, "operator": "equals|contains|startsWith|quickFind", "values": [...]}}
 * (a quickFind term searches every field and has no "field") or
 * {"operator": "and|or", "subqueries": [{"term": {...}}, ...]}. Without "query" every asset
 * matches. A missing or malformed query is a RestFault InvalidParameters.
 */
public class JsonObjectToAssetQuery implements JSONMapper<JSONObject, AssetQuery> {
    @Override
    public AssetQuery map(JSONObject value) {
        // A null body is a 400 InvalidParameters, not a NullPointerException.
        if (value == null) {
            throw new RestFault(FaultCode.InvalidParameters, "no query given");
        }
        AssetQuery query = new AssetQuery();
        // galleryId is optional and stays null when it is absent.
        query.setGalleryId(value.optString("galleryId", null));
        try {
            if (value.has("query")) {
                JSONObject json = value.getJSONObject("query");
                if (json.has("term")) {
                    // A single term needs no and/or, so matchAnyTerm is left untouched.
                    query.getTerms().add(term(json.getJSONObject("term")));
                } else {
                    String operator = json.getString("operator");
                    // Only lower-case and/or are accepted; for example, "AND" is rejected as an
                    // invalid query.
                    if (!operator.equals("and") && !operator.equals("or")) {
                        throw new JSONException("operator must be and or or: " + operator);
                    }
                    query.setMatchAnyTerm(operator.equals("or"));
                    JSONArray subqueries = json.getJSONArray("subqueries");
                    for (int i = 0; i < subqueries.length(); i++) {
                        // Subqueries are only one level deep: each element must itself hold a
                        // "term", so a nested and/or group fails on getJSONObject("term").
                        query.getTerms().add(term(subqueries.getJSONObject(i).getJSONObject("term")));
                    }
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from QueryOperator.valueOf on an unknown operator
            // name, so that case also becomes a 400.
            throw new RestFault(FaultCode.InvalidParameters, "invalid query: " + e.getMessage());
        }
        return query;
    }

    private static AssetQueryTerm term(JSONObject json) throws JSONException {
        // Operator names must match the enum constants exactly, including case.
        QueryOperator operator = QueryOperator.valueOf(json.getString("operator"));
        List<String> values = RestUtils.jsonArrayOfStringsToList(json.getJSONArray("values"));
        // A term with an empty values array is refused, so every term carries at least one value.
        if (values.isEmpty()) {
            throw new JSONException("a term needs values");
        }
        // For quickFind, any "field" is ignored and null is stored; for other operators, a missing
        // field throws JSONException and becomes a 400.
        return new AssetQueryTerm(operator == QueryOperator.quickFind ? null : json.getString("field"), operator, values);
    }
}
