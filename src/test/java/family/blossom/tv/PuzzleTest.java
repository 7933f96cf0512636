/*
 * Tests the counting puzzle that guards leaving the app. Back or the Exit button opens it as a
 * dialog, a wrong count keeps the app pinned, and the right count ends lock task mode and finishes
 * the activity. Lock task mode is entered only when the app is device owner, so the first test
 * sets that up before launching.
 */
package family.blossom.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import host.TvLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: leaving through the counting puzzle. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleTest {
    @Test
    public void backOpensThePuzzleAndTheRightNumberLeavesLockTaskModeAndCloses() throws Exception {
        Fixtures.makeDeviceOwner(KioskAdmin.class.getName());
        MainActivity tv = TvLauncher.launch();
        ActivityManager tasks = tv.getSystemService(ActivityManager.class);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, tasks.getLockTaskModeState());

        Fixtures.press(tv, KeyEvent.KEYCODE_BACK);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View puzzle = dialog.getWindow().getDecorView();
        // Reads the answer off the dialog by counting star characters, so the test does not depend
        // on which count the puzzle chose.
        int stars = Fixtures.stars(puzzle);
        // One fewer than the number of stars is always wrong, so this checks the retry message and
        // that nothing else changes.
        Fixtures.click(puzzle, Integer.toString(stars - 1));
        assertTrue(TvLauncher.texts(puzzle).contains("Almost! Count the stars and try again."));
        assertTrue(dialog.isShowing());
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, tasks.getLockTaskModeState());

        Fixtures.click(puzzle, Integer.toString(stars));
        assertFalse(dialog.isShowing());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, tasks.getLockTaskModeState());
        assertTrue(tv.isFinishing());
    }

    @Test
    public void stayAndWatchOrBackClosesThePuzzle() throws Exception {
        MainActivity tv = TvLauncher.launch();
        Fixtures.click(tv.getWindow().getDecorView(), "Exit  ☆");
        Dialog exit = ShadowDialog.getLatestDialog();
        Fixtures.click(exit.getWindow().getDecorView(), "♡  Stay and watch");
        assertFalse(exit.isShowing());

        Fixtures.press(tv, KeyEvent.KEYCODE_BACK);
        Dialog back = ShadowDialog.getLatestDialog();
        // A new dialog opens each time: the Exit dialog is closed, and Back opens another one
        // instead of showing the old one again.
        assertTrue(back != exit && back.isShowing());
        // Back on the dialog, sent as down then up the way a remote sends it, closes only the
        // puzzle; the activity keeps running.
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(back.isShowing());
        assertFalse(tv.isFinishing());
    }
}
