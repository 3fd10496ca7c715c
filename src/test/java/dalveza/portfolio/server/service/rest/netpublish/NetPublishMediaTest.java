/*
 * Checks the image-derived views of a published asset, namely thumbnail, preview at a chosen size
 * and a tile cut from it, and ranged or whole downloads of its bytes. One 2000x1000 image split
 * into a red and a blue half lets the tests check both the output size and which part of the
 * picture was cut. Two sites share gallery g1 and differ only in whether downloads are allowed. An
 * asset in gallery g2 and an unknown catalog show that access is limited to the site's gallery and
 * catalog.
 */
package dalveza.portfolio.server.service.rest.netpublish;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dalveza.portfolio.server.db.TestDatabase;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.elasticsearch.TestElasticsearch;
import dalveza.portfolio.server.implementation.GetAssetPreview;
import dalveza.portfolio.server.implementation.GetAssetTile;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.server.service.rest.v1.mappers.Base64StringToByteArray;
import dalveza.portfolio.util.DamEspException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NetPublishMediaTest {
    /**
     * A key that lets the implementation classes be called directly, without a login session.
     */
    private static final String KEY = ImplementationUtils.SKELETON_KEY;
    private static File png;
    private final NetPublishApplication api = new NetPublishApplication();

    /** A 2000x1000 image, red on the left half and blue on the right; a text file "0123456789". */
    @BeforeAll
    static void data() throws Exception {
        File dir = Files.createTempDirectory("media").toFile();
        BufferedImage image = new BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 1000, 1000);
        g.setColor(Color.BLUE);
        g.fillRect(1000, 0, 1000, 1000);
        png = new File(dir, "picture.png");
        ImageIO.write(image, "png", png);
        File text = new File(dir, "data.txt");
        Files.writeString(text.toPath(), "0123456789");

        TestDatabase.reset();
        TestDatabase.catalog("catM", "Media");
        // Same catalog and gallery. Only allowDownloads differs, which decides the whole-file and
        // original requests below.
        TestDatabase.site("media", "catM", "g1", true, null, "{\"allowDownloads\":\"false\"}");
        TestDatabase.site("mediadl", "catM", "g1", true, null, "{\"allowDownloads\":\"true\"}");
        TestElasticsearch.start();
        TestElasticsearch.index("catM", "img", Map.of("Path", png.getPath(), "galleryIds", List.of("g1")));
        TestElasticsearch.index("catM", "txt", Map.of("Path", text.getPath(), "galleryIds", List.of("g1")));
        // Points at the same PNG as "img" but sits in gallery g2, so no g1 site should ever serve
        // it.
        TestElasticsearch.index("catM", "out", Map.of("Path", png.getPath(), "galleryIds", List.of("g2")));
    }

    private static BufferedImage decode(byte[] jpeg) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(jpeg));
    }

    /**
     * Writes the StreamingOutput entity into memory to get the bytes the client would receive.
     */
    private static byte[] bytes(Response response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((StreamingOutput) response.getEntity()).write(out);
        return out.toByteArray();
    }

    private static String body(Response response) throws Exception {
        return new String(bytes(response), "UTF-8");
    }

    private static void assertSize(int width, int height, BufferedImage image) {
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    @Test
    void thumbnailPreviewAndTileOfTheGallerysAssetsOnly() throws Exception {
        // The thumbnail keeps the 2:1 ratio with its long side at 256. A preview size of 0 gives
        // 1024x512, and 300 gives 300x150.
        assertSize(256, 128, decode(api.assetThumbnail(null, "media", "img")));
        assertSize(1024, 512, decode(new Base64StringToByteArray().map(new GetAssetPreview(KEY, "catM", "g1", 0, "img").invoke())));
        assertSize(300, 150, decode(new Base64StringToByteArray().map(new GetAssetPreview(KEY, "catM", "g1", 300, "img").invoke())));

        // These numbers fit a tile grid measured on the 1024x512 preview rather than the original.
        // There, x from 600 to 700 maps to about 1172 to 1367 of the 2000 original, inside the
        // blue half. That is why the centre pixel is blue with little red.
        BufferedImage tile = decode(new GetAssetTile(KEY, "catM", "g1", "img", Map.of("x", "600", "y", "100", "width", "100", "height", "50")).invoke());
        assertSize(100, 50, tile);
        Color colour = new Color(tile.getRGB(50, 25));
        assertEquals(List.of(true, true), List.of(colour.getBlue() > 200, colour.getRed() < 50));
        // Asked for 100x100 at 1000,500, the tile comes back 24x12, which matches the request
        // being cut at the 1024x512 edge.
        assertSize(24, 12, decode(new GetAssetTile(KEY, "catM", "g1", "img", Map.of("x", "1000", "y", "500", "width", "100", "height", "100")).invoke()));
        // Each map breaks one rule: height missing, x not a number, or x at 2000, beyond the
        // image. Each one must give InvalidParameters rather than an empty tile.
        for (Map<String, String> bad : List.of(Map.of("x", "0", "y", "0", "width", "10"), Map.of("x", "a", "y", "0", "width", "10", "height", "10"),
                Map.of("x", "2000", "y", "0", "width", "10", "height", "10"))) {
            assertEquals(FaultCode.InvalidParameters, assertThrows(DamEspException.class, () -> new GetAssetTile(KEY, "catM", "g1", "img", bad).invoke()).getFaultCode());
        }

        // The REST thumbnail turns the g2 asset into a 404. The implementation classes report
        // ItemNotFound for both the wrong gallery and an unknown catalog.
        assertEquals(404, assertThrows(RestFault.class, () -> api.assetThumbnail(null, "media", "out")).getResponse().getStatus());
        assertEquals(FaultCode.ItemNotFound, assertThrows(DamEspException.class, () -> new GetAssetPreview(KEY, "catM", "g1", 0, "out").invoke()).getFaultCode());
        assertEquals(FaultCode.ItemNotFound, assertThrows(DamEspException.class, () -> new GetAssetPreview(KEY, "other", "g1", 0, "img").invoke()).getFaultCode());
    }

    @Test
    void contentByRangeAndWholeOnlyWhereDownloadsAreAllowed() throws Exception {
        // Ranged reads work on the "media" site even though it refuses whole downloads: bytes 2-5
        // of "0123456789" are "2345", and the total length 10 appears in Content-Range.
        Response part = api.getAssetContent(null, "media", "txt", "bytes=2-5");
        assertEquals(206, part.getStatus());
        assertEquals("2345", body(part));
        assertEquals("bytes 2-5/10", part.getHeaderString("Content-Range"));
        assertEquals("bytes", part.getHeaderString("Accept-Ranges"));
        // A suffix range "-3" gives the last three bytes. An open range "8-" ends at the last
        // byte, 9. A start of 10 equals the length, so it gives 416.
        assertEquals("789", body(api.getAssetContent(null, "media", "txt", "bytes=-3")));
        assertEquals("bytes 8-9/10", api.getAssetContent(null, "media", "txt", "bytes=8-").getHeaderString("Content-Range"));
        assertEquals(416, api.getAssetContent(null, "media", "txt", "bytes=10-").getStatus());

        // Without a Range header the request is a full download, which the "media" site forbids
        // with 403.
        assertEquals(403, assertThrows(RestFault.class, () -> api.getAssetContent(null, "media", "txt", null)).getResponse().getStatus());
        Response whole = api.getAssetContent(null, "mediadl", "txt", null);
        assertEquals(200, whole.getStatus());
        assertEquals("0123456789", body(whole));
    }

    @Test
    void originalFollowsTheSitesDownloadSettings() throws Exception {
        Response original = api.assetOriginal(null, "mediadl", "img", null);
        assertEquals(200, original.getStatus());
        // On the downloading site the original is the unmodified PNG, compared byte for byte.
        assertArrayEquals(Files.readAllBytes(png.toPath()), bytes(original));
        assertEquals(403, assertThrows(RestFault.class, () -> api.assetOriginal(null, "media", "img", null)).getResponse().getStatus());
        assertEquals(404, assertThrows(RestFault.class, () -> api.assetOriginal(null, "mediadl", "out", null)).getResponse().getStatus());
    }
}
