/*
 * Exercises the movies and series screens and the menu helpers. It checks the texts shown, details
 * filled from TMDb, the player URL, and that the server actually received the stream request. NAV
 * and STOP are Tv "call" commands that name static methods by class path; stream() builds an
 * expected full URL and served() waits for a path to appear in the request log.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.evralio.play.helper.PreferenceHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.tv.Tv;

/** Jobs 13-15: movies, series and the helpers kept from another version; stream URLs. */
public class VodTest extends TvTest {

    /**
     * Prefix for calling a MainNavigation method through tv.run; the method name is appended.
     */
    private static final String NAV = "call com.evralio.play.menu.MainNavigation.";
    private static final String STOP = "call com.evralio.play.vod.VodPlaybackHelper.stopIfVod";

    private String stream(String path) {
        return server.baseUrl() + path;
    }

    /** The player asked the server for the path, with the account's credentials. */
    private void served(Tv tv, String path) {
        // The leading "/" is added because the log holds request paths, while callers pass paths
        // relative to baseUrl.
        assertTrue(tv.waitFor(() -> server.requestLog().contains("/" + path), 5000));
    }

    @Test
    public void moviesShowInfoTmdbSynopsisAndPlay() throws Exception {
        Tv tv = loggedIn();
        tv.run(NAV + "openMovies");
        // Waiting for the year-and-rating text as well as the fragment makes sure the details
        // panel is bound, not just the screen shown.
        assertTrue(tv.waitFor(() -> tv.fragment().equals("VodFragment") && tv.texts().contains("2021  ★ 7.8"), 5000));
        assertTrue(tv.texts().containsAll(List.of("Filmes Nacionais", "Ação", "Comédia", "Sol de Inverno",
                "O Último Farol (2019) [Dub]", "Uma família do interior reencontra um parente distante durante o inverno mais frio da década.")));
        // Choosing Ação swaps the list: its titles appear and Sol de Inverno from the first
        // category disappears.
        tv.run("click Ação");
        assertTrue(tv.texts().containsAll(List.of("Perseguição Final", "Filme Sem Cadastro", "2022  ★ 6.2")));
        assertFalse(tv.texts().contains("Sol de Inverno"));
        tv.run("click Filmes Nacionais");
        tv.run("focus O Último Farol (2019) [Dub]");
        // Focusing a movie updates the details line to that movie's year and rating.
        assertTrue(tv.texts().contains("2019  ★ 6.9"));
        // Blank plot: TMDb's synopsis, and its 100x150 poster replaces the 128x128 stream icon.
        assertTrue(tv.waitFor(() -> tv.texts().contains("Um faroleiro solitário recebe a visita inesperada de uma jovem "
                + "náufraga e precisa decidir se revela o segredo da ilha."), 10000));
        ImageView cover = (ImageView) tv.find("img_media_cover");
        // Height alone tells the two images apart. The wait covers the asynchronous image load.
        assertTrue(tv.waitFor(() -> cover.getDrawable() != null && cover.getDrawable().getIntrinsicHeight() == 150, 5000));
        tv.run("click O Último Farol (2019) [Dub]");
        // The path holds the account's user "cliente", its password, the stream id and the file
        // extension; here that is mkv, while Sol de Inverno below is mp4.
        assertEquals(stream("movie/cliente/senha123/1002.mkv"), tv.playerUrl());
        served(tv, "movie/cliente/senha123/1002.mkv");
    }

    @Test
    public void seriesShowEpisodesBySeasonAndPlay() throws Exception {
        Tv tv = loggedIn();
        tv.run(NAV + "openSeries");
        // Waiting for "Temporada 2" makes sure both seasons of the first series are listed before
        // the texts are read.
        assertTrue(tv.waitFor(() -> tv.fragment().equals("SeriesFragment") && tv.texts().contains("Temporada 2"), 5000));
        String s1e1 = "Ep. 1 - Sertão Sombrio - S01E01 - A Chegada", s1e3 = "Ep. 3 - Sertão Sombrio - S01E03 - A Feira",
                s2e1 = "Ep. 1 - Sertão Sombrio - S02E01 - O Retorno";
        List<String> t = tv.texts();
        assertTrue(t.containsAll(List.of("Séries Nacionais", "Documentários", "Sertão Sombrio", "Maré Alta", "★ 8.1  2019",
                "Um delegado investiga desaparecimentos numa cidade do sertão.", "Temporada 1", s1e1)));
        // Episodes are listed under their season header in episode order: Temporada 1, then S01E01
        // before S01E03, then Temporada 2.
        assertTrue(t.indexOf("Temporada 1") < t.indexOf(s1e1) && t.indexOf(s1e1) < t.indexOf(s1e3)
                && t.indexOf(s1e3) < t.indexOf("Temporada 2"));
        // The episodes must come from a get_series_info request for series_id 3001.
        assertTrue(server.requestLog().stream().anyMatch(r -> r.contains("action=get_series_info") && r.contains("series_id=3001")));
        tv.run("focus " + s1e3);
        tv.run("key DOWN");
        // After DOWN from S01E03, the first season-2 episode must be listed after its header.
        assertTrue(tv.texts().indexOf(s2e1) > tv.texts().indexOf("Temporada 2"));
        tv.run("click " + s2e1);
        assertEquals(stream("series/cliente/senha123/50201.mkv"), tv.playerUrl());
        served(tv, "series/cliente/senha123/50201.mkv");
        // Back closes the player before the server URL is switched below.
        tv.run("key BACK");
        // A late answer for a series left behind does not replace the one now shown.
        new PreferenceHelper(RuntimeEnvironment.getApplication()).setServerUrl(slowLink("series_id=3001"));
        tv.run("focus Maré Alta");
        tv.run("focus Sertão Sombrio");
        // Maré Alta is focused, then the delayed series, then Maré Alta again, so the delayed
        // answer arrives while Maré Alta is shown.
        tv.run("focus Maré Alta");
        // Gives the delayed answer time to come back before the episode list is checked.
        tv.run("wait 1500");
        assertTrue(tv.texts().contains("Ep. 2 - Maré Alta - S01E02"));
        assertFalse(tv.texts().contains(s1e1));
    }

    @Test
    public void menuBinderOpensMoviesAndStopIfVodStopsTheMovie() throws Exception {
        Tv tv = loggedIn();
        // Binds AppMenuBinder on the current screen before its menu buttons are clicked.
        tv.run("call com.evralio.play.menu.AppMenuBinder.bind");
        tv.run("click btn_movies_menu");
        assertEquals("VodFragment", tv.fragment());
        tv.run(NAV + "openSeries");
        // From the series screen, linearLayout19 is expected to lead back to the movies fragment.
        tv.run("click linearLayout19");
        assertEquals("VodFragment", tv.fragment());
        tv.run("click Sol de Inverno");
        assertEquals(stream("movie/cliente/senha123/1001.mp4"), tv.playerUrl());
        // stopIfVod, called while a movie plays, must clear the player URL.
        tv.run(STOP);
        assertEquals("", tv.playerUrl());
    }
}
