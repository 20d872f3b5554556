package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.evralio.play.helper.PreferenceHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import stubs.tv.Tv;

/** Job 5: the full-screen player, its info panel, zapping, and the order in which Back closes things. */
public class PlayerTest extends TvTest {

    @Test
    public void playShowsLoadingInfoZapsAroundAndBackStops() throws Exception {
        Tv tv = loggedIn();
        EpgTest.guideAfter(tv, 0);
        tv.run("click Esportes");
        View row = tv.find("ESPN Brasil");
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        View loading = tv.find("loading");
        assertTrue(loading.isShown() && tv.find("constraintLayout3").isShown()); // loading and speed while buffering
        assertTrue(tv.waitFor(() -> !loading.isShown(), 5000));
        String url = server.baseUrl() + "live/cliente/senha123/";
        assertEquals(url + "204.ts", tv.playerUrl());
        assertTrue(server.requestLog().contains("/live/cliente/senha123/204.ts"));

        tv.run("key OK"); // ESPN's guide: two shows in half-hour slots
        long half = System.currentTimeMillis() / 1800_000;
        String[] shows = {"SportsCenter", "Futebol Internacional"};
        assertEquals(List.of("Agora:", shows[(int) (half % 2)], "A seguir:", shows[(int) ((half + 1) % 2)]), EpgTest.info(tv));
        assertTrue(tv.texts().contains("ESPN Brasil"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(List.of(), EpgTest.info(tv)); // hidden after 6 s

        tv.run("key DOWN"); // after the last channel of the list comes the first
        assertEquals(url + "201.ts", tv.playerUrl());
        tv.run("key UP"); // and before the first, the last
        assertEquals(url + "204.ts", tv.playerUrl());
        tv.run("key UP");
        assertEquals(url + "203.ts", tv.playerUrl());
        assertEquals(List.of("203", "204", "201"), new PreferenceHelper(RuntimeEnvironment.getApplication()).getRecentLiveStreamIds());

        tv.run("key BACK");
        assertTrue(tv.texts().contains("Premiere Flamengo"));
        assertEquals("", tv.playerUrl());
    }

    @Test
    public void backClosesOneLayerAtATime() throws Exception {
        Tv tv = loggedIn();
        tv.run("click btn_vip");
        assertTrue(tv.texts().contains("Assinatura VIP"));
        tv.run("key BACK"); // 1. a modal
        assertFalse(tv.texts().contains("Assinatura VIP"));
        tv.run("click imageView32"); // closes the menu
        tv.run("click SBT HD");
        tv.run("key OK");
        assertEquals("Agora:", EpgTest.info(tv).get(0));
        tv.run("key BACK"); // 2. in the player, the info panel and the player close together
        assertEquals(List.of(), EpgTest.info(tv));
        assertTrue(tv.texts().contains("SBT HD"));
        assertEquals("", tv.playerUrl());
        assertFalse(tv.texts().contains("Pesquisar"));
        tv.run("key BACK"); // 3. the closed menu opens
        assertTrue(tv.texts().contains("Pesquisar"));
        assertFalse(tv.texts().contains("Sair do aplicativo?"));
        tv.run("key BACK"); // 4. the exit modal; a second Back leaves
        assertTrue(tv.texts().contains("Sair do aplicativo?"));
        tv.run("key BACK");
        assertTrue(tv.activity().isFinishing());
    }
}
