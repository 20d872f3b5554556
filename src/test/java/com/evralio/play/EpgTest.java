/*
 * Tests the XMLTV guide: the download at login and its six-hour freshness, parsing into the Realm
 * store with or without zone offsets, and queries for the current, upcoming and next programme.
 * Programmes are built as XML text with prog, wrapped by parse and fed to the parser. Then the
 * store is queried directly or the channel screen's texts are read. guideAfter and info are shared
 * with other tests.
 */
package com.evralio.play;

import static com.evralio.play.helper.RealmEpgRepository.getCurrentProgram;
import static com.evralio.play.helper.RealmEpgRepository.getNextProgram;
import static com.evralio.play.helper.RealmEpgRepository.getUpcomingPrograms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evralio.play.auth.LoginActivity;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.helper.RealmEpgRepository;
import com.evralio.play.helper.XmltvEpgParser;
import com.evralio.play.models.EpgProgramRealm;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import io.realm.Realm;
import stubs.tv.Tv;

/** Job 3: the XMLTV guide in the EPG store, its times, and the now / upcoming / next queries. */
public class EpgTest extends TvTest {

    /**
     * One hour in milliseconds.
     */
    private static final long H = 3600_000L;
    private final PreferenceHelper prefs = new PreferenceHelper(RuntimeEnvironment.getApplication());

    static String hhmm(long ms) {
        // Formats in the device's default zone, matching the times the screens show.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(ms);
    }

    /** Waits for the login's XMLTV download (newer than AFTER) to be stored. */
    static void guideAfter(Tv tv, long after) {
        PreferenceHelper prefs = new PreferenceHelper(RuntimeEnvironment.getApplication());
        // Polls up to 5 s for the stored update time to pass AFTER; passing 0 accepts any stored
        // download.
        assertTrue(tv.waitFor(() -> prefs.getXmltvLastUpdateTs() > after, 5000));
    }

    /** The player's info panel: "Agora:", now, "A seguir:", next. */
    static List<String> info(Tv tv) {
        List<String> t = tv.texts();
        int i = t.indexOf("Agora:");
        // Empty when the panel is not shown; otherwise the label and the three texts after it.
        return i < 0 ? List.of() : t.subList(i, i + 4);
    }

    /** A programme; times written in ZONE ("+0000", "-0300"), or with no zone ("") meaning UTC. */
    private static String prog(String ch, long start, long stop, String zone, String title) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // "GMT" plus "-0300" names a fixed offset, so the digits are local to it: an instant at
        // 12:00 UTC prints hour 09. With "" the zone is plain GMT.
        f.setTimeZone(TimeZone.getTimeZone("GMT" + zone));
        // The offset follows the digits after one space; a zoneless time gets no suffix.
        String z = zone.isEmpty() ? "" : " " + zone;
        return "<programme start=\"" + f.format(start) + z + "\" stop=\"" + f.format(stop) + z + "\" channel=\"" + ch
                + "\"><title lang=\"pt\">" + title + "</title><desc>" + title + "!</desc></programme>\n";
    }

    private static void parse(String progs) {
        // Wraps the programmes in a minimal tv document.
        XmltvEpgParser.parseAndSaveToRealm("<?xml version=\"1.0\"?>\n<tv>\n" + progs + "</tv>");
    }

    private static List<String> titles(List<EpgProgramRealm> list) {
        List<String> out = new ArrayList<>();
        for (EpgProgramRealm p : list) out.add(p.getTitle());
        return out;
    }

    @Test
    public void loginDownloadsGuideAndChannelsShowWhatIsOn() throws Exception {
        // Six hours and one minute old, so the guide is stale and login must fetch it again.
        long stale = System.currentTimeMillis() - 6 * H - 60_000; // past the 6 h freshness
        prefs.setXmltvLastUpdateTs(stale);
        Tv tv = loggedIn();
        guideAfter(tv, stale);
        assertTrue(server.requestLog().contains("/xmltv.php?username=cliente&password=senha123"));
        // SporTV (stubs/data/live.json): three shows in one-hour slots, by the hour of the day.
        long hour = System.currentTimeMillis() / H;
        String[] shows = {"Seleção SporTV", "Futebol: Flamengo x Vasco", "Tá na Área"};
        tv.run("click Esportes");
        List<String> t = tv.texts();
        // hour*H is the start of the current UTC hour, formatted in local time; shows[hour % 3] is
        // on now.
        String now = shows[(int) (hour % 3)], slot = hhmm(hour * H) + " - " + hhmm(hour * H + H);
        assertTrue(t.toString(), t.contains(now) && t.contains("Duração: " + slot));
        int row = t.indexOf("Programação");
        // After the "Programação" heading come the current slot and title, then the next slot and
        // title.
        assertEquals(List.of(slot, now, hhmm(hour * H + H) + " - " + hhmm(hour * H + 2 * H), shows[(int) ((hour + 1) % 3)]),
                t.subList(row + 1, row + 5));
    }

    @Test
    public void guideDownloadOutlivesTheLoginScreen() throws Exception {
        Tv tv = launch();
        // Reflection starts the private prefetch with a slow link, so the download is still
        // running when the login activity finishes.
        Method prefetch = LoginActivity.class.getDeclaredMethod("startXmltvPrefetchIfNeeded", String.class, String.class, String.class);
        prefetch.setAccessible(true);
        prefetch.invoke(tv.activity(), slowLink("xmltv.php"), "cliente", "senha123");
        tv.activity().finish(); // the login is over while the guide still downloads
        tv.run("launch");
        guideAfter(tv, 0);
    }

    @Test
    public void freshGuideIsKept() throws Exception {
        // One minute short of six hours, so the guide is fresh: no xmltv request and the stored
        // time is unchanged.
        long fresh = System.currentTimeMillis() - 6 * H + 60_000;
        prefs.setXmltvLastUpdateTs(fresh);
        int before = server.requestLog().size();
        loggedIn();
        assertFalse(server.requestLog().subList(before, server.requestLog().size()).toString().contains("xmltv.php"));
        assertEquals(fresh, prefs.getXmltvLastUpdateTs());
    }

    @Test
    public void xmltvTimesWithAndWithoutZone() {
        TimeZone tz = TimeZone.getDefault();
        // A zone away from UTC, so a time read in the wrong zone shifts by hours instead of
        // matching by chance.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo")); // a device away from UTC
        // Truncated to whole seconds because XMLTV times carry seconds only, so epochs compare
        // exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        try (Realm realm = Realm.getDefaultInstance()) {
            parse(prog("utc", now - H, now + H, "+0000", "U") + prog("brt", now - H, now + H, "-0300", "B")
                    + prog("ist", now - H, now + H, "+0530", "I") + prog("none", now - H, now + H, "", "N"));
            for (String ch : new String[] {"utc", "brt", "ist", "none"}) {
                EpgProgramRealm p = getCurrentProgram(realm, ch);
                assertEquals(ch, now - H, p.getStartEpoch());
                assertEquals(ch, now + H, p.getEndEpoch());
                assertEquals(ch, hhmm(now - H) + "-" + hhmm(now + H), p.getStartStr() + "-" + p.getEndStr());
            }
        } finally {
            TimeZone.setDefault(tz);
        }
    }

    @Test
    public void nowUpcomingNextAndClearingOldProgrammes() {
        long now = System.currentTimeMillis();
        // Out of order on purpose: Old ended 25 h ago, Past 1 h ago, Now began 30 min ago, Next
        // and Later follow, and y has one show.
        parse(prog("x", now + 2 * H, now + 3 * H, "+0000", "Later") + prog("x", now - 26 * H, now - 25 * H, "+0000", "Old")
                + prog("x", now - 2 * H, now - H, "+0000", "Past") + prog("x", now - H / 2, now + H, "+0000", "Now")
                + prog("x", now + H, now + 2 * H, "+0000", "Next") + prog("y", now - H, now + H, "+0000", "Other"));
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals("Now!", getCurrentProgram(realm, "x").getDesc());
            // Upcoming starts with the current show, skips ended ones and is sorted by start.
            assertEquals(List.of("Now", "Next", "Later"), titles(getUpcomingPrograms(realm, "x")));
            assertEquals("Next", getNextProgram(realm, "x").getTitle());
            // y has nothing after its show and z has no programmes, so both give null.
            assertNull(getNextProgram(realm, "y"));
            assertNull(getCurrentProgram(realm, "z"));

            RealmEpgRepository.clearOldPrograms(); // those that ended more than a day ago
            // Only Old, ended over a day ago, is cleared; Past stays. The rest come back in parse
            // order.
            assertEquals(List.of("Later", "Past", "Now", "Next"),
                    titles(realm.where(EpgProgramRealm.class).equalTo("channelId", "x").findAll()));

            // Each parse replaces the whole store, so x's programmes are gone.
            parse(prog("y", now - H, now + H, "+0000", "Other")); // a new guide replaces the old one
            assertNull(getCurrentProgram(realm, "x"));
            assertEquals("Other", getCurrentProgram(realm, "y").getTitle());

            // A truncated document is rejected whole; the store keeps y and gains no x.
            parse(prog("x", now - H, now + H, "+0000", "Cut") + "<programme start=\""); // a cut-off feed changes nothing
            assertNull(getCurrentProgram(realm, "x"));
            assertEquals("Other", getCurrentProgram(realm, "y").getTitle());
        }
    }
}
