package stubs.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import com.evralio.play.LtvApp;
import com.evralio.play.player.TvPlayerController;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.keystore.AndroidKeyStoreProvider;

/**
 * Stand-in for the TV: the screen and the remote control. Runs inside Robolectric, starts the app
 * from its manifest launcher, follows the activities it starts, and plays remote-control lines:
 *
 *   type ID TEXT        types TEXT, one key at a time, into the view with id ID
 *   click ID|TEXT       clicks the view with that id, or the clickable view showing (else containing) that text
 *   focus ID|TEXT       moves the focus there
 *   key NAME [long]     presses a key: UP DOWN LEFT RIGHT OK ENTER BACK 0-9 or any KEYCODE_ name
 *   wait MS             lets MS milliseconds pass
 *   call CLASS.METHOD [ARG]  calls a public static method with the current activity (and ARG)
 *   game JSON           calls the games page's Android.openGame(JSON)
 *   png FILE            writes a PNG of the window
 *   launch              opens the launcher again, as the TV's home screen does (same process and data)
 *
 * Once the app's activity is finishing or finished, the screen is the TV's home: "activity: none".
 */
public class Tv {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;

    /** Installs what the device would have, points the app at the panel and opens the launcher. */
    public Tv(String panelBaseUrl) {
        AndroidKeyStoreProvider.install();
        Robolectric.setupContentProvider(PicassoProvider.class);
        LtvApp.setPanelBaseUrl(panelBaseUrl);
        launch();
        pump(300);
    }

    /** Starts the launcher activity; the one open before is left behind, stopped (destroyed if finishing). */
    private void launch() {
        ActivityController<? extends Activity> old = controller;
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        if (old == null) return;
        if (old.get().isFinishing()) old.pause().stop().destroy();
        else old.pause().stop();
    }

    private void start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            controller = Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity activity() {
        return controller.get();
    }

    /** Runs the main looper while real time passes, following started and finished activities. */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                ActivityController<? extends Activity> old = controller;
                start(next);
                if (old.get().isFinishing()) old.pause().stop().destroy();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Pumps until DONE holds or the time is up; true when it held. */
    public boolean waitFor(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            pump(100);
        }
        return true;
    }

    /** Plays one remote-control line and returns what the screen then shows. */
    public String run(String line) throws Exception {
        String[] p = line.trim().split("\\s+", 3);
        switch (p[0]) {
            case "type":
                TextView field = (TextView) find(p[1]);
                for (char c : p[2].toCharArray()) {
                    field.append(String.valueOf(c));
                    shadowOf(Looper.getMainLooper()).idle();
                }
                break;
            case "click":
                up(find(line.trim().substring(6)), View::isClickable).performClick();
                break;
            case "focus":
                up(find(line.trim().substring(6)), View::isFocusable).requestFocus();
                break;
            case "key":
                key(p[1], p.length > 2 && p[2].equals("long"));
                break;
            case "wait":
                pump(Long.parseLong(p[1]));
                return screen();
            case "call":
                call(p[1], p.length > 2 ? p[2] : null);
                break;
            case "game":
                game(line.trim().substring(5));
                break;
            case "png":
                png(p[1]);
                break;
            case "launch":
                launch();
                break;
            default:
                throw new IllegalArgumentException("unknown line: " + line);
        }
        pump(600);
        return screen();
    }

    public void key(String name, boolean longPress) {
        int code = KeyEvent.keyCodeFromString(name.matches("\\d") ? "KEYCODE_" + name
                : name.equals("OK") ? "KEYCODE_DPAD_CENTER"
                : name.matches("UP|DOWN|LEFT|RIGHT") ? "KEYCODE_DPAD_" + name
                : name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key: " + name);
        long down = SystemClock.uptimeMillis();
        Activity a = activity();
        a.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        if (longPress) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        a.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    private void call(String target, String arg) throws Exception {
        int dot = target.lastIndexOf('.');
        Class<?> cls = Class.forName(target.substring(0, dot));
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(target.substring(dot + 1))) continue;
            Class<?>[] types = m.getParameterTypes();
            if (types.length == 1 && types[0].isInstance(activity())) {
                m.invoke(null, activity());
                return;
            }
            if (types.length == 2 && types[0].isInstance(activity()) && types[1] == String.class) {
                m.invoke(null, activity(), arg);
                return;
            }
        }
        throw new NoSuchMethodException(target);
    }

    private void game(String json) throws Exception {
        WebView page = first(activity().getWindow().getDecorView(), WebView.class);
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        bridge.getClass().getMethod("openGame", String.class).invoke(bridge, json);
    }

    private void png(String file) throws Exception {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The view, or its nearest ancestor, that is WANTED. */
    private static View up(View v, Predicate<View> wanted) {
        while (!wanted.test(v) && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    /** A view by id name, else the shown view whose text is TEXT. */
    public View find(String idOrText) {
        View root = activity().getWindow().getDecorView();
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        View v = id == 0 ? null : root.findViewById(id);
        if (v == null) v = withText(root, idOrText, true);
        if (v == null) v = withText(root, idOrText, false);
        if (v == null) throw new IllegalArgumentException("no view " + idOrText);
        return v;
    }

    /** The first shown TextView whose text is TEXT (EXACT), or else contains it, ignoring case. */
    private View withText(View v, String text, boolean exact) {
        if (!v.isShown()) return null;
        if (v instanceof TextView) {
            String shown = ((TextView) v).getText().toString().trim().toLowerCase();
            if (exact ? shown.equals(text.toLowerCase()) : shown.contains(text.toLowerCase())) return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = withText(g.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = first(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The fragment in main_active_fragment, by simple name, or "". */
    public String fragment() {
        if (!(activity() instanceof FragmentActivity)) return "";
        int id = app.getResources().getIdentifier("main_active_fragment", "id", app.getPackageName());
        Fragment f = ((FragmentActivity) activity()).getSupportFragmentManager().findFragmentById(id);
        return f == null ? "" : f.getClass().getSimpleName();
    }

    /** Every shown text, in layout order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), out);
        return out;
    }

    private void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty()) out.add(t.replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** The newest toast since the last call, or null. */
    public String toast() {
        String t = ShadowToast.shownToastCount() > 0 ? ShadowToast.getTextOfLatestToast() : null;
        ShadowToast.reset();
        return t;
    }

    /** The URL the player was last given, or "". */
    public String playerUrl() {
        try {
            Field f = activity().getClass().getDeclaredField("playerController");
            f.setAccessible(true);
            ExoPlayer player = ((TvPlayerController) f.get(activity())).getPlayer();
            MediaItem item = player == null ? null : player.getCurrentMediaItem();
            return item == null || item.localConfiguration == null ? "" : item.localConfiguration.uri.toString();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return "";
        }
    }

    public String screen() {
        String toast = toast();
        if (activity().isFinishing()) { // stays true once finished
            return "activity: none" + (toast == null ? "" : "\ntoast: " + toast);
        }
        return "activity: " + activity().getClass().getSimpleName()
                + "\nfragment: " + fragment()
                + "\ntexts: " + String.join(" | ", texts())
                + (toast == null ? "" : "\ntoast: " + toast)
                + "\nplayer: " + playerUrl();
    }
}
