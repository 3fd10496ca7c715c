package dalveza.portfolio.server.async;

import dalveza.portfolio.util.MultiQueue;

/**
 * The items of work of the asset processing engine.
 */
public class QueueItems {
    /**
     * Makes the video preview of an asset.
     */
    public abstract static class CreateVideoPreviewItem extends MultiQueue.QueueItem {
        public String assetId;

        public String getCatalogId() {
            throw new UnsupportedOperationException("issue 6");
        }
    }
}
