/*
 * Records audit events about catalog assets and quickfind searches as JSON documents sent to
 * ElasticSearchServer, and removes old asset deletion events. Single-asset recorders wrap their
 * asset in a one-entry map and share the bulk path, which splits the map into batches and sends
 * one event per batch. Failures from ElasticSearchServer.addLogEvent are logged and swallowed, so
 * recording never throws to callers. Reaping reads a retention period from preferences and falls
 * back to a default.
 */
package dalveza.portfolio.server.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.util.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Audit {
	private final static Logger log = LoggerFactory.getLogger(Audit.class);

	/**
	 * With a batch size of 1, each asset in a bulk call is sent as its own event.
	 */
	private static final int BATCH_SIZE = 1;

	private static final int DEFAULT_DELETION_EVENT_RETENTION_DAYS = 365;

	public static void recordAssetCataloged(String catalogId, String assetId, String filename, String username) {
		sendAuditEventToElasticSearch("audit,asset,cataloged", catalogId, assetId, filename, username);
	}
	
	public static void recordAssetsDeleted(String catalogId, Map<String, String> assetIdsToFilenames, String username) {
		// Null usernames become "AutoSync" here, so deletion events always carry a username,
		// unlike other events where a null username is just omitted.
		if (username == null) username = "AutoSync";
		sendAuditEventToElasticSearchBulk("audit,asset,deleted", catalogId, assetIdsToFilenames, username);
	}

	static int getAssetDeletionRetentionDays() {
		// Default to it, but get overriden by preference if there is one.
		int days = DEFAULT_DELETION_EVENT_RETENTION_DAYS;
		// Starting at -1 means a value that fails to parse falls through the check below and keeps
		// the default; for example "abc" logs an error and gives 365, while "30" gives 30.
		Integer daysFromPreferences = -1;
		PreferencesManager preferenceManager = new PreferencesManager();
		String daysString = preferenceManager.getDefaultPreference("asset.audit.deleted.event.retention.days");
		if (daysString != null) {
			try {
				daysFromPreferences = Integer.valueOf(daysString);
			} catch (NumberFormatException e) {
				log.error("Got bad value " + daysString + " from preferences for asset deletion retention days, defaulting to " + DEFAULT_DELETION_EVENT_RETENTION_DAYS);
			}

			// Negative values are ignored, but zero is accepted and makes reaping remove every
			// event older than now.
			if (daysFromPreferences >= 0) days = daysFromPreferences;
		}

		log.debug("Will remove asset deletion events older than " + days + " days.");
		return days;
	}

	public static void reapAssetDeletionEvents() {
		int numDays = getAssetDeletionRetentionDays();
		reapAssetDeletionEvents(numDays);
	}

	public static void reapAssetDeletionEvents(int olderThanDays) {
		if (olderThanDays < 0) throw new IllegalArgumentException("olderThanDays cannot be negative");

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Subtracting the days gives the cutoff; 365 moves the date back 365 days from now.
		cal.add(Calendar.DAY_OF_MONTH, olderThanDays * -1);
		Date then = cal.getTime();
		// The cutoff is formatted in GMT with an offset so the timestamp string does not depend on
		// the server's time zone.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		String timestamp = formatter.format(then);

		log.debug("Removing asset deletion events prior to " + timestamp);

		ElasticSearchServer.removeLogEvents("audit,asset,deleted", null, timestamp);
	}

	public static void recordAssetDownloaded(String catalogId, String assetId, String filename, String username) {
		sendAuditEventToElasticSearch("audit,asset,downloaded", catalogId, assetId, filename, username);
	}

	public static void recordAssetPreviewed(String catalogId, String assetId, String filename, String username) {
		sendAuditEventToElasticSearch("audit,asset,previewed", catalogId, assetId, filename, username);
	}

	public static void recordAssetFieldValuesChanged(String catalogId, String assetId, String filename, String username) {
		sendAuditEventToElasticSearch("audit,asset,updatedFieldValues", catalogId, assetId, filename, username);
	}

	/**
	 * Builds the common event fields without a username; only the quickfind recorder uses it.
	 */
	private static ObjectNode makeEvent(String eventType, String catalogId) {
		ObjectNode json = new ObjectMapper().createObjectNode();

		json.put("catalog_id", catalogId);
		json.put("type", eventType);
		json.put("timestamp", getDateStringForUsageEvent());

		return json;
	}

	public static void recordQuickfindSearchValues(String catalogId, Collection<String> values, boolean isNetpublish) {
		ObjectNode json = makeEvent((isNetpublish ? "netpublish,quickfind,search_term" : "audit,quickfind,search_term"), catalogId);
		// The same JSON object is reused: each value overwrites search_term and is sent as a
		// separate event. A null value throws NullPointerException here and skips the values after
		// it.
		values.forEach((value) -> {
			value = value.replace("\"", "");
			json.put("search_term", value);
			addLogEvent(json);
		});
	}

	private static void sendAuditEventToElasticSearch(String eventType, String catalogId, String assetId, String filename, String username) {
		Map<String, String> assetIdsToFilenames = new HashMap<>();
		assetIdsToFilenames.put(assetId, filename);

		sendAuditEventToElasticSearchBulk(eventType, catalogId, assetIdsToFilenames, username);
	}

	private static void sendAuditEventToElasticSearchBulk(String eventType, String catalogId, Map<String, String> assetIdsToFilenames, String username) {
		ObjectNode json = new ObjectMapper().createObjectNode();

		json.put("catalog_id", catalogId);
		json.put("type", eventType);
		json.put("timestamp", getDateStringForUsageEvent());

		if (username != null) {
			json.put("username", username);
		}

		// The array is attached to the event once; later batches refill this same array.
		ArrayNode assetsArray = new ObjectMapper().createArrayNode();
		json.set("assets", assetsArray);

		List<Map<String, String>> batches = partitionMap(assetIdsToFilenames, BATCH_SIZE);
		for (Map<String, String> batch : batches) {
			// Clearing the attached array ensures each sent event lists only the current batch's
			// assets.
			assetsArray.removeAll(); // this removes the assets from the json object too
			// Each batch gets a fresh timestamp rather than the one set when the event was built.
			json.put("timestamp", getDateStringForUsageEvent());

			for (String assetId : batch.keySet()) {
				String filename = batch.get(assetId);

				ObjectNode jsonAsset = new ObjectMapper().createObjectNode();
				jsonAsset.put("asset_id", assetId);
				jsonAsset.put("filename", filename);
				assetsArray.add(jsonAsset);
			}

			addLogEvent(json);
		}
	}

	private static void addLogEvent(ObjectNode json) {
		try {
			ElasticSearchServer.addLogEvent(json);
		} catch (Exception exc) {
			log.error("Exception logging event", exc);
		}
	}

	static String getDateStringForUsageEvent() {
		return DateUtils.dateWithMillisecondsToString(new Date(), false);
	}

	/*
	 * Splits the map into batches of at most batchSize entries each.
	 */
	static List<Map<String, String>> partitionMap(Map<String, String> originalMap, int batchSize) {
		// For 5 entries and batch size 2, ceil(2.5) gives 3 batches; an empty map gives 0 batches,
		// so the bulk sender sends nothing.
		int numBatches = (int) Math.ceil((double) originalMap.size() / batchSize);
		List<Map<String, String>> batches = new ArrayList<>(numBatches);
		for (int i = 0; i < numBatches; i++) {
			batches.add(new HashMap<String, String>());
		}

		int index = 0;
		for (String key : originalMap.keySet()) {
			// Integer division fills batches in iteration order: indexes 0 and 1 go to batch 0, 2
			// and 3 to batch 1, and 4 to batch 2.
			int batchIndex = index++ / batchSize;
			batches.get(batchIndex).put(key, originalMap.get(key));
		}

		return batches;
	}
}
