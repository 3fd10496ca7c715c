/*
 * Turns a usage snapshot into log lines, one for each top-level key of the JSON object.
 */
package dalveza.portfolio.server.RTI;

import java.util.Iterator;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analytics events. The analytics service is not rebuilt: each event that would be sent is
 * written as one line of the application log instead.
 */
public class RTI_Utils {
    private static final Logger log = LoggerFactory.getLogger(RTI_Utils.class);

    /**
     * One event per snapshot key.
     */
    public static void sendEventsForUsageSnapshot(JSONObject snapshot) {
        // keys() gives an untyped iterator, so each key is turned into a String, and opt is used
        // so that reading a value never throws JSONException. The lines come out in the object's
        // key iteration order.
        for (Iterator<?> keys = snapshot.keys(); keys.hasNext();) {
            String key = keys.next().toString();
            log.info("RTI event usage snapshot {}: {}", key, snapshot.opt(key));
        }
    }
}
