/*
 * Runs the in-app update flow on one background worker. check fetches a small release description
 * and offers any newer version. download fetches the archive and checks its checksum, then its
 * package name, version and signer against the installed app. install hands the cached file to the
 * system installer through a content URI. Network and file work runs on the worker, and every
 * dialog change is posted back to the UI thread, where the single dialog field is replaced each
 * time. The hosting activity must pass activity request codes to result and call close when it
 * goes away.
 */
package family.blossom.tv;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a signed release APK, verifies both checksum and signer, then opens Android’s trusted
 * installer.
 */
final class AppUpdate {

    /**
     * Request codes for startActivityForResult; result separates the unknown-sources settings
     * return (PERMISSION) from every other return.
     */
    static final int PERMISSION = 800;
    static final int INSTALL = 801;

    private final MainActivity activity;
    /**
     * A single thread, so checks and downloads run one at a time in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The dialog currently shown; every path dismisses it before building a new one, so dialogs
     * never stack.
     */
    private AlertDialog dialog;
    private File apk;
    /**
     * busy ignores repeated update presses while work is in flight; relock records that lock task
     * mode was left and must be re-entered by restoreLock.
     */
    private boolean busy, relock;

    AppUpdate(MainActivity activity) { this.activity = activity; }

    void check() {
        // busy is cleared only on the UI thread, in the result callback or in failed.
        if (busy) return; busy = true;
        message("Checking for updates…",
                "Installed version: " + BuildConfig.VERSION_NAME);
        worker.execute(() -> {
            try {
                // The description is requested with a limit of 16 * 1024 = 16384 bytes.
                byte[] body = Network.get(BuildConfig.UPDATE_URL, 16 * 1024);
                UpdateRelease release = new UpdateRelease(new String(body, StandardCharsets.UTF_8));
                activity.runOnUiThread(() -> {
                    busy = false;
                    // If the activity was destroyed while the worker ran, nothing is shown; busy
                    // is already cleared.
                    if (activity.isDestroyed()) return;
                    // Offers the update only for a strictly higher code: with VERSION_CODE 3, a
                    // release of 3 reports up to date and 4 opens the download prompt.
                    if (release.versionCode <= BuildConfig.VERSION_CODE) {
                        message("You’re up to date", "Hareer TV " + BuildConfig.VERSION_NAME);
                        return;
                    }
                    dismiss();
                    dialog = new AlertDialog.Builder(activity)
                            .setTitle("Hareer TV " + release.version)
                            .setMessage("Download and install this update? Your video library will stay the same.")
                            .setNegativeButton("Later", null)
                            .setPositiveButton("Download", (d, w) -> download(release))
                            .show();
                });
            } catch (Exception unavailable) {
                // Any parse or network exception lands here; failed posts back to the UI thread
                // because this runs on the worker.
                failed("Couldn’t check for updates. Check the connection and try again.");
            }
        });
    }

    private void download(UpdateRelease release) {
        // No busy check, because the only caller is the prompt that check opened.
        busy = true;
        message("Downloading update…", "Please keep Hareer TV open. Installation needs a grown-up’s approval.");
        worker.execute(() -> {
            // Always the same cache path, so each download overwrites the last, and the install
            // URI names this same update.apk.
            File file = new File(activity.getCacheDir(), "update.apk");
            try {
                // The archive limit is 50 * 1024 * 1024 = 52,428,800 bytes.
                byte[] body = Network.get(release.url, 50 * 1024 * 1024);
                // If verifyChecksum throws, the body is never written to disk.
                release.verifyChecksum(body);
                Files.write(file.toPath(), body);
                // getPackageArchiveInfo needs a file path, so the signer check runs after the
                // write; a failure reaches the catch, which deletes the file.
                verify(file, release.versionCode);
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (activity.isDestroyed()) return;
                    // apk is set only after both checks pass.
                    apk = file; dismiss();
                    dialog = new AlertDialog.Builder(activity)
                            .setTitle("Update ready")
                            .setMessage("Continue to Android’s installer. If asked, allow Hareer TV to install apps, then return here.")
                            .setNegativeButton("Later", null)
                            .setPositiveButton("Install", (d, w) -> install())
                            .show();
                });
            } catch (Exception unavailable) {
                // Removes a partial or rejected archive; delete just returns false if the file was
                // never created.
                file.delete();
                failed("The update could not be downloaded or verified. Please try again.");
            }
        });
    }

    /**
     * Throws unless the archive parses, names this app's package, has exactly the expected version
     * code and a code above the installed one, and has a non-empty signature array equal, element
     * by element and in order, to the installed app's; download treats this exception like a
     * network failure.
     */
    private void verify(File file, int expected) throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo downloaded = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        if (downloaded == null || !activity.getPackageName().equals(downloaded.packageName)
                || downloaded.versionCode != expected || downloaded.versionCode <= installed.versionCode
                || downloaded.signatures == null || downloaded.signatures.length == 0
                || !Arrays.equals(downloaded.signatures, installed.signatures)) {
            throw new SecurityException("Invalid update");
        }
    }

    private void install() {
        // Covers install being reached again after the cached file was removed.
        if (apk == null || !apk.isFile()) { message("Update unavailable", "Check for updates again."); return; }
        try {
            ActivityManager am = activity.getSystemService(ActivityManager.class);
            // Leaves lock task mode before opening system screens; relock tells result or the
            // catch below to re-enter it.
            if (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                relock = true;
                activity.stopLockTask();
            }
            // Without the install-unknown-apps grant, the settings screen opens instead, and
            // result(PERMISSION) offers install again once the user returns.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                Uri source = Uri.parse("package:" + activity.getPackageName());
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, source), PERMISSION);
                return;
            }
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
            // The authority is the package name plus .updates with the cached file name as its
            // path; the read grant lets the installer open it, and EXTRA_RETURN_RESULT asks for a
            // result so result runs afterwards.
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true);
            activity.startActivityForResult(intent, INSTALL);
        } catch (Exception unavailable) {
            // No activity result will arrive on this path, so lock task mode is restored here.
            restoreLock();
            message("Installer unavailable",
                    "This TV could not open the installer. Install the latest APK from tv.vendor.example using your usual TV installation method.");
        }
    }

    /**
     * Receives only the request code; any code other than PERMISSION is treated as an installer
     * return, so one message covers both success and cancel.
     */
    void result(int code) {
        // Runs first in every case, whichever screen returned.
        restoreLock();
        if (code == PERMISSION) {
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                dismiss();
                dialog = new AlertDialog.Builder(activity)
                        .setTitle("Ready to install").setMessage("Install the downloaded update now?")
                        .setNegativeButton("Later", null).setPositiveButton("Install", (d, w) -> install()).show();
            } else message("Installation not allowed", "No changes were made. You can try again from Update.");
        } else message("Installation finished", "If you cancelled, you can retry from Update. Installed version: " + BuildConfig.VERSION_NAME);
    }

    private void restoreLock() {
        if (relock) {
            // A failing startLockTask is ignored and relock is still cleared, so re-entry is
            // attempted once per exit.
            try { activity.startLockTask(); } catch (RuntimeException ignored) { }
            relock = false;
        }
    }

    /**
     * Callable from the worker: clears busy and shows the message on the UI thread.
     */
    private void failed(String text) { activity.runOnUiThread(() -> { busy = false; message("Update unavailable", text); }); }

    private void message(String title, String text) {
        // Skips the dialog once the activity is destroyed.
        if (activity.isDestroyed()) return;
        dismiss();
        dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setPositiveButton("OK", null).show();
    }

    private void dismiss() { if (dialog != null) { dialog.dismiss(); dialog = null; } }
    /**
     * The executor accepts no new tasks after this, so this instance cannot run another check.
     */
    void close() { dismiss(); worker.shutdownNow(); }
}
