/*
 * Drives the search screen's on-screen keyboard and the games page after logging in, and checks
 * how typed letters and digits narrow the channel results and which stream a game's JSON opens.
 * search() and games() each log in, click one menu entry and assert the fragment reached, so every
 * test starts on that screen. keys() presses the keys and then reads the result list's adapter
 * count.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.List;

import stubs.tv.Tv;

/** Jobs 6 and 7: search with the on-screen keyboard, and the games page. */
public class SearchAndGamesTest extends TvTest {

    private Tv search() throws Exception {
        Tv tv = loggedIn();
        tv.run("click btn_home_menu");
        assertEquals("OnlyTvSearchFragment", tv.fragment());
        return tv;
    }

    /** Presses on-screen keys (by text or id) and returns how many results are listed. */
    private static int keys(Tv tv, String... keys) {
        // Keys are found by visible label or by view id, so letters and digits pass as their
        // labels and the other keys pass by id, such as btn_backspace.
        for (String k : keys) tv.find(k).performClick();
        // Gives the posted work 200 ms before the count is read, so the count reflects the last
        // key pressed.
        tv.pump(200);
        return ((RecyclerView) tv.find("rv_resultados_pesquisa")).getAdapter().getItemCount();
    }

    private Tv games() throws Exception {
        Tv tv = loggedIn();
        tv.run("click linearLayout192");
        assertEquals("GameLinkFragment", tv.fragment());
        return tv;
    }

    @Test
    public void searchFiltersByNameAndPlaysAResult() throws Exception {
        Tv tv = search();
        // The upper-case key labels still find "SporTV 2", so the test expects matching that
        // ignores case.
        assertEquals(1, keys(tv, "S", "P", "O", "R", "T", "V", "imageView14", "2"));
        assertTrue(tv.texts().contains("SporTV 2"));
        // One backspace drops the last character "2", which widens the match to both SporTV
        // channels.
        assertEquals(2, keys(tv, "btn_backspace"));
        assertTrue(tv.texts().containsAll(List.of("SporTV", "SporTV 2")));
        // Enter and then OK are expected to start a result that plays stream 201.
        keys(tv, "btn_enter");
        tv.run("key OK");
        assertTrue(tv.playerUrl().endsWith("/live/cliente/senha123/201.ts"));
    }

    @Test
    public void searchMatchesStreamNumbersAndBlankListsAll() throws Exception {
        Tv tv = search();
        // Digits match stream numbers: "30" is expected to find exactly GloboNews and CNN Brasil.
        assertEquals(2, keys(tv, "3", "0"));
        assertTrue(tv.texts().containsAll(List.of("GloboNews", "CNN Brasil")));
        // Two backspaces clear "30" before "20" is typed, which should match four channels.
        assertEquals(4, keys(tv, "btn_backspace", "btn_backspace", "2", "0"));
        // Clearing the digits and pressing imageView14 twice is expected to list all 10 channels.
        assertEquals(10, keys(tv, "btn_backspace", "btn_backspace", "imageView14", "imageView14"));
    }

    @Test
    public void gamesPagePlaysTheGameChannel() throws Exception {
        Tv tv = games();
        // The channel name "Premiere" in "canais" should lead to stream 203.
        tv.run("game {\"time1\":\"Flamengo\",\"time2\":\"Vasco\",\"canais\":[{\"nome\":\"Premiere\"}]}");
        assertTrue(tv.playerUrl().endsWith("/live/cliente/senha123/203.ts"));
    }

    @Test
    public void gameMatchTriesChannelNamesThenTeamsThenSaysNone() throws Exception {
        Tv tv = games();
        // Channel entries are tried before the team. "Canal 99" matches nothing, so the next
        // entry's "title" ESPN gives 204, and Flamengo is not used.
        tv.run("game {\"canais\":[{\"nome\":\"Canal 99\"},{\"title\":\"ESPN\"}],\"time1\":\"Flamengo\"}");
        assertTrue(tv.playerUrl().endsWith("/204.ts"));
        // The channel key here is "name" and the team is nested under times.time1.nome. With no
        // channel match, Flamengo leads to 203.
        tv.run("game {\"canais\":[{\"name\":\"Canal 99\"}],\"times\":{\"time1\":{\"nome\":\"Flamengo\"}}}");
        assertTrue(tv.playerUrl().endsWith("/203.ts"));
        // Neither a channel list nor a known team: a toast reports that no channel was found.
        assertTrue(tv.run("game {\"time1\":\"Real Madrid\",\"competicao\":\"La Liga\"}")
                .contains("toast: Nenhum canal encontrado para este jogo."));
        // Malformed JSON gives a different toast from the no-match case.
        assertTrue(tv.run("game {oops").contains("toast: Nao foi possivel abrir este jogo."));
    }
}
