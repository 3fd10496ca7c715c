/*
 * Gathers a flat set of usage figures, serializes them as one JSON object and posts it over HTTP.
 * The figures are the operating system, server version, system id, seat count, asset totals, top
 * extensions and publish-site count, all stored as strings. Most gatherers catch their own errors
 * and substitute a fallback ("0" or "-"), so one failing source still lets the rest be reported.
 * The send step catches every exception, so a failed post is only logged. The untagged count is
 * derived from the total asset count read earlier in the same pass.
 */
package dalveza.portfolio.server.usage;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.domain.GlobalSetting;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerUsageReporter
{
	// Keys of the customer usage report.
	static String KEY_OS = "operatingSystem";
	static String KEY_SYS_ID = "systemId";
	static String KEY_SESSIONS = "activeSessions";
	static String KEY_NUM_ASSETS = "numAssets";
	static String KEY_NUM_UNTAGGED = "numUntaggedAssets";
	static String KEY_ASSETS_BY_TYPE = "assetsByType";
	static String KEY_NUM_NP_SITES = "numNPSites";
		
	private static final Logger log = LoggerFactory.getLogger(CustomerUsageReporter.class);

	
	/**
	 * Because every map value is a String, the JSON carries counts as strings (numAssets is
	 * "1000", not 1000), and assetsByType is the array's text embedded as a string rather than a
	 * nested array.
	 */
	public static void reportCustomerUsage()
	{
		log.debug("Computing Customer Usage...");
        
		Map<String, String> usage = getCustomerUsage();
        JSONObject json = new JSONObject(usage);
        String jsonAsString = json.toString();

        log.debug("Customer Usage: " + jsonAsString);
        
        sendCustomerUsageData(jsonAsString);		
	}
	
	
	/**
	 * A HashMap is used, so key order in the resulting JSON is not fixed.
	 */
	private static Map<String, String> getCustomerUsage()
	{
        Map<String, String> usage = new HashMap<>();

        String os = getOS();
        usage.put(KEY_OS, os);

        String version = UsageSnapshotUtils.getServerVersion();
        // This key is a literal, not one of the class constants.
        usage.put("serverVersion", version);

        String sysId = getSystemId();
        usage.put(KEY_SYS_ID, sysId);

        String numSeatsTaken = getNumSeatsTaken();
        usage.put(KEY_SESSIONS, numSeatsTaken);

        Long numAssets = getNumAssets();
        usage.put(KEY_NUM_ASSETS, numAssets.toString());

        String fileTypes = getFileTypes();
        usage.put(KEY_ASSETS_BY_TYPE, fileTypes);
        
        String numNPSites = getNumNPSites();
        usage.put(KEY_NUM_NP_SITES, numNPSites);
        
        // Must follow getNumAssets, because the untagged count is the total minus the keyworded
        // count.
        String numUnTaggedAssets = getNumUntaggedAssets(numAssets);
        usage.put(KEY_NUM_UNTAGGED, numUnTaggedAssets);
        
        return usage;
	}
		
	
	// Posts the usage data as JSON to the usage endpoint
	private static void sendCustomerUsageData(String usageData)
	{
		log.debug("Sending customer usage data...");
		String setting = new PreferencesManager().getDefaultPreference("customer.usage.url");
		// A configured preference overrides the built-in default URL, and a null preference falls
		// back to it.
		String url = setting != null ? setting : "https://usage-api.example/v1/custusage";
		HttpPost request = new HttpPost( url );
		request.setEntity(EntityBuilder.create().setText(usageData)
				.setContentType(ContentType.APPLICATION_JSON)
				.build());
		
		String errorMsg = "Could not post customer usage data, got status code ";
		try
		{
			// Try-with-resources closes the response and then the client, including when the
			// status check below throws.
			try (CloseableHttpClient client = HttpClients.createDefault();
					CloseableHttpResponse response = client.execute(request))
			{
				int statusCode = response.getStatusLine().getStatusCode();
				// Any status from 300 up counts as failure, so a 404 produces a message ending in
				// "404".
				if (statusCode >= 300)
				{
					errorMsg += statusCode;
					throw new DamEspException(FaultCode.UnexpectedError, errorMsg);
				}

			}
		} catch (Exception e)
		{
			// catch any errors that happen in this process so that the UsageJob is not affected
			log.info( errorMsg );
			// Returning here skips the success log, and the job calling this is not interrupted.
			return;
		}

		log.debug("Customer usage data successfully sent");
	}

	
	
	// Get the systemId that is stored in our Preferences.
	private static String getSystemId()
	{
		PreferencesManager pf = new PreferencesManager();
		// Reads the account system id stored in the default preferences under the GlobalSetting
		// name.
		String systemId = pf.getDefaultPreference(GlobalSetting.dalvezaAccountSystemId.getName());
		return systemId;
	}
	
	
	private static String getOS()
	{
		// Joins two JVM properties with a space, so os.name "Linux" and os.version "5.4" give
		// "Linux 5.4".
		return (System.getProperty("os.name") + " " + System.getProperty("os.version"));
	}	
	
	
	private static String getNumSeatsTaken()
	{
		Integer count = SessionFactory.getInstance().getSeatCount();
		// A null seat count is reported as "0".
		return null != count ? count.toString() : "0";
	}
	

	private static Long getNumAssets()
	{
		// Starts at 0, so a failed lookup reports 0 assets, and the untagged count then falls to
		// "0".
		Long count = 0L;
		try
		{
			count = LicenseUtils.getTotalAssetCount();
		}
		catch (Exception e){ log.info( "Unable to get total asset count", e ); }
        return count;
	}
	
	
	// There may be errors getting asset extensions, but we don't want to let those affect the job. So catch any exceptions thrown here.
	private static String getFileTypes()
	{
		try
		{
			// Get top 20 extensions with their file sizes
			JSONArray data = ElasticSearchServer.getTopExtensionsWithFileSize(null, true, 20);
			return data.toString();
		}
		catch (Exception e)
		{
			log.info( "Unable to get asset extensions and sizes" , e);
		}
		// "-" marks a failed lookup in place of the array text.
		return "-";
	}

	
	private static String getNumNPSites()
	{
		List<NetPublishSite> sites = null;
		try
		{
			sites = new DB().listSites();
		}
		catch (Exception e){ log.info( "Unable to get num NP sites", e ); }
        
		// A failed or null listing is reported as 0 sites.
		Integer count = sites != null ? sites.size() : 0;
        return count.toString();
	}
	
	
	private static String getNumUntaggedAssets(Long numAssets)
	{	
		String result = "0";
		try
		{
			String numKeywordedAssets = ElasticSearchServer.getNumberOfKeywordedAssets();
			// A non-numeric keyword count throws and is caught, leaving "0", and a keyword count
			// above the total (a failed total lookup gives 0) leaves "0" too. For example, 1000
			// assets with 750 keyworded gives "250".
			Long numKeywordedAssetsAsLong = Long.parseLong(numKeywordedAssets);
			Long resultLong = numAssets - numKeywordedAssetsAsLong;
			result = resultLong < 0 ? result : resultLong.toString();
		}
		catch (Exception e){ log.info( "Could not get num untagged assets", e ); }

		return result;
	}
}
