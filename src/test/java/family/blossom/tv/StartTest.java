/*
 * Tests what launch does in three device states: device owner through KioskAdmin, not device
 * owner, and device owner through another admin, where pinning is refused. Each test checks the
 * lock task mode and whether the repair toast appeared, and the first and third also check that
 * the library still loads.
 */
package family.blossom.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.view.View;
import android.view.WindowManager;

import host.TvLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 1: starting the kiosk. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void asDeviceOwnerItEntersLockTaskModeAndLoadsTheLibrary() throws Exception {
        Fixtures.makeDeviceOwner(KioskAdmin.class.getName());
        MainActivity tv = TvLauncher.launch();

        // The theme, the keep-screen-on flag and the hidden navigation bar are checked before
        // awaiting the library, so they must already be set when launch returns.
        assertEquals(R.style.AppTheme, tv.getApplicationInfo().theme);
        assertTrue((tv.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((tv.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED,
                tv.getSystemService(ActivityManager.class).getLockTaskModeState());
        TvLauncher.awaitLibrary(tv);
        assertTrue(TvLauncher.texts(tv.getWindow().getDecorView()).contains("The Sleepy Moon"));
        // No toast here means kiosk setup went through without a complaint.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withoutLockTaskPermissionItRunsUnpinned() throws Exception {
        MainActivity tv = TvLauncher.launch();

        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE,
                tv.getSystemService(ActivityManager.class).getLockTaskModeState());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aRefusedKioskSetupShowsTheRepairToastAndStillLoads() throws Exception {
        // Device owner through another admin component: setting the lock task list is refused.
        Fixtures.makeDeviceOwner("family.blossom.tv.OtherAdmin");
        MainActivity tv = TvLauncher.launch();

        // The toast is shown at launch, before the library is awaited, and only its start is
        // matched.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Kiosk setup needs repair"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE,
                tv.getSystemService(ActivityManager.class).getLockTaskModeState());
        TvLauncher.awaitLibrary(tv);
        assertTrue(TvLauncher.texts(tv.getWindow().getDecorView()).contains("The Sleepy Moon"));
    }
}
