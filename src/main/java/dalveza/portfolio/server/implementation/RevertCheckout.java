/*
 * Reverts checkouts for a list of asset ids and returns the ids that could not be reverted, each
 * with a reason. invoke checks the catalog, the session and modifyAssetContents permission, then
 * builds an id query. It then calls the static revertCheckoutForAssetQuery with the user name and
 * admin flag. That method fetches only each asset's checkout status from ElasticSearchServer. For
 * each asset the caller checked out, or any checked-out asset when the caller is a catalog admin,
 * it deletes the interim version, clears the database checkout flag and deletes the checkout
 * record. Ids not returned by the search are reported as NOT_FOUND.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevertCheckout implements Invocable<Map<String, Object>>
{
    private static final Logger log = LoggerFactory.getLogger(RevertCheckout.class);

	private final String catalogId;
	private final String sessionId;
	
	private String assetIds[];

	/**
	 * Outcomes are stored in the maps as their enum names, not as enum values.
	 */
	private enum Result
	{
		ASSET_NOT_CHECKED_OUT,
		ASSET_CHECKED_OUT_BY_ANOTHER_USER,
		NOT_FOUND,
		SUCCESS,
		UNEXPECTED_ERROR
	}
	
	public RevertCheckout(String sessionId, String catalogId, String assetIds[])
	{
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.assetIds = assetIds;
	}

	@Override
	public Map<String, Object> invoke() throws DamEspException
	{
		dalveza.portfolio.server.implementation.ImplementationUtils.checkValidCatalog(catalogId);
		SessionFactory.Session session = dalveza.portfolio.server.implementation.ImplementationUtils.checkSessionId(sessionId, catalogId);
		dalveza.portfolio.server.implementation.ImplementationUtils.checkPermission(session, catalogId, UserPermission.modifyAssetContents);

		AssetQuery assetQuery = new AssetQuery();
		AssetQueryTerm aqt = new AssetQueryTerm();
		aqt.setOperator(QueryOperator.assetsById);
		aqt.setValues(assetIds);
		assetQuery.setQueryTerm(aqt);
		String userName = dalveza.portfolio.session.SessionFactory.getInstance().getUserNameForSessionId(sessionId);
		
		// If the permission lookup throws EspException, a warning is logged and the user is
		// treated as a non-admin.
		Boolean userIsCatalogAdmin = false;
		
		try
		{
		    userIsCatalogAdmin = session.hasPermission(catalogId, UserPermission.canAdministerCatalog);
		}
        catch (EspException e)
        {
            log.warn("Could not retrieve permissions for user " + session.getUsernameLowerCase()+ " for catalog " + catalogId);
        }

		// The response map carries only the "failures" entry; successfully reverted ids do not
		// appear.
		Map<String, String> failures = revertCheckoutForAssetQuery(catalogId, userName, assetQuery, getResultOptions(), userIsCatalogAdmin);
		
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("failures", failures);
		return r;
	}

	//if userIsCatalogAdmin is true, assets checked out by any user are reverted
	public static Map<String, String> revertCheckoutForAssetQuery(String catalogId, String userName, AssetQuery assetQuery, AssetQueryResultOptions resultOptions, Boolean userIsCatalogAdmin) throws DamEspException
	{
		// The checkout status value is compared with this id converted to text.
		Long userIdForWdav = new DB().getUserIdForUserName(userName);
		
		Map<String, String> allResults = new HashMap<String, String>();
		Map<String, String> failures = new HashMap<String, String>();
				
		// The result options request only the checkoutStatus field.
		AssetQueryResults assets = ElasticSearchServer.getAssets(catalogId, assetQuery, resultOptions, null);
		String[] assetIds = assetQuery.getQueryTerm().getValues();
		for (Asset a : assets.getAssets())
		{
			Result r = Result.SUCCESS;
			String assetId = a.getAssetId();
			String[] values = a.getMultiValuesForName("com.dalveza.portfolio.checkoutStatus");
			// A missing status means the asset is not checked out, while an empty status array
			// counts as UNEXPECTED_ERROR.
			if (null == values)
			{
				failures.put(assetId, Result.ASSET_NOT_CHECKED_OUT.name());
				r = Result.ASSET_NOT_CHECKED_OUT;
		    }
			else if (values.length < 1)
			{
				failures.put(assetId, Result.UNEXPECTED_ERROR.name());
				r = Result.UNEXPECTED_ERROR;
			}
			else if (   values[0].equals(userIdForWdav.toString())
			         || userIsCatalogAdmin)
			{
				//unless user is a catalog admin, we allow 'revert' only for user that checked the asset out
				try
				{
					// Order: delete the interim version, clear the database flag, then delete the
					// checkout record. If that last step fails, the flag is set back to true, but
					// the interim version deletion is not undone.
					ElasticSearchServer.deleteInterimVersion(catalogId, assetId);
					
					long asset_id = Long.valueOf(assetId);
					DB db = new DB();
					db.setIsCheckedOut(asset_id, false);
				
					try
					{
						ElasticSearchServer.deleteCheckout(catalogId, assetId);
					}
					catch (Exception e)
					{
						db.setIsCheckedOut(asset_id, true);
						throw new Exception("Unable to update checkout status");
					}
				}
				catch (Exception e) 
				{
					// A failure on one asset aborts the whole call; assets reverted before it stay
					// reverted.
					throw new DamEspException(FaultCode.InvalidOperation, "Database error: " + e);
				}
			}
			else
			{
				failures.put(assetId, Result.ASSET_CHECKED_OUT_BY_ANOTHER_USER.name());
				r = Result.ASSET_CHECKED_OUT_BY_ANOTHER_USER;
			}
			
			// allResults is used only to work out which requested ids were not returned.
			allResults.put(assetId, r.name());
		}
		
		//a refresh for the index to pick up the results
		//this is for retrieving the assets just after they are updated
		if (assets.getAssets().length > 0)
		{
		    try
            {
		        // A failed refresh is only logged and does not change the result.
		        ElasticSearchServer.refreshIndexForCatalog(catalogId);
            }
            catch (Exception e)
            {
                log.warn("refresh index failed", e);
            }
		}
		
		// If ids [1, 2, 3] are requested and only 1 and 3 are returned, the count differs and id 2
		// is marked NOT_FOUND in both maps.
		if ( assets.getTotalNumberOfAssets() != assetIds.length )
		{
			// If we didn't get all the assets, then some of them don't exist, in the catalog
			// or at all.
			Set<String> notFoundIds = new HashSet<String>(Arrays.asList(assetIds));
			notFoundIds.removeAll(allResults.keySet());
			for (String k : notFoundIds)
			{
				allResults.put(k, Result.NOT_FOUND.name());
				failures.put(k, Result.NOT_FOUND.name());
			}
		}

		return failures;
	}
	
	private static AssetQueryResultOptions getResultOptions()
	{
		AssetQueryResultOptions o = new AssetQueryResultOptions();
		o.setFieldNames(new String[] { "com.dalveza.portfolio.checkoutStatus" });
		return o;

	}





}
