/*
 * Serves the REST endpoints under /v1/netpublish for a published site: gallery search, search-term
 * completion, thumbnails and previews, original and derivative downloads, video, field
 * definitions, and job status or cancel. Each site endpoint first resolves the site from its URL
 * name and session through SiteManager and rejects disabled or expired sites. It then builds an
 * implementation object bound to the site's catalog and gallery and runs it through
 * InvocableMethodWrapper with a result mapper. Site properties steer the rest: the watermark
 * document and the media-engine license decide watermarking, the download properties gate
 * originals, and retainReportData turns on download logging to ElasticSearch. Endpoints that do
 * not declare DamEspException convert it to RestFault with the same fault code.
 */
package dalveza.portfolio.server.service.rest.netpublish;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dalveza.esp.exception.SerialNumberException;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.NetPublishSite;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.CancelJobs;
import dalveza.portfolio.server.implementation.GetAssetContent;
import dalveza.portfolio.server.implementation.GetAssetDerivatives;
import dalveza.portfolio.server.implementation.GetAssetOriginal;
import dalveza.portfolio.server.implementation.GetAssetPreview;
import dalveza.portfolio.server.implementation.GetAssetThumbnail;
import dalveza.portfolio.server.implementation.GetAssetTile;
import dalveza.portfolio.server.implementation.GetAssets;
import dalveza.portfolio.server.implementation.GetCompletionTerms;
import dalveza.portfolio.server.implementation.GetFieldDefinitions;
import dalveza.portfolio.server.implementation.GetServerFeatures;
import dalveza.portfolio.server.implementation.GetStatusForJobs;
import dalveza.portfolio.server.implementation.GetVideo;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.NetpublishAuthorize;
import dalveza.portfolio.server.mediaprocessorclient.Parameter;
import dalveza.portfolio.server.netpublish.SiteManager;
import dalveza.portfolio.server.service.rest.RestUtils;
import dalveza.portfolio.server.service.rest.v1.InvocableMethodWrapper;
import dalveza.portfolio.server.service.rest.v1.RestConstants;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.server.service.rest.v1.mappers.AssetQueryResultsToJSONObject;
import dalveza.portfolio.server.service.rest.v1.mappers.Base64StringToByteArray;
import dalveza.portfolio.server.service.rest.v1.mappers.FieldDefinitionsToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.IdentityMapper;
import dalveza.portfolio.server.service.rest.v1.mappers.JobStatusArrayToJSONArray;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQuery;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQueryResultOptions;
import dalveza.portfolio.server.service.rest.v1.mappers.StringCollectionToJSONArray;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.DateUtils;
import dalveza.portfolio.util.MediaUtils;
import dalveza.portfolio.util.PortfolioPath;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST service endpoints for NetPublish.
 */
@Hidden
@Path("/v1/netpublish")
public class NetPublishApplication extends Application
{
	private static final Logger log = LoggerFactory.getLogger(NetPublishApplication.class);
	
	@GET
	@Path("/{url_name}/asset/{asset_id}/thumbnail")
	@Produces(JPEG_MIME_TYPE)
	public byte[] assetThumbnail(@QueryParam("session") String sessionId, @PathParam("url_name") String urlName, 
			@PathParam("asset_id") String assetId) throws DamEspException, JSONException
	{
		// Site lookup and the enabled check come before any asset access, so a disabled or expired
		// site fails here with NotAllowed.
		NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);
		
		checkSiteEnabled(site);

        // The site's gallery id is passed along with the catalog id, so the thumbnail is requested
        // in the context of this site's gallery and not the whole catalog; the raw bytes pass
        // through IdentityMapper unchanged.
        return new InvocableMethodWrapper<byte[]>()
                .execute(new GetAssetThumbnail(ImplementationUtils.SKELETON_KEY, site.getCatalogId(), assetId, null, site.getAssetQuery().getGalleryId()),
                		new IdentityMapper<byte[]>() );
	}
	
	/**
	 * Copies the array into a new HashSet, so duplicate names collapse; for example {"Path"}
	 * becomes a one-element set. A null array yields null, not an empty set.
	 */
	private static Set<String> toSet(String[] names)
	{
		if(names == null)
			return null;
		
		Set<String> result = new HashSet<String>();
		
		for(String s : names)
		{
			result.add(s);
		}
		
		return result;
	}
	
	private static final String JPEG_MIME_TYPE = "image/jpeg";
	
	@GET
	@Path("/{url_name}/asset/{asset_id}/preview")
	@Produces(JPEG_MIME_TYPE)
	public byte[] assetPreview(@QueryParam("session") String sessionId, @Context UriInfo uriInfo, 
			@PathParam("url_name") String urlName, @PathParam("asset_id") String assetId) throws DamEspException, JSONException, SerialNumberException
	{
		NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);
		
		checkSiteEnabled(site);

    	// Every query parameter except "session" is treated as a tile request option.
    	MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();

    	Map<String, String> tileQuery = new HashMap<String, String>();

    	for (String key : queryParams.keySet()) 
    	{
    		// Make sure we don't add the session query param
    		if (!key.equals("session"))
    		{
    			// Only the first value of a repeated parameter is kept; for example
    			// ?session=s&x=1&x=2 gives the tile query {x: "1"}.
    			tileQuery.put(key, queryParams.getFirst(key));
    		}
    	}
    	
    	byte[] preview;
    	
    	// With no tile options, the full preview comes back as a Base64 string and is decoded to
    	// bytes. Any other parameter switches to GetAssetTile, which already returns raw bytes.
    	if (tileQuery.isEmpty()) 
    	{
	        preview = new InvocableMethodWrapper<byte[]>()
	                .execute(new GetAssetPreview(ImplementationUtils.SKELETON_KEY, site.getCatalogId(), site.getAssetQuery().getGalleryId(), 0, assetId), 
	                		new Base64StringToByteArray() );
    	}    
    	else
    	{
	        preview = new InvocableMethodWrapper<byte[]>()
	                .execute(new GetAssetTile(ImplementationUtils.SKELETON_KEY, site.getCatalogId(), site.getAssetQuery().getGalleryId(), assetId, tileQuery), 
	                		new IdentityMapper<byte[]>() );
    	}
    	
    	// Null unless the site's watermark scope is "all" and the media engine is licensed; empty
    	// previews are never watermarked.
    	JSONObject watermark = getWatermarkDocIfWatermarkingIsEnabled(site);
    	
    	if (watermark != null && preview.length > 0)
    	{
    		// For a tile, the site's isTiled setting is dropped, so it is not passed on to the
    		// tile's watermark parameters.
    		if (!tileQuery.isEmpty())
    		{
    			// Remove the isTiled setting 
    			watermark.remove("isTiled");
    		}
    		
    		// only apply watermark if the asset is an image
    		String extension = null;
    		// Only the Path field is fetched, which is enough to derive the file extension. If the
    		// asset or its Path is missing, the extension stays null and that null is what gets
    		// checked below.
    		Asset asset = ElasticSearchServer.getAssetById(site.getCatalogId(), assetId, toSet(new String[] { "Path" }), null);
    		if(asset != null)
    		{
    			String path = asset.getSingleValueForName("Path"); //$NON-NLS-1$
    			if (path != null)
    			{
					extension = new PortfolioPath(path).getExtension();
    			}
    		}
	
    		if (!MediaTypes.isUnsupportedDerivativeExtension(extension)) {
    			try
    			{
    				// The watermark JSON is translated through siteWatermarkSettingToParameter, so
    				// only the mapped keys reach MediaUtils, and the result is re-encoded as JPEG
    				// to match the @Produces type.
    				preview = MediaUtils.applyWatermark(watermarkSettingsToParameterMap(watermark), preview, "JPEG");
    			}
    			catch (Exception e) 
    			{
    				// Any watermarking failure is logged with its cause and reported as a generic
    				// UnexpectedError, so the unwatermarked preview is never returned in that
    				// case.
    				log.error(e.getMessage(), e);
    				throw new RestFault(FaultCode.UnexpectedError, "unable to watermark preview");
    			}
    		}
    	}
    
    	
    	return preview;
	}

	
	/**
	 * Maps the keys of the site watermark JSON to media-processor parameters for previews
	 * watermarked in this process. Keys without an entry, such as "scope", are ignored.
	 */
	static Map<String, Parameter> siteWatermarkSettingToParameter = new HashMap<String, Parameter>();
	/**
	 * Maps the same JSON keys to the download pipeline's task settings, which derivative and
	 * original downloads use.
	 */
	static Map<String, TaskSetting> siteWatermarkSettingToTaskSetting = new HashMap<String, TaskSetting>();
	/**
	 * These three style names are switch case labels in the font helpers, so they must remain
	 * compile-time constants.
	 */
	private static final String kStyleNormal = "normal";
	private static final String kStyleItalic = "italic";
	private static final String kStyleBold = "bold";
	/**
	 * Writes both maps at once, so they always hold the same key set and a new watermark key needs
	 * only one call.
	 */
	private static void associateWatermarkSettingKey(String key, Parameter param, TaskSetting taskSetting)
	{
		siteWatermarkSettingToParameter.put(key, param);
		siteWatermarkSettingToTaskSetting.put(key, taskSetting);
	}
	/**
	 * Runs once at class load, before any endpoint can read the maps.
	 */
	static
	{
		associateWatermarkSettingKey("type", Parameter.WatermarkType, TaskSetting.watermarkType);
		associateWatermarkSettingKey("content", Parameter.Watermark, TaskSetting.watermark);
		associateWatermarkSettingKey("transparency", Parameter.WatermarkTransparency, TaskSetting.watermarkTransparency);
		associateWatermarkSettingKey("font", Parameter.WatermarkFont, TaskSetting.watermarkFont);
		associateWatermarkSettingKey("fontSize", Parameter.WatermarkFontSize, TaskSetting.watermarkFontSize);
		associateWatermarkSettingKey("color", Parameter.WatermarkColor, TaskSetting.watermarkColor);
		associateWatermarkSettingKey("position", Parameter.WatermarkPosition, TaskSetting.watermarkPosition);
		associateWatermarkSettingKey("isTiled", Parameter.WatermarkIsTiled, TaskSetting.watermarkIsTiled);
		associateWatermarkSettingKey("tileSpacing", Parameter.WatermarkTileSpacing, TaskSetting.watermarkTileSpacing);
	}

	@GET 
	@Path("{url_name}/asset/")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getAssets(@QueryParam("session") String sessionId, @PathParam("url_name") String urlName, 
			@QueryParam("query") String queryParam) throws DamEspException
	{
		// A missing query parameter leaves json null, which getAssetsPost treats as "use
		// defaults".
		JSONObject json = null;
		if( queryParam != null )
		{
			try {
				json = new JSONObject(queryParam);
			} catch (Exception e) {
				// Malformed JSON is reported as InvalidParameters, with the offending text
				// included in the message.
				throw new DamEspException(FaultCode.InvalidParameters, 
						"query parameter did not exist or contained invalid json: " + queryParam, e);
			}
		}
		
		// The GET form only parses the query text and delegates, so both verbs share one code
		// path.
		return getAssetsPost(sessionId, urlName, json);
	}
	
	@POST 
	@Path("{url_name}/asset/")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public JSONObject getAssetsPost(@QueryParam("session") String sessionId, @PathParam("url_name") String urlName, 
			JSONObject json) throws DamEspException
	{
		NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);
		
		checkSiteEnabled(site);
		
		AssetQueryResultOptions options = null;
		// Default result options when no body is sent: only the Filename field, 50 results per
		// page, starting at index 0.
		if( json == null )
		{
			options = new AssetQueryResultOptions();
			options.setFieldNames(new String[] { "Filename" });
			options.setPageSize(50);
			options.setStartingIndex(0);
		}
		else
		{
			options = new JsonObjectToAssetQueryResultOptions().map(json);
		}
		
		// add gallery info to the query we're going to perform

		AssetQuery query = new AssetQuery();
		// Without a body, an empty AssetQuery is used; sanitizeAssetQuery still limits it to the
		// site's gallery.
		if( json != null )
		{
			
			// Finds the gallery identifier associated with this NetPublish site and  
			// adds the gallery identifier to the query json
			//
			try {
				// The site's gallery id is written into the request JSON before mapping. A JSON
				// error is only logged, because sanitizeAssetQuery sets the gallery again
				// afterwards.
				AssetQuery siteAssetQuery = site.getAssetQuery();
				
				if (null != siteAssetQuery) {
					
					json.put("galleryId", siteAssetQuery.getGalleryId());
				}
			}
			catch ( JSONException e ) {
				log.error("Failed to set Gallery ID:" + e);
			}
			
			query = new JsonObjectToAssetQuery().map(json);
		}
		
		// Runs after mapping, so when the site has a gallery id it replaces any galleryId the
		// caller put in the JSON.
		sanitizeAssetQuery(site, query);
		
		// The options object is handed to both the query and the result mapper, so the returned
		// JSON reflects the same field list and paging.
		return new InvocableMethodWrapper<JSONObject>()
				.execute( 	new GetAssets(ImplementationUtils.SKELETON_KEY, site.getCatalogId(), query, options, true).setIsNetpublish(true), 
						new AssetQueryResultsToJSONObject(site.getCatalogId(), options));

	}
	
	@GET
	@Path("{url_name}/completion/")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getCompletionTerms(@QueryParam("session") String sessionId, @PathParam("url_name") String urlName,
			@QueryParam("term") String term) throws DamEspException
	{
		NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);
		
		checkSiteEnabled(site);

		// When the site's suggestSearchTerms property is off, an empty array is returned without
		// querying for terms.
		if (site.getBooleanProperty("suggestSearchTerms"))
		{
	        return new InvocableMethodWrapper<JSONArray>()
	                .execute(	new GetCompletionTerms(ImplementationUtils.SKELETON_KEY, site.getCatalogId(), term), 
	                		new StringCollectionToJSONArray() );
		}
		else
		{
			return new JSONArray();
		}
	}
	
    
	@GET
	@Path("{url_name}/server/_features")
	public JSONArray getServerFeatures(@QueryParam("session") String sessionId, @PathParam("url_name") String urlName) throws DamEspException
	{
        NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);
		
		checkSiteEnabled(site);

		// The feature list is server-wide; the site is only resolved to enforce the enabled check.
		Set<String> features = new InvocableMethodWrapper<Set<String>>()
				.execute(
						new GetServerFeatures(ImplementationUtils.SKELETON_KEY), 
						new IdentityMapper<Set<String>>());
        
        // The Set becomes a JSON array whose order follows the set's iteration order.
        return new JSONArray(features);
	}
	
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/{site_name}/auth/login")
	public void authorize(@QueryParam("session") String sessionId, @PathParam("site_name") String siteName, JSONObject json) throws DamEspException, JSONException
	{
		// The site must be enabled before login is attempted; the site id scopes the
		// authorization.
		NetPublishSite site = SiteManager.instance().getSite(siteName, sessionId);
		
		checkSiteEnabled(site);
		
		// Both values are read with optString, so an absent key does not throw here; the values go
		// unchanged to NetpublishAuthorize.
		String userName = json.optString("userName");
		String encryptedPassword = json.optString("encryptedPassword");
		
		// No result mapper is passed because nothing is returned; a failed login surfaces as an
		// exception from execute.
		new InvocableMethodWrapper<Void>().execute(new NetpublishAuthorize(userName, encryptedPassword, site.getSiteId()), null);
	}
	
	/**
	 * Any exception from the license check counts as "not licensed", so a license error disables
	 * watermarking instead of failing the request.
	 */
	private static boolean isLicensedForWaterMarking()
	{
		boolean isLicensed = false;
		
		try
		{
			isLicensed = LicenseUtils.isLicensedForMediaEngine();
		}
		catch (Exception e) {
			
		}
		
		return isLicensed;
	}
	
	// returns true if the site watermark options were added to the image options
	private static boolean applySiteWatermark(NetPublishSite site, JSONObject imageOptions, boolean toOriginal)
	{
		// Returns true only when a watermark document applies, so callers can tell whether the
		// image options were changed.
		boolean result = false;

		try {
			JSONObject watermark = getWatermarkDocIfWatermarkingIsEnabled(site);
	    	if (watermark != null)
	    	{
	    		result = true;
	    		
	    		// Copies the mapped watermark settings and also sets originalOnly to false, so a
	    		// download that was set up for originals goes through the image pipeline.
	    		applySiteWatermarkOptionsToImageOptions(watermark, imageOptions);

    			// tell download whether to only apply pipeline to image files
    			imageOptions.put(TaskSetting.processImageFilesOnly.toString(), toOriginal);
	    	}
			return result;
		}
		catch(Exception e)
		{
			// Every failure, including JSON and parsing errors from the watermark document,
			// becomes a generic UnexpectedError.
			throw new RestFault(FaultCode.UnexpectedError, "unable to apply site watermark options to image options");
		}
	}

	/**
	 * Prepares caller-supplied derivative options: a null object is replaced by an empty one, then
	 * the site watermark is applied.
	 */
	private static JSONObject preprocessImageOptions(NetPublishSite site, JSONObject imageOptions)
	{
		if (imageOptions == null) {
			imageOptions = new JSONObject();
		}
		// applySiteWatermark writes processImageFilesOnly as false here, and the put below
		// replaces it with true, so derivative requests always end up with true.
		applySiteWatermark(site, imageOptions, false);
		
		try
		{
			// tell download to only apply pipeline to image files
			imageOptions.put(TaskSetting.processImageFilesOnly.toString(), true);
			return imageOptions;
		}
		catch(Exception e)
		{
			throw new RestFault(FaultCode.UnexpectedError, "unable to add processImageFilesOnly setting to image options");
		}

		
	}
	
	@GET
	@Path("/{site_name}/asset/{asset_id}/_content")
	public Response getAssetContent(@QueryParam("session") String sessionId, @PathParam("site_name") String siteName, 
			@PathParam("asset_id") String assetId, @HeaderParam("range") String range)
	{

		try
		{
			NetPublishSite site = SiteManager.instance().getSite(siteName, sessionId);
			checkSiteEnabled(site);
			
			// The session id is appended to the key, so the content request carries the caller's
			// session.
			GetAssetContent method = new GetAssetContent(ImplementationUtils.SKELETON_KEY + sessionId, site.getCatalogId(), assetId, range);			
			
			// Whether all content may be served follows the site's "original" download permission;
			// the range header is passed through for partial content.
			method.setCanDownloadAllContent(isDownloadTypeAllowed(site, RestConstants.downloadType.original));
			
			return new InvocableMethodWrapper<Response>().execute(method, new IdentityMapper<Response>());
		}
		catch(DamEspException e)
		{
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}
	}
	
	
	@GET
	@Path("/{site_name}/asset/{asset_ids}/_derivative")
	public Response getDerivativesByIds(@QueryParam("session") String sessionId, @PathParam("site_name") String siteName, 
			@PathParam("asset_ids") String assetIds, @QueryParam("async") Boolean async,
			@QueryParam("imageOptions") JSONObject imageOptions, @HeaderParam("np-user") String username)
	{
		try
		{
			NetPublishSite site = SiteManager.instance().getSite(siteName, sessionId);
			checkSiteEnabled(site);

			// Watermark settings are merged into the caller's imageOptions before the method is
			// built, so a site watermark is applied to every derivative.
			imageOptions = preprocessImageOptions(site, imageOptions);
			
			// The comma-separated ids are filtered by the site's gallery, so ids outside the
			// gallery produce no derivatives.
			GetAssetDerivatives method = new GetAssetDerivatives(ImplementationUtils.SKELETON_KEY + sessionId, site.getCatalogId(), 
					// filter to get only assets in the gallery
					ElasticSearchServer.getAssetQueryByIdFilteredByGallery(assetIds.split(","), site.getAssetQuery().getGalleryId()), 
					imageOptions);
			
			// A missing async parameter counts as false.
			method.async = Boolean.TRUE.equals(async);

			// The np-user header is Base64; an undecodable value becomes null and the download is
			// logged without a user name.
			username = decodeNetpublishUsername(username);
		
			return invokeGetAssetDerivatives(method, site, username);
		}
		catch(DamEspException e)
		{
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}
	}
	
	private static void logNetPublishDownload(NetPublishSite site, List<Asset> assets, String username) 
	{
		// Logging is opt-in: retainReportData must be present and not exactly "false"; for example
		// "true" logs and an absent property does not.
		Map<String, String> siteProperties = site.getSiteProperties();
        String property = null;
        if(siteProperties != null) {
            property = siteProperties.get("retainReportData");
        }

        if(property == null || property.equals(Boolean.FALSE.toString())) {
            return;
        }

        // One event per download holds the site and catalog ids, the type "netpublish,download", a
        // timestamp, the asset list and, when known, the user name.
        ObjectNode json = new ObjectMapper().createObjectNode();
        json.put("site_id", site.getSiteId());
        json.put("catalog_id", site.getCatalogId());
        json.put("type", "netpublish,download");
        json.put("timestamp", DateUtils.dateToString(new Date(), false));
        ArrayNode assetsArray = new ObjectMapper().createArrayNode();
        json.set("assets", assetsArray);
        if(username != null) {
            json.put("username", username);
        }

        String assetId;
        String filename;
        for(Asset asset : assets) {
            assetId = asset.getAssetId();
            filename = asset.getSingleValueForName("Filename");
            // Assets missing either an id or a Filename are left out of the event, but the event
            // is still sent.
            if(null != assetId && null != filename) {
                ObjectNode jsonAsset = new ObjectMapper().createObjectNode();
                jsonAsset.put("asset_id" , assetId);
                jsonAsset.put("filename" , filename);
                assetsArray.add(jsonAsset);
            }
        }

        try
        {
            // A logging failure is recorded and swallowed, so it never changes the download
            // response.
            ElasticSearchServer.addLogEvent(json);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
	}
	private static Response invokeGetAssetDerivatives(GetAssetDerivatives method, NetPublishSite site, String username)
	{
		
		// Asset data collection must be turned on before the call, because getAssetData is read
		// right after it to log which assets were delivered.
		method.setCollectAssetData( true );
        method.setAnonymousUsername( username );
		// Logging happens after the response object is built; with async set, the logged assets
		// are whatever the method collected by then.
		Response result = RestUtils.invokeGetAssetDerivativesAndReturnResponse(method);

        logNetPublishDownload(site,method.getAssetData(),username);

        return result;
	}
	@GET
	@Path("/{site_name}/asset/_derivative")
	public Response getDerivatives(@QueryParam("session") String sessionId, @PathParam("site_name") String siteName,
			@QueryParam("query") JSONObject jsonQuery, @QueryParam("async") Boolean async,
			@QueryParam("imageOptions") JSONObject imageOptions, @HeaderParam("np-user") String username)
	{
		try
		{
			NetPublishSite site = SiteManager.instance().getSite(siteName, sessionId);
			checkSiteEnabled(site);
	
			imageOptions = preprocessImageOptions(site, imageOptions);
			
			// The gallery id is forced onto the mapped query, so a caller's query cannot reach
			// outside the site's gallery.
			AssetQuery assetQuery = new JsonObjectToAssetQuery().map(jsonQuery);			
			assetQuery.setGalleryId(site.getAssetQuery().getGalleryId());
			
			GetAssetDerivatives method = new GetAssetDerivatives(ImplementationUtils.SKELETON_KEY + sessionId, site.getCatalogId(), 
					assetQuery, imageOptions);
			
			method.async = Boolean.TRUE.equals(async);
	
			username = decodeNetpublishUsername(username);

			return invokeGetAssetDerivatives(method, site, username);
		}
		catch(DamEspException e)
		{
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}

	}
	
	@GET
	@Path("/{url_name}/asset/{asset_id}/original")
	public Response assetOriginal(@QueryParam("session") String sessionId, 
			@PathParam("url_name") String urlName, @PathParam("asset_id") String assetId, 
			@HeaderParam("np-user") String username) throws DamEspException, JSONException
	{
		
		NetPublishSite site = SiteManager.instance().getSite(urlName, sessionId);
		
		checkSiteEnabled(site);
		
		// Single-original download is refused with NotAllowed unless the site allows the
		// "original" type; see isDownloadTypeAllowed.
		if( ! isDownloadTypeAllowed(site, RestConstants.downloadType.original) )
		{
			throw new RestFault(FaultCode.NotAllowed, urlName + " does not allow downloads.");
		}

		// The file is fetched first, because its extension decides whether a watermarked
		// derivative can be produced.
		File f = new InvocableMethodWrapper<File>()
				.execute(new GetAssetOriginal(ImplementationUtils.SKELETON_KEY, site.getCatalogId(), site.getAssetQuery().getGalleryId(), assetId), new IdentityMapper<File>() );

		username = decodeNetpublishUsername(username);

		JSONObject imageOptions = new JSONObject();
		// imageOptions starts empty, so it carries only the watermark settings, originalOnly false
		// and processImageFilesOnly true.
		if (applySiteWatermark(site, imageOptions, true)) {
			boolean mediaEngineSupported = true;
			// For example "photo.JPG" gives "jpg"; extensions the media engine cannot derive fall
			// through to the unwatermarked stream below.
			String extension = new PortfolioPath(f.getAbsolutePath()).getExtension().toLowerCase();
			if (MediaTypes.isUnsupportedDerivativeExtension(extension)) {
				mediaEngineSupported = false;
			}
			
			if (mediaEngineSupported)
			{
				// use GetAssetDerivatives to deliver watermarked asset for download
				GetAssetDerivatives method = new GetAssetDerivatives(ImplementationUtils.SKELETON_KEY + sessionId, site.getCatalogId(), assetId, imageOptions);
				return invokeGetAssetDerivatives(method, site, username);
			}
		}

		// The stream copies the file through a buffer and flushes it, because the buffered wrapper
		// is not closed and unflushed bytes would be lost.
		StreamingOutput stream = new StreamingOutput() {
			public void write(OutputStream os) throws IOException, WebApplicationException
			{
				OutputStream out = new BufferedOutputStream(os);
				Files.copy(f.toPath(), out);
				out.flush();
			}
		};

        // A one-entry asset list is built by hand so this direct download is logged the same way
        // as pipeline downloads; both id and Filename are set, so it passes the logging filter.
        List<Asset> assetList = new ArrayList<Asset>();
        Asset asset = new Asset();
        assetList.add(asset);
        asset.setSingleValueForName("Filename", f.getName());
        asset.setAssetId(assetId);
        logNetPublishDownload(site, assetList, username);

        // The response is sent as an octet-stream attachment named after the stored file.
        return Response.ok(stream).type(MediaType.APPLICATION_OCTET_STREAM_TYPE)
				.header("Content-Transfer-Encoding", "binary")
				.header("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"")
				.build();
	}
	
	@GET
	@Path("/{site_name}/asset/{asset_ids}/_original")
	public Response getOriginalsByIds(@QueryParam("session") String sessionId, @PathParam("site_name") String siteName, 
			@PathParam("asset_ids") String assetIds, @QueryParam("async") Boolean async,
			@HeaderParam("np-user") String username)
	{
		
		// getEnabledSite already converts lookup and enabled-check failures to RestFault, since
		// this method declares no checked exceptions.
		NetPublishSite site = getEnabledSite(siteName, sessionId);
		if( ! isDownloadTypeAllowed(site, RestConstants.downloadType.original) )
		{
			throw new RestFault(FaultCode.NotAllowed, siteName + " does not allow downloads.");
		}

		try
		{
			// Starts from the originals-only options; if a watermark applies, originalOnly is
			// switched to false and watermarked derivatives are delivered instead.
			JSONObject imageOptions = RestUtils.getOriginalOnlyOptions();
			applySiteWatermark(site, imageOptions, true);
			
			// Same gallery filtering as getDerivativesByIds, so ids outside the site's gallery are
			// excluded.
			AssetQuery assetQuery = ElasticSearchServer.getAssetQueryByIdFilteredByGallery(assetIds.split(","), site.getAssetQuery().getGalleryId());
	
			GetAssetDerivatives method = new GetAssetDerivatives(ImplementationUtils.SKELETON_KEY + sessionId, site.getCatalogId(), 
					assetQuery, imageOptions);
			
			method.async = Boolean.TRUE.equals(async);
			username = decodeNetpublishUsername(username);

			return invokeGetAssetDerivatives(method, site, username);
		}
		catch(DamEspException e)
		{
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}

	}
	
	@GET
	@Path("/{site_name}/asset/_original")
	public Response getOriginals(@QueryParam("session") String sessionId, 
			@PathParam("site_name") String siteName, @QueryParam("query") JSONObject jsonQuery, @QueryParam("async") Boolean async,
			@HeaderParam("np-user") String username)
	{
		NetPublishSite site = getEnabledSite(siteName, sessionId);
		if( ! isDownloadTypeAllowed(site, RestConstants.downloadType.original) )
		{
			throw new RestFault(FaultCode.NotAllowed, siteName + " does not allow downloads.");
		}
		
		// Same permission check and watermark handling as getOriginalsByIds, but the assets are
		// chosen by a JSON query limited to the site's gallery.
		JSONObject imageOptions = RestUtils.getOriginalOnlyOptions();
		applySiteWatermark(site, imageOptions, true);
		
		AssetQuery assetQuery = new JsonObjectToAssetQuery().map(jsonQuery);
		assetQuery.setGalleryId(site.getAssetQuery().getGalleryId());

		GetAssetDerivatives method = new GetAssetDerivatives(ImplementationUtils.SKELETON_KEY + sessionId, site.getCatalogId(), 
				assetQuery, imageOptions);
		
		method.async = Boolean.TRUE.equals(async);
		username = decodeNetpublishUsername(username);
		return invokeGetAssetDerivatives(method, site, username);

	}
	
	/**
	 * The names "italic", "normal" and "bold" are treated as styles, and the family becomes
	 * "Journal Sans"; any other name is returned unchanged.
	 */
	private static String getRealFontName(String fontName)
	{
		String result = fontName;
		
		switch(fontName)
		{
		case kStyleItalic:
		case kStyleNormal:
		case kStyleBold:
			result = "Journal Sans";
			break;		
			
		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * The switch is on fontName: a style-like name becomes the style, otherwise the given style is
	 * kept and null defaults to "normal". For example ("bold", null) gives "bold", and ("Arial",
	 * null) gives "normal".
	 */
	private static String getFontStyle(String fontStyle, String fontName)
	{
		String result = fontStyle;
		
		switch(fontName)
		{
		case kStyleItalic:
		case kStyleNormal:
		case kStyleBold:
			result = fontName;
			break;		
			
		default:
			break;
		}
		
		if(result == null)
			result = kStyleNormal;
		
		return result;
	}
	private static void applySiteWatermarkOptionsToImageOptions(JSONObject watermark, JSONObject imageOptions) throws JSONException
	{
		// Only keys present in siteWatermarkSettingToTaskSetting with non-null values are copied,
		// each as a string under the task setting's name.
		Iterator<?> iter = watermark.keys();
		
		while(iter.hasNext())
		{
			Object key = iter.next();
			TaskSetting ts = siteWatermarkSettingToTaskSetting.get(key);
			
			Object o = watermark.opt(key.toString());
			
			if(ts != null && o != null)
			{			
				imageOptions.put(ts.toString(), o.toString());
			}
		}
		
		// Forces the pipeline to process rather than pass originals through, so the watermark is
		// actually drawn.
		imageOptions.put(TaskSetting.originalOnly.toString(), false);
		
		// A font name of "bold", "italic" or "normal" is treated as a font style: the font family
		// becomes "Journal Sans" and the font style becomes the given name.
		
	    String fontName = imageOptions.optString(TaskSetting.watermarkFont.toString(), null);
	    // The font style is read back from imageOptions, so a style already in the caller's
	    // options is kept unless the font name is itself a style.
	    String fontStyle = imageOptions.optString(TaskSetting.watermarkFontStyle.toString(), null);
		if(fontName != null)
		{
			imageOptions.put(TaskSetting.watermarkFont.toString(), getRealFontName(fontName));
			
			imageOptions.put(TaskSetting.watermarkFontStyle.toString(), 
					getFontStyle(fontStyle, fontName));
		}
		
	}
	
	// GET /v1/netpublish/job/{job_ids}/_status -->JSONArray
	@GET
	@Path("/job/{job_ids}/_status")
	public JSONArray getJobStatus(@QueryParam("session") String sessionId, @PathParam("job_ids") String jobIds)
	{
		// The job ids come from a comma-separated path segment; there is no site lookup, only the
		// session-suffixed key.
		String[] ids = jobIds.split(",");

		GetStatusForJobs method = new GetStatusForJobs(ImplementationUtils.SKELETON_KEY + sessionId, ids);
			
		// Job statuses are mapped to a JSON array by JobStatusArrayToJSONArray.
		JSONArray result = new InvocableMethodWrapper<JSONArray>()
				.execute(method, new JobStatusArrayToJSONArray());

		return result;
					
	}
	
	// PUT /v1/netpublish/job/{job_ids}/_cancel -->null
	@PUT
	@Path("/job/{job_ids}/_cancel")
	public JSONArray cancelJobs(@QueryParam("session") String sessionId, 
			@PathParam("job_ids") String jobIds)
	{
		String[] ids = jobIds.split(",");

		// All listed jobs are cancelled in one call under the session-suffixed key.
		CancelJobs method = new CancelJobs(ImplementationUtils.SKELETON_KEY + sessionId, ids, true);
			
		new InvocableMethodWrapper<Void>().execute(method, null);
		// A null entity makes JAX-RS reply with 204 No Content.
		return null;
	}


	// NetPublish video streaming
	@GET
	@Path("{url_name}/asset/{asset_id}/video")
	public Response getVideo(@QueryParam("session") String sessionId, @PathParam("url_name") String siteName,
			@PathParam("asset_id") String assetId, @QueryParam("t") String startTime, @HeaderParam("range") String range)
	{
		// Site failures still surface as RestFault; only errors while building or running the
		// video request are turned into a 500 below.
		NetPublishSite site = getEnabledSite(siteName, sessionId);
        
		Response resp;
        
        try
        {
        	// The "t" query value and the range header are passed through for seeking and partial
        	// responses.
        	GetVideo m = new GetVideo(ImplementationUtils.SKELETON_KEY + sessionId, 
			site.getCatalogId(), assetId, null, startTime, range);        	
        	
	        resp = new InvocableMethodWrapper<Response>().execute(m, new IdentityMapper<Response>());
        }
        catch(Exception e)
        {
        	// Any exception is logged and answered with a bare 500, without a fault body.
        	log.error(e.getMessage(), e);
            
            resp =  Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();       
        }
        
        return resp;
	}
	
	@GET
	@Path("/{url_name}/field_definition")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONArray getFieldDefinitions(@QueryParam("session") String sessionId, @PathParam("url_name") String siteName, 
			@QueryParam("fieldNames") JSONArray fieldNames, @QueryParam("predefined_values") Boolean getPredefinedValues, @QueryParam("flatten_predefined") Boolean flattenPredefined) 
	{
		NetPublishSite site = getEnabledSite(siteName, sessionId);
		
    	// field names is optional
        String [] fieldNameArray = null;
        if( fieldNames != null )
        {
        	// Field names are optional; when given, the JSON array of strings becomes a String
        	// array, and otherwise null is passed.
        	fieldNameArray = RestUtils.jsonArrayOfStringsToList(fieldNames).toArray(new String[0]);
        }
        
        GetFieldDefinitions getFieldDefs = new GetFieldDefinitions(ImplementationUtils.SKELETON_KEY + sessionId, 
        		site.getCatalogId(), fieldNameArray, Boolean.TRUE.equals(getPredefinedValues));
        
        // Predefined values are included only when predefined_values is exactly true; a missing
        // value counts as false.
        JSONArray fieldDefsJSONArray = new InvocableMethodWrapper<JSONArray>().execute(	getFieldDefs, 
				new FieldDefinitionsToJSONArray() );
        
        if (Boolean.TRUE.equals(flattenPredefined))
        {
        	try
        	{
				// Flattening errors are only logged, so the field definitions are still returned,
				// possibly only partly flattened.
				addFlatPDLValuesToFieldDefs(fieldDefsJSONArray);
			}
        	catch (JSONException e)
        	{
        		log.error("Error flattening PDL values for GET field_definition");
        	}
        }
        
		return fieldDefsJSONArray;
	}
	
	public static void addFlatPDLValuesToFieldDefs(JSONArray fieldDefsJSONArray) throws JSONException 
	{
		// For each definition with a non-empty nestedPredefinedValues array, predefinedValues is
		// replaced by its flattened list; other definitions are left untouched.
		for (int i = 0; i < fieldDefsJSONArray.length(); i++)
		{
			JSONObject currentFieldDef = fieldDefsJSONArray.getJSONObject(i);
			List<String> flatPDLValues = new ArrayList<String>();
			if (currentFieldDef.optJSONArray("nestedPredefinedValues") != null)
			{
				// Add PDL values to field def
				JSONArray currentNestedPDLValues = currentFieldDef.optJSONArray("nestedPredefinedValues");
				if (currentNestedPDLValues.length() > 0)
				{
					flatPDLValues.addAll(flattenPDLValues(currentNestedPDLValues));
					currentFieldDef.put("predefinedValues", flatPDLValues);
				}	
			}
		}
	}

	/**
	 * The preview-path twin of applySiteWatermarkOptionsToImageOptions: it maps keys to Parameter
	 * instead of TaskSetting and applies the same font-name to style rule.
	 */
	private static Map<Parameter,String> watermarkSettingsToParameterMap(JSONObject watermark) throws JSONException
	{
		Map<Parameter,String> result = new HashMap<Parameter,String>();
		
		Iterator<?> iter = watermark.keys();
		
		while(iter.hasNext())
		{
			Object key = iter.next();
			Parameter p = siteWatermarkSettingToParameter.get(key);
			
			Object o = watermark.opt(key.toString());
			
			if(p != null && o != null)
			{			
				result.put(p, o.toString());
			}
		}
		
		String fontName = result.get(Parameter.WatermarkFont);
		// No key in siteWatermarkSettingToParameter maps to WatermarkFontStyle, so this lookup
		// yields null and the style comes from the font name or defaults to "normal".
		String fontStyle = result.get(Parameter.WatermarkFontStyle);
		if(fontName != null)
		{
			result.put(Parameter.WatermarkFont, getRealFontName(fontName));
			result.put(Parameter.WatermarkFontStyle, getFontStyle(fontStyle, fontName));
		}
		
		return result;
	}
	
	
	// Helper methods
	
	private static JSONObject getWatermarkDocIfWatermarkingIsEnabled(NetPublishSite site) throws JSONException
	{
		JSONObject result = null;
		// The site's "watermark" property holds a JSON document; a malformed document throws
		// JSONException to the caller.
		String watermarkDoc = site.getSiteProperties().get("watermark");
		if (watermarkDoc != null)
		{
			result = new JSONObject(watermarkDoc);
			// Only the scope "all" keeps the document; any other scope disables watermarking.
			String scope = result.optString("scope");
			if (scope == null) {
				result = null;
			}
			else {
				// only the "all" scope enables watermarking here
				switch (scope)
				{
					case "all":
						break;
					default:
						result = null;
						break;		
				}
			}
		}
		if (result != null) {
		    // The license check runs last, so an unlicensed server never watermarks, whatever the
		    // site settings say.
		    if (!isLicensedForWaterMarking()) {
				result = null;
		    }
		}
		return result;
		

	}
	
	private static boolean isDownloadTypeAllowed(NetPublishSite site, RestConstants.downloadType type)
	{
		boolean result = false;
		// When allowDownloads is true, the single allowedDownloadType must equal the "all" value,
		// and an absent value allows every type.
		boolean allowDownloads = Boolean.parseBoolean( site.getSiteProperties().get("allowDownloads") );
		
		if( allowDownloads )
		{
			String allowedDownloadType = site.getSiteProperties().get("allowedDownloadType");
			
			if( allowedDownloadType != null )
			{
				result = allowedDownloadType.equals(RestConstants.allowedDownloadType.all.toString());
			}
			else
			{
				result = true;
			}
			
		}
		else
		{
			// Otherwise allowedDownloadTypes is read as a JSON array of names; for example
			// ["original"] allows type original. A missing or unparsable array denies the
			// download.
			String allowedTypes = site.getSiteProperties().get("allowedDownloadTypes");
			if( allowedTypes != null )
			{
				try {
					JSONArray typeArray = new JSONArray(allowedTypes);

					for( int i = 0; i < typeArray.length(); i++ )
					{
						if( type.toString().equals(typeArray.get(i)) )
						{
							result = true;
							break;
						}
					}
				} catch (Exception e) {
					log.error("Exception reading download types for site " + site.getSiteName(), e);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Depth-first, parents before children: [{value:"A", children:[{value:"B"}]}, {value:"C"}]
	 * gives [A, B, C]. getString throws if an entry has no "value".
	 */
	private static List<String> flattenPDLValues( JSONArray nestedPDLValues ) throws JSONException 
	{
		List<String> flatPDLValues = new ArrayList<String>();
		for (int j = 0; j < nestedPDLValues.length(); j++ )
		{
			JSONObject currentObject = nestedPDLValues.getJSONObject(j);
			String value = currentObject.getString("value");
			flatPDLValues.add(value);
			if (currentObject.optJSONArray("children") != null)
			{
				// add the child values too
				List<String> flatChildren = flattenPDLValues(currentObject.optJSONArray("children"));
				flatPDLValues.addAll(flatChildren);
			}
		}
		return flatPDLValues;
	}

	
	/**
	 * 
	 * @param siteName name of the site
	 * @param sessionId the session id
	 * @throws RestFault if the site cannot be retrieved or is not enabled
	 * @return the site if and only if it is enabled.
	 */
	private static NetPublishSite getEnabledSite(String siteName, String sessionId)
	{
		// Combines site lookup and the enabled check for endpoints that must throw RestFault
		// instead of DamEspException.
		try
		{
	        NetPublishSite result = SiteManager.instance().getSite(siteName, sessionId);
	        checkSiteEnabled(result);
	
	        return result;
		}
		catch(DamEspException e)
		{
			throw new RestFault(e.getFaultCode(), e.getMessage());
		}
	}
	
	/**
	 * Checks that this site is enabled
	 * @param site the site to check
	 * @throws DamEspException if the site is disabled or expired
	 */
	private static void checkSiteEnabled(NetPublishSite site) throws DamEspException
	{
		// Disabled is checked before expired, so a site that is both reports "disabled".
		if( ! site.getEnabled() )
		{
			throw new DamEspException(FaultCode.NotAllowed, "site " + site.getUrlName() + " is disabled");
		}
		
		if( site.expired() )
		{
			throw new DamEspException(FaultCode.NotAllowed, "site " + site.getUrlName() + " is expired.");
		}
	}
	
	/**
	 * Restricts the query to the gallery of the NetPublishSite
	 * @param site the site
	 * @param query the query to restrict
	 * @throws DamEspException if the site, its query or the given query is null
	 */
	private static void sanitizeAssetQuery(NetPublishSite site, AssetQuery query) throws DamEspException
	{
		// A null site or null query is rejected before the site's own query is read.
		if( null == site )
		{
			throw new DamEspException(FaultCode.UnexpectedError, "Error retrieving site information.");
		}
		else if( null == query )
		{
			throw new DamEspException(FaultCode.InvalidParameters, "query cannot be null");
		}
		
		AssetQuery siteQuery = site.getAssetQuery();
		
		if( null == siteQuery )
		{
			throw new DamEspException(FaultCode.UnexpectedError, "Error retrieving site information.");
		}
		
		// use the site's gallery for the query
		if (null != siteQuery.getGalleryId()) 
		{
				query.setGalleryId(siteQuery.getGalleryId());
		}
	}
	
	private static String decodeNetpublishUsername(String base64Username)
	{
		String decodedUsername = null;
        if(base64Username != null) {
            try {
				// The header is decoded from Base64 as UTF-8; any failure is logged and null is
				// returned instead of throwing.
				byte[] bytes = Base64.decodeBase64(base64Username);
				decodedUsername = new String(bytes, "UTF-8");
			} 
			catch (Exception e) 
			{
                log.error("unable to decode username from " + base64Username, e);
			}
		}
        
        return decodedUsername;
	}
}
