/*
 * Covers the first start, login by activation code, and a restart with a saved login. Results are
 * read from PreferenceHelper and from the test server's logs. The code-login test runs the main
 * looper one task at a time, so it can check the login button between tasks and not only before
 * and after.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.evralio.play.helper.AppCache;
import com.evralio.play.helper.PreferenceHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stubs.tv.Tv;

/** Jobs 1 and 2: start-up with the panel, and login by activation code. */
public class StartAndLoginTest extends TvTest {

    private PreferenceHelper prefs() {
        return new PreferenceHelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startRegistersDeviceReadsEnvelopeAndAsksForCode() {
        Tv tv = launch();
        assertEquals("LoginActivity", tv.activity().getClass().getSimpleName());
        // The app info reached the app through the envelope the registered key opens.
        assertEquals(server.baseUrl(), prefs().getAppUrls().get(0).getUrl() + "/");
        assertEquals("Aviso", prefs().getNoteTitle());
    }

    @Test
    public void codeLoginDownloadsListsAndOpensMain() throws Exception {
        Tv tv = launch();
        tv.run("type editTextUsername " + ACTIVE_CODE);
        // The 12-digit code is expected to be shown grouped as 1000-0001-0001.
        assertTrue(tv.texts().contains("1000-0001-0001"));
        Activity login = tv.activity();
        View button = tv.find("buttonLogin");
        button.performClick();
        // Task by task: once the code is taken, the button stays locked until the main screen.
        boolean locked = false;
        long end = System.currentTimeMillis() + 10000;
        // Runs queued main-looper tasks until the login activity finishes or 10 s pass. When the
        // looper is idle it sleeps 2 ms so that background work can post more tasks.
        while (!login.isFinishing() && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(2);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            if (login.isFinishing()) break;
            // Once the button has been seen disabled, finding it enabled again before the activity
            // finishes fails the test.
            assertFalse("unlocked while the lists download", locked && button.isEnabled());
            // locked becomes true at the first disabled sighting and stays true. A button that is
            // never disabled leaves the check above without effect.
            locked |= !button.isEnabled();
        }
        assertTrue(tv.waitFor(() -> tv.fragment().equals("ChannelsFragment"), 10000));
        assertEquals("cliente", prefs().getUsername());
        // Four live categories are expected from the server's data.
        assertEquals(4, prefs().getLiveCategories().size());
        assertTrue(prefs().getVodStreams().size() > 0);
        assertTrue(prefs().getSeriesStreams().size() > 0);
    }

    @Test
    public void savedLoginStartsStraightIntoMain() throws Exception {
        Tv tv = loggedIn();
        // Counts the activation calls made so far. The relaunch must add none, which shows the
        // saved login was used instead of the code.
        int codes = Collections.frequency(server.panelActions(), "activate_client");
        tv.run("launch"); // the app opened again from the TV's home screen, its data kept
        assertTrue(tv.waitFor(() -> tv.fragment().equals("ChannelsFragment") && tv.texts().contains("Esportes"), 10000));
        assertEquals(codes, Collections.frequency(server.panelActions(), "activate_client"));
        assertTrue(AppCache.getInstance() != null);
    }
}
