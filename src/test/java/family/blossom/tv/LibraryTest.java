/*
 * Tests the library screen against the vendor server's catalogue: each test launches MainActivity
 * through TvLauncher, waits until the gathering text is gone and then checks the visible texts.
 * Tests that replace /videos.json with a bad reply count on the @After hook to restore the
 * server's own file, so the next test sees the three titles again.
 */
package family.blossom.tv;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import host.TvLauncher;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 2: browsing the library that the vendor stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private static final List<String> TITLES = List.of("The Sleepy Moon", "A Garden of Friends", "Down by the River");

    /**
     * Runs after every test, pass or fail, so a reply set by one test does not stay in place for
     * the tests that follow.
     */
    @After
    public void serveTheCatalogue() throws Exception {
        Fixtures.unreply("/videos.json");
    }

    private static List<String> texts(MainActivity tv) {
        return TvLauncher.texts(tv.getWindow().getDecorView());
    }

    /**
     * Expects the error text and the retry button. It then restores the real catalogue before
     * clicking retry, so the second fetch succeeds and all three titles appear; retry names the
     * button text that starts the new fetch.
     */
    private static void assertCouldNotComeOver(MainActivity tv, String retry) throws Exception {
        TvLauncher.awaitLibrary(tv);
        assertTrue(texts(tv).containsAll(List.of("The stories couldn’t come over", "Try again ↻")));
        Fixtures.unreply("/videos.json");
        Fixtures.click(tv.getWindow().getDecorView(), retry);
        TvLauncher.awaitLibrary(tv);
        assertTrue(texts(tv).containsAll(TITLES));
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    public void theCatalogueShowsAsTilesWithTitlesAndPosters() throws Exception {
        MainActivity tv = TvLauncher.launch();
        TvLauncher.awaitLibrary(tv);

        assertTrue(texts(tv).toString(), texts(tv).containsAll(TITLES));
        // Three columns on a 960dp screen.
        assertSame(Fixtures.tile(tv, TITLES.get(0)).getParent(), Fixtures.tile(tv, TITLES.get(2)).getParent());
        // Posters load in the background, so this polls until every tile holds an ImageView with a
        // drawable instead of checking once.
        TvLauncher.await(() -> TITLES.stream().map(title -> Fixtures.find(Fixtures.tile(tv, title),
                view -> view instanceof ImageView && ((ImageView) view).getDrawable() != null)).allMatch(view -> view != null));
    }

    @Test
    public void aRejectedCatalogueOffersTryAgain() throws Exception {
        // The reply is valid JSON, but its video address is a YouTube page, which Catalog refuses
        // as RulesTest shows, so the whole catalogue is rejected.
        Fixtures.reply("/videos.json", 200, null, "{\"videos\":[{\"title\":\"Clip\","
                + "\"imageUrl\":\"https://tv.vendor.example/posters/moon.png\",\"videoUrl\":\"https://m.youtube.com/watch\"}]}");
        assertCouldNotComeOver(TvLauncher.launch(), "Try again ↻");
    }

    @Test
    public void aFailedFetchOffersTryAgainAndRefreshFetchesAgain() throws Exception {
        // A 500 with an empty body; Fixtures.reply sends length -1 when there is no body.
        Fixtures.reply("/videos.json", 500, null, "");
        assertCouldNotComeOver(TvLauncher.launch(), "↻  Refresh");
    }

    @Test
    public void anEmptyCatalogueSaysTheGardenIsWaiting() throws Exception {
        Fixtures.reply("/videos.json", 200, null, "{\"videos\":[]}");
        MainActivity tv = TvLauncher.launch();
        TvLauncher.awaitLibrary(tv);
        assertTrue(texts(tv).contains("Your story garden is waiting"));
    }
}
