/*
 * Tests playback in the VideoView that OK on a tile opens. Robolectric's shadow plays the media
 * player, so each test fires the prepared, completion or error listener itself to move the player
 * along. watch opens the second story, and assertBackOnTheTile checks that the player is gone and
 * that focus has returned to that same tile.
 */
package family.blossom.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import host.TvLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/** Job 3: watching a story. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String TITLE = "A Garden of Friends";

    /** Opens the library and presses OK on the second story's tile. */
    private static MainActivity watch() throws Exception {
        MainActivity tv = TvLauncher.launch();
        TvLauncher.awaitLibrary(tv);
        // Focus must be on the tile before the key is pressed, since DPAD_CENTER acts on the
        // focused view.
        Fixtures.tile(tv, TITLE).requestFocus();
        Fixtures.press(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        return tv;
    }

    private static void assertBackOnTheTile(MainActivity tv) {
        // find does not check visibility, so a null here means the VideoView was removed from the
        // window, not just hidden.
        assertNull(Fixtures.player(tv));
        TvLauncher.awaitLibrary(tv);
        // Polls the main looper until the focused view is the very tile that was pressed, not just
        // any tile.
        TvLauncher.await(() -> tv.getWindow().getDecorView().findFocus() == Fixtures.tile(tv, TITLE));
    }

    @Test
    public void okPlaysTheTilesVideoAndMyStoriesReturnsToIt() throws Exception {
        MainActivity tv = watch();
        View screen = tv.getWindow().getDecorView();
        VideoView player = Fixtures.player(tv);
        assertEquals("https://tv.vendor.example/videos/garden.mp4", shadowOf(player).getVideoURIString());

        // Before the player is prepared, the keys do nothing.
        Fixtures.press(tv, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.isPlaying());
        // The listener takes null for the player here. Calling it marks the video prepared, after
        // which the test expects playback to start on its own.
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        assertTrue(player.isPlaying());
        Fixtures.click(screen, "Ⅱ  Pause");
        assertFalse(player.isPlaying());
        Fixtures.press(tv, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player.isPlaying());
        Fixtures.press(tv, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player.isPlaying());
        Fixtures.press(tv, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player.isPlaying());
        // Seeking needs a known length; with 95 seconds set, +10 seconds from 0 lands at 10,000
        // ms.
        shadowOf(player).setDuration(95_000);
        Fixtures.click(screen, "+10 seconds");
        assertEquals(10_000, player.getCurrentPosition());

        Fixtures.click(screen, "‹  My stories");
        assertBackOnTheTile(tv);
    }

    @Test
    public void leavingTheAppPausesAndBackReturnsToTheLibrary() throws Exception {
        MainActivity tv = watch();
        VideoView player = Fixtures.player(tv);
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        shadowOf(player).setDuration(95_000);
        Fixtures.click(tv.getWindow().getDecorView(), "+10 seconds");
        // Pauses the activity as leaving the app would. The test expects the player to be paused
        // and the button to show its Play label again.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(tv);
        assertFalse(player.isPlaying());
        assertTrue(TvLauncher.texts(tv.getWindow().getDecorView()).contains("▶  Play"));

        // VideoView releases its player with the surface and prepares it again on return, at 0.
        player.seekTo(0);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(tv);
        // After resume and a fresh prepare, the app is expected to seek back to the 10,000 ms it
        // held at pause and to play again.
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        assertEquals(10_000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        Fixtures.press(tv, KeyEvent.KEYCODE_BACK);
        assertBackOnTheTile(tv);
    }

    @Test
    public void completionReturnsAndAnErrorSaysTheStoryCouldNotPlay() throws Exception {
        MainActivity tv = watch();
        shadowOf(Fixtures.player(tv)).getOnCompletionListener().onCompletion(null);
        assertBackOnTheTile(tv);

        // The same tile still has focus after completion, so OK opens the story again for the
        // error case.
        Fixtures.press(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        // Reports an error through the listener; the app is expected to show the message and
        // return to the library.
        shadowOf(Fixtures.player(tv)).getOnErrorListener().onError(null, 1, 0);
        assertTrue(TvLauncher.texts(tv.getWindow().getDecorView())
                .contains("That story couldn’t play. Try another picture."));
        assertBackOnTheTile(tv);
    }
}
