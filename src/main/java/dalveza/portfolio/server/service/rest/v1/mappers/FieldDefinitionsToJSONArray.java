package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import java.util.Collection;
import org.codehaus.jettison.json.JSONArray;

/**
 * Answers field definitions as JSON.
 */
public class FieldDefinitionsToJSONArray implements JSONMapper<Collection<FieldDefinition>, JSONArray> {
    @Override
    public JSONArray map(Collection<FieldDefinition> value) {
        throw new UnsupportedOperationException("issue 3");
    }
}
