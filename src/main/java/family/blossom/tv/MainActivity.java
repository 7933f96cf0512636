/*
 * Runs a full-screen, remote-driven video kiosk. onCreate hides the system bars, pins the app with
 * lock task mode when device policy allows it, builds the library screen and starts fetching the
 * catalog. The activity swaps its whole content view between two screens, the library grid
 * (showLibrary, renderVideos) and the player (play). The field current marks which screen is live,
 * and null means the library. Catalog fetches and poster downloads run on a small thread pool and
 * post results back with runOnUiThread, where a generation counter discards stale catalog replies.
 * Leaving the app or checking for updates first goes through a counting puzzle dialog, and only
 * one such dialog exists at a time.
 */
package family.blossom.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private static final int INK = Color.rgb(83, 56, 81);
    private static final int ROSE = Color.rgb(163, 65, 112);

    /**
     * Shared by catalog and poster downloads and shut down in onDestroy, so tasks still queued at
     * that point never run.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    private final Random random = new Random();
    /**
     * Rebuilt on every screen change and never reused between the library and the player.
     */
    private FrameLayout root;
    private VideoView player;
    private LinearLayout list;
    private TextView caption;
    private TextView playButton;
    private Dialog puzzle;
    private AppUpdate updates;
    /**
     * Empty until a fetch succeeds, and cleared again at the start of every fetch.
     */
    private List<Catalog.Video> videos = Collections.emptyList();
    /**
     * The video shown in the player, or null while the library is on screen; loadCatalog and its
     * callbacks do nothing while it is set.
     */
    private Catalog.Video current;
    /**
     * Offset in milliseconds that the prepared listener seeks to when it is positive; play resets
     * it to 0, and onPause saves the player's position here.
     */
    private int position;
    /**
     * Incremented for every catalog request, and a background result is applied only if its
     * captured value still matches. For example, pressing Refresh twice gives 1 and then 2, and a
     * late reply tagged 1 is dropped.
     */
    private int generation;
    /**
     * True only from the player's prepared callback until the next play or return to the library;
     * seek and toggle are ignored while it is false.
     */
    private boolean prepared;
    /**
     * Set in onPause and cleared in onResume, so the prepared listener does not start playback
     * while the activity is not in front.
     */
    private boolean backgrounded;
    /**
     * Whether the video was playing when the puzzle opened; Stay and watch restarts playback only
     * in that case.
     */
    private boolean resumePlayback;
    /**
     * Index of the last tile played, used to put focus back after the grid is rebuilt; it is
     * clamped to the last tile if the list has shrunk.
     */
    private int selectedIndex;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the display awake during long playback with no input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        DevicePolicyManager device = getSystemService(DevicePolicyManager.class);
        try {
            // Only a device-owner app can set the lock task allow-list; otherwise the list must
            // already name this package for the check below to pass.
            if (device.isDeviceOwnerApp(getPackageName())) {
                device.setLockTaskPackages(new ComponentName(this, KioskAdmin.class),
                        new String[]{getPackageName()});
            }
            // With the package allowed, startLockTask enters full lock task mode rather than
            // user-confirmed screen pinning.
            if (device.isLockTaskPermitted(getPackageName())) {
                startLockTask();
            }
        } catch (SecurityException | IllegalStateException exception) {
            // A failure here is reported but not fatal, and the library still loads without
            // pinning.
            Log.w("HareerTV", "Kiosk configuration is unavailable", exception);
            Toast.makeText(this, "Kiosk setup needs repair. The Home button may leave the app.",
                    Toast.LENGTH_LONG).show();
        }
        // Must exist before any Update click, because that button's handler reads this field.
        updates = new AppUpdate(this);
        // showLibrary has to run first: it creates list and caption, which loadCatalog's messages
        // write into.
        showLibrary();
        loadCatalog();
    }

    /**
     * The sticky flag lets a swipe reveal the bars only briefly; onResume applies the flags again.
     */
    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Rounds density-independent pixels to whole pixels; for example, 22 at density 2.0 gives 44.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setFontFeatureSettings("kern");
        return view;
    }

    /**
     * Builds a fresh drawable on every call, with a 22dp corner radius. A stroke of 0 means no
     * outline, so fully transparent black cannot be used as a border colour.
     */
    private GradientDrawable rounded(int color, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(22));
        if (stroke != 0) {
            shape.setStroke(dp(3), stroke);
        }
        return shape;
    }

    /**
     * Focus adds a rose 3dp outline and raises elevation from 1dp to 7dp; the fill colour stays
     * the same in both states.
     */
    private void focusable(View view, int color) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setBackground(rounded(color, 0));
        view.setOnFocusChangeListener((v, focused) -> {
            v.setBackground(rounded(color, focused ? ROSE : 0));
            v.setElevation(dp(focused ? 7 : 1));
        });
    }

    private TextView button(String label, Runnable action) {
        TextView view = text(label, 16, INK);
        view.setGravity(Gravity.CENTER);
        view.setTypeface(null, Typeface.BOLD);
        view.setPadding(dp(22), dp(14), dp(22), dp(14));
        focusable(view, Color.WHITE);
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /**
     * Replaces the whole view tree and drops any player view, so a caller that was playing must
     * stop it first. Clearing current and player lets loadCatalog run again and sends media keys
     * to the default handler.
     */
    private void showLibrary() {
        current = null;
        player = null;
        root = new FrameLayout(this);
        // Added first, so it draws behind the page.
        root.addView(new Garden());

        LinearLayout page = column();
        page.setPadding(dp(44), dp(25), dp(44), dp(18));
        LinearLayout header = row();
        TextView brand = text("✿  Hareer TV", 23, ROSE);
        brand.setTypeface(null, Typeface.BOLD);
        header.addView(brand, new LinearLayout.LayoutParams(0, dp(48), 1));
        header.addView(button("↻  Refresh", this::loadCatalog));
        // The update check runs only after the puzzle has been solved.
        header.addView(button("Update", () -> showPuzzle("Grown-up update check", updates::check)));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        gap.leftMargin = dp(12);
        // this::showPuzzle resolves to the no-argument overload, which closes the app after a
        // correct answer.
        header.addView(button("Exit  ☆", this::showPuzzle), gap);
        page.addView(header);

        TextView title = text("A little world of happy stories", 32, INK);
        title.setTypeface(Typeface.create("sans-serif-rounded", Typeface.BOLD));
        title.setPadding(0, dp(18), 0, dp(4));
        page.addView(title);
        caption = text("Pick a picture. Let’s watch something lovely!", 16, INK);
        page.addView(caption);

        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        scroll.setPadding(dp(5), dp(18), dp(5), dp(12));
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        list = column();
        scroll.addView(list);
        // A weight of 1 with zero height lets the scroll area fill all the space between the
        // header and the footer hint.
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        page.addView(text("↑ ↓ ← →  Choose a story     •     OK  Play     •     Back  Exit puzzle", 13, INK));
        root.addView(page);
        setContentView(root);
        // Draws from whatever videos currently holds; when it is empty, the waiting message
        // appears instead.
        renderVideos();
    }

    /**
     * Status messages reuse the grid container, so the next renderVideos or showMessage clears
     * them. Every message offers a retry that fetches the catalog again.
     */
    private void showMessage(String title, String detail) {
        list.removeAllViews();
        LinearLayout panel = column();
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(28), dp(22), dp(28), dp(22));
        // Lowers the alpha of white so the backdrop shows through the panel.
        panel.setBackground(rounded(Color.WHITE & 0xDFFFFFFF, 0));
        TextView icon = text("✿", 52, ROSE);
        icon.setGravity(Gravity.CENTER);
        panel.addView(icon);
        TextView heading = text(title, 24, INK);
        heading.setGravity(Gravity.CENTER);
        panel.addView(heading);
        TextView body = text(detail, 16, INK);
        body.setGravity(Gravity.CENTER);
        body.setPadding(0, dp(12), 0, dp(12));
        panel.addView(body);
        panel.addView(button("Try again ↻", this::loadCatalog));
        list.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void loadCatalog() {
        // Skipped during playback, so nothing redraws the library while a video is on screen.
        if (current != null) {
            return;
        }
        int expected = ++generation;
        // Clearing first means a renderVideos before the reply shows the empty state rather than
        // stale tiles.
        videos = Collections.emptyList();
        String url = BuildConfig.CATALOG_URL;
        if (url.isEmpty()) {
            showMessage("Your story garden is waiting",
                    "Ask a grown-up to connect your video library.");
            return;
        }
        showMessage("Gathering your stories…", "Just a little moment.");
        io.execute(() -> {
            try {
                // Caps the catalog at 1 << 20 = 1,048,576 bytes; a larger reply throws and lands
                // in the catch below, as does any parse failure.
                String json = new String(Network.get(url, 1 << 20), StandardCharsets.UTF_8);
                List<Catalog.Video> parsed = Catalog.parse(json, false);
                runOnUiThread(() -> {
                    // The result is applied only if the activity is alive, this is still the
                    // newest request, and the library is still showing; otherwise it is dropped.
                    if (!isDestroyed() && expected == generation && current == null) {
                        videos = parsed;
                        renderVideos();
                    }
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (!isDestroyed() && expected == generation && current == null) {
                        showMessage("The stories couldn’t come over",
                                "Check your connection, then try again.");
                    }
                });
            }
        });
    }

    /**
     * Builds the grid row by row, with 3 columns when the screen is at least 800dp wide and 2
     * otherwise. A new row starts whenever index % columns is 0, so 7 videos in 3 columns make
     * rows of 3, 3 and 1.
     */
    private void renderVideos() {
        list.removeAllViews();
        if (videos.isEmpty()) {
            showMessage("Your story garden is waiting", "Your videos will blossom here soon.");
            return;
        }
        caption.setText("Pick a picture. Let’s watch something lovely!");
        boolean wide = getResources().getConfiguration().screenWidthDp >= 800;
        int columns = wide ? 3 : 2;
        LinearLayout line = null;
        for (int index = 0; index < videos.size(); index++) {
            if (index % columns == 0) {
                line = row();
                line.setGravity(Gravity.TOP);
                list.addView(line);
            }
            Catalog.Video video = videos.get(index);
            LinearLayout tile = column();
            tile.setPadding(dp(7), dp(7), dp(7), dp(10));
            focusable(tile, Color.WHITE);
            tile.setContentDescription("Play " + video.title());
            final int choice = index;
            tile.setOnClickListener(v -> {
                selectedIndex = choice;
                play(video);
            });
            LinearLayout.LayoutParams tileParams =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            tileParams.setMargins(dp(5), dp(5), dp(9), dp(14));
            line.addView(tile, tileParams);

            FrameLayout imageBox = new FrameLayout(this);
            // Cycles through three tints by index, so neighbouring tiles differ while posters
            // load.
            int art = new int[]{0xFFF2DEEC, 0xFFE2ECE1, 0xFFE5DFF2}[index % 3];
            imageBox.setBackground(rounded(art, 0));
            imageBox.setClipToOutline(true);
            // Takes the screen width in dp minus the 88dp of page padding, divides by columns and
            // subtracts 30, then sets a 16:9 height. For example, 960dp with 3 columns gives 872 /
            // 3 = 290, minus 30 is 260, which makes the box 146.25dp tall.
            int tileWidth = (getResources().getConfiguration().screenWidthDp - 88) / columns - 30;
            tile.addView(imageBox,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            dp(tileWidth * 9f / 16f)));
            // The flower stays visible unless a poster arrives, because the ImageView above it
            // remains empty on failure.
            TextView fallback = text("✿", 48, ROSE);
            fallback.setGravity(Gravity.CENTER);
            imageBox.addView(fallback, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            imageBox.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            TextView badge = text("▶", 21, ROSE);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(rounded(0xeeffffff, 0));
            FrameLayout.LayoutParams badgeParams =
                    new FrameLayout.LayoutParams(dp(40), dp(36), Gravity.END | Gravity.BOTTOM);
            badgeParams.setMargins(0, 0, dp(9), dp(9));
            imageBox.addView(badge, badgeParams);
            TextView label = text(video.title(), 18, INK);
            label.setTypeface(null, Typeface.BOLD);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(dp(10), dp(10), dp(8), 0);
            tile.addView(label,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60)));
            loadImage(video.imageUrl(), image);
            // Focus is requested through post, after layout, on the tile at selectedIndex clamped
            // to the last index, so it lands back on the story played last.
            if (index == Math.min(selectedIndex, videos.size() - 1)) {
                tile.post(tile::requestFocus);
            }
        }
        // Pads a short last row with empty weighted views so its tiles keep the same width as full
        // rows; for example, 7 videos in 3 columns leave a remainder of 1, which adds two spacers.
        int remainder = videos.size() % columns;
        if (remainder != 0) {
            for (; remainder < columns; remainder++) {
                line.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
    }

    /**
     * Downloads on the pool and decodes in two passes. The first pass reads only the dimensions,
     * then inSampleSize doubles until the image fits 960x540. For example, 3840x2160 stops at 4,
     * which gives 960x540.
     */
    private void loadImage(String url, ImageView into) {
        io.execute(() -> {
            try {
                // Each poster is capped at 5 << 20 = 5,242,880 bytes.
                byte[] bytes = Network.get(url, 5 << 20);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                bounds.inSampleSize = 1;
                while (bounds.outWidth / bounds.inSampleSize > 960
                        || bounds.outHeight / bounds.inSampleSize > 540) {
                    bounds.inSampleSize *= 2;
                }
                bounds.inJustDecodeBounds = false;
                // Undecodable bytes give a null bitmap here, and the check below skips it.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                runOnUiThread(() -> {
                    // A rebuilt grid or a screen change may have discarded the view, so only a
                    // view still attached gets the bitmap.
                    if (!isDestroyed() && into.isAttachedToWindow() && bitmap != null) {
                        into.setImageBitmap(bitmap);
                    }
                });
            } catch (Exception ignored) {
                // A single poster failure should never affect the others.
            }
        });
    }

    /**
     * Switches to a black player screen with a control overlay. Playback starts only from the
     * prepared callback, which follows setVideoURI at the end, and completion or an error returns
     * to the library.
     */
    private void play(Catalog.Video video) {
        current = video;
        position = 0;
        prepared = false;
        backgrounded = false;
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        player = new VideoView(this);
        root.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Keeps D-pad focus on the overlay buttons.
        player.setFocusable(false);

        LinearLayout controls = column();
        controls.setPadding(dp(28), dp(14), dp(28), dp(14));
        controls.setBackgroundColor(0xB0201524);
        controls.addView(text(video.title(), 20, Color.WHITE));
        LinearLayout rowButtons = row();
        rowButtons.addView(button("‹  My stories", this::returnToLibrary));
        playButton = button("Loading…", this::togglePlayback);
        LinearLayout.LayoutParams leftGap =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftGap.leftMargin = dp(12);
        rowButtons.addView(playButton, leftGap);
        TextView forward = button("+10 seconds", () -> {
            if (prepared) {
                // Clamped to the duration, so at 90s in a 95s video the skip lands at 95s.
                player.seekTo(Math.min(player.getDuration(), player.getCurrentPosition() + 10_000));
            }
        });
        LinearLayout.LayoutParams forwardParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        forwardParams.leftMargin = dp(12);
        rowButtons.addView(forward, forwardParams);
        controls.addView(rowButtons);
        FrameLayout.LayoutParams bottom =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM);
        root.addView(controls, bottom);
        setContentView(root);
        playButton.requestFocus();

        player.setOnPreparedListener(mediaPlayer -> {
            prepared = true;
            if (position > 0) {
                player.seekTo(position);
            }
            // Autoplay is held back while a puzzle is open or the activity is paused.
            if (puzzle == null && !backgrounded) {
                player.start();
                playButton.setText("Ⅱ  Pause");
            }
        });
        player.setOnCompletionListener(mediaPlayer -> returnToLibrary());
        player.setOnErrorListener((mediaPlayer, what, extra) -> {
            // returnToLibrary builds the new screen first, so caption here refers to the fresh
            // library label. Returning true marks the error as handled, so VideoView shows no
            // dialog of its own.
            returnToLibrary();
            caption.setText("That story couldn’t play. Try another picture.");
            return true;
        });
        player.setVideoURI(Uri.parse(video.videoUrl()));
    }

    private void togglePlayback() {
        // Ignored until the player has been prepared.
        if (!prepared || player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            playButton.setText("▶  Play");
        } else {
            player.start();
            playButton.setText("Ⅱ  Pause");
        }
    }

    private void returnToLibrary() {
        // Stops the player before showLibrary drops the reference; loadCatalog then runs because
        // showLibrary has cleared current.
        if (player != null) {
            player.stopPlayback();
        }
        prepared = false;
        showLibrary();
        loadCatalog();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the app directly. In the player it goes to the library, in the library
        // it opens the exit puzzle, and while a puzzle is open the dialog's key listener handles
        // it.
        if (puzzle != null) {
            return;
        }
        if (current != null) {
            returnToLibrary();
        } else {
            showPuzzle();
        }
    }

    /**
     * After a correct answer, this stops playback, leaves lock task mode only if it is active, and
     * finishes the task so it is also removed from recents.
     */
    private void showPuzzle() {
        showPuzzle("Ready to say bye-bye?", () -> {
            if (player != null) {
                player.stopPlayback();
            }
            if (getSystemService(ActivityManager.class).getLockTaskModeState()
                    != ActivityManager.LOCK_TASK_MODE_NONE) {
                stopLockTask();
            }
            finishAndRemoveTask();
        });
    }

    private void showPuzzle(String title, Runnable confirmed) {
        // Only one puzzle at a time: the field is set before the dialog shows and cleared by
        // either way out, so repeated calls return here.
        if (puzzle != null) {
            return;
        }
        // Records the play state before pausing, so Stay and watch can restore it.
        resumePlayback = player != null && player.isPlaying();
        if (player != null) {
            player.pause();
        }
        // base is 2 to 5, and the choices are base and one number either side, so they are always
        // distinct and never 0; 4 stars offers 3, 4 and 5 in shuffled order.
        int base = 2 + random.nextInt(4);
        Dialog dialog = new Dialog(this);
        puzzle = dialog;
        // Not cancelable, so the dialog cannot close without going through a button that clears
        // puzzle.
        dialog.setCancelable(false);
        LinearLayout panel = column();
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(32), dp(26), dp(32), dp(26));
        panel.setBackground(rounded(0xFFFFF8F4, 0));
        TextView label = text("ONE LITTLE PUZZLE", 13, ROSE);
        label.setGravity(Gravity.CENTER);
        label.setLetterSpacing(.12f);
        panel.addView(label);
        TextView heading = text(title, 27, INK);
        heading.setGravity(Gravity.CENTER);
        heading.setTypeface(null, Typeface.BOLD);
        panel.addView(heading);
        TextView stars = text(String.join("  ", Collections.nCopies(base, "★")),
                38, 0xFFC18320);
        stars.setGravity(Gravity.CENTER);
        stars.setPadding(0, dp(20), 0, dp(15));
        panel.addView(stars);
        TextView question = text("How many stars can you count?", 18, INK);
        question.setGravity(Gravity.CENTER);
        panel.addView(question);
        LinearLayout answers = row();
        answers.setGravity(Gravity.CENTER);
        answers.setPadding(0, dp(18), 0, dp(12));
        List<Integer> choices = new ArrayList<>(Arrays.asList(base, base - 1, base + 1));
        Collections.shuffle(choices, random);
        for (int value : choices) {
            TextView answer = button(Integer.toString(value), () -> {
                // puzzle is cleared before the action runs, because showPuzzle, onBackPressed and
                // onDestroy all read it.
                if (value == base) {
                    puzzle = null;
                    dialog.dismiss();
                    confirmed.run();
                } else {
                    // A wrong answer keeps the dialog open with a new hint.
                    question.setText("Almost! Count the stars and try again.");
                }
            });
            LinearLayout.LayoutParams answerParams =
                    new LinearLayout.LayoutParams(dp(90), dp(58));
            answerParams.setMargins(dp(6), 0, dp(6), 0);
            answers.addView(answer, answerParams);
        }
        panel.addView(answers);
        TextView stay = button("♡  Stay and watch", () -> {
            puzzle = null;
            dialog.dismiss();
            // Resumes only if the video was playing before, is prepared, and a player still
            // exists.
            if (resumePlayback && prepared && player != null) {
                player.start();
            }
        });
        panel.addView(stay);
        dialog.setContentView(panel);
        // Back counts as Stay and watch. Acting on key-up while consuming both down and up makes
        // one press fire only once.
        dialog.setOnKeyListener((source, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                stay.performClick();
            }
            return true;
        });
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The transparent window background leaves only the rounded panel visible, at a fixed
        // width of 520dp.
        dialog.getWindow().setLayout(dp(520), ViewGroup.LayoutParams.WRAP_CONTENT);
        stay.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Media keys are handled only while a player exists. PLAY acts only when paused, PAUSE
        // only when playing, and PLAY_PAUSE always toggles; every media key is consumed, even
        // before preparation.
        if (player == null || (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY
                && keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE)) {
            return super.onKeyDown(keyCode, event);
        }
        if (prepared && ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && !player.isPlaying())
                || (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE && player.isPlaying())
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
            togglePlayback();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Together with pausing, this keeps a video from playing behind another task; the label
        // switches to Play because onResume does not restart playback.
        backgrounded = true;
        if (player != null) {
            // VideoView releases its player with the surface and prepares it again on return.
            position = player.getCurrentPosition();
            player.pause();
            if (playButton != null) {
                playButton.setText("▶  Play");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        backgrounded = false;
        immersive();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only AppUpdate's own request codes are passed on to it.
        if (request == AppUpdate.PERMISSION || request == AppUpdate.INSTALL) {
            updates.result(request);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes any open dialog so its window is not leaked, stops the player, then shuts down
        // the pool, which interrupts running downloads; UI callbacks still queued check
        // isDestroyed.
        if (updates != null) {
            updates.close();
        }
        if (puzzle != null) {
            puzzle.dismiss();
            puzzle = null;
        }
        if (player != null) {
            player.stopPlayback();
        }
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * Decorative backdrop behind the library: a flat fill with three tinted circles placed by
     * fractions of the view size. Two of them are centred below the bottom edge, so only their
     * tops show.
     */
    private final class Garden extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Garden() {
            super(MainActivity.this);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xFFFFF8F4);
            paint.setColor(0xFFF5E3EC);
            canvas.drawCircle(getWidth() * .94f, getHeight() * .08f, dp(150), paint);
            paint.setColor(0xFFE7EDDF);
            canvas.drawCircle(getWidth() * .05f, getHeight() * 1.15f, dp(170), paint);
            paint.setColor(0xFFECE3F3);
            canvas.drawCircle(getWidth() * .97f, getHeight() * 1.2f, dp(200), paint);
        }
    }
}
