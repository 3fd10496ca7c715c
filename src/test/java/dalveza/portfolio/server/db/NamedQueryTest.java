/*
 * Checks that NamedQuery.hasKey matches exactly: a different case or a trailing space is not
 * found.
 */
package dalveza.portfolio.server.db;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NamedQueryTest {

    @Test
    void hasKeyMatchesOnlyTheExactConstantName() {
        assertTrue(NamedQuery.hasKey("GET_SITE"));
        assertFalse(NamedQuery.hasKey("get_site"));
        assertFalse(NamedQuery.hasKey("GET_SITE "));
    }
}
