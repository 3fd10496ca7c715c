/*
 * Runs as an hourly Quartz job but builds a usage snapshot at most once per 24 hours unless
 * forced. It gates on a "last usage snapshot" timestamp kept as a DB server property and stores
 * the new time before any work. It then gathers JSON sections from UsageSnapshotUtils and writes
 * each to UsageLog. When asked, it also sends RTI events and the customer usage report. Building
 * the snapshot and writing it to the log each clear the DB handle when done.
 */
package dalveza.portfolio.server.usage;

import dalveza.portfolio.server.RTI.RTI_Utils;
import dalveza.portfolio.server.db.DB;

import java.util.Iterator;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(UsageJob.class);

    public static final String JOB_NAME = "Usage Job";
    public static final String TRIGGER_NAME = "UsageJob Trigger";

    /**
     * A null scheduler throws, but a scheduling error is only logged, so the caller carries on
     * without the job.
     */
    public static void addJob(Scheduler scheduler) {
        if (scheduler == null) {
            throw new IllegalArgumentException("Scheduler param cannot be null.");
        }

        JobDetail jobDetail = new JobDetail(JOB_NAME, null, UsageJob.class);
        // The trigger fires hourly, and the 24-hour gate in doExecute makes most firings return at
        // once.
        Trigger trigger = TriggerUtils.makeHourlyTrigger( TRIGGER_NAME );

        try {
            scheduler.scheduleJob(jobDetail, trigger);
        } catch (SchedulerException e) {
            log.error("Could not schedule the UsageJob job", e);
        }
        log.debug("Scheduled automatic UsageJob job.");
    }

    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Scheduled runs always send events and never bypass the daily gate.
        doExecute(true, false);
    }

    /**
     * force skips the 24-hour check, and sendRTIEvent controls both the RTI events and the
     * customer report.
     */
    public void doExecute(boolean sendRTIEvent, boolean force) {

        // only run this snapshot once a day
        String kLastUsageSnapshot = "last usage snapshot";
        long now = System.currentTimeMillis();
        if (!force) {
            long lastUsage = 0;
            try {
                String sLastUsage = new DB().getServerProperty(kLastUsageSnapshot);
                if (sLastUsage != null) {
                    // A missing or unreadable value leaves lastUsage at 0, so the snapshot runs.
                    lastUsage = Long.valueOf(sLastUsage);
                }
            } catch (Exception e) {
                log.error("unable to retrieve last usage timestamp", e);
            }

            // 24*60*60*1000 is 86,400,000 ms, which fits in an int. With a last run at 1,000,000,
            // the job returns until now reaches 87,400,000.
            if (now < lastUsage + 24 * 60 * 60 * 1000) {
                return;
            }
        }

        // set the timestamp regardless of success
        try {
            // Written before the snapshot, so a run that fails afterwards still pushes the next
            // run a day out. Forced runs reset the timer too.
            new DB().setServerProperty(kLastUsageSnapshot, String.valueOf(now));
        } catch (Exception e) {
            log.error("unable to set usage snapshot timestamp", e);
        }

        JSONObject snapshot = getUsageSnapshot();

        writeUsageSnapshotToLog(snapshot);

        if (sendRTIEvent) {
            RTI_Utils.sendEventsForUsageSnapshot(snapshot);
			// The customer report shares the sendRTIEvent flag, so a run with sendRTIEvent false
			// neither sends RTI events nor the customer report.
			CustomerUsageReporter.reportCustomerUsage();
        }
    }

    public JSONObject getUsageSnapshot() {

        JSONObject snapshot = new JSONObject();

        // A JSONException stops the later sections from being added, while the sections already
        // put stay in the snapshot.
        try {

            snapshot.putOpt("JVM_PROPERTIES", UsageSnapshotUtils.getJvmProperties());
            snapshot.putOpt("SERVER_PROPERTIES", UsageSnapshotUtils.getServerProperties());
            snapshot.putOpt("CATALOGS", UsageSnapshotUtils.getCatalogsInfo());
            snapshot.putOpt("DISK_INFO", UsageSnapshotUtils.getDiskInfo());
            snapshot.putOpt("MEDIA_ENGINES", UsageSnapshotUtils.getMediaEngines());
            snapshot.putOpt("LDAP_CONFIG", UsageSnapshotUtils.getLdapConfig());
            snapshot.putOpt("TOP_EXTENSIONS", UsageSnapshotUtils.getTopExtensions());
            snapshot.putOpt("USER_INFO", UsageSnapshotUtils.getUserInfo());
            snapshot.putOpt("PORTS_CONFIG", UsageSnapshotUtils.getPortsConfig());
            snapshot.putOpt("EMAIL_CONFIG", UsageSnapshotUtils.getEmailConfig());
            snapshot.putOpt("BACKUP_CONFIG", UsageSnapshotUtils.getBackupConfig());
            snapshot.putOpt("SERVER_SCRIPT_INFO", UsageSnapshotUtils.getServerScriptInfo());

        } catch (JSONException e) {
            log.error("Could not make JSON from usage snapshot", e);
        } finally {
            // Runs whether or not building the snapshot failed.
            DB.clearHandle();
        }

        return snapshot;
    }


    /**
     * Lists the snapshot keys whose values are JSON arrays. These must match the section names
     * used in getUsageSnapshot, because optJSONArray and optJSONObject return null for a value of
     * the other type.
     */
    private static boolean isArray(String key) {
        switch (key) {
            case "CATALOGS":
            case "DISK_INFO":
            case "MEDIA_ENGINES":
            case "LDAP_CONFIG":
            case "TOP_EXTENSIONS":
            case "SERVER_SCRIPT_INFO":
                return true;
            default:
                return false;
        }
    }

    void writeUsageSnapshotToLog(JSONObject snapshot) {
        try {
            Iterator<String> keys = snapshot.keys();
            // Key iteration order is not fixed, so sections may reach the log in any order.
            keys.forEachRemaining((key) -> {
                if (isArray(key)) {
                    UsageLog.log(key, snapshot.optJSONArray(key));
                } else {
                    UsageLog.log(key, snapshot.optJSONObject(key));
                }
            });
        } finally {
            DB.clearHandle();
        }

    }
}
