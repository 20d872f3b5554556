/*
 * Drives the logged-in TV screen through categories, channel lists, the guide header and playback.
 * It also covers favourites toggled by a held OK, the thirty-entry recents list and the parental
 * PIN that guards the adult category. Helpers slice the on-screen texts after the last category
 * label. Assertions read preferences directly and check the player URL and the test server's
 * request log.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.settings.CategoryPrefsHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import stubs.tv.Tv;

/** Job 4: categories, channels, the guide header, playing, favourites, recents and the adult PIN. */
public class ChannelsTest extends TvTest {

    /**
     * Reads the same application preferences the app writes, so favourites, recents and the PIN
     * are checked without going through the UI.
     */
    private final PreferenceHelper prefs = new PreferenceHelper(RuntimeEnvironment.getApplication());

    /** The texts after the last category: channels, then the guide. */
    private static List<String> channels(Tv tv, int n) {
        List<String> t = tv.texts();
        // "Adultos XXX" is the last category label, so the slice starts at the first channel;
        // Math.min returns fewer texts rather than throwing when the screen is short.
        int i = t.indexOf("Adultos XXX") + 1;
        return t.subList(i, Math.min(i + n, t.size()));
    }

    /** Types DIGITS on the PIN keyboard and confirms; the message shown, or the fragment. */
    private static String pin(Tv tv, String digits) throws Exception {
        tv.run("focus btn_enter");
        for (char d : digits.toCharArray()) tv.key(String.valueOf(d), false);
        tv.run("click btn_enter");
        // While the PIN screen stays, its prompt is returned; once a PIN is accepted another
        // fragment replaces it and that fragment's name is returned instead.
        return tv.fragment().equals("ParentalPinFragment") ? msg(tv) : tv.fragment();
    }

    private static String msg(Tv tv) {
        return ((TextView) tv.find("textView41")).getText().toString();
    }

    /** SporTV 2's show now (stubs/data/live.json): two shows, one an hour. */
    private static String sportv2Now() {
        // The show is chosen by the parity of whole hours since the epoch: an even hour count
        // gives index 0, the next hour gives index 1, so the expectation follows the clock.
        return new String[] {"Vôlei: Superliga", "Tênis: ATP"}[(int) (System.currentTimeMillis() / 3600_000 % 2)];
    }

    /** Holds OK as a remote does: the key-down repeats every 50 ms until the release. */
    private static void holdOk(Tv tv) {
        long down = SystemClock.uptimeMillis();
        // Key-downs continue until 100 ms past the long-press timeout. With a 500 ms timeout that
        // is 12 events (repeat 0 to 11, every 50 ms), all with the same down time and a rising
        // repeat count, before one key-up.
        for (int repeat = 0; repeat * 50 < ViewConfiguration.getLongPressTimeout() + 100; repeat++) {
            tv.activity().dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_DPAD_CENTER, repeat));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        tv.activity().dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_DPAD_CENTER, 0));
        // Lets the release's handlers run before the caller asserts.
        tv.pump(300);
    }

    @Test
    public void categoriesChannelsGuideAndPlay() throws Exception {
        Tv tv = loggedIn();
        List<String> t = tv.texts();
        int i = t.indexOf("🕒 Recentes");
        // Recents and favourites come first, then the categories, then the first channels of the
        // category shown at start.
        assertEquals(List.of("🕒 Recentes", "⭐ Favoritos", "Canais Abertos", "Esportes", "Notícias", "Adultos XXX",
                "Globo SP HD", "SBT HD", "Record TV"), t.subList(i, i + 9));
        tv.run("click Esportes");
        assertEquals(List.of("SporTV", "SporTV 2", "Premiere Flamengo", "ESPN Brasil"), channels(tv, 4));
        // Waits for any stored guide download, so the header has a programme for the focused
        // channel.
        EpgTest.guideAfter(tv, 0);
        tv.run("focus SporTV 2"); // the header follows the focused channel
        assertEquals(sportv2Now(), ((TextView) tv.find("tv_epg_title")).getText().toString());
        tv.run("click SporTV 2");
        // The play URL is the base, then live/user/password/, then the stream id with .ts; SporTV
        // 2 plays as 202.
        assertEquals(server.baseUrl() + "live/cliente/senha123/202.ts", tv.playerUrl());
        assertTrue(server.requestLog().contains("/live/cliente/senha123/202.ts"));
        tv.run("key BACK");
        tv.run("click 🕒 Recentes");
        // After BACK, recents lists SporTV 2 first, followed by its current show.
        assertEquals(List.of("SporTV 2", sportv2Now()), channels(tv, 2));
    }

    @Test
    public void heldOkTogglesFavouriteWithoutPlaying() throws Exception {
        Tv tv = loggedIn();
        tv.run("click Esportes");
        tv.run("focus Premiere Flamengo");
        tv.run("key OK long");
        assertTrue(prefs.isFavoriteLive(203));
        assertEquals("a held OK only toggles the favourite", "", tv.playerUrl());
        tv.run("click ⭐ Favoritos");
        assertEquals(List.of("Premiere Flamengo"), channels(tv, 1));
        tv.run("focus Premiere Flamengo");
        holdOk(tv);
        assertFalse(prefs.isFavoriteLive(203));
        assertEquals("a held OK only toggles the favourite", "", tv.playerUrl());
        tv.run("click ⭐ Favoritos");
        // With no favourites left, the first text after the categories is the guide placeholder.
        assertEquals(List.of("Sem EPG"), channels(tv, 1));
    }

    @Test
    public void recentsKeepTheThirtyNewestOnce() {
        // Adding 1 to 35 keeps the 30 newest (35 down to 6); adding "20" again moves it to the
        // front without duplicating it.
        for (int i = 1; i <= 35; i++) prefs.addRecentLiveStreamId(String.valueOf(i));
        prefs.addRecentLiveStreamId("20");
        List<String> r = prefs.getRecentLiveStreamIds();
        assertEquals(30, r.size());
        // Newest first: 20, then 35 and 34.
        assertEquals(List.of("20", "35", "34"), r.subList(0, 3));
        // 35 down to 21 fill indexes 1 to 15 and 19 down to 6 fill 16 to 29; ids 1 to 5 are
        // dropped.
        assertEquals(List.of("21", "19", "6"), List.of(r.get(15), r.get(16), r.get(29)));
    }

    @Test
    public void adultCategoryAsksForPinAndStaysOutOfRecents() throws Exception {
        Tv tv = loggedIn();
        tv.run("click Adultos XXX");
        assertEquals("Crie um PIN para conteúdo adulto.", msg(tv));
        // The first PIN asks for a repeat and a mismatching repeat restarts creation; the next two
        // calls (1234 and 1234) create the PIN and open the category.
        assertEquals("Repita o PIN para confirmar.", pin(tv, "1234"));
        assertEquals("Os PINs não conferem. Digite novamente.", pin(tv, "5678"));
        pin(tv, "1234");
        assertEquals("ChannelsFragment", pin(tv, "1234"));
        assertEquals("1234", prefs.getParentalPin());
        assertEquals(List.of("Venus XXX"), channels(tv, 1));
        tv.run("click Venus XXX");
        assertEquals(server.baseUrl() + "live/cliente/senha123/401.ts", tv.playerUrl());
        // Adult channels play but are never recorded in recents.
        assertFalse(prefs.getRecentLiveStreamIds().contains("401"));
        tv.run("key BACK");
        // Reopening the channels screen from the menu locks the category again, so the saved PIN
        // is asked for.
        tv.run("click btn_tv_menu"); // a new channels screen is locked again
        tv.run("click Adultos XXX");
        assertEquals("Digite o PIN para acessar a categoria.", msg(tv));
        assertEquals("PIN incorreto. Tente novamente.", pin(tv, "9999"));
        assertEquals("ChannelsFragment", pin(tv, "1234"));
        assertEquals(List.of("Venus XXX"), channels(tv, 1));
    }

    @Test
    public void adultFirstCategoryStaysClosedWithNoSavedCategory() throws Exception {
        // Puts the adult category first in the saved order with no category chosen; the start
        // screen must not open it, so it lists every other channel.
        CategoryPrefsHelper.setOrderIds(RuntimeEnvironment.getApplication(), "live", List.of("4", "1", "2", "3"));
        Tv tv = loggedIn();
        // All ten channels but the adult one (stubs/data/live.json).
        assertEquals(9, ((RecyclerView) tv.find("rv_channels")).getAdapter().getItemCount());
    }
}
