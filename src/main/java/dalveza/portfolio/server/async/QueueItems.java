package dalveza.portfolio.server.async;

import dalveza.portfolio.util.MultiQueue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The items of work of the asset processing engine.
 */
public class QueueItems {
    /**
     * Makes the video preview of an asset. No transcoder runs here, so its stand-in work copies
     * the original as the preview (through a temporary file, so a half-written preview is never
     * seen). When it ends or is cancelled the asset's preview is no longer pending.
     */
    public static class CreateVideoPreviewItem extends MultiQueue.QueueItem {
        public String assetId;
        private final String catalogId;
        private final File original;
        private final File preview;
        private long retryPeriod;

        public CreateVideoPreviewItem(String catalogId, String assetId, File original, File preview) {
            this.catalogId = catalogId;
            this.assetId = assetId;
            this.original = original;
            this.preview = preview;
        }

        public String getCatalogId() {
            return catalogId;
        }

        @Override
        public String hashId() {
            return "CreateVideoPreview " + catalogId + " " + assetId;
        }

        @Override
        public String getSubqueue() {
            return AssetProcessingEngine.STATIC_VIDEO_PREVIEW_QUEUE_NAME;
        }

        @Override
        public long retryPeriod() {
            return retryPeriod;
        }

        @Override
        public MultiQueue.QueueItem retryItem() {
            return this;
        }

        @Override
        public void setRetryPeriod(long retryPeriod) {
            this.retryPeriod = retryPeriod;
        }

        @Override
        public void onAddToQueue() {
        }

        @Override
        public void onCancel() {
            AssetProcessingEngine.instance().unregisterPendingVideoPreview(catalogId, assetId);
        }

        @Override
        public void execute() throws Exception {
            try {
                preview.getParentFile().mkdirs();
                File part = new File(preview.getPath() + ".part");
                Files.copy(original.toPath(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Files.move(part.toPath(), preview.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            finally {
                AssetProcessingEngine.instance().unregisterPendingVideoPreview(catalogId, assetId);
            }
        }
    }
}
