package family.blossom.tv;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpContext;

import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

import vendor.VendorServer;

/** Finds and presses what the app shows, and sets replies on the vendor stand-in. */
final class Fixtures {
    private Fixtures() { }

    static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View text(View root, String text) {
        View view = find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        assertNotNull(text, view);
        return view;
    }

    /** The number of stars on the open puzzle. */
    static int stars(View puzzle) {
        TextView stars = (TextView) find(puzzle,
                view -> view instanceof TextView && ((TextView) view).getText().toString().contains("★"));
        return (int) stars.getText().chars().filter(c -> c == '★').count();
    }

    /** Makes the app device owner through admin, a receiver of its package. */
    static void makeDeviceOwner(String admin) {
        DevicePolicyManager device = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        shadowOf(device).setDeviceOwner(new ComponentName("family.blossom.tv", admin));
    }

    static View tile(Activity activity, String title) {
        return find(activity.getWindow().getDecorView(), v -> ("Play " + title).equals(v.getContentDescription()));
    }

    static VideoView player(Activity activity) {
        return (VideoView) find(activity.getWindow().getDecorView(), v -> v instanceof VideoView);
    }

    static void click(View root, String text) {
        text(root, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A press of a remote key on the activity's window. */
    static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the stand-in serve its own file at path again, if a test replaced it. */
    static void unreply(String path) throws Exception {
        try {
            VendorServer.start().removeContext(path);
        } catch (IllegalArgumentException notReplaced) {
            // The stand-in already serves its own file.
        }
    }

    /** Makes the stand-in answer path with code, a Location when one is given, and body. */
    static HttpContext reply(String path, int code, String location, String body) throws Exception {
        return VendorServer.start().createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            if (location != null) {
                exchange.getResponseHeaders().set("Location", location);
            }
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }
}
