/*
 * Turns a request for one asset or an asset query into files on disk. invoke() checks the catalog
 * and session, findAssets() loads each asset's Path and Filename, and deliver() writes them, as
 * one file or a zip, into a new folder, either at once or inside a queued DerivativesJob. write()
 * reads the original, scales and encodes it, then watermarks it from the watermark settings.
 * assetData and jobId are the state a caller reads back after invoke().
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.util.UUID;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.mediaprocessorclient.Parameter;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.MediaUtils;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Images derived from the originals of assets, as imageOptions ask. Besides the TaskSetting
 * names, imageOptions may hold "format" ("jpeg", the default, or "png") and "size" (the largest
 * width or height in pixels; never enlarged). With originalOnly, and with processImageFilesOnly
 * for files ImageIO cannot read, the original is delivered as it is.
 * <p>
 * invoke() writes one asset's file, or a zip (assets.zip) of several, into a fresh folder under
 * the work folder and returns it; with {@link #async} it queues that work as a job on the
 * asset processing engine, returns null and sets {@link #jobId}. No asset found is ItemNotFound.
 */
public class GetAssetDerivatives implements Invocable<File> {
    private static final Logger log = LoggerFactory.getLogger(GetAssetDerivatives.class);
    /**
     * name() and write() read only these two fields, so searches fetch nothing else.
     */
    private static final String[] FIELDS = { "Path", "Filename" };
    private static final int PAGE_SIZE = 100;

    /**
     * Must be set before invoke(); the caller then reads jobId instead of a returned file.
     */
    public boolean async;
    /** The id of the queued job, set by an async invoke(). */
    public String jobId;

    private final String sessionId;
    private final String catalogId;
    private final String assetId;
    private final AssetQuery assetQuery;
    private final JSONObject imageOptions;
    private boolean collectAssetData;
    private String anonymousUsername;
    /**
     * Starts empty, so getAssetData() answers an empty list when collecting wasn't asked for.
     */
    private List<Asset> assetData = new ArrayList<Asset>();

    public GetAssetDerivatives(String sessionId, String catalogId, String assetId, JSONObject imageOptions) {
        this(sessionId, catalogId, assetId, null, imageOptions);
    }

    public GetAssetDerivatives(String sessionId, String catalogId, AssetQuery assetQuery, JSONObject imageOptions) {
        this(sessionId, catalogId, null, assetQuery, imageOptions);
    }

    private GetAssetDerivatives(String sessionId, String catalogId, String assetId, AssetQuery assetQuery, JSONObject imageOptions) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.assetId = assetId;
        this.assetQuery = assetQuery;
        this.imageOptions = imageOptions;
    }

    public void setCollectAssetData(boolean collectAssetData) {
        this.collectAssetData = collectAssetData;
    }

    public void setAnonymousUsername(String anonymousUsername) {
        this.anonymousUsername = anonymousUsername;
    }

    /**
     * The delivered assets (id and Filename) when collecting was asked for.
     */
    public List<Asset> getAssetData() {
        return assetData;
    }

    @Override
    public File invoke() throws DamEspException {
        ImplementationUtils.checkValidCatalog(catalogId);
        ImplementationUtils.checkSessionId(sessionId, catalogId);

        List<Asset> assets = findAssets();
        // ItemNotFound is thrown before any folder or job is made.
        if (assets.isEmpty()) {
            throw new DamEspException(FaultCode.ItemNotFound, "no assets found in catalog " + catalogId);
        }
        if (collectAssetData) {
            // The same list that is delivered, not a copy.
            assetData = assets;
        }
        log.info("delivering " + assets.size() + " assets of catalog " + catalogId + " to " + anonymousUsername);

        if (async) {
            // The id names both the job and its folder, jobs/<id> under the work folder.
            String id = new UUID().toString();
            QueueItems.DerivativesJob job = new QueueItems.DerivativesJob(id,
                    () -> deliver(assets, new File(QueueItems.workFolder(), "jobs/" + id)));
            try {
                AssetProcessingEngine.instance().addItem(QueueItems.DerivativesJob.SUBQUEUE, job);
            } catch (Exception e) {
                throw DamEspException.damEspExceptionForException(e);
            }
            // jobId is set only once the job was queued; a failed addItem leaves it unchanged.
            jobId = id;
            return null;
        }
        try {
            // A new UUID folder per call keeps concurrent deliveries of the same names apart.
            return deliver(assets, new File(QueueItems.workFolder(), "derivatives/" + new UUID().toString()));
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    private List<Asset> findAssets() throws DamEspException {
        if (assetQuery == null) {
            return Collections.singletonList(
                    ImplementationUtils.getAssetInGallery(catalogId, assetId, null, new HashSet<String>(Arrays.asList(FIELDS))));
        }
        List<Asset> assets = new ArrayList<Asset>();
        AssetQueryResultOptions options = new AssetQueryResultOptions();
        options.setFieldNames(FIELDS);
        options.setPageSize(PAGE_SIZE);
        while (true) {
            // Each request starts after the assets gathered so far: 250 assets take pages at 0,
            // 100 and 200, and the last page of 50 ends the loop; exactly 200 assets take a third,
            // empty request.
            options.setStartingIndex(assets.size());
            List<Asset> page = ElasticSearchServer.search(catalogId, assetQuery, options).getAssets();
            assets.addAll(page);
            if (page.size() < PAGE_SIZE) {
                return assets;
            }
        }
    }

    /**
     * Writes the asset's file, or a zip of the assets' files, into the folder; nothing is left
     * there when that fails.
     */
    private File deliver(List<Asset> assets, File folder) throws Exception {
        folder.mkdirs();
        boolean one = assets.size() == 1;
        // A zip only when more than one asset was found.
        File file = new File(folder, one ? name(assets.get(0)) : "assets.zip");
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            if (one) {
                write(assets.get(0), out);
            } else {
                // The zip is finished but not closed; the try-with-resources closes the underlying
                // stream.
                ZipOutputStream zip = new ZipOutputStream(out);
                Set<String> names = new HashSet<String>();
                for (Asset asset : assets) {
                    String name = name(asset);
                    // Set.add is false for a repeated name, so a second "a.jpg" becomes
                    // "<assetId>_a.jpg".
                    zip.putNextEntry(new ZipEntry(names.add(name) ? name : asset.getAssetId() + "_" + name));
                    write(asset, zip);
                    zip.closeEntry();
                }
                zip.finish();
            }
        } catch (Exception e) {
            // The file goes first, since File.delete removes only an empty folder.
            file.delete();
            folder.delete();
            throw e;
        }
        return file;
    }

    private boolean asIs(Asset asset) {
        // A missing setting counts as false.
        return imageOptions.optBoolean(TaskSetting.originalOnly.toString())
                || (imageOptions.optBoolean(TaskSetting.processImageFilesOnly.toString())
                        && MediaTypes.isUnsupportedDerivativeExtension(new PortfolioPath(asset.getSingleValueForName("Path")).getExtension()));
    }

    private String format() {
        // Case is ignored: "PNG" gives png; anything else, or no format, gives jpeg.
        return "png".equalsIgnoreCase(imageOptions.optString("format")) ? "png" : "jpeg";
    }

    /**
     * The delivered name: the asset's Filename (else the original's name), with the format's
     * extension when converted.
     */
    private String name(Asset asset) {
        String name = asset.getSingleValueForName("Filename");
        if (name == null) {
            name = new PortfolioPath(asset.getSingleValueForName("Path")).getFile().getName();
        }
        if (asIs(asset)) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        // Only the last extension is replaced: "Photo.tif" becomes "Photo.jpg", "a.b.tif" becomes
        // "a.b.jpg", and "scan" becomes "scan.jpg".
        return (dot < 0 ? name : name.substring(0, dot)) + ("png".equals(format()) ? ".png" : ".jpg");
    }

    private void write(Asset asset, OutputStream out) throws Exception {
        File original = new PortfolioPath(asset.getSingleValueForName("Path")).getFile();
        if (asIs(asset)) {
            Files.copy(original.toPath(), out);
            return;
        }
        // Without a "size" option the limit is Integer.MAX_VALUE, so the image keeps its size; the
        // encoded bytes are then watermarked or written as they are.
        byte[] bytes = MediaUtils.write(MediaUtils.scaled(MediaUtils.read(original), imageOptions.optInt("size", Integer.MAX_VALUE),
                "png".equals(format())), format());

        // watermarkType -> WatermarkType, watermark -> Watermark, ...
        Map<Parameter, String> watermark = new HashMap<Parameter, String>();
        for (TaskSetting setting : TaskSetting.values()) {
            String key = setting.toString();
            // A null default skips unset settings; the prefix test leaves out
            // processImageFilesOnly and originalOnly.
            String value = imageOptions.optString(key, null);
            if (key.startsWith("watermark") && value != null) {
                // Every watermark setting must have a Parameter constant of the capitalized name,
                // or valueOf throws IllegalArgumentException.
                watermark.put(Parameter.valueOf(Character.toUpperCase(key.charAt(0)) + key.substring(1)), value);
            }
        }
        // watermarking needs the media-engine licence
        boolean draw = !watermark.isEmpty() && LicenseUtils.isLicensedForMediaEngine();
        // Without the licence the converted image is written with no watermark and no error.
        out.write(draw ? MediaUtils.applyWatermark(watermark, bytes, format()) : bytes);
    }
}
