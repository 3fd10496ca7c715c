/*
 * Serves an asset's video as an HTTP response, choosing a prepared preview file over the original
 * when one exists. The original is resolved through GetAssetOriginal without a gallery, which also
 * runs the catalog and session checks. The AssetProcessingEngine is asked whether a preview job is
 * pending and is given a new one otherwise. GetAssetContent.rangeResponse then writes the chosen
 * file.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.io.File;

import javax.ws.rs.core.Response;

/**
 * Streams the video of an asset: its video preview (work folder, video-previews/CATALOG_ASSET)
 * when there is one, else its original, queuing the preview's creation when none is pending. A
 * range header "bytes=first-last", "bytes=first-" or "bytes=-suffix" gives 206 with that part
 * (416 when it lies outside the file); start time and size are not used (no transcoder here).
 */
public class GetVideo implements Invocable<Response> {
    String sessionId;
    String catalogId;
    String assetId;
    String size;
    String startTime;
    String range;

    public GetVideo(String sessionId, String catalogId, String assetId, String size, String startTime, String range) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.assetId = assetId;
        this.size = size;
        this.startTime = startTime;
        this.range = range;
    }

    @Override
    public Response invoke() throws DamEspException {
        File original = new GetAssetOriginal(sessionId, catalogId, null, assetId).invoke();
        File file = original;
        // Example: catalog C7 and asset 42 give the path WORK/video-previews/C7_42.
        File preview = new File(QueueItems.workFolder(), "video-previews/" + catalogId + "_" + assetId);
        AssetProcessingEngine engine = AssetProcessingEngine.instance();
        if (preview.isFile()) {
            file = preview;
        } else if (!assetId.matches("\\d{1,18}") || !engine.isVideoPreviewPending(catalogId, Long.parseLong(assetId))) {
            try {
                engine.addItem(AssetProcessingEngine.STATIC_VIDEO_PREVIEW_QUEUE_NAME,
                        new QueueItems.CreateVideoPreviewItem(catalogId, assetId, original, preview));
            } catch (Exception e) {
                throw DamEspException.damEspExceptionForException(e);
            }
        }
        return GetAssetContent.rangeResponse(file, range, original);
    }
}
