/*
 * Marks assets as checked out by the calling user. Assets are selected either by a single id or by
 * a query parsed from JSON. After the catalog, session and modifyAssetContents checks, each hit is
 * rejected if the database already flags it checked out or if it is locked. Otherwise its database
 * flag is set and a checkout entry carrying the user's id, name and long name is added to the
 * search index. Per-asset outcomes are gathered, and only the failures map is returned.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.db.DB.SetIsCheckedOutTransaction;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.User;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.service.rest.v1.mappers.JsonObjectToAssetQuery;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.session.SessionFactory.Session;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONObject;

public class Checkout implements Invocable<Map<String, Object>> {

	private final String catalogId;
	private final String sessionId;
	/**
	 * Either an assetsById query for one id or whatever the JSON describes; only assetsById
	 * queries get NOT_FOUND reporting.
	 */
	private final AssetQuery query;

	private enum Result {
		ALREADY_CHECKED_OUT,
		NOT_FOUND,
		SUCCESS,
		UNEXPECTED_ERROR,
		IS_LOCKED
	}

	public Checkout(String sessionId, String catalogId, String assetId) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.query = ImplementationUtils.getGetAssetByIdQuery(assetId);
	}

	public Checkout(String sessionId, String catalogId, JSONObject json) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.query = new JsonObjectToAssetQuery().map(json);
	}

	@Override
	public Map<String, Object> invoke() throws DamEspException {
		ImplementationUtils.checkValidCatalog(catalogId);
		ImplementationUtils.checkSessionId(sessionId, catalogId);
		Session session = null;
		try {
			session = SessionFactory.getInstance().getSession(sessionId);
		} catch (InvalidCredentialsException e) {
			throw new DamEspException(FaultCode.InvalidCredentials, e.getMessage(), e);
		}
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.modifyAssetContents);
		AssetQueryResults assets = ElasticSearchServer.getAssets(catalogId, query, getResultOptions(), null);
		Map<String, String> allResults = new HashMap<>();
		Map<String, String> failures = new HashMap<>();
		String userName = SessionFactory.getInstance().getUserNameForSessionId(sessionId);
		User user = new DB().getUserForName(userName);
		if (0 < assets.getAssets().length) {
			for (Asset a : assets.getAssets()) {
				try {
					// The database flag, not the index, decides whether the asset is already
					// checked out, and the id must parse as a long. An exception from this lookup
					// or from the lock check aborts the whole call with InvalidOperation and
					// discards the outcomes gathered so far.
					Boolean isCheckedOut = new DB().getIsCheckedOut(Long.valueOf(a.getAssetId()));
					if (isCheckedOut) {
						allResults.put(a.getAssetId(), Result.ALREADY_CHECKED_OUT.name());
						failures.put(a.getAssetId(), Result.ALREADY_CHECKED_OUT.name());
					} else {
						boolean isLocked = ImplementationUtils.checkIsLocked(catalogId, a.getAssetId());
						if(isLocked) {
							allResults.put(a.getAssetId(), Result.IS_LOCKED.name());
							failures.put(a.getAssetId(), Result.IS_LOCKED.name());
						} else {
							try {
								// The database is updated first and the index second. If the index
								// entry cannot be created, the flag is reset to false so neither
								// store shows a checkout, and the asset is reported as
								// UNEXPECTED_ERROR.
								new SetIsCheckedOutTransaction(a.getAssetId(), true).execute();
								try {
									ElasticSearchServer.createCheckout(catalogId, a.getAssetId(), user.getDbId().toString(), userName, user.getLongName());
								} catch (Exception e) {
									new SetIsCheckedOutTransaction(a.getAssetId(), false).execute();
									throw e;
								}
								allResults.put(a.getAssetId(), Result.SUCCESS.name());
							} catch (Exception e) {
								allResults.put(a.getAssetId(), Result.UNEXPECTED_ERROR.name());
								failures.put(a.getAssetId(), Result.UNEXPECTED_ERROR.name());
							}
						}
					}
				} catch (Exception e) {
					throw new DamEspException(FaultCode.InvalidOperation, "Database error: " + e);
				}
			}
		}
		// For id queries only, ids missing from the results become NOT_FOUND; for example,
		// requesting 7 and 8 when only 7 comes back adds 8. Other query types report nothing for
		// assets that did not match.
		if (QueryOperator.assetsById == query.getQueryTerm().getOperator() && assets.getTotalNumberOfAssets() != query.getQueryTerm().getValues().length) {
			Set<String> notFoundIds = new HashSet<>(Arrays.asList(query.getQueryTerm().getValues()));
			notFoundIds.removeAll(allResults.keySet());
			for (String k : notFoundIds) {
				allResults.put(k, Result.NOT_FOUND.name());
				failures.put(k, Result.NOT_FOUND.name());
			}
		}
		Map<String, Object> r = new HashMap<>();
		r.put("failures", failures);
		return r;
	}

	/**
	 * Limits the search results to the checkout status field.
	 */
	private AssetQueryResultOptions getResultOptions() {
		AssetQueryResultOptions o = new AssetQueryResultOptions();
		Set<String> fields = new HashSet<>();
		fields.add("com.dalveza.portfolio.checkoutStatus");
		o.setFieldNames(fields.toArray(new String[fields.size()]));
		return o;
	}
}
