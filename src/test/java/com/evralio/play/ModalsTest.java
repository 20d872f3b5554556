/*
 * Tests the home screen's modals: changing the parental PIN, the VIP card's user, expiry and
 * support page, the exit modal with its two-second double BACK, and the clean action that wipes
 * data and restarts at code entry. Each test logs in first, then drives clicks and keys and checks
 * the modal's texts and preferences. The clean test also checks files and the test server's panel
 * requests.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.evralio.play.helper.PreferenceHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

import stubs.tv.Tv;

/** Jobs 9 to 12: parental PIN change, VIP card, exit, and clean and restart. */
public class ModalsTest extends TvTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final PreferenceHelper prefs = new PreferenceHelper(app);

    /** Fills the PIN modal's fields (the second when given) and presses Proceed. */
    private static String pin(Tv tv, String first, String second) throws Exception {
        tv.run("type editTextText2 " + first);
        if (second != null) tv.run("type editTextText3 " + second);
        // Returns what tv.run reports, which one test searches for the toast.
        return tv.run("click textView42");
    }

    private static String text(Tv tv, String id) {
        return ((TextView) tv.find(id)).getText().toString();
    }

    @Test
    public void pinChangeTakesTheOldPinThenTheNewOneTwice() throws Exception {
        Tv tv = loggedIn();
        // Stored directly so the modal opens in change mode, asking for the current PIN.
        prefs.setParentalPin("1234");
        tv.run("click btn_adult_menu");
        assertEquals("Digite o PIN atual para alterar", text(tv, "textView41"));
        pin(tv, "1234", null);
        assertEquals("Digite o novo PIN e repita", text(tv, "textView41"));
        assertTrue(pin(tv, "5678", "5678").contains("toast: PIN atualizado com sucesso!"));
        assertEquals("5678", prefs.getParentalPin());
        // Success hides the modal.
        assertFalse(tv.find("include").isShown());
    }

    @Test
    public void pinChangeRefusesWrongOldUnequalAndShortPins() throws Exception {
        Tv tv = loggedIn();
        prefs.setParentalPin("1234");
        tv.run("click btn_adult_menu");
        pin(tv, "9999", null);
        assertEquals("PIN atual incorreto. Tente novamente.", text(tv, "textView41"));
        pin(tv, "1234", null);
        pin(tv, "5678", "5679");
        assertEquals("Os PINs não conferem. Digite novamente.", text(tv, "textView41"));
        // Still on the new-PIN step after the mismatch, a two-digit PIN is refused as too short.
        pin(tv, "12", "12");
        assertEquals("PIN muito curto (mínimo 4 dígitos)", text(tv, "textView41"));
        tv.run("key BACK");
        // Reopening resets to the current-PIN step, and the stored PIN is untouched.
        tv.run("click btn_adult_menu"); // reopened, it asks for the current PIN again
        assertEquals("Digite o PIN atual para alterar", text(tv, "textView41"));
        assertEquals("1234", prefs.getParentalPin());
    }

    @Test
    public void vipCardShowsUserExpiryAndSupportPage() throws Exception {
        Tv tv = loggedIn();
        tv.run("click btn_vip");
        assertEquals("cliente", text(tv, "txt_username"));
        // The expected date is formatted in the device zone, as the card shows it, so the test
        // holds in any zone.
        assertEquals(LocalDate.ofInstant(Instant.ofEpochSecond(4102444800L), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(tv, "txt_expiry_date"));
        assertEquals(server.baseUrl() + "support_qr.php?embed=1",
                shadowOf((WebView) tv.find("support_qr_webview")).getLastLoadedUrl());
    }

    @Test
    public void vipExpiryTakesSecondsMillisTextAndBlank() throws Exception {
        Tv tv = loggedIn();
        // Seconds, milliseconds and padded seconds give the same date; other text is shown as is,
        // and blank shows a placeholder.
        String[][] cases = {{"4102488000", "01/01/2100"}, {"4102488000000", "01/01/2100"},
                {" 4102488000 ", "01/01/2100"}, {"2100-01-01", "2100-01-01"}, {"", "--/--/----"}};
        for (String[] c : cases) {
            prefs.setExpDate(c[0]);
            tv.find("btn_vip").performClick();
            assertEquals("[" + c[0] + "]", c[1], text(tv, "txt_expiry_date"));
            // BACK closes the card before the next case.
            tv.key("BACK", false);
        }
    }

    @Test
    public void backShowsTheExitModalAndYesExits() throws Exception {
        Tv tv = loggedIn();
        tv.run("key BACK");
        assertTrue(tv.find("modal_exit").isShown());
        assertFalse(tv.activity().isFinishing());
        tv.run("click btn_yes");
        assertTrue(tv.activity().isFinishing());
    }

    @Test
    public void aSecondBackExitsOnlyWithinTwoSeconds() throws Exception {
        Tv tv = loggedIn();
        tv.key("BACK", false);
        // No closes the modal and disarms the double BACK.
        tv.find("textView43").performClick(); // No: closes and disarms
        assertFalse(tv.find("modal_exit").isShown());
        tv.key("BACK", false);
        assertTrue(tv.find("modal_exit").isShown());
        // 2.1 s later the window is over, so BACK arms again instead of exiting; a BACK 1.8 s
        // after that exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        tv.key("BACK", false); // too late: arms again
        assertFalse(tv.activity().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        tv.key("BACK", false);
        assertTrue(tv.activity().isFinishing());
    }

    @Test
    public void cleanWipesEverythingAndRestartsAtCodeEntry() throws Exception {
        Tv tv = loggedIn();
        prefs.setParentalPin("1234");
        File file = new File(app.getFilesDir(), "f"), cache = new File(app.getCacheDir(), "c");
        assertTrue(file.createNewFile() && cache.createNewFile());
        // app_info requests before the clean; the restart must add exactly one.
        int starts = Collections.frequency(server.panelActions(), "app_info");
        tv.run("click btn_sair");
        tv.run("click btnSim");
        assertTrue(tv.waitFor(() -> tv.activity().getClass().getSimpleName().equals("LoginActivity"), 10000));
        assertEquals(starts + 1, Collections.frequency(server.panelActions(), "app_info"));
        assertEquals("", prefs.getUsername());
        // Preferences, the PIN, app files and cache files are all wiped.
        assertFalse(prefs.hasParentalPin() || file.exists() || cache.exists());
    }
}
