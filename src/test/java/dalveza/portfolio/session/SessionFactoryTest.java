/*
 * Checks the singleton SessionFactory: session creation and expiry, seat counting,
 * non-authenticated session reuse, cached catalog permissions and their invalidation, and refusal
 * of API token sessions. All tests share the one factory instance and the users and grants made
 * once in setup. Seat checks are therefore measured against a count read at the start, not against
 * zero.
 */
package dalveza.portfolio.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.db.TestDatabase;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.session.SessionFactory.SessionType;

import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SessionFactoryTest {
    private final SessionFactory factory = SessionFactory.getInstance();

    @BeforeAll
    static void data() throws Exception {
        TestDatabase.reset();
        TestDatabase.catalog("cat1", "One");
        TestDatabase.catalog("cat2", "Two");
        TestDatabase.user("alice", "pw", null);
        // This user has no password and an API token instead. The last test uses that token as a
        // session id.
        TestDatabase.user("bot", null, "apitoken-123");
        TestDatabase.grant("alice", "cat1", "canViewAssets");
    }

    private static User user(String name) {
        User user = new User();
        user.setName(name);
        return user;
    }

    @Test
    void sessionsAreValidatedExpiredAndCountSeats() throws Exception {
        // Other tests may hold sessions in the shared factory, so seat counts are measured from
        // this baseline.
        int seats = factory.getSeatCount();
        String regular = factory.newSession(user("Alice"), "pw", SessionType.Regular);
        String nonAuth = factory.getNonAuthenticatedSession("alice");
        // User names are matched without case: "ALICE" gets the same non-authenticated session,
        // and the session created for "Alice" reports "alice".
        assertEquals(nonAuth, factory.getNonAuthenticatedSession("ALICE"));
        assertEquals(seats + 1, factory.getSeatCount());
        assertEquals("alice", factory.getUserNameForSessionId(regular));

        // Sleeping 1100 ms outlasts the inactivity timeout of 1, so validating this session
        // afterwards throws.
        factory.getSession(regular).setInactivityTimeout(1);
        Thread.sleep(1100);
        assertThrows(InvalidCredentialsException.class, () -> factory.validate(regular));
        // The count returns to the baseline once the regular session expires, while the
        // non-authenticated session still exists. So only the regular session held a seat.
        assertEquals(seats, factory.getSeatCount());
        assertThrows(InvalidCredentialsException.class, () -> factory.validate("no-such-session"));
        // True only on the first call. Invalidating an id that is already gone returns false.
        assertTrue(factory.invalidateSession(nonAuth));
        assertFalse(factory.invalidateSession(nonAuth));
    }

    @Test
    void catalogPermissionsAreCachedUntilInvalidated() throws Exception {
        SessionFactory.Session session = factory.getSession(factory.newSession(user("alice"), "pw", SessionType.Admin));
        assertTrue(session.hasCatalogAccess("cat1"));
        assertFalse(session.hasCatalogAccess("cat2"));

        // The new grant is not seen at first because permissions are cached in the session.
        // Invalidating with only cat2 still shows nothing new, while invalidating with cat1 and
        // user "ALICE" reloads it and raises the change number to 1.
        TestDatabase.grant("alice", "cat2", "canDownloadAssets");
        assertFalse(session.hasCatalogAccess("cat2"));
        factory.invalidateCatalogDataCache(Set.of("cat2"), Set.of("ALICE"));
        assertFalse(session.hasCatalogAccess("cat2"));
        factory.invalidateCatalogDataCache(Set.of("cat1"), Set.of("ALICE"));
        assertTrue(session.hasCatalogAccess("cat2"));
        assertEquals(1, session.getPermissionChangeNumber());
    }

    @Test
    void apiTokenSessionsAreRefusedWithoutApiLicence() {
        // Both a known token and an unknown one give InvalidCredentials, so the caller cannot tell
        // whether a token exists.
        assertThrows(InvalidCredentialsException.class, () -> factory.getSession("apitoken-123"));
        assertThrows(InvalidCredentialsException.class, () -> factory.getSession("apitoken-unknown"));
    }
}
