package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import org.codehaus.jettison.json.JSONArray;

/**
 * Answers job statuses as JSON.
 */
public class JobStatusArrayToJSONArray implements JSONMapper<Object, JSONArray> {
    @Override
    public JSONArray map(Object value) {
        throw new UnsupportedOperationException("issue 6");
    }
}
