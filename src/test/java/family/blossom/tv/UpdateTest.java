/*
 * Tests the update path end to end. Update and the puzzle start a check against update.json; the
 * release dialog downloads the APK, which must match the checksum and the installed signer, and
 * the app then hands it to the installer through UpdateProvider's content URI. Each test runs as
 * device owner, with the installed package signed by the update's certificate. Lock task mode is
 * left while a system screen is open and entered again when its result arrives. The shadowed data
 * source lets Robolectric read the APK's v2 signature.
 */
package family.blossom.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import host.TvLauncher;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: updating the app from the vendor stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMemoryMappedFileDataSource.class)
public class UpdateTest {
    /**
     * The file the server serves as update.apk; the bytes read through the provider are compared
     * with it.
     */
    private static final Path SERVED = Path.of("target/stub/www/downloads/update.apk");

    private MainActivity tv;

    @Before
    public void installedApp() throws Exception {
        // The installed app is signed by the key that signed the served update.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // Loads the keystore whose certificate under the alias update becomes the installed
        // package's signature.
        try (InputStream in = Files.newInputStream(Path.of("target/stub/update.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        // Replaces the installed signatures with this one certificate. The app reads it at each
        // check, as the foreign-signer case shows by changing it after launch.
        sign(keys.getCertificate("update").getEncoded());
        Fixtures.makeDeviceOwner(KioskAdmin.class.getName());
        tv = TvLauncher.launch();
    }

    @After
    public void serveTheUpdate() throws Exception {
        // Restores the server's own update.json; the foreign-signer case also calls this mid-test
        // to offer the real release again.
        Fixtures.unreply("/downloads/update.json");
    }

    /** Makes the stand-in offer a release of this code whose checksum matches nothing. */
    private static void offer(int versionCode, String version) throws Exception {
        // The url points at the served APK, so the download itself works and the release fails
        // later, in verification, as the tests expect.
        Fixtures.reply("/downloads/update.json", 200, null, "{\"versionCode\": " + versionCode + ", \"version\": \""
                + version + "\", \"url\": \"https://tv.vendor.example/downloads/update.apk\", \"sha256\": \""
                + "0".repeat(64) + "\"}");
    }

    private static void sign(byte[] certificate) {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        // Overwrites the signatures Robolectric reports for the package, so the app's signer
        // comparison sees this certificate.
        shadowOf(packages).getInternalMutablePackageInfo("family.blossom.tv").signatures =
                new Signature[] {new Signature(certificate)};
    }

    /** Waits for the update dialog with this title, and returns it. */
    private static AlertDialog dialog(String title) {
        // Polls because the dialog appears after background work; the title check passes over an
        // older dialog still on screen.
        TvLauncher.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog) {
        // Clicks the positive button and drains the main looper so the effects of its handler are
        // visible.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Update, then the puzzle, which starts the check. */
    private void check() {
        Fixtures.click(tv.getWindow().getDecorView(), "Update");
        View puzzle = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Answering with the star count passes the puzzle, which here starts the check instead of
        // closing the app.
        Fixtures.click(puzzle, Integer.toString(Fixtures.stars(puzzle)));
    }

    private int lockTaskMode() {
        return tv.getSystemService(ActivityManager.class).getLockTaskModeState();
    }

    @Test
    public void aNewerReleaseDownloadsAndInstallsThroughTheContentUri() throws Exception {
        check();
        // The server's own update.json offers a release that the app treats as newer, so the
        // release dialog is expected to appear.
        press(dialog("Hareer TV 1.2.0"));
        press(dialog("Update ready"));

        // Installs are not allowed yet: lock task mode is left for the unknown-sources settings.
        ShadowActivity screens = shadowOf(tv);
        ShadowActivity.IntentForResult settings = screens.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(Uri.parse("package:family.blossom.tv"), settings.intent.getData());
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskMode());

        // Allows installs and returns from settings; the app is expected to pin again and ask to
        // install.
        shadowOf(tv.getPackageManager()).setCanRequestPackageInstalls(true);
        screens.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskMode());
        press(dialog("Ready to install"));

        ShadowActivity.IntentForResult installer = screens.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.getAction());
        Uri uri = Uri.parse("content://family.blossom.tv.updates/update.apk");
        assertEquals(uri, installer.intent.getData());
        assertTrue((installer.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskMode());
        // Reading the URI through the content resolver goes to UpdateProvider.openFile, so the
        // bytes must equal the served file exactly.
        try (InputStream apk = tv.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(SERVED), apk.readAllBytes());
        }

        // A successful install result brings up the finished dialog and pins the app again.
        screens.receiveResult(installer.intent, Activity.RESULT_OK, null);
        dialog("Installation finished");
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskMode());
    }

    @Test
    public void aReleaseThatIsNotNewerIsUpToDate() throws Exception {
        // Version code 3 does not count as newer, so no download is offered.
        offer(3, "1.1.0");
        check();
        dialog("You’re up to date");
    }

    @Test
    public void aWrongChecksumOrAForeignSignerLeavesNoUpdate() throws Exception {
        File cached = new File(tv.getCacheDir(), "update.apk");
        offer(4, "1.2.0");
        check();
        press(dialog("Hareer TV 1.2.0"));
        dialog("Update unavailable");
        // A failed check leaves no cached update.apk, so the provider has nothing to serve.
        assertFalse(cached.exists());

        // Restores the real release so that only the signer differs in the second round.
        serveTheUpdate();
        // Three bytes that are not the update's certificate, so the signer comparison fails.
        sign(new byte[] {1, 2, 3});
        check();
        press(dialog("Hareer TV 1.2.0"));
        dialog("Update unavailable");
        assertFalse(cached.exists());
    }
}
