/*
 * Tests the login rules: formatting and validating the twelve-digit activation code, toasts for
 * unknown or expired codes, and auto-login from saved credentials. Auto-login must tolerate a bare
 * host:port, save the winning URL, and send refused, expired or uncached sessions back to login.
 * It also opens the panel's app-info reply, a hybrid RSA envelope sealed to the device key, while
 * other bodies pass through unchanged. UI cases drive the login screen; the rest call the helpers
 * directly and check the test server's logs.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.TextView;

import com.evralio.play.helper.ActivationCodeHelper;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.network.PanelCrypto;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.StandInServer;
import stubs.tv.Tv;

/** Rules of the login: activation code, login errors, auto-login, the panel's app-info envelope. */
public class LoginRulesTest extends TvTest {

    /**
     * Auth request path for the test credentials; counting it in the log detects duplicate login
     * attempts.
     */
    private static final String AUTH = "/player_api.php?username=cliente&password=senha123";

    private PreferenceHelper prefs() {
        return new PreferenceHelper(RuntimeEnvironment.getApplication());
    }

    private static String screen(Tv tv) {
        return tv.activity().getClass().getSimpleName();
    }

    /** Clicks the login button and returns the toast it leads to. */
    private static String loginToast(Tv tv) {
        tv.find("buttonLogin").performClick();
        // A one-slot array lets the lambda keep the toast it found; the wait is up to 10 s.
        String[] toast = {null};
        assertTrue(tv.waitFor(() -> (toast[0] = tv.toast()) != null, 10000));
        return toast[0];
    }

    private void savedLogin(String dns, String user, String pass) {
        prefs().setServerDns(dns);
        prefs().setUsername(user);
        prefs().setPassword(pass);
    }

    @Test
    public void activationCodeFormatsAndNeedsTwelveDigits() throws Exception {
        // Twelve digits group as 4-4-4.
        assertEquals("1000-0001-0001", ActivationCodeHelper.formatWithDashes("100000010001"));
        // Fewer digits are grouped as far as they go.
        assertEquals("1234-5", ActivationCodeHelper.formatWithDashes("12345"));
        // Spaces are dropped and digits beyond twelve are cut off.
        assertEquals("1000-0001-0001", ActivationCodeHelper.formatWithDashes("1000 0001 0001 99"));
        assertEquals("100000010001", ActivationCodeHelper.digitsOnly("a1000-0001-0001."));
        // Eleven digits resolve to null.
        assertNull(ActivationCodeHelper.resolve("1000-0001-000"));
        Tv tv = launch();
        tv.run("type editTextUsername 12345");
        assertTrue(tv.texts().contains("1234-5"));
        // The panel action count is unchanged afterwards, so a short code never reaches the panel.
        int asked = server.panelActions().size();
        assertEquals("Informe um código válido no formato XXXX-XXXX-XXXX", loginToast(tv));
        assertEquals("LoginActivity", screen(tv));
        assertEquals(asked, server.panelActions().size());
    }

    @Test
    public void unknownOrInactiveCodeToastsAndStays() throws Exception {
        Tv tv = launch();
        String[][] cases = {{"999988887777", "Código inválido ou não encontrado."},
                {EXPIRED_CODE, "Não foi possível autenticar com este código."}};
        for (String[] c : cases) {
            ((TextView) tv.find("editTextUsername")).setText("");
            tv.run("type editTextUsername " + c[0]);
            assertEquals(c[1], loginToast(tv));
            assertEquals("LoginActivity", screen(tv));
        }
    }

    /** Saved DNS without scheme equals the panel's URL once normalised: one request; the dead URL waits for none. */
    @Test
    public void autoLoginDeduplicatesCandidatesAndSavesTheWinner() throws Exception {
        // The first login saves credentials and caches lists; the saved DNS is then replaced by
        // host:port without a scheme.
        loggedIn();
        String hostPort = "127.0.0.1:" + server.port();
        prefs().setServerDns(hostPort);
        int from = server.requestLog().size();
        Tv tv = launch();
        assertTrue(tv.waitFor(() -> tv.fragment().equals("ChannelsFragment"), 10000));
        // Exactly one auth request, so the bare host:port and the panel URL count as one
        // candidate.
        assertEquals(1, server.requestLog().subList(from, server.requestLog().size()).stream().filter(AUTH::equals).count());
        // The working form, with its scheme, is saved back.
        assertEquals("http://" + hostPort, prefs().getServerDns());
    }

    @Test
    public void autoLoginRefusedExpiredOrUncachedGoesToLogin() {
        String base = "http://127.0.0.1:" + server.port(), expired = "Sessão expirada. Faça login novamente.";
        // A wrong password and an expired account both give the session message; valid credentials
        // with nothing cached give the empty-cache one.
        String[][] cases = {{"cliente", "errada", expired}, {"vencido", "senha456", expired},
                {"cliente", "senha123", "Cache vazio. Faça login para baixar listas."}};
        for (String[] c : cases) {
            savedLogin(base, c[0], c[1]);
            Tv tv = launch();
            assertEquals("LoginActivity", screen(tv));
            assertEquals(c[2], tv.toast());
        }
    }

    @Test
    public void appInfoEnvelopeOpensWithDeviceKeyAndPlainPassesThrough() throws Exception {
        // Registers the keystore provider, so the device key pair can be made under the JVM.
        AndroidKeyStoreProvider.install();
        PanelCrypto.ensureKeyPair();
        String plain = "{\"note_title\":\"Aviso\",\"urls\":[{\"url\":\"http://a\"}]}";
        // Non-envelopes come back unchanged: plain JSON, an HTML error page, and an envelope whose
        // enc is 0.
        for (String same : new String[] {plain, "<html>502</html>", "{\"enc\":0,\"ct\":\"x\"}"}) {
            assertEquals(same, PanelCrypto.decryptHybridResponse(same));
        }
        // Rebuilds the device public key from its Base64 X.509 form, so the test server can seal
        // the reply to it.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(PanelCrypto.getPublicKeyBase64())));
        JSONObject envelope = new JSONObject(StandInServer.envelope(plain, key));
        assertEquals(plain, PanelCrypto.decryptHybridResponse(envelope.toString()));
        // enc given as true also opens.
        assertEquals(plain, PanelCrypto.decryptHybridResponse(envelope.put("enc", true).toString()));
        try {
            String ct = envelope.getString("ct");
            // Every occurrence of ct's first character is swapped between A and B; the altered
            // ciphertext must throw GeneralSecurityException instead of returning text.
            PanelCrypto.decryptHybridResponse(envelope.put("ct", ct.replace(ct.charAt(0), ct.charAt(0) == 'A' ? 'B' : 'A')).toString());
            fail("a tampered envelope must not open");
        } catch (java.security.GeneralSecurityException expected) {
        }
    }
}
