/*
 * Tests the rules directly on Catalog.parse and Network.get, without the UI. catalogue builds a
 * JSON catalogue of count identical videos, only parses one video and returns it, and
 * assertRejected expects IllegalArgumentException from parsing. The boolean passed to parse allows
 * http addresses when it is true. The Network tests call the vendor server, which the @Before
 * starts, and add contexts of their own for redirects.
 */
package family.blossom.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vendor.VendorServer;

/** The rules that the library rests on: Catalog's for the catalogue, Network's for fetching. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String POSTER = "https://tv.vendor.example/posters/moon.png";

    @Before
    public void vendor() throws Exception {
        VendorServer.start();
    }

    /**
     * Every entry shares the same title, poster and address, so only the count, title and video
     * address change between tests.
     */
    private static String catalogue(int count, String title, String videoUrl) throws Exception {
        JSONArray videos = new JSONArray();
        for (int i = 0; i < count; i++) {
            videos.put(new JSONObject().put("title", title).put("imageUrl", POSTER).put("videoUrl", videoUrl));
        }
        return new JSONObject().put("videos", videos).toString();
    }

    private static Catalog.Video only(String title, String videoUrl, boolean cleartext) throws Exception {
        return Catalog.parse(catalogue(1, title, videoUrl), cleartext).get(0);
    }

    private static void assertRejected(String title, String videoUrl, boolean cleartext) {
        assertThrows(IllegalArgumentException.class, () -> only(title, videoUrl, cleartext));
    }

    @Test
    public void aCatalogueHoldsAtMost300Videos() throws Exception {
        // Checks both sides of the limit: exactly 300 entries parse, and one more makes the whole
        // catalogue throw.
        assertEquals(300, Catalog.parse(catalogue(300, "Moon", "https://tv.vendor.example/v.mp4"), false).size());
        assertThrows(IllegalArgumentException.class,
                () -> Catalog.parse(catalogue(301, "Moon", "https://tv.vendor.example/v.mp4"), false));
    }

    @Test
    public void titlesAreTrimmedAndOneTo200Characters() throws Exception {
        // Spaces are trimmed before the length check, so "  Moon " becomes "Moon", and a title of
        // only spaces trims to empty and fails.
        assertEquals("Moon", only("  Moon ", "https://tv.vendor.example/v.mp4", false).title());
        assertEquals(200, only("m".repeat(200), "https://tv.vendor.example/v.mp4", false).title().length());
        assertRejected("   ", "https://tv.vendor.example/v.mp4", false);
        assertRejected("m".repeat(201), "https://tv.vendor.example/v.mp4", false);
    }

    @Test
    public void youTubePagesAreRefused() throws Exception {
        // The host check ignores case and covers the short and mobile hosts, yet a host that
        // merely ends in youtube.com is kept.
        assertRejected("Clip", "https://youtu.be/x", false);
        assertRejected("Clip", "https://YouTube.com/watch", false);
        assertRejected("Clip", "https://m.youtube.com/watch", false);
        assertEquals("https://notyoutube.com/v.mp4", only("Clip", "https://notyoutube.com/v.mp4", false).videoUrl());
    }

    @Test
    public void cleartextAndCredentialsInAddressesAreRefused() throws Exception {
        assertRejected("Moon", "http://tv.vendor.example/v.mp4", false);
        assertEquals("http://tv.vendor.example/v.mp4", only("Moon", "http://tv.vendor.example/v.mp4", true).videoUrl());
        // A user name in the address is refused even over https.
        assertRejected("Moon", "https://kid@tv.vendor.example/v.mp4", false);
        // Network refuses cleartext on its own: get has no flag that would allow it.
        assertThrows(IllegalArgumentException.class, () -> Network.get("http://tv.vendor.example/videos.json", 1 << 20));
    }

    @Test
    public void redirectsAreFollowedForFourHopsAndEachHopIsChecked() throws Exception {
        // /hop/N redirects to the relative N + 1 until 5, which answers.
        VendorServer.start().createContext("/hop/", exchange -> {
            // Drops the five characters of "/hop/" to read the hop number.
            int hop = Integer.parseInt(exchange.getRequestURI().getPath().substring(5));
            byte[] body = "arrived".getBytes(StandardCharsets.UTF_8);
            if (hop < 5) {
                exchange.getResponseHeaders().set("Location", Integer.toString(hop + 1));
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        // The Location target is absolute and uses http, so the redirect has to be checked as a
        // new address.
        Fixtures.reply("/to-cleartext", 302, "http://tv.vendor.example/videos.json", "");
        // A 302 with no Location header, which Network is expected to treat as a failure.
        Fixtures.reply("/to-nowhere", 302, null, "");

        // Starting from 1 takes four redirects (1 to 2, 3, 4, 5) before 5 answers; starting from 0
        // needs five redirects and throws.
        assertEquals("arrived", new String(Network.get("https://tv.vendor.example/hop/1", 100), StandardCharsets.UTF_8));
        assertThrows(IllegalStateException.class, () -> Network.get("https://tv.vendor.example/hop/0", 100));
        assertThrows(IllegalArgumentException.class, () -> Network.get("https://tv.vendor.example/to-cleartext", 100));
        assertThrows(IllegalStateException.class, () -> Network.get("https://tv.vendor.example/to-nowhere", 100));
        // A path the server does not serve; the failed status is expected to throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Network.get("https://tv.vendor.example/missing.json", 100));
    }

    @Test
    public void aBodyOverTheLimitIsRefused() throws Exception {
        // The poster file read from disk is what the server sends for POSTER, so its length is the
        // exact limit.
        byte[] poster = Files.readAllBytes(Path.of("stubs/www/posters/moon.png"));
        assertArrayEquals(poster, Network.get(POSTER, poster.length));
        // One byte under the body's size fails, so the limit is inclusive: a body of exactly the
        // limit passes.
        assertThrows(IllegalStateException.class, () -> Network.get(POSTER, poster.length - 1));
    }
}
