/*
 * Startup screen that animates a spinner and two sliding balls while it prepares the session on
 * background threads. First, one thread registers this device's public key with a panel and
 * fetches app info, which is saved to preferences along with its server URL list. Back on the UI
 * thread, checkLoginStatus gathers the saved server address and those panel URLs as candidates. It
 * then races an authentication request against all of them in a thread pool, and the first result
 * with status "Active" wins. The winner's credentials and server details are stored, and the user
 * is sent to the main screen if cached movie and series lists exist, or otherwise to the login
 * screen.
 */
package com.evralio.play.loading;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.evralio.play.LtvApp;
import com.evralio.play.R;
import com.evralio.play.auth.LoginActivity;
import com.evralio.play.helper.AppCache;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.menu.MainActivity;
import com.evralio.play.models.AppInfoModel;
import com.evralio.play.models.LoginResponse;
import com.evralio.play.models.SeriesStream;
import com.evralio.play.models.ServerInfo;
import com.evralio.play.models.UrlModel;
import com.evralio.play.models.UserInfo;
import com.evralio.play.models.VodStream;
import com.evralio.play.network.APIService;
import com.evralio.play.network.PanelCrypto;
import com.evralio.play.network.PanelHttp;
import com.evralio.play.network.RetrofitClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import retrofit2.Call;
import retrofit2.Response;

public class LoadingActivity extends Activity {

    private static final String TAG = "LoadingActivity";

    // Fallback: usado se LtvApp não retornar URL do painel
    private static final String PANEL_BASE_FALLBACK = "https://site.com";

    /**
     * Kept as fields so onDestroy can stop the rotation.
     */
    private Animation loadingAnimation;
    private ImageView loadingImage;

    /**
     * Both animators repeat forever, so they are held here to be cancelled in onDestroy.
     */
    private ObjectAnimator ballBlueAnim;
    private ObjectAnimator ballOrangeAnim;

    private PreferenceHelper preferenceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        preferenceHelper = new PreferenceHelper(this);

        // Started before the panel request, so the animation runs during all the network work that
        // follows.
        initLoadingAnimation();

        // 1) Puxa app_info do painel e SALVA no PreferenceHelper
        //    Depois segue o fluxo normal do login.
        fetchAppInfoThenCheckLogin_OKHTTP();
    }

    // -----------------------------------------------------------------
    // Loading animado (círculo)
    // -----------------------------------------------------------------
    private void initLoadingAnimation() {
        // Any failure while setting up the animation is only logged. The panel fetch in onCreate
        // still runs afterwards.
        try {
            View loadingInclude = findViewById(R.id.loading);
            // A layout without this include gets no animation, but startup continues.
            if (loadingInclude == null) {
                Log.w(TAG, "Include loading não encontrado (R.id.loading)");
                return;
            }

            loadingInclude.setVisibility(View.VISIBLE);

            loadingImage = loadingInclude.findViewById(R.id.loading_icon);

            ImageView ballBlue = loadingInclude.findViewById(R.id.bounceBallBlue);
            ImageView ballOrange = loadingInclude.findViewById(R.id.bounceBallOrange);

            if (loadingImage != null) {
                loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_rotate);
                // Any earlier animation is cleared before the rotation is started again.
                loadingImage.clearAnimation();
                loadingImage.setVisibility(View.VISIBLE);
                loadingImage.startAnimation(loadingAnimation);
            }

            // Either ball view may be null; startHorizontalBalls checks each one.
            startHorizontalBalls(ballBlue, ballOrange);

        } catch (Throwable t) {
            Log.e(TAG, "Erro animação", t);
        }
    }

    private void startHorizontalBalls(View ballBlue, View ballOrange) {
        try {
            // Each ball travels from one side of its layout position to the other, for a total
            // swing of 56dp.
            float movePx = dp(28f);

            if (ballBlue != null) {
                ballBlue.setVisibility(View.VISIBLE);

                ballBlueAnim = ObjectAnimator.ofFloat(ballBlue, "translationX", -movePx, movePx);
                ballBlueAnim.setDuration(600);
                // REVERSE with INFINITE makes a ping-pong motion, one 600 ms leg each way, until
                // cancel() is called.
                ballBlueAnim.setRepeatCount(ValueAnimator.INFINITE);
                ballBlueAnim.setRepeatMode(ValueAnimator.REVERSE);
                ballBlueAnim.start();
            }

            if (ballOrange != null) {
                ballOrange.setVisibility(View.VISIBLE);

                // Moves in the opposite direction with a 150 ms delay, so the two balls pass each
                // other instead of moving together.
                ballOrangeAnim = ObjectAnimator.ofFloat(ballOrange, "translationX", movePx, -movePx);
                ballOrangeAnim.setDuration(600);
                ballOrangeAnim.setRepeatCount(ValueAnimator.INFINITE);
                ballOrangeAnim.setRepeatMode(ValueAnimator.REVERSE);
                ballOrangeAnim.setStartDelay(150);
                ballOrangeAnim.start();
            }

        } catch (Throwable t) {
            Log.w(TAG, "Falha animacao bolinhas", t);
        }
    }

    /**
     * applyDimension multiplies by the screen density, so 28dp on a density-2.0 screen gives 56
     * px.
     */
    private float dp(float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    // -----------------------------------------------------------------
    // Helpers de string
    // -----------------------------------------------------------------
    private boolean isBlank(String s) {
        // Whitespace-only text counts as blank.
        return s == null || s.trim().length() == 0;
    }

    private String safeStr(String s) {
        return (s == null) ? "" : s.trim();
    }

    private String normalizeBaseUrl(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.length() == 0) return "";
        if (!s.endsWith("/")) s = s + "/";
        return s;
    }

    private String normalizeUrl(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.length() == 0) return "";

        if (!(s.startsWith("http://") || s.startsWith("https://"))) {
            s = "http://" + s;
        }
        return s;
    }

    // -----------------------------------------------------------------
    // PAINEL: registra device + busca app_info (e SALVA)
    // -----------------------------------------------------------------
    private void fetchAppInfoThenCheckLogin_OKHTTP() {

        // These are computed on the UI thread and captured as finals because the background
        // runnable reads them.
        final String panelBaseUrl = pickPanelBaseUrl();
        final String pkg = getPackageName();
        final int verCode = getVersionCodeSafe(pkg);
        final String verName = getVersionNameSafe(pkg);

        // A null id becomes "" and the value is trimmed before it is sent to both panel calls.
        final String deviceId = safeStr(preferenceHelper.getOrCreateDeviceId());

        final String appKey = "YOUR_APP_KEY";

        Log.d(TAG, "================ PAINEL DEBUG (OKHTTP) ================");
        Log.d(TAG, "panelBaseUrl=" + panelBaseUrl);
        Log.d(TAG, "finalPanelUrl=" + panelBaseUrl + "api.php");
        Log.d(TAG, "pkg=" + pkg + " verCode=" + verCode + " verName=" + verName);
        Log.d(TAG, "deviceId=" + deviceId);
        Log.d(TAG, "appKey.len=" + appKey.length());
        Log.d(TAG, "=======================================================");

        // The blocking HTTP calls run on a plain thread, since Android forbids network access on
        // the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Registration has its own try, so its failure never stops the app-info request
                // below.
                try {
                    // Gera par de chaves e registra pubkey
                    PanelCrypto.ensureKeyPair();
                    String pubB64 = PanelCrypto.getPublicKeyBase64();

                    Log.d(TAG, "[DEVICE] pubB64.len=" + (pubB64 == null ? -1 : pubB64.length()));

                    boolean okReg = PanelHttp.registerDevice(panelBaseUrl, deviceId, pubB64, appKey);
                    Log.d(TAG, "[PANEL] register_device ok=" + okReg);
                } catch (Throwable t) {
                    Log.w(TAG, "[PANEL] register_device falhou (segue mesmo assim)", t);
                }

                try {
                    // A null result leaves the previously saved app info and URLs untouched, and
                    // checkLoginStatus then uses whatever URLs are already stored.
                    AppInfoModel info = PanelHttp.fetchAppInfo(
                            panelBaseUrl,
                            "app_info",
                            pkg,
                            verCode,
                            verName,
                            deviceId,
                            appKey
                    );

                    if (info != null) {
                        preferenceHelper.setAppInfo(info);

                        int urlsCount = 0;
                        if (info.getUrls() != null) urlsCount = info.getUrls().size();

                        Log.d(TAG, "[PAINEL] AppInfo OK. urls=" + urlsCount + " noteTitle.len=" +
                                (info.getNoteTitle() == null ? 0 : info.getNoteTitle().length()));

                        // DEBUG IMPORTANTÍSSIMO: ler o que foi GRAVADO no Pref
                        List<UrlModel> saved = preferenceHelper.getAppUrls();
                        Log.d(TAG, "[PAINEL] savedUrls=" + (saved == null ? 0 : saved.size()));
                        if (saved != null) {
                            for (int i = 0; i < saved.size(); i++) {
                                UrlModel u = saved.get(i);
                                String su = (u == null) ? "" : safeStr(u.getUrl());
                                Log.d(TAG, "[PAINEL] url[" + i + "]=" + su);
                            }
                        }

                    } else {
                        Log.w(TAG, "[PAINEL] info veio null (JSON inválido?)");
                    }
                } catch (IOException e) {
                    Log.e(TAG, "[PAINEL] falhou (IO)", e);
                } catch (Exception e) {
                    Log.e(TAG, "[PAINEL] falhou (ERR)", e);
                }

                // Runs after both panel attempts, whether they succeeded or threw an Exception.
                // This is the only place the auto-login is started.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkLoginStatus();
                    }
                });
            }
        }).start();
    }

    /**
     * Prefers the URL from LtvApp and uses the constant only when that value is blank. Both go
     * through normalizeBaseUrl, so the result always ends in "/".
     */
    private String pickPanelBaseUrl() {
        String b = normalizeBaseUrl(LtvApp.getPanelBaseUrl());
        if (isBlank(b)) {
            b = normalizeBaseUrl(PANEL_BASE_FALLBACK);
        }
        return b;
    }

    /**
     * On API 28 and above the long version code is cast to int, which keeps only its low 32 bits.
     * Any lookup failure yields 0.
     */
    private int getVersionCodeSafe(String pkg) {
        int verCode = 0;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(pkg, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                verCode = (int) pi.getLongVersionCode();
            } else {
                verCode = pi.versionCode;
            }
        } catch (Exception e) {
            Log.w(TAG, "Falha verCode", e);
        }
        return verCode;
    }

    /**
     * Returns "0" when the lookup fails or the package has no version name.
     */
    private String getVersionNameSafe(String pkg) {
        String verName = "0";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(pkg, 0);
            if (pi.versionName != null) verName = pi.versionName;
        } catch (Exception e) {
            Log.w(TAG, "Falha verName", e);
        }
        return verName;
    }

    // -----------------------------------------------------------------
    // Auto-login paralelo entre DNSs (DNS salvo + URLs do painel)
    // -----------------------------------------------------------------
    private void checkLoginStatus() {

        // Runs on the UI thread and only reads preferences; the network work starts in the thread
        // below.
        final String savedDns = safeStr(preferenceHelper.getServerDns());
        final String username = safeStr(preferenceHelper.getUsername());
        final String password = safeStr(preferenceHelper.getPassword());

        Log.d(TAG, "================ AUTOLOGIN DEBUG ================");
        Log.d(TAG, "savedDns='" + savedDns + "'");
        Log.d(TAG, "user.len=" + username.length() + " pass.len=" + password.length());
        Log.d(TAG, "appUrls(saved)=" + preferenceHelper.getAppUrls().size());
        Log.d(TAG, "===============================================");

        // Without both a username and a password, no server is tried at all.
        if (isBlank(username) || isBlank(password)) {
            navigateToLogin();
            return;
        }

        final Set<String> dnsCandidates = new LinkedHashSet<String>();
        if (!isBlank(savedDns)) dnsCandidates.add(normalizeUrl(savedDns));

        List<UrlModel> panelUrls = preferenceHelper.getAppUrls();
        if (panelUrls != null) {
            for (int i = 0; i < panelUrls.size(); i++) {
                UrlModel u = panelUrls.get(i);
                String su = (u == null) ? "" : safeStr(u.getUrl());
                if (!isBlank(su)) dnsCandidates.add(normalizeUrl(su));
            }
        }

        Log.d(TAG, "[AUTOLOGIN] candidates=" + dnsCandidates.size());
        int idx = 0;
        for (String c : dnsCandidates) {
            Log.d(TAG, "[AUTOLOGIN] cand[" + idx + "]=" + c);
            idx++;
        }

        // Reached when there is no saved address and the panel gave no usable URL.
        if (dnsCandidates.isEmpty()) {
            navigateToLogin();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                AuthResult winner = null;
                ExecutorService exec = null;

                try {
                    // The pool size is held between 2 and 6. For example, 1 candidate gets 2
                    // threads, 4 get 4, and 9 get 6, with the remaining 3 waiting in the queue.
                    final int poolSize = Math.min(Math.max(2, dnsCandidates.size()), 6);
                    exec = Executors.newFixedThreadPool(poolSize);

                    // The completion service hands back futures in the order they finish, so the
                    // fastest server to answer is examined first.
                    CompletionService<AuthResult> ecs = new ExecutorCompletionService<AuthResult>(exec);
                    List<Future<AuthResult>> futures = new ArrayList<Future<AuthResult>>();

                    for (String baseUrl : dnsCandidates) {
                        futures.add(ecs.submit(new AuthTask(baseUrl, username, password)));
                    }

                    int got = 0;
                    // Stops at the first Active result, or once every candidate has reported back.
                    while (got < futures.size()) {
                        Future<AuthResult> f = ecs.take();
                        got++;

                        // take() only returns a finished future, so get() does not block here.
                        AuthResult r = f.get();
                        if (r != null) {
                            Log.d(TAG, "[AUTOLOGIN] retorno " + got + "/" + futures.size() +
                                    " dns=" + r.baseUrl +
                                    " ok=" + r.ok +
                                    " status=" + (r.userInfo == null ? "null" : r.userInfo.getStatus()));
                        }

                        // Repeats AuthTask's rule, so a server that answers with any other status
                        // never wins.
                        if (r != null && r.ok && r.userInfo != null && "Active".equals(r.userInfo.getStatus())) {
                            winner = r;
                            break;
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Erro auto-login paralelo", e);
                } finally {
                    // shutdownNow interrupts the requests still running or queued. Their results
                    // are discarded once a winner is found.
                    if (exec != null) exec.shutdownNow();
                }

                // Null covers every failure: no Active server, all requests failing, or an
                // exception in the race itself.
                if (winner == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Sessão expirada. Faça login novamente.");
                            navigateToLogin();
                        }
                    });
                    return;
                }

                final UserInfo ui = winner.userInfo;
                final ServerInfo si = winner.serverInfo;

                // The winning server address is stored as the saved address, so the next launch
                // puts it first in the candidate list. Username and password are taken from the
                // server's response, not from the values that were sent.
                if (ui != null) {
                    preferenceHelper.setServerDns(winner.baseUrl);
                    preferenceHelper.setUsername(ui.getUsername());
                    preferenceHelper.setPassword(ui.getPassword());
                    preferenceHelper.setExpDate(ui.getExpDate());
                }

                // A blank server URL or port from the response never overwrites the stored value.
                if (si != null) {
                    if (!isBlank(si.getUrl())) preferenceHelper.setServerUrl(si.getUrl());
                    if (!isBlank(si.getPort())) preferenceHelper.setServerPort(si.getPort());
                }

                List<VodStream> filmes = preferenceHelper.getVodStreams();
                List<SeriesStream> series = preferenceHelper.getSeriesStreams();

                // Both lists must be non-empty. Having only movies or only series sends the user
                // to login so the lists can be downloaded.
                boolean temCache = (filmes != null && !filmes.isEmpty()) && (series != null && !series.isEmpty());

                if (temCache) {
                    // Processing runs on this background thread before the switch to the main
                    // screen.
                    AppCache.getInstance().processarECachearDados(filmes, series);
                    navigateToMain();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast("Cache vazio. Faça login para baixar listas.");
                            navigateToLogin();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Outcome of one candidate. ok is true only when the user status is "Active", and failed
     * requests carry null user and server info.
     */
    private static class AuthResult {
        final String baseUrl;
        final boolean ok;
        final UserInfo userInfo;
        final ServerInfo serverInfo;

        AuthResult(String baseUrl, boolean ok, UserInfo ui, ServerInfo si) {
            this.baseUrl = baseUrl;
            this.ok = ok;
            this.userInfo = ui;
            this.serverInfo = si;
        }
    }

    /**
     * One blocking authentication request against a single base URL, run on a pool thread.
     */
    private static class AuthTask implements Callable<AuthResult> {
        private final String baseUrl;
        private final String user;
        private final String pass;

        AuthTask(String baseUrl, String user, String pass) {
            this.baseUrl = baseUrl;
            this.user = user;
            this.pass = pass;
        }

        /**
         * Exceptions are caught and turned into a failed result, so the race loop receives a
         * result from every candidate.
         */
        @Override
        public AuthResult call() {
            try {
                Log.d(TAG, "[AUTH] Testando DNS: " + baseUrl);

                APIService api = RetrofitClient.getApiService(baseUrl);
                Call<LoginResponse> call = api.authentication(user, pass);

                // execute() is synchronous and blocks this pool thread until the response arrives
                // or an IOException is thrown.
                Response<LoginResponse> resp = call.execute();

                int code = (resp != null) ? resp.code() : -1;
                Log.d(TAG, "[AUTH] DNS=" + baseUrl + " HTTP=" + code + " success=" + (resp != null && resp.isSuccessful()));

                // A non-2xx response or an empty body falls through to the failed result at the
                // end.
                if (resp != null && resp.isSuccessful() && resp.body() != null) {
                    LoginResponse lr = resp.body();

                    UserInfo ui = lr.getUserInfo();
                    ServerInfo si = lr.getServerInfo();

                    // A reachable server with an inactive account still returns its user info, so
                    // the caller's log can show the status.
                    boolean ok = ui != null && "Active".equals(ui.getStatus());
                    return new AuthResult(baseUrl, ok, ui, si);
                }

            } catch (IOException e) {
                Log.w(TAG, "[AUTH] IO DNS=" + baseUrl + " msg=" + e.getMessage());
            } catch (Exception e) {
                Log.w(TAG, "[AUTH] ERR DNS=" + baseUrl + " msg=" + e.getMessage());
            }
            return new AuthResult(baseUrl, false, null, null);
        }
    }

    /**
     * Posts to the UI thread so it can be called from the background auto-login thread. finish()
     * removes the loading screen from the back stack.
     */
    private void navigateToMain() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(LoadingActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    private void navigateToLogin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(LoadingActivity.this, LoginActivity.class));
                finish();
            }
        });
    }

    /**
     * Always posted, so callers on either thread get the same behaviour.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoadingActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Stops the rotation and cancels both endlessly repeating animators. Each step is wrapped
     * separately so one failure does not skip the other.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (loadingImage != null) loadingImage.clearAnimation();
        } catch (Throwable ignored) {}

        try {
            if (ballBlueAnim != null) ballBlueAnim.cancel();
            if (ballOrangeAnim != null) ballOrangeAnim.cancel();
        } catch (Throwable ignored) {}
    }
}
