/*
 * Runs the server's start-up steps in a fixed order: the database schema is applied first, then
 * the asset-processing engine is initialized, then the Quartz event handler starts.
 */
package dalveza.esp.product;

import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.trigger.event.QuartzEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The product start, run by the lifecycle servlet when the web application loads: creates the
 * server's parts and sets them going (the database schema, the asset-processing engine, the
 * scheduler with the usage job; Elasticsearch is reached at its first request).
 */
public class ProductStart implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ProductStart.class);

    @Override
    public void run() {
        log.info("Starting product");
        try {
            DB.applySchema();
            AssetProcessingEngine.initialize();
            QuartzEventHandler.start();
        } catch (Exception e) {
            // run cannot declare checked exceptions, so any failure is rethrown unchecked with its
            // cause kept, and the steps after the failing one never run.
            throw new IllegalStateException("unable to start the product", e);
        }
    }
}
