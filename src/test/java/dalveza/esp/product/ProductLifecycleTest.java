/*
 * Checks the whole start and stop of the product in one test. ProductStart must run first, so that
 * the named scheduler exists and holds the usage job's trigger. Only then does the destroyer shut
 * down both the scheduler and the asset processing engine.
 */
package dalveza.esp.product;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.usage.UsageJob;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;

/**
 * The start and the shutdown. The engine is a JVM singleton that cannot be restarted, so this class runs last
 * (junit-platform.properties orders test classes by @Order).
 */
@Order(Integer.MAX_VALUE)
class ProductLifecycleTest {
    @Test
    void startSetsTheSchedulerGoingAndDestroyStopsItAndTheEngine() throws Exception {
        new ProductStart().run();
        // The lookup goes by scheduler name in the JVM-wide Quartz repository, so it finds the
        // instance that ProductStart created.
        Scheduler scheduler = SchedulerRepository.getInstance().lookup("NetPublishScheduler");
        assertTrue(scheduler.isStarted());
        assertNotNull(scheduler.getTrigger(UsageJob.TRIGGER_NAME, null));

        new CoreServiceDestroyer().destroyProduct();
        assertTrue(scheduler.isShutdown());
        // The engine's shutdown flag is read directly, since destroyProduct has no return value to
        // check.
        assertTrue(AssetProcessingEngine.instance().shouldShutdown_);
    }
}
