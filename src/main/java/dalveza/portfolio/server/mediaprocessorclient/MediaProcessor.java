package dalveza.portfolio.server.mediaprocessorclient;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The built-in media processor. It works in-process with the JDK's ImageIO and Java2D, so at
 * server startup it only needs its work folder.
 */
public class MediaProcessor {
    private static final Logger log = LoggerFactory.getLogger(MediaProcessor.class);

    /**
     * Creates the work folder named by the setting work.folder (default
     * ${java.io.tmpdir}/netpublish-work).
     */
    public static void initializeForServerStartup() throws Exception {
        String folder = new PreferencesManager().getDefaultPreference("work.folder");
        File workFolder = folder == null ? new File(System.getProperty("java.io.tmpdir"), "netpublish-work") : new File(folder);
        if (!workFolder.isDirectory() && !workFolder.mkdirs())
            throw new DamEspException(FaultCode.UnexpectedError, "unable to create work folder " + workFolder);
        log.info("Built-in media processor ready; work folder " + workFolder);
    }
}
