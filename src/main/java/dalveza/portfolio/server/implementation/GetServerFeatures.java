/*
 * Reports the fixed list of feature names to any caller with a valid session. No catalog is
 * involved, so the session check gets null for the catalog.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * The names of the features this server offers.
 */
public class GetServerFeatures implements Invocable<Set<String>> {
    static final String[] FEATURES = { "assetSearch", "completionTerms", "thumbnails", "previews", "tiles", "assetContent",
            "originals", "derivatives", "asyncJobs", "video", "fieldDefinitions", "netPublishLogin" };

    String sessionId;

    public GetServerFeatures(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public Set<String> invoke() throws DamEspException {
        ImplementationUtils.checkSessionId(sessionId, null);
        // A fresh TreeSet is built on each call, so callers get the names in alphabetical order
        // and any changes they make never reach FEATURES.
        return new TreeSet<String>(Arrays.asList(FEATURES));
    }
}
