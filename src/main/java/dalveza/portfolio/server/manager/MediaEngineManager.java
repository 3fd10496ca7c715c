/*
 * Adds up the capacity values of the media engines listed in the database, reporting -1 instead of
 * throwing.
 */
package dalveza.portfolio.server.manager;

import dalveza.portfolio.server.db.DB;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The media engines registered with the server.
 */
public class MediaEngineManager {
    private static final Logger log = LoggerFactory.getLogger(MediaEngineManager.class);

    /**
     * The sum of the registered engines' capacities, or -1 when none is registered or the
     * registry can't be read.
     */
    public static int getTotalCapacity() {
        try {
            List<Map<String, Object>> engines = new DB().listMediaEngines();
            if (engines.isEmpty()) {
                return -1;
            }
            int capacity = 0;
            for (Map<String, Object> engine : engines) {
                // Each engine map must hold an Integer under capacity. A missing value or another
                // type throws, and the catch turns that into -1 for the whole total.
                capacity += (Integer) engine.get("capacity");
            }
            return capacity;
        } catch (Exception e) {
            log.error("unable to read the media engines", e);
            return -1;
        } finally {
            DB.clearHandle();
        }
    }
}
