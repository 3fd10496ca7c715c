/*
 * Shuts the product down by stopping its background subsystems one at a time, in a fixed order,
 * and logs each step just before it runs. No step has its own try/catch, so an exception from any
 * call skips every later step and passes to the caller. After the last step the thread sleeps for
 * two seconds before it logs that the sequence is complete.
 */
package dalveza.esp.product;

import dalveza.esp.core.servlet.CoreServiceLifecycleServlet;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.autosync.WatchFolderManager;
import dalveza.portfolio.server.directoryservices.DirectoryServicesScheduler;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.NetPublishServerManager;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.server.scripting.ScriptManager;
import dalveza.portfolio.server.trigger.event.QuartzEventHandler;
import dalveza.portfolio.server.vault.VaultFolderTree;
import dalveza.portfolio.util.NativeAgentManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreServiceDestroyer implements CoreServiceLifecycleServlet.CoreServiceDestroyerIF {
    private static final Logger log = LoggerFactory.getLogger(CoreServiceDestroyer.class);

    @Override
    public void destroyProduct() throws Exception {
        log.info("Starting shutdown sequence");

        log.info("  WatchFolderManager.signalProcessorsToStop");
        WatchFolderManager.instance().signalProcessorsToStop();

        log.info("  ScriptManager.shutdown");
        ScriptManager.shutdown();

        log.info("  DirectoryServicesScheduler.shutdown");
        DirectoryServicesScheduler.shutdown();

        log.info("  NetPublishServerManager.shutdown");
        NetPublishServerManager.shutdown();
        log.info("  SiteManager.shutdown");
        SiteManager.shutdown();

        log.info("  VaultFolderTree.stopTreePersistor");
        VaultFolderTree.stopTreePersistor();

        log.info("  GlobalSettingsManager.shutdownWorkFolderCheckerThread");
        GlobalSettingsManager.shutdownWorkFolderCheckerThread();

        log.info("  AssetProcessingEngine.stop");
        // Sets the engine's shutdown flag, drops its pending retries and interrupts its worker and
        // watcher threads, but does not wait for them to end.
        AssetProcessingEngine.instance().stop();

        log.info("  NativeAgentManager.destroy");
        NativeAgentManager.getInstance().destroy();

        log.info("  QuartzEventHandler.shutdown");
        QuartzEventHandler.shutdown();

        log.info("  Cache.deactivate");
        Cache.deactivate();

        log.info("  ElasticSearchServer.shutdownRecentlyAddedAssetsManager");
        ElasticSearchServer.shutdownRecentlyAddedAssetsManager();

        log.info("  ImplementationUtils.shutdownIgnoreListManager");
        ImplementationUtils.shutdownIgnoreListManager();

        // give background processsors a chance to shut down
        Thread.sleep(2000);

        // Logged only when every step above returned normally.
        log.info("Shutdown sequence complete");
    }
}
