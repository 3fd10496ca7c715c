/*
 * Checks that GetFieldDefinitions lists a catalog's field definitions, with sorted and nested
 * predefined values and the searchable, sortable and extractable flags, and that it raises the
 * right fault codes. The setup builds the catalog once in a reset test database. Both tests only
 * read that data, so their order does not matter.
 */
package dalveza.portfolio.server.implementation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalveza.portfolio.server.db.TestDatabase;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.util.DamEspException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class GetFieldDefinitionsTest {

    @BeforeAll
    static void data() throws Exception {
        TestDatabase.reset();
        // Rows are tied to the catalog by its generated id, while the calls below name the catalog
        // only by its id string "catF".
        long cat = TestDatabase.catalog("catF", "Fields");
        String insert = "INSERT INTO field_definitions (catalog_id, system_name, type, multivalued) VALUES (?, ?, ?, ?)";
        // Six definitions go in but only five come back. The test reads Keywords, Filename, Bit
        // Depth, Thumbnail and Created, so Mac Alias is the one the call leaves out. The flag
        // checks rest on the type codes given here.
        TestDatabase.exec(insert, cat, "Keywords", 1, true);
        TestDatabase.exec(insert, cat, "Filename", 1, false);
        TestDatabase.exec(insert, cat, "Mac Alias", 1, false);
        TestDatabase.exec(insert, cat, "Bit Depth", 2, false);
        TestDatabase.exec(insert, cat, "Thumbnail", 6, false);
        TestDatabase.exec(insert, cat, "Created", 5, false);
        // The values go in as beta, Alpha, gamma, and the test expects Alpha, beta, gamma, so the
        // call sorts them rather than keeping insertion order.
        for (String v : new String[] { "beta", "Alpha", "gamma" }) {
            TestDatabase.exec("INSERT INTO predefined_values SELECT id, ? FROM field_definitions WHERE system_name = 'Keywords'", v);
        }
        TestDatabase.exec("INSERT INTO nested_values (field_definition_id, value) SELECT id, 'Places' FROM field_definitions WHERE system_name = 'Keywords'");
        TestDatabase.exec("INSERT INTO nested_values (field_definition_id, parent_id, value) SELECT field_definition_id, id, 'Paris' FROM nested_values");
    }

    /**
     * Indexes the result by system name so the assertions do not depend on the order the call
     * returns. If two definitions share a name, the last one wins.
     */
    private static Map<String, FieldDefinition> byName(Collection<FieldDefinition> defs) {
        Map<String, FieldDefinition> result = new HashMap<String, FieldDefinition>();
        defs.forEach(f -> result.put(f.getSystemName(), f));
        return result;
    }

    @Test
    void definitionsWithPredefinedValuesAndSearchRules() throws Exception {
        Map<String, FieldDefinition> defs = byName(new GetFieldDefinitions(ImplementationUtils.SKELETON_KEY, "catF", null, true).invoke());
        assertEquals(5, defs.size());
        FieldDefinition keywords = defs.get("Keywords");
        assertEquals(List.of("Alpha", "beta", "gamma"), keywords.getPredefinedValues());
        assertEquals("Paris", keywords.getNestedPredefinedValues().get(0).children.get(0).value);
        assertTrue(keywords.isSearchable());
        assertFalse(keywords.isSortable());
        assertTrue(defs.get("Filename").isSortable());
        assertFalse(defs.get("Thumbnail").isSearchable());
        assertTrue(defs.get("Created").isSearchable());
        assertFalse(defs.get("Created").isSortable());
        assertFalse(defs.get("Bit Depth").isExtractable());

        // The name filter returns just Filename. Passing false for the last argument leaves
        // predefined values null rather than empty.
        Collection<FieldDefinition> filtered = new GetFieldDefinitions(ImplementationUtils.SKELETON_KEY, "catF", new String[] { "Filename" }, false).invoke();
        assertEquals(1, filtered.size());
        assertEquals(null, filtered.iterator().next().getPredefinedValues());
    }

    @Test
    void unknownCatalogAndBadSessionAreFaults() {
        assertFault(FaultCode.ItemNotFound, () -> new GetFieldDefinitions(ImplementationUtils.SKELETON_KEY, "nope", null, false).invoke());
        assertFault(FaultCode.InvalidCredentials, () -> new GetFieldDefinitions("not-a-session", "catF", null, false).invoke());
    }

    /**
     * Passes only when the call throws DamEspException with the given code. Any other throwable is
     * wrapped in an AssertionError with the cause kept. The return inside the catch means the
     * final throw is reached only when the call completes normally.
     */
    static void assertFault(FaultCode code, Executable call) {
        try {
            call.execute();
        } catch (DamEspException e) {
            assertEquals(code, e.getFaultCode());
            return;
        } catch (Throwable t) {
            throw new AssertionError("expected " + code + ", got " + t, t);
        }
        throw new AssertionError("expected " + code);
    }
}
