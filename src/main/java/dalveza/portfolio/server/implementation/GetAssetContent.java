/*
 * Serves an asset's original over HTTP: invoke() gets the original's File and checks whether a
 * full download is allowed. rangeResponse() then parses a Range header against the file's length
 * and returns a streaming JAX-RS Response with the matching status and headers. The bytes are read
 * only when the entity is written, through a FileChannel opened at that point.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/**
 * The content of an asset's original, whole or the asked range.
 */
public class GetAssetContent implements Invocable<Response> {
    String sessionId;
    String catalogId;
    String assetId;
    String range;
    boolean canDownloadAllContent;

    /**
     * Each bound is at most 18 digits, so Long.parseLong can't overflow; a longer number fails to
     * match and gives 416.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{0,18})-(\\d{0,18})");

    public GetAssetContent(String sessionId, String catalogId, String assetId, String range) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.assetId = assetId;
        this.range = range;
    }

    public void setCanDownloadAllContent(boolean canDownloadAllContent) {
        this.canDownloadAllContent = canDownloadAllContent;
    }

    /**
     * With a single range (bytes=a-b, bytes=a- or bytes=-n): 206 with those bytes, or 416 when it
     * is malformed or lies past the end. Without one: the whole content (200) when allowed, else
     * NotAllowed.
     */
    @Override
    public Response invoke() throws DamEspException {
        File file = new GetAssetOriginal(sessionId, catalogId, null, assetId).invoke();
        // A request with a range is served even when whole-content downloads aren't allowed.
        if (range == null && !canDownloadAllContent) {
            throw new DamEspException(FaultCode.NotAllowed, "the whole content of asset " + assetId + " may not be downloaded");
        }
        return rangeResponse(file, range, file);
    }

    /**
     * The file's bytes, whole (200) or the asked single range (206, or 416 when it is malformed or
     * lies past the end), typed as typeOf's file.
     */
    static Response rangeResponse(File file, String range, File typeOf) {
        long total = file.length();
        long start = 0;
        // For an empty file end is -1; without a range the copy loop then sends nothing.
        long end = total - 1;
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (!m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
                // start = total forces the 416 below, e.g. for "bytes=-" or "items=0-9".
                start = total;
            } else if (m.group(1).isEmpty()) {
                // Suffix range: with 1000 bytes, bytes=-200 gives 800-999 and bytes=-5000 gives
                // 0-999.
                start = Math.max(0, total - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                // An end past the file is clipped: bytes=500-5000 on 1000 bytes gives 500-999.
                end = m.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(m.group(2)));
            }
            // bytes=600-500 fails start > end; on an empty file every range fails start >= total.
            if (start >= total || start > end) {
                return Response.status(416).header("Content-Range", "bytes */" + total).build();
            }
        }
        String type;
        try {
            type = Files.probeContentType(typeOf.toPath());
        } catch (IOException e) {
            type = null;
        }
        // Copied into finals because the lambda can only capture effectively final locals.
        final long first = start, last = end;
        StreamingOutput body = out -> {
            try (FileChannel channel = FileChannel.open(file.toPath())) {
                WritableByteChannel target = Channels.newChannel(out);
                long position = first, sent;
                // transferTo may move fewer bytes than asked, so it loops from the advanced
                // position; a 0 return ends the copy.
                while (position <= last && (sent = channel.transferTo(position, last + 1 - position, target)) > 0) {
                    position += sent;
                }
            }
        };
        Response.ResponseBuilder response = Response.status(range == null ? 200 : 206).entity(body)
                .type(type == null ? "application/octet-stream" : type).header("Accept-Ranges", "bytes");
        // Content-Range carries the inclusive end, e.g. "bytes 800-999/1000".
        return (range == null ? response : response.header("Content-Range", "bytes " + start + "-" + end + "/" + total)).build();
    }
}
