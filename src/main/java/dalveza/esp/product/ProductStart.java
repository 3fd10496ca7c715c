package dalveza.esp.product;

import dalveza.portfolio.server.db.DB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The product start, run by the lifecycle servlet when the web application loads: creates the
 * server's parts and sets them going.
 */
public class ProductStart implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ProductStart.class);

    @Override
    public void run() {
        log.info("Starting product");
        try {
            DB.applySchema();
        } catch (Exception e) {
            throw new IllegalStateException("unable to start the product", e);
        }
    }
}
