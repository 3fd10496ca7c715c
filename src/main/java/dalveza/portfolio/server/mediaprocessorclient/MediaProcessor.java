/*
 * Prepares the in-process media processor at startup by making sure its work folder exists. A
 * folder that can't be created stops startup with a DamEspException.
 */
package dalveza.portfolio.server.mediaprocessorclient;

import dalveza.portfolio.server.async.QueueItems;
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
     * Creates the work folder (setting work.folder).
     */
    public static void initializeForServerStartup() throws Exception {
        File workFolder = QueueItems.workFolder();
        // isDirectory is tested first because mkdirs returns false for a folder that already
        // exists.
        if (!workFolder.isDirectory() && !workFolder.mkdirs())
            throw new DamEspException(FaultCode.UnexpectedError, "unable to create work folder " + workFolder);
        log.info("Built-in media processor ready; work folder " + workFolder);
    }
}
