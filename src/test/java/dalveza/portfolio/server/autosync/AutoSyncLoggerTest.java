/*
 * Checks that an AutoSyncLogger's log categories are turned on per watch folder through system
 * properties named log.watchFolder.<category>.
 */
package dalveza.portfolio.server.autosync;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AutoSyncLoggerTest {

    /**
     * Clears both properties after each test so that loggers made later in the JVM do not see
     * them.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty("log.watchFolder.basic");
        System.clearProperty("log.watchFolder.data");
    }

    @Test
    void logsOnlyTheCategoriesTurnedOnForTheFolder() {
        System.setProperty("log.watchFolder.basic", "wf1, wf2");
        AutoSyncLogger wf1 = new AutoSyncLogger("wf1", "/watch/in");

        assertTrue(wf1.isEnabled(AutoSyncLogger.kLog_basic));
        assertFalse(wf1.isEnabled(AutoSyncLogger.kLog_data));
        // A mask of several categories is enabled when any one of them is: here basic is on and
        // data is off.
        assertTrue(wf1.isEnabled(AutoSyncLogger.kLog_basic | AutoSyncLogger.kLog_data));
        assertFalse(new AutoSyncLogger("wf3", "/watch/other").isEnabled(AutoSyncLogger.kLog_basic));

        // The value * turns a category on for every folder, even one listed nowhere.
        System.setProperty("log.watchFolder.data", "*");
        assertTrue(new AutoSyncLogger("wf3", "/watch/other").isEnabled(AutoSyncLogger.kLog_data));
    }
}
