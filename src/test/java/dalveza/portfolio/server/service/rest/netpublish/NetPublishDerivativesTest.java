/*
 * Drives NetPublishApplication's download endpoints end to end: converted derivatives, zipped
 * batches of originals, asynchronous derivative jobs with their status and cancellation, and
 * ranged video streaming. One setup writes real files into a temporary folder, indexes them in
 * Elasticsearch under gallery g1, and starts the asset processing engine that runs the jobs and
 * makes video previews. The async test shares that engine and its runner threads. It first fills
 * every thread with blocking items so a new job stays queued long enough to be cancelled, and
 * always releases them at the end.
 */
package dalveza.portfolio.server.service.rest.netpublish;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dalveza.portfolio.server.async.AssetProcessingEngine;
import dalveza.portfolio.server.async.QueueItems;
import dalveza.portfolio.server.db.TestDatabase;
import dalveza.portfolio.server.elasticsearch.TestElasticsearch;
import dalveza.portfolio.server.service.rest.v1.RestFault;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Derivatives, several originals, jobs and video, through the site "dl" of catalog catD
 * with an image (asset 1) and a video (asset 3).
 */
class NetPublishDerivativesTest {
    /**
     * A fresh application object per test; the database, index and engine it uses are static and
     * shared.
     */
    private final NetPublishApplication api = new NetPublishApplication();

    @TempDir
    static Path dir;
    static File image;
    /**
     * 100 zero bytes, of which bytes 10 to 19 are set to 7 below, so that ranged reads can be told
     * apart from the rest.
     */
    static byte[] video = new byte[100];

    @BeforeAll
    static void data() throws Exception {
        TestDatabase.reset();
        TestDatabase.catalog("catD", "Derivatives");
        // Both sites publish gallery g1 of catD and differ only in the allowDownloads setting,
        // which the originals test relies on.
        TestDatabase.site("dl", "catD", "g1", true, null, "{\"allowDownloads\": \"true\"}");
        TestDatabase.site("closed", "catD", "g1", true, null, "{\"allowDownloads\": \"false\"}");
        TestElasticsearch.start();
        image = dir.resolve("red.png").toFile();
        // A new BufferedImage has every pixel at zero, so the PNG is a plain black 200x100 image.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", image);
        Arrays.fill(video, 10, 20, (byte) 7);
        index("1", image);
        index("3", Files.write(dir.resolve("clip.mp4"), video).toFile());
        // Set before the engine is initialized. The video test later looks for the preview under
        // this folder at work/video-previews/catD_3.
        System.setProperty("work.folder", dir.resolve("work").toString());
        AssetProcessingEngine.initialize();
    }

    /**
     * Each asset is indexed with its file path, its file name and gallery g1, so every site here
     * can reach it.
     */
    private static void index(String id, File file) {
        Map<String, Object> source = new HashMap<String, Object>();
        source.put("Path", file.getPath());
        source.put("Filename", file.getName());
        source.put("galleryIds", List.of("g1"));
        TestElasticsearch.index("catD", id, source);
    }

    /**
     * The responses carry a StreamingOutput entity, so the bytes exist only after writing it to a
     * buffer.
     */
    private static byte[] body(Response response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((StreamingOutput) response.getEntity()).write(out);
        return out.toByteArray();
    }

    /**
     * Reads every zip entry fully into a map keyed by entry name. An entry with a repeated name
     * overwrites the earlier one.
     */
    private static Map<String, byte[]> unzip(Response response) throws Exception {
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(body(response)))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /**
     * Reads the state of the first entry in the job status array, for example "queued", "done",
     * "cancelled" or "unknown".
     */
    private String state(String jobId) {
        return api.getJobStatus(null, jobId).optJSONObject(0).optString("state");
    }

    /**
     * Polls every 20 ms for up to 10 seconds and then asserts once more, so a timeout fails the
     * test instead of passing silently.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void oneImageConvertedSeveralZippedWithNonImagesAsTheyAre() throws Exception {
        // A single id with size 50 gives one JPEG named after the original, with the extension
        // switched to jpg. The 200x100 source keeps its aspect ratio, so it shrinks to 50x25.
        Response one = api.getDerivativesByIds(null, "dl", "1", false, new JSONObject("{\"size\": 50, \"watermark\": \"X\", \"watermarkIsTiled\": \"true\"}"), null);
        assertEquals(200, one.getStatus());
        assertEquals("attachment; filename=\"red.jpg\"", one.getHeaderString("Content-Disposition"));
        BufferedImage converted = ImageIO.read(new ByteArrayInputStream(body(one)));
        assertEquals(50, converted.getWidth());
        assertEquals(25, converted.getHeight());
        // The 0xE0E0E0 mask keeps the top three bits of each channel. A result of zero therefore
        // means every channel is below 32, which allows for JPEG noise on the black image but not
        // for a drawn watermark.
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 25; y++) {
                assertEquals(0, converted.getRGB(x, y) & 0xE0E0E0, "no licence, so no watermark");
            }
        }

        // With two ids the result is a zip. The image is converted to PNG at its full 200 width
        // because no size is given, and the video is copied byte for byte.
        Map<String, byte[]> zip = unzip(api.getDerivativesByIds(null, "dl", "1,3", false, new JSONObject("{\"format\": \"png\"}"), null));
        assertEquals(200, ImageIO.read(new ByteArrayInputStream(zip.get("red.png"))).getWidth());
        assertArrayEquals(video, zip.get("clip.mp4"));

        // An id that is not indexed becomes a RestFault carrying a 404 response.
        assertEquals(404, assertThrows(RestFault.class,
                () -> api.getDerivativesByIds(null, "dl", "9", false, null, null)).getResponse().getStatus());
    }

    @Test
    void severalOriginalsZippedAsTheyAreOnlyWhereTheSiteAllowsDownloads() throws Exception {
        Map<String, byte[]> zip = unzip(api.getOriginalsByIds(null, "dl", "1,3", false, null));
        assertArrayEquals(Files.readAllBytes(image.toPath()), zip.get("red.png"));
        assertArrayEquals(video, zip.get("clip.mp4"));
        // Both the by-id and the query form are refused with 403 on the site whose allowDownloads
        // is false.
        assertEquals(403, assertThrows(RestFault.class,
                () -> api.getOriginalsByIds(null, "closed", "1,3", false, null)).getResponse().getStatus());
        assertEquals(403, assertThrows(RestFault.class,
                () -> api.getOriginals(null, "closed", new JSONObject("{}"), false, null)).getResponse().getStatus());
    }

    @Test
    void asyncJobReachesDoneAndQueuedJobCanBeCancelled() throws Exception {
        // With the async flag the call answers 202 at once with a jobId, and the work happens on
        // the engine.
        Response accepted = api.getDerivativesByIds(null, "dl", "1", true, null, null);
        assertEquals(202, accepted.getStatus());
        String jobId = ((JSONObject) accepted.getEntity()).getString("jobId");
        waitFor(() -> state(jobId).equals("done"));
        JSONObject status = api.getJobStatus(null, jobId).getJSONObject(0);
        assertEquals("red.jpg", status.getString("fileName"));
        // When done, the status names the produced file and gives a path that exists on disk.
        assertTrue(new File(status.getString("path")).isFile());

        // jobs queue behind items that hold every runner thread
        CountDownLatch release = new CountDownLatch(1);
        try {
            // Four blockers are added, which the test takes to be enough to hold every runner.
            // Each one waits on the latch for up to 10 seconds and returns null either way.
            for (int i = 0; i < 4; i++) {
                AssetProcessingEngine.instance().addItem(QueueItems.DerivativesJob.SUBQUEUE,
                        new QueueItems.DerivativesJob("blocker" + i, () -> release.await(10, TimeUnit.SECONDS) ? null : null));
            }
            // With every runner busy, the new job can only sit in the queue, so it is still
            // "queued" when checked.
            String queued = ((JSONObject) api.getDerivativesByIds(null, "dl", "1", true, null, null).getEntity()).getString("jobId");
            assertEquals("queued", state(queued));
            api.cancelJobs(null, queued);
            // An id the engine never issued reports "unknown" rather than failing.
            assertEquals("cancelled", state(queued));
            assertEquals("unknown", state("nope"));
            release.countDown();
            // After the blockers are released the queue drains to empty, and the cancelled job
            // still reports "cancelled", so it was never run.
            waitFor(() -> AssetProcessingEngine.instance().size() == 0);
            assertEquals("cancelled", state(queued));
        } finally {
            // Counted down again so the blockers end even when an assertion above fails. Counting
            // down twice is harmless.
            release.countDown();
        }
    }

    @Test
    void videoRangeGivesPartialContentAndThePreviewIsMade() throws Exception {
        // Asking for bytes 10-19 of the 100-byte clip gives 206, a Content-Range with the total
        // length, and exactly the ten bytes set to 7.
        Response part = api.getVideo(null, "dl", "3", null, "bytes=10-19");
        assertEquals(206, part.getStatus());
        assertEquals("bytes 10-19/100", part.getHeaderString("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(video, 10, 20), body(part));

        File preview = dir.resolve("work/video-previews/catD_3").toFile();
        // The preview file shows up asynchronously, so the test polls for it before asking for the
        // whole video.
        waitFor(preview::isFile);
        Response whole = api.getVideo(null, "dl", "3", null, null);
        assertEquals(200, whole.getStatus());
        assertArrayEquals(video, body(whole));
        // A range starting at 100 lies past the last byte (99), so the answer is 416 and not an
        // exception.
        assertEquals(416, api.getVideo(null, "dl", "3", null, "bytes=100-").getStatus());
    }
}
