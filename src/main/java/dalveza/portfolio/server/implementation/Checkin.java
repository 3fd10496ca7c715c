/*
 * Commits new contents for checked-out assets and releases their checkout. invoke validates the
 * catalog, the session and the modifyAssetContents permission, then looks the requested ids up in
 * the search index. For each asset it checks that the checkout status names the calling user's
 * database id. Contents come from an uploaded FileItem per asset, from a single shared stream, or,
 * when neither is given, from the latest version already in the vault; uploaded data is written to
 * a per-call temporary folder, handed to a cataloger, and the folder removed. The checkout flag is
 * then cleared in the database and the index, a version record is saved, and previews are primed
 * for the assets that succeeded.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.util.FileUtils;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.cataloging.Cataloger;
import dalveza.portfolio.server.cataloging.CatalogerPool;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.db.DB.SetIsCheckedOutTransaction;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.AssetVersion.AssetVersionCause;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.vault.Vault;
import dalveza.portfolio.server.vault.VaultFactory;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.session.SessionFactory.Session;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the logic to checkin (commit) an asset's contents with respect to a local copy
 * This command will succeed only if an asset is actually checked out, and it is checked out by the user
 * represented by the session ID
 */
public class Checkin implements Invocable<Map<String, Object>> {

	private static final Logger log = LoggerFactory.getLogger(Checkin.class);
	private final String sessionId;
	private final String catalogId;
	/**
	 * Ids to check in; the stream constructor puts exactly one id here.
	 */
	private String[] assetIds;
	/**
	 * Upload per asset id; entries are removed as they are consumed, so each item is used at most
	 * once. Null when the stream constructor is used.
	 */
	private Map<String, FileItem> idToFileItem;
	/**
	 * Shared content for the single-asset constructor; null when the map constructor is used, in
	 * which case an asset with no map entry reuses its vault version.
	 */
	private InputStream contentStream;
	private final String comment;

	/**
	 * Per-asset outcomes; their names are the values stored in the result maps.
	 */
	private enum Result {
		ASSET_NOT_CHECKED_OUT,
		ASSET_CHECKED_OUT_BY_ANOTHER_USER,
		NOT_FOUND,
		SUCCESS,
		UNEXPECTED_ERROR
	}

	public Checkin(String sessionId, String catalogId, String[] assetIds, Map<String, FileItem> idToFileItem, String comment) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.assetIds = assetIds;
		this.idToFileItem = idToFileItem;
		this.comment = comment;
	}

	public Checkin(final String sessionId, final String catalogId, final String assetId, final InputStream contentStream, final String comment) {
		this.sessionId = sessionId;
		this.catalogId = catalogId;
		this.assetIds = new String[]{assetId};
		this.contentStream = contentStream;
		this.comment = comment;
	}

	@Override
	public Map<String, Object> invoke() throws DamEspException {
		ImplementationUtils.checkValidCatalog(catalogId);
		ImplementationUtils.checkSessionId(sessionId, catalogId);
		ValidationUtils.checkNullParameter(assetIds, "assetIds");
		Session session = null;
		try {
			session = SessionFactory.getInstance().getSession(sessionId);
		} catch (InvalidCredentialsException e) {
			throw new DamEspException(FaultCode.InvalidCredentials, e.getMessage(), e);
		}
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.modifyAssetContents);
		DB db = new DB();
		Map<String, FieldDefinition> fieldDefsByName = db.getFieldDefinitionMap(catalogId);
		// allResults records every asset's outcome, SUCCESS included; only failures is returned,
		// but allResults drives preview priming and the NOT_FOUND pass.
		Map<String, String> allResults = new HashMap<>();
		Map<String, String> failures = new HashMap<>();
		String userName = SessionFactory.getInstance().getUserNameForSessionId(sessionId);
		Long userId = db.getUserIdForUserName(userName);
		AssetQuery assetQuery = new AssetQuery();
		AssetQueryTerm aqt = new AssetQueryTerm();
		aqt.setOperator(QueryOperator.assetsById);
		aqt.setValues(assetIds);
		assetQuery.setQueryTerm(aqt);
		// Fetches only the checkout status and Filename fields (see getResultOptions), scoped to
		// the calling user.
		AssetQueryResults assets = ElasticSearchServer.getAssets(catalogId, assetQuery, getResultOptions(), userName);
		Vault vault = null;
		try {
			// One vault is created per call and shared by all assets for version lookups and
			// cleanup.
			vault = VaultFactory.createForCatalog(catalogId);
		} catch (Exception e) {
			throw new DamEspException(FaultCode.UnexpectedError, "Could not connect to vault (problem with Mongodb?)");
		}
		for (Asset a : assets.getAssets()) {
			// The first checkout status value must equal the caller's database id as a string; for
			// example user id 42 must match "42". Null means the asset is not checked out, and an
			// empty array is treated as an error.
			String[] values = a.getMultiValuesForName("com.dalveza.portfolio.checkoutStatus");
			if (null == values) {
				failures.put(a.getAssetId(), Result.ASSET_NOT_CHECKED_OUT.name());
				allResults.put(a.getAssetId(), Result.ASSET_NOT_CHECKED_OUT.name());
			} else if (values.length < 1) {
				failures.put(a.getAssetId(), Result.UNEXPECTED_ERROR.name());
				allResults.put(a.getAssetId(), Result.UNEXPECTED_ERROR.name());
			} else if (!values[0].equals(userId.toString())) {
				failures.put(a.getAssetId(), Result.ASSET_CHECKED_OUT_BY_ANOTHER_USER.name());
				allResults.put(a.getAssetId(), Result.ASSET_CHECKED_OUT_BY_ANOTHER_USER.name());
			} else {
				String contentVersion = null;
				FileItem fileItem = null;
				String filename = null;
				if (idToFileItem != null) {
					fileItem = idToFileItem.remove(a.getAssetId());
				}
				try {
					if (fileItem == null && contentStream == null) {
						/* simply take whatever version exists in the vault and re-use it */
						contentVersion = vault.getLatestAssetVersion(a.getAssetId());
					} else {
						File workFile = null;
						if (fileItem != null) {
							// The FileItem's storage is deleted in finally whether or not the copy
							// succeeded; only the work file copy is used afterwards.
							try (InputStream is = fileItem.getInputStream()) {
								workFile = writeStreamToTemporaryFile(is, a);
								filename = fileItem.getName();
							} finally {
								fileItem.delete();
							}
						} else {
							workFile = writeStreamToTemporaryFile(this.contentStream, a);
						}
						// The temporary folder is deleted even if the cataloger update throws.
						try {
							updateAssetForNewContents(a.getAssetId(), workFile.getAbsolutePath(), userName, filename);
						} finally {
							deleteWorkfile(workFile);
						}
					}

				} catch (Exception e) {
					log.error("unable to update asset content for asset id " + a.getAssetId(), e);
					failures.put(a.getAssetId(), Result.UNEXPECTED_ERROR.name());
					allResults.put(a.getAssetId(), Result.UNEXPECTED_ERROR.name());
					if (contentVersion != null) {
						try {
							/* Attempt to remove the newly added content */
							vault.removeAssetContent(a.getAssetId(), contentVersion);
						} catch (Exception e2) {
							log.error("unable to clean up content for asset id " + a.getAssetId(), e2);
						}
					}
					// Skips the checkout release and versioning for this asset, so it stays
					// checked out.
					continue; // If it came to here, means there was an exception, so move on
				}

				/* Actually remove the checked out status in the database and the search index */
				Boolean success = false;
				// The database flag is cleared first and the index entry removed second. If the
				// index call fails, the flag is set back to true and the exception rethrown, so
				// both stores still show the asset as checked out and the outcome becomes
				// UNEXPECTED_ERROR.
				try {
					new SetIsCheckedOutTransaction(a.getAssetId(), false).execute();
					try {
						ElasticSearchServer.deleteCheckout(catalogId, a.getAssetId());
					} catch (Exception e) {
						new SetIsCheckedOutTransaction(a.getAssetId(), true).execute();
						throw e;
					}
					success = true;
					allResults.put(a.getAssetId(), Result.SUCCESS.name());
				} catch (Exception e) {
					failures.put(a.getAssetId(), Result.UNEXPECTED_ERROR.name());
					allResults.put(a.getAssetId(), Result.UNEXPECTED_ERROR.name());
				}

				/* The name change & content change, if any, are persisted. So, if possible, create a version record too */
				if (success) {
					AssetVersionCause cause = AssetVersionCause.checkin;
					try {
						Asset versionedAsset = ImplementationUtils.createAssetVersionIfVaultBasedCatalog(a, cause, contentVersion, catalogId, userName, fieldDefsByName, comment);
						ElasticSearchServer.saveAsset(versionedAsset, catalogId, fieldDefsByName, true);
					} catch (Exception e) {
						log.error("Could not create version during asset checkin", e);
					}
				}
			}
		}


		/* The process from here has not to do anything with errors; if it fails, it shouldn't fail the 'main' checkin operation */
		List<String> successfulIds = new ArrayList<>();
		// Collects ids whose outcome is SUCCESS; the priming call below runs even when that list
		// is empty.
		for (Entry<String, String> entry : allResults.entrySet()) {
			try {
				if (entry.getValue().equals(Result.SUCCESS.name())) {
					successfulIds.add(entry.getKey()); // This asset went smoothly, so we might as well prime up its preview
				}
			} catch (Exception e) {
				log.error("Couldn't prime preview for asset", e);
			}
		}
		new PrimeAssetPreviews(sessionId, catalogId, successfulIds.toArray(new String[successfulIds.size()])).invoke();
		// Ids that were asked for but not returned by the search get NOT_FOUND. Example:
		// requesting 1, 2 and 3 when only 1 and 2 come back gives a total of 2 against 3 values,
		// and the set difference leaves 3. This runs after priming, so NOT_FOUND ids are never
		// primed.
		if (assets.getTotalNumberOfAssets() != assetQuery.getQueryTerm().getValues().length) {
			Set<String> notFoundIds = new HashSet<>(Arrays.asList(assetQuery.getQueryTerm().getValues()));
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
	 * Copies the stream into a new UUID-named folder under the work folder, using the asset's
	 * Filename field as the file name. The canonical parent check rejects names that resolve
	 * outside that folder; for example "../x.jpg" resolves to the work folder itself, so the new
	 * folder is deleted and IOException thrown. A copy error also removes the folder, while on
	 * success the caller must delete it via deleteWorkfile.
	 */
	private static File writeStreamToTemporaryFile(InputStream is, Asset a) throws Exception {
		// first construct path for filename
		File folder = new File(GlobalSettingsManager.getWorkFolder(true) + File.separator + UUID.randomUUID().toString());
		folder.mkdir();
		File result = new File(folder.getAbsolutePath() + File.separator + a.getSingleValueForName("Filename"));
		File resultParent = result.getCanonicalFile().getParentFile();
		if (resultParent == null || !resultParent.equals(folder.getCanonicalFile())) {
			FileUtils.deleteFolderStructure(folder, true);
			throw new IOException("Invalid filename for asset id " + a.getAssetId());
		}
		try (FileOutputStream out = new FileOutputStream(result)) {
			IOUtils.copy(is, out);
		} catch (IOException e) {
			FileUtils.deleteFolderStructure(folder, true);
			throw e;
		}
		return result;
	}

	/**
	 * Removes the whole per-call folder that writeStreamToTemporaryFile created, not just the
	 * file.
	 */
	private static void deleteWorkfile(File workfile) throws Exception {
		File parent = workfile.getParentFile();
		if (parent != null) {
			FileUtils.deleteFolderStructure(parent, true);
		}
	}

	/**
	 * The checkout status is needed to verify the owner, and Filename names the temporary work
	 * file.
	 */
	private AssetQueryResultOptions getResultOptions() {
		AssetQueryResultOptions o = new AssetQueryResultOptions();
		Set<String> fields = new HashSet<>();
		fields.add("com.dalveza.portfolio.checkoutStatus");
		fields.add("Filename");
		o.setFieldNames(fields.toArray(new String[fields.size()]));
		return o;
	}

	/**
	 * Pushes the file at path into the catalog as the asset's new contents through a pooled
	 * cataloger acting as userName. The asset's stored Path is kept unless the upload name differs
	 * from the stored Filename only in letter case. Any failure is wrapped as UnexpectedError, and
	 * the cataloger is handed back to the pool in finally.
	 */
	private void updateAssetForNewContents(String assetId, String path, String userName, String uploadFilename) throws DamEspException {
		Cataloger cataloger = null;
		try {
			cataloger = CatalogerPool.catalogerForCatalog(catalogId);
			cataloger.setUsername(userName);
			Set<String> fieldNames = new HashSet<>();
			fieldNames.add("Path");
			fieldNames.add("Filename");
			Asset asset = ImplementationUtils.getAssetById(catalogId, assetId, fieldNames, userName);
			String existingPath = asset.getSingleValueForName("Path");
			String existingFilename = asset.getSingleValueForName("Filename");

			// check for only case changes to filename in compare
			if (uploadFilename != null && uploadFilename.equalsIgnoreCase(existingFilename) && uploadFilename.compareTo(existingFilename) != 0) {
				// use upload filename
				int pos = existingPath.lastIndexOf(":");
				// Keeps the prefix up to and including the last ':' and appends the upload name.
				// Example: Path "Vol:pics:photo.jpg" with Filename "photo.jpg" and upload
				// "Photo.JPG" gives "Vol:pics:Photo.JPG"; with no ':' pos is -1 and the path
				// becomes just the upload name.
				existingPath = existingPath.substring(0, pos + 1) + uploadFilename;
			}

			cataloger.updateAssetById(assetId, existingPath, path, false, true, false, false, false, true);
		} catch (Exception e) {
			throw new DamEspException(FaultCode.UnexpectedError, "unable to update asset" + path, e);
		} finally {
			CatalogerPool.returnCataloger(cataloger);
		}
	}
}
