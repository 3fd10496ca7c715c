package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/**
 * Streams the video of an asset: its video preview (work folder, video-previews/CATALOG_ASSET)
 * when there is one, else its original, queuing the preview's creation when none is pending. A
 * range header "bytes=first-last", "bytes=first-" or "bytes=-suffix" gives 206 with that part
 * (416 when it lies outside the file); start time and size are not used (no transcoder here).
 */
public class GetVideo implements Invocable<Response> {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{0,18})-(\\d{0,18})");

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
        ImplementationUtils.checkValidCatalog(catalogId);
        ImplementationUtils.checkSessionId(sessionId, catalogId);
        Asset asset = ImplementationUtils.getAssetInGallery(catalogId, assetId, null, Collections.singleton("Path"));
        File file = new PortfolioPath(asset.getSingleValueForName("Path")).getFile();
        String type;
        try {
            type = Files.probeContentType(file.toPath());
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }
        File preview = new File(QueueItems.workFolder(), "video-previews/" + catalogId + "_" + assetId);
        AssetProcessingEngine engine = AssetProcessingEngine.instance();
        if (preview.isFile()) {
            file = preview;
        } else if (!assetId.matches("\\d{1,18}") || !engine.isVideoPreviewPending(catalogId, Long.parseLong(assetId))) {
            try {
                engine.addItem(AssetProcessingEngine.STATIC_VIDEO_PREVIEW_QUEUE_NAME,
                        new QueueItems.CreateVideoPreviewItem(catalogId, assetId, file, preview));
            } catch (Exception e) {
                throw DamEspException.damEspExceptionForException(e);
            }
        }
        return stream(file, type == null ? MediaType.APPLICATION_OCTET_STREAM : type);
    }

    private Response stream(File file, String type) {
        long length = file.length();
        long first = 0;
        long last = length - 1;
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        boolean partial = m.lookingAt() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
        if (partial) {
            if (m.group(1).isEmpty()) {
                first = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                first = Long.parseLong(m.group(1));
                last = m.group(2).isEmpty() ? last : Math.min(last, Long.parseLong(m.group(2)));
            }
            if (first > last) {
                return Response.status(416).header("Content-Range", "bytes */" + length).build();
            }
        }
        long start = first;
        long end = last;
        StreamingOutput body = out -> {
            try (FileChannel channel = FileChannel.open(file.toPath())) {
                WritableByteChannel target = Channels.newChannel(out);
                long position = start;
                while (position <= end) {
                    long sent = channel.transferTo(position, end + 1 - position, target);
                    if (sent <= 0) {
                        break; // past the end of a file that shrank meanwhile
                    }
                    position += sent;
                }
            }
        };
        Response.ResponseBuilder response = partial ? Response.status(206).header("Content-Range", "bytes " + first + "-" + last + "/" + length)
                : Response.ok();
        return response.entity(body).type(type)
                .header("Accept-Ranges", "bytes").header("Content-Length", last - first + 1).build();
    }
}
