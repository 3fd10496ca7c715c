package dalveza.portfolio.server.RTI;

import org.codehaus.jettison.json.JSONObject;

/**
 * Analytics events.
 */
public class RTI_Utils {
    public static void sendEventsForUsageSnapshot(JSONObject snapshot) {
        throw new UnsupportedOperationException("issue 7");
    }
}
