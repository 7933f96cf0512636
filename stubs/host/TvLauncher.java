/*
 * Stand-in for the TV's launcher, the host's part played by Robolectric: it starts the vendor
 * stand-in, opens MainActivity as the launcher does on a landscape 960x540dp television, waits
 * until the library has loaded and prints the texts on screen, in order. The README's start
 * command runs it through JUnit's runner; the tests launch the app through it too.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import family.blossom.tv.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public final class TvLauncher {
    @Test
    public void start() throws Exception {
        MainActivity tv = launch();
        awaitLibrary(tv);
        for (String text : texts(tv.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }

    /** Starts the vendor stand-in and opens the app from the TV's launcher, as its manifest declares it. */
    public static MainActivity launch() throws Exception {
        VendorServer.start();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the catalogue is no longer being gathered. */
    public static void awaitLibrary(Activity activity) {
        await(() -> !texts(activity.getWindow().getDecorView()).contains("Gathering your stories…"));
    }

    /** Runs the main looper, with the app's background work going on, until done holds. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    /** The texts of the visible text views under view, depth first. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
