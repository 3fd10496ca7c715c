package dalveza.portfolio.session;

import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.UUID;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.CatalogPermissions;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.util.DamEspException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SessionFactory class establishes and tracks sessions for clients.
 * It also caches the permissions in the ACL for each session.
 */
public class SessionFactory
{
    /**
     * SessionType enum represents the different session types available.
     */
    public enum SessionType
    {
        Regular,
        Admin,
        AuthenticatedNonseated,
        NonAuthenticated,
        Anonymous,
        Token;

        /**
         * Test if the specified session type is a type that consumes a seat.
         * @param type The SessionType to test
         * @return boolean indicating if the given type is a seated type
         */
        public static boolean isSeatedType(SessionType type) {
            // Only Regular consumes a seat. A null type yields false.
            boolean isSeatedType = false;

            if (SessionType.Regular.equals(type)) {
                isSeatedType = true;
            }

            return isSeatedType;
        }

    }

    // logger
    private static final Logger log = LoggerFactory.getLogger(SessionFactory.class);

    // singleton instance
    private static final SessionFactory SESSION_FACTORY = new SessionFactory();
    private static final long DEFAULT_SESSION_TIMEOUT;
    static {
        long value;
        try {
            // A missing or non-numeric preference makes parseLong throw NumberFormatException, so
            // the fallback is used. The value is in milliseconds.
            value = Long.parseLong(new PreferencesManager().getDefaultPreference("session.inactivity.timeout"));
        } catch (NumberFormatException nfe) {
            // default to 15 minutes
            value = 60 * 1000 * 15;
        }
        // The fallback 60 * 1000 * 15 equals 900,000 ms. Every new session starts with this
        // timeout, and it is the upper bound for setInactivityTimeout.
        DEFAULT_SESSION_TIMEOUT = value;
    }

    // map<sessionId,Session>, the active running sessions
    private Map<String,Session> activeSessions = new HashMap<String,Session>();

    // map<userNameLowerCase, List<Session>> user sessions, the active running sessions
    private Map<String,List<Session>> userSessions = new HashMap<String,List<Session>>();

    // used for counting how many sessions are using up a seat
    private static AtomicInteger seatCount = new AtomicInteger(0);

    // the constructor must be private for the singleton pattern to work
    private SessionFactory(){}

    /**
     * Gets the singleton instance.
     * @return the singleton instance
     */
    public static SessionFactory getInstance() {
        return SESSION_FACTORY;
    }

    // helper to raise an exception if the arg is invalid
    private void checkUserName(String userName) throws IllegalArgumentException {
        if(null==userName || 0==userName.length()) {
            throw new IllegalArgumentException("userName cannot be null or empty");
        }
    }


    /**
     * Creates a new session.
     * @param user User to create new session for
     * @param password String with the password of the user
     * @param type SessionType with the type of session to create
     * @return String with the sessionId of the new session
     */
    public synchronized String newSession(User user, String password, SessionType type) {
        // A null or empty name throws IllegalArgumentException before any map is touched.
        checkUserName(user.getName());
        String newSessionId = new UUID().toString();
        Session session = new Session(newSessionId, user.getName(), password, type);
        session.setUserUuid(user.getUuid());
        session.setUserDbId(user.getDbId());
        activeSessions.put(newSessionId, session);
        // The seat count must rise here for exactly the types that invalidateSession decrements.
        // Otherwise the count drifts. Only Regular sessions count.
        if (SessionType.isSeatedType(type)) {
            seatCount.incrementAndGet();
        }
        // The key is the lower-cased name, the same value Session stores. All lookups must
        // lower-case first, so "Bob" and "bob" share one list.
        List<Session> uSessions = userSessions.get(user.getName().toLowerCase());
        if (uSessions == null) {
            uSessions = new ArrayList<Session>();
            userSessions.put(session.getUsernameLowerCase(), uSessions);
        }
        uSessions.add(session);
        if (log.isInfoEnabled()) {
            log.info("new session created: userName=" + user.getName());
        }
        return newSessionId;
    }

    /**
     * Get a sessionId for a non-authenticated session
     *
     * @param username The name of the user
     * @return Session ID, or null if not valid
     */
    public synchronized String getNonAuthenticatedSession(String username) {

        // A null or empty name returns null here instead of throwing.
        try {
            checkUserName(username);
        } catch (Exception e) {
            return null;
        }

        String result = null;

        // See if one already exists for this user
        Session session = getExistingSessionOfType(username, SessionType.NonAuthenticated);
        if (session != null) {
            // Update the last activity date
            session.lastActivity = System.currentTimeMillis();
            // Reusing the session counts as activity, which keeps it from expiring.
            result = session.getSessionId();
        } else {
            // The User is built from the name alone, so the session's user uuid and dbId stay
            // null.
            result = newSession(userWithName(username), null, SessionType.NonAuthenticated);
        }

        return result;
    }

    /**
     * Converts the name to a simple User object.
     * @param name String with user's name
     * @return User with the given name
     */
    private static User userWithName(String name) {
        User result = new User();
        result.setName(name);
        return result;
    }

     /**
     * Returns the number of sessions that use a seat.
     * Before doing so it first clears out any timed-out sessions.
     * @return int with the number of seated sessions
     */
    public int getSeatCount() {
        // Expired sessions are purged first, so the returned count reflects only live seated
        // sessions.
        clearExpiredSeats();
        return seatCount.get();
    }

    /**
     * Returns the default session inactivity timeout use by all new sessions.
     * @return Long value containing the current default session inactivity timeout.
     */
    public long getDefaultSessionTimeout() {
        return DEFAULT_SESSION_TIMEOUT;
    }

    /**
     * Invalidates a session
     * @param sessionId String with the sessionId to invalidate
     * @return boolean indicating true if a session was invalidated, otherwise false if there was no session to invalidate
     */
    public synchronized boolean invalidateSession(String sessionId) {
        if(log.isDebugEnabled()) { log.debug("invalidating session"); }
        // remove returns null for an unknown or already removed id. A repeated invalidation
        // therefore changes nothing and never decrements the seat count twice.
        Session session = activeSessions.remove(sessionId);
        if (session != null) {
            if (SessionType.isSeatedType(session.type)) {
                seatCount.decrementAndGet();
            }
            List<Session> uSessions = userSessions.get(session.userNameLowerCase);
            if (uSessions != null) {
                // List removal relies on Session.equals, which compares sessionId only.
                uSessions.remove(session);
            }
        }
        return session != null;
    }

    /**
     * Determines if the session is still valid given its last activity date.
     * Does not check if the sessionId is found in the system.
     */
    private boolean isValid(Session session) {
        boolean result = true;
        // Anonymous and Token sessions never expire through inactivity. Only explicit invalidation
        // removes them.
        switch (session.type) {
            case Anonymous:
            case Token:
                break;
            default:
                // Expiry is strict. With lastActivity 1,000,000 and a 900,000 ms timeout, the
                // session is valid until 1,899,999 and expired at 1,900,000.
                result = (session.lastActivity + session.getInactivityTimeout()) > System.currentTimeMillis();
        }
        return result;
    }

    /**
     * Validates an existing session. It throws an exception if the session does not exist or is invalid.
     * @param sessionId
     * @throws InvalidCredentialsException
     */
    public synchronized void validate(String sessionId) throws InvalidCredentialsException {
        boolean isValid = true;
        Session session = activeSessions.get(sessionId);

        if (session == null) {

            // See if the token is in the db
            session = createTokenSession(sessionId);
            if (session == null) {
                isValid = false;
            } else {
                activeSessions.put(sessionId, session);
            }
        }
        if (isValid) {
            if (!isValid(session)) {
                // An expired session is removed, which releases its seat, before the exception is
                // thrown.
                invalidateSession(sessionId);
                isValid = false;
            }
        }
        if (isValid) {
            // Every successful validation, and so every getSession call, pushes the expiry
            // forward.
            session.lastActivity = System.currentTimeMillis();
        }

        if (!isValid) {
            throw new InvalidCredentialsException("session-id is invalid or expired.");
        }
    }

    /**
     * Checks if the session exists
     * @param sessionId
     * @return
     * @throws InvalidCredentialsException
     */
    private Session getSessionInternal(String sessionId) throws InvalidCredentialsException {
        if(null==sessionId) {
            throw new InvalidCredentialsException("sessionId cannot be null.");
        }

        // Verify that we can use the api
        try {
            // An API token is refused without an API license even when a session for it is cached.
            // A SerialNumberException during the license check is treated as unlicensed.
            if (ImplementationUtils.isApiToken(sessionId) &&
                !LicenseUtils.isLicensedForApi()) {
                throw new InvalidCredentialsException("not licensed for API use");
            }
        } catch (SerialNumberException snex) {
            log.error("Error checking for API license: " + snex);
            throw new InvalidCredentialsException("not licensed for API use");
        }

        return activeSessions.get(sessionId);
    }

    /**
     * Gets a session by its sessionId.
     * @param sessionId String with the sessionId to find
     * @return Session for the given sessionId
     * @throws InvalidCredentialsException if the sessionId is null, invalid, not found or expired
     */
    public synchronized Session getSession(String sessionId) throws InvalidCredentialsException {
        // see if session already exists
        Session session = getSessionInternal(sessionId);
        if (null == session) {
            // See if theres a token to use
            session = createTokenSession(sessionId);
            if (session != null) {
                activeSessions.put(sessionId, session);
            }
        }

        // Throws when the id matched neither a cached session nor a token. On success it also
        // refreshes lastActivity.
        validate(sessionId); // throws InvalidCredentialsException for null-session, invalid-session, or expired-session

        return session;
    }


    /**
     * Returns the user name for the session with the sessionId provided, null
     * if no necessary access rights.
     *
     * @param sessionId String with the sessionId for which to find the user for
     * @returns String containing username, null if not valid
     */
    public String getUserNameForSessionId(String sessionId) {
        try {
            Session session = getSession(sessionId);
            if (null == session) {
                return null;
            }
            return session.userNameLowerCase;
        } catch (InvalidCredentialsException e) {
            return null;
        }
    }

    /**
     * Returns the session corresponding to the userName and type provided, null
     * if not found.
     *
     * @param username String with the username for which to find the user for
     * @returns Session Session for given user, null if not found
     */
    public synchronized Session getExistingSessionOfType(String username, SessionType type) {

        // A null name is looked up as is and normally matches no list, since stored keys come from
        // non-empty names.
        if (null != username) {
            username = username.toLowerCase();
        }

        Session result = null;

        List<Session> uSessions = userSessions.get(username);
        if (uSessions == null) {
            return null;
        }

        // Expired sessions are collected and invalidated after the loop. invalidateSession removes
        // from this same list, and doing it inside the for-each would throw
        // ConcurrentModificationException.
        List<Session> invalidSessions = new ArrayList<Session>();

        // Check each session of that type if they are valid
        for (Session session : uSessions) {
            if (!isValid(session)) {
                invalidSessions.add(session);
                continue;
            }

            if (type.equals(session.type)) {
                result = session;
                // Stopping at the first match means expired sessions later in the list are left
                // for a later lookup or for clearExpiredSeats.
                break;
            }
        }

        for (Session session : invalidSessions) {
            invalidateSession(session.sessionId);
        }

        return result;
    }

    /**
     * Returns true if there is a session for the user of the given type.
     *
     * @param username String with the username for which to find the user for
     * @returns boolean indicating if a valid session of the given type exists
     */
    public synchronized boolean hasSessionOfType(String username, SessionType type) {
        return getExistingSessionOfType(username, type) != null;
    }


    public static Session createAnonymousSession(String sessionId) {
        // The id doubles as the user name. This session is not registered in either map, so the
        // factory cannot find or expire it.
        return new Session(sessionId, sessionId, null, SessionType.Anonymous);
    }

    public static Session createTokenSession(String sessionId) {
        // Ids that are not API tokens return null without a database query.
        if (!ImplementationUtils.isApiToken(sessionId)) {
            return null;
        }

        Session session = null;
        try {
            session = new Session(sessionId, getUsernameForToken(sessionId), null, SessionType.Token);
        } catch (Exception e) {
            log.error("Error creating session: " + e);
        }

        return session;
    }

    /**
     * Get the username for a given token.
     */
    private static String getUsernameForToken(String sessionId)  throws Exception {
        DB db = new DB();
        return db.getUsernameForToken(sessionId);
    }

    /**
     * Invalidates the cached catalog permissions of the sessions of the given users
     * (or of all sessions if users is null) for the given catalogs.
     */
    public void invalidateCatalogDataCache(Set<String> catalogs, Set<String> users) {

        // Names are lower-cased to match the stored session names.
        Set<String> lowerCaseUsers = null;
        if (users != null) {
            lowerCaseUsers = new HashSet<String>();
            for (String user : users) {
                lowerCaseUsers.add(user.toLowerCase());
            }
        }

        List<Session> sessionsToProcess = new ArrayList<Session>();

        // Matching sessions are collected under the factory lock and their caches are cleared
        // after it is released. Each session's invalidation takes that session's own lock, so the
        // two locks are never held together here.
        synchronized (this) {
            Set<Map.Entry<String,Session>> sessions = activeSessions.entrySet();
            for (Map.Entry<String,Session> e : sessions) {


                // A null users set selects every active session.
                if (lowerCaseUsers != null && !lowerCaseUsers.contains(e.getValue().getUsernameLowerCase())) {
                    continue;
                }

                sessionsToProcess.add(e.getValue());
            }

        }

        for (Session session : sessionsToProcess) {

            session.invalidateCatalogPermissionCache(catalogs);

        }
    }

    /**
     * Invalidate all expired sessions, releasing the seats they use.
     */
    private synchronized void clearExpiredSeats() {
        // loop through all sessions
        // to prevent ConcurrentModificationException work from a copy
        Map<String, Session> sessionsCopy = new HashMap<String, Session>(activeSessions);
        for (Session session : sessionsCopy.values()) {
            // check if it is valid
            if (!isValid(session)) {
                invalidateSession(session.getSessionId());
            }
        }
    }

    /**
     * Returns a list of usernames for all users with seated sessions.
     * @return List<String> with usernames
     */
    public synchronized List<String> listUsersWithSeatedSessions() {
        ArrayList<String> result = new ArrayList<String>();

        // iterate over all actives sessions
        Collection<Session> values = activeSessions.values();
        for (Session session : values) {
            // filter out non-seated sessions
            if (SessionType.isSeatedType(session.type)) {
                // A user with several seated sessions appears once per session.
                result.add(session.getUsernameLowerCase());
            }
        }
        return result;
    }


    /**
     * Represents the data for a catalog.
     */
    public static class CatalogData {
        Set<UserPermission> permissions;

        public CatalogData() {
            permissions = new HashSet<UserPermission>();
        }
    }

    /**
     * Session represents a user's current session
     */
    public static class Session
    {
        String sessionId;
        String userNameLowerCase;
        String userUuid;
        Long userDbId;
        String password;
        SessionType type;
        /**
         * Null means not loaded yet. The map is rebuilt on the next permission query.
         */
        Map<String,CatalogData> catalogPermissions = null;
        private long inactivityTimeout;
        int permissionChangeNumber = 0;
        // To be updated when there is activity on the session
        long lastActivity = System.currentTimeMillis();

        /**
         * Session Constructor
         * @param sessionId String with the session ID
         * @param userName String with the user's name
         * @param password String with the password of the user
         * @param type SessionType to create
         */
        Session(String sessionId, String userName, String password, SessionType type) {
            this.sessionId = sessionId;
            // A null user name throws NullPointerException here.
            this.userNameLowerCase = userName.toLowerCase();
            this.password = password;
            this.type = type;
            this.inactivityTimeout = DEFAULT_SESSION_TIMEOUT;
        }

        /**
         * Gets the session's sessionId.
         * @return String with the session ID
         */
        public String getSessionId() {
            return sessionId;
        }

        /**
         * Gets the session's user's user name.
         * @return String with the user name, lowercase
         */
        public String getUsernameLowerCase() {
            return userNameLowerCase;
        }

        /**
         * Gets the session's user's uuid.
         * @return String with user's uuid
         */
        public String getUserUuid() {
            return userUuid;
        }

        /**
         * Sets the session's user's uuid.
         * @param uuid String with user's UUID
         */
        public void setUserUuid(String uuid) {
            this.userUuid = uuid;
        }

        /**
         * Gets the session's user's dbId.
         * @return Long with user's dbId
         */
        public Long getUserDbId() {
            return userDbId;
        }

        /**
         * Sets the session's user's dbId.
         * @param id Long representing the dbId of the user
         */
        public void setUserDbId(Long id) {
            this.userDbId = id;
        }

        /**
         * Gets the session's type
         * @return SessionType representing the session's type
         */
        public SessionType getType() {
            return type;
        }

        /**
         * Gets the session's inactivity timeout, in milliseconds
         * @return Long Identifying the session's inactivity timeout, in milliseconds
         */
        public long getInactivityTimeout() {
            return inactivityTimeout;
        }

        /**
         * Set the session's inactivity timeout period.
         *
         * @param timeout The session's inactivity timeout period, in seconds
         */
        public void setInactivityTimeout(long timeout)
                        throws DamEspException {

            // The input is in seconds. For example, 300 becomes 300,000 ms.
            long timeoutMillis = timeout * 1000;// Convert from seconds to millis

            if (0 >= timeoutMillis) {
                throw new DamEspException(FaultCode.InvalidParameters,
                 "The session timeout must be a positive number.");
            }

            // With the 900,000 ms default, the largest accepted value is 900 seconds.
            if (timeoutMillis > DEFAULT_SESSION_TIMEOUT) {
                throw new DamEspException(FaultCode.InvalidParameters,
                 "The session timeout specified is too large. It cannot exceed the default session timeout.");

            }

            inactivityTimeout = timeoutMillis;
        }

        private synchronized void updatePermissionsMap(Set<CatalogPermissions> perms) {
            Map<String,CatalogData> permMap = new HashMap<String,CatalogData>();

            for (CatalogPermissions cp : perms) {
                CatalogData catalogData = new CatalogData();
                List<UserPermission> enabledPerms = cp.getEnabledPermissions();
                for (UserPermission perm : enabledPerms) {
                    catalogData.permissions.add(perm);
                }
                permMap.put(cp.getCatalogId(), catalogData);
            }

            // The whole map is replaced in one assignment. A map handed out earlier is never
            // modified afterwards.
            catalogPermissions = permMap;
        }

        private synchronized Map<String,CatalogData> ensureCatalogPermissions() throws DamEspException {
            // lazily populate catalogPermissions
            if (null == catalogPermissions) {
                String userName = userNameLowerCase;
                // Permissions are fetched by the lower-cased user name.
                Set<CatalogPermissions> perms = ManagerUtils.getCatalogPermissionsForUser(userName);
                updatePermissionsMap(perms);
            }
            return catalogPermissions;
        }

        /**
         * Invalidate the permission cache for the specified catalogs.
         *
         * @param catalogs List of catalogs to invalidate if they are in the cache, or
         *  null to invalidate the cache entirely
         */
        public synchronized void invalidateCatalogPermissionCache(Set<String> catalogs) {
            // Nothing is cached, so the next query will load fresh data anyway and the change
            // number stays as it is.
            if (catalogPermissions == null) {
                // Nothing to do
                return;
            }

            // See if we need to clear the cache
            boolean doInvalidate = false;
            if (catalogs != null) {
                // Check if there is an intersection between the two sets
                Set<String> cachedCatalogs = catalogPermissions.keySet();
                for (String cat : cachedCatalogs) {
                    if (catalogs.contains(cat)) {
                        doInvalidate = true;
                        break;
                    }
                }
            } else {
                doInvalidate = true;
            }

            if (doInvalidate) {
                // The change number only rises when a cached catalog was actually affected, or
                // when catalogs is null.
                permissionChangeNumber++;
                // Dropping the whole map forces a full reload on the next query, not just of the
                // affected catalogs.
                catalogPermissions = null;
            }
        }

        /**
         * Gets the session's permissions
         * @return Set<CatalogPermissions> representing the session's permissions
         * @throws EspException
         */
        public synchronized Set<CatalogPermissions> getCatalogPermissions() throws EspException {
            ensureCatalogPermissions();
            if (catalogPermissions == null) {
                return null;
            }

            // Callers receive copies, so changes to the returned set or lists do not alter the
            // cache.
            Set<CatalogPermissions> perms = new HashSet<CatalogPermissions>();

            Set<String> keys = catalogPermissions.keySet();
            for (String catalogId : keys) {
                CatalogPermissions permset = new CatalogPermissions();
                permset.setCatalogId(catalogId);
                permset.setEnabledPermissions(new ArrayList<UserPermission>(catalogPermissions.get(catalogId).permissions));
                perms.add(permset);
            }

            return perms;
        }

        /**
         * Returns whether this user has catalog access.
         * @param catalogId
         * @returns boolean indicating if this user has catalog access
         * @throws EspException
         */
        public synchronized boolean hasCatalogAccess(String catalogId) throws EspException {
            ensureCatalogPermissions();
            if (catalogPermissions == null) {
                return false;
            }

            // define the access in terms of the permission
            return (null != catalogPermissions.get(catalogId));
        }

        /**
         * Gets the session's permission change count
         * @return int with the number of times the permission cache was invalidated
         */
        public int getPermissionChangeNumber() {
            return permissionChangeNumber;
        }

        /**
         * Gets if the session is that of an admin user.
         * @return boolean indicating if the user is an admin user.
         */
        public boolean isAdmin() {
            // The match ignores the original case of the name, since the stored name is
            // lower-cased.
            return "administrator".equals(userNameLowerCase);
        }

        public boolean isCatalogAdmin() throws EspException {
            if (isAdmin()) {
                return true;
            }

            HashSet<UserPermission> perms = new HashSet<UserPermission>();
            perms.add(UserPermission.canAdministerCatalog);
            // Any catalog granting canAdministerCatalog is enough.
            return hasPermissionsInAnyCatalog(perms, true);
        }

        /**
         * Gets if the user represented by the the session that has the
         * specified permissions in any catalog.
         *
         * @param permsToCheck The permission to check.
         * @param requireAll True requires all perms; false it's an OR operation
         *
         * @return boolean indicating if this user has the permission.
         */
        public boolean hasPermissionsInAnyCatalog(Set<UserPermission> permsToCheck, boolean requireAll)
                        throws EspException {

            Set<CatalogPermissions> perms = getCatalogPermissions();
            // A user with no catalogs gets false even for an empty permsToCheck.
            if (null == perms || 0 == perms.size()) {
                return false;
            }

            Set<UserPermission> permsFound = new HashSet<UserPermission>();
            for (CatalogPermissions perm : perms) {
                List<UserPermission> userPerms = perm.getEnabledPermissions();
                if (null == userPerms || 0 == userPerms.size()) {
                    continue;
                }

                for (UserPermission userPerm : userPerms) {
                    if (permsToCheck.contains(userPerm)) {
                        permsFound.add(userPerm);
                    }
                }
            }

            // With requireAll the requested permissions may be found spread over different
            // catalogs. If catalog A grants X and catalog B grants Y, asking for {X, Y} returns
            // true here, while hasPermissions(null, {X, Y}) returns false because it needs one
            // catalog holding both.
            if ((requireAll && permsFound.size() == permsToCheck.size()) ||
                (!requireAll && !permsFound.isEmpty())) {
                return true;
            }

            return false;
        }

        /**
         * Private helper method for testing if a catalogData has the permissions
         * specified.
         */
        private boolean hasPermissionsForCatalogData(UserPermission[] perms, CatalogData catalogData) {
            // A missing catalog gives false. An empty perms array gives true for any catalog that
            // is present.
            boolean result = false;
            if (catalogData != null) {
                result = true;
                for (UserPermission perm : perms) {
                    if (!catalogData.permissions.contains(perm)) {
                        result = false;
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Gets the set of permissions for the specified catalog
         * @param catalogId
         * @return Set<UserPermission> of the UserPermissions indicating the permissions enabled for the
         *         specified catalog.
         */
        public Set<UserPermission> getPermissionsForCatalog(String catalogId) throws Exception {
            Set<UserPermission> result = new HashSet<UserPermission>();

            Map<String,CatalogData> permMap = ensureCatalogPermissions();
            CatalogData catalogData = permMap.get(catalogId);

            if (catalogData != null) {
                result.addAll(catalogData.permissions);
            }

            return result;
        }

        /**
         * Gets if the session has the associated permissions to perform operations on the Catalog
         * @param catalogId
         * @param perms
         * @return boolean indicating if the session has all of <code>perms</code> to perform operations on <code>catalogId</code>,
         *         or on any catalog if <code>catalogId</code> is null
         */
        public boolean hasPermissions(String catalogId, UserPermission[] perms) throws EspException {
            boolean result = false;

            // Anonymous sessions never hold permissions and never trigger a permission load.
            if (type != SessionType.Anonymous) {
                Map<String,CatalogData> permMap = ensureCatalogPermissions();

                // A null catalogId passes when any single catalog holds every requested
                // permission.
                if (catalogId == null) {
                    // Check if any of the catalogs have the permissions
                    for(Map.Entry<String,CatalogData> entry: permMap.entrySet()) {

                        result = hasPermissionsForCatalogData(perms, entry.getValue());

                        if (result) {
                            break;
                        }
                    }
                } else {
                    CatalogData catalogData = permMap.get(catalogId);

                    result = hasPermissionsForCatalogData(perms, catalogData);
                }
            }

            return result;
        }

        /**
         * Gets if the session has the associated permission to perform the operation on the Catalog
         * @param catalogId
         * @param perm
         * @return boolean indicating if true if the session has the permission <code>perm</code> to perform the operation on catalog <code>catalogId</code>
         * @throws EspException
         */
        public boolean hasPermission(String catalogId, UserPermission perm) throws EspException {
            return hasPermissions(catalogId, new UserPermission[]{perm});
        }

        /**
         * Gets the list of catalog IDs that the user represented by this session
         * has access to.
         *
         * @return Set<String> with catalog Id's for all the catalog's the session has access to, or
         * null if no permissions are cached.
         */
        public Set<String> listCatalogIds() throws DamEspException {

            Map<String,CatalogData> permMap = ensureCatalogPermissions();
            if (permMap == null) {
                return null;
            }
            // This is the cache map's own key set. After an invalidation the cache is replaced, so
            // this set keeps the old ids.
            Set<String> catalogIds = permMap.keySet();
            return catalogIds;
        }


        /**
         * Equality uses sessionId only, which lets List.remove find a session by its id.
         */
        @Override
        public boolean equals(Object obj) {
            boolean result = false;

            if (this == obj) {
                result = true;
            } else if (obj instanceof Session) {
                Session that = (Session) obj;
                if (sessionId == null) {
                    result = that.sessionId == null;
                } else {
                    result = sessionId.equals(that.sessionId);
                }
            }

            return result;
        }

        @Override
        public int hashCode() {
            // The hash is derived from sessionId alone, matching equals.
            if (sessionId == null) {
                return 0;
            }
            return sessionId.hashCode();
        }

    }

}
