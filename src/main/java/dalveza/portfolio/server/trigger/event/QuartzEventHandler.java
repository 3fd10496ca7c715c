/*
 * Owns the one Quartz scheduler, held in a static field. start builds it from inline properties,
 * starts it and then registers the usage job; shutdown stops it. Both methods are synchronized on
 * the class, so a shutdown cannot interleave with a start that is halfway through. With two pool
 * threads, at most two jobs run at the same time.
 */
package dalveza.portfolio.server.trigger.event;

import dalveza.portfolio.server.usage.UsageJob;

import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Quartz scheduler of the server (two threads, jobs kept in memory): the product start
 * starts it with the usage job, and the shutdown sequence stops it.
 */
public class QuartzEventHandler {
    private static final Logger log = LoggerFactory.getLogger(QuartzEventHandler.class);

    /**
     * Null until start runs, so a shutdown before any start does nothing.
     */
    private static Scheduler scheduler;

    /**
     * Starts the scheduler and schedules the hourly usage job.
     */
    public static synchronized void start() throws SchedulerException {
        Properties config = new Properties();
        config.setProperty("org.quartz.scheduler.instanceName", "NetPublishScheduler");
        // Keeps Quartz from checking for updates over the network at startup.
        config.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
        config.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
        config.setProperty("org.quartz.threadPool.threadCount", "2");
        // RAMJobStore keeps schedules only in memory, so nothing survives a restart and the usage
        // job is registered again on each start.
        config.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        scheduler = new StdSchedulerFactory(config).getScheduler();
        scheduler.start();
        UsageJob.addJob(scheduler);
    }

    /**
     * Stops the scheduler, waiting for a running job to finish.
     */
    public static synchronized void shutdown() {
        if (scheduler != null) {
            try {
                // true makes the call wait until running jobs have finished before it returns.
                scheduler.shutdown(true);
            } catch (SchedulerException e) {
                log.error("Unable to shut down the scheduler", e);
            }
        }
    }
}
