/*
 * Wraps a collection of strings in a JSON array, in the collection's iteration order, for
 * endpoints that answer plain lists.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import java.util.Collection;
import org.codehaus.jettison.json.JSONArray;

/**
 * Answers strings as a JSON array.
 */
public class StringCollectionToJSONArray implements JSONMapper<Collection<String>, JSONArray> {
    @Override
    public JSONArray map(Collection<String> value) {
        return new JSONArray(value);
    }
}
