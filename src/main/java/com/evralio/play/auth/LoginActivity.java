/*
 * Signs a user in with an activation code, checks the resolved account against the server's
 * authentication endpoint, stores the credentials through PreferenceHelper, then downloads the
 * catalog before opening MainActivity. The login button starts CodeLoginTask on a worker thread.
 * On a result with status "Active", the flow moves to the UI thread and runs a fixed chain of
 * Retrofit callbacks: live categories, live streams, VOD categories, VOD streams, series
 * categories, then series. Each step starts the next whether it succeeded or failed. A stored
 * live-stream list also triggers a one-time XMLTV guide fetch on its own executor.
 * performLoginParallel instead races one AuthTask per candidate base URL and keeps the first
 * Active result, and showLoading routes every view change through runOnUiThread so worker threads
 * can call it.
 */
package com.evralio.play.auth;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evralio.play.R;
import com.evralio.play.helper.ActivationCodeHelper;
import com.evralio.play.helper.ActivationCodeTextWatcher;
import com.evralio.play.helper.AppCache;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.helper.XmltvEpgParser;
import com.evralio.play.menu.MainActivity;
import com.evralio.play.models.CategoryModel;
import com.evralio.play.models.ClientCredentials;
import com.evralio.play.models.LiveStream;
import com.evralio.play.models.LoginResponse;
import com.evralio.play.models.SeriesStream;
import com.evralio.play.models.ServerInfo;
import com.evralio.play.models.UrlModel;
import com.evralio.play.models.UserInfo;
import com.evralio.play.models.VodStream;
import com.evralio.play.network.APIService;
import com.evralio.play.network.PanelCrypto;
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

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Network waits happen on worker threads or in Retrofit callbacks, so view updates from those
 * paths go through runOnUiThread, either directly or via showLoading and showErrorOnUi.
 */
public class LoginActivity extends Activity {

    /**
     * Static because the static nested AuthTask logs with it too.
     */
    private static final String TAG = "LoginActivity";

    // ---- Views ----
    private EditText editTextUsername;
    private EditText editTextPassword;
    /**
     * Focus target of both DpadFocusNextListener instances, and disabled by showLoading while work
     * is running.
     */
    private Button buttonLogin;

    // Loading
    private View loadingInclude;
    /**
     * Filled through safeFindImageView, so a missing id or a view of another type leaves it null,
     * and every use checks for null first.
     */
    private ImageView loadingImage;        // R.id.loading_icon
    /**
     * Reloaded on every showLoading(true) call, so each status update restarts the rotation from
     * the beginning.
     */
    private Animation loadingAnimation;

    // Bolinhas (2 bolinhas horizontal)
    private View bounceBallBlue;
    private View bounceBallOrange;
    /**
     * Created lazily once by startHorizontalBalls and then reused; stopHorizontalBalls only
     * cancels it, so the next start replays the same animator.
     */
    private ObjectAnimator ballBlueAnim;
    private ObjectAnimator ballOrangeAnim;

    /**
     * Created in onCreate before any other method reads it. It holds credentials, catalog lists,
     * brand URLs and the XMLTV timestamp across this whole class.
     */
    private PreferenceHelper preferenceHelper;

    // ---- Painel ----
    private List<UrlModel> panelUrls;

    // ====== XMLTV prefetch (Realm) ======
    private ExecutorService xmltvExec;
    /**
     * Marked volatile because it is read from callbacks rather than from onCreate. Once set, the
     * guide prefetch cannot start again for this activity instance.
     */
    private volatile boolean xmltvPrefetchStarted = false;


    /**
     * Wires views, makes sure a device id and key pair exist, sets logo visibility from stored
     * brand URLs, logs the stored server URLs and attaches input listeners. Each setup block
     * catches Throwable, so a failure there still leaves the login screen usable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById call below, otherwise they all return null.
        setContentView(R.layout.activity_login);

        editTextUsername = findViewById(R.id.editTextUsername);
        editTextPassword = findViewById(R.id.editTextPassword);
        buttonLogin = findViewById(R.id.buttonLogin);

        loadingInclude = findViewById(R.id.loading);
        loadingImage = safeFindImageView(R.id.loading_icon);

        bounceBallBlue = findViewById(R.id.bounceBallBlue);
        bounceBallOrange = findViewById(R.id.bounceBallOrange);

        preferenceHelper = new PreferenceHelper(this);

        // ================= DEVICE + PANEL KEY =================
        // Garante deviceId e key pair criados sem quebrar fluxo
        try {
            // safeStr turns null into "" and trims, and the catch also falls back to "", so
            // deviceId is never null once this block ends.
            deviceId = safeStr(preferenceHelper.getOrCreateDeviceId());
            Log.d(TAG, "[DEVICE] deviceId='" + deviceId + "' len=" + (deviceId != null ? deviceId.length() : -1));
        } catch (Throwable t) {
            Log.w(TAG, "[DEVICE] Falha getOrCreateDeviceId()", t);
            deviceId = "";
        }

        try {
            // Cria KeyPair se não existir (mantém fluxo)
            PanelCrypto.ensureKeyPair();
            // Only the length of the Base64 public key is logged, never the key itself. A failure
            // in either PanelCrypto call is logged and login goes on.
            String pubB64 = PanelCrypto.getPublicKeyBase64();
            Log.d(TAG, "[DEVICE] publicKeyB64.len=" + (pubB64 != null ? pubB64.length() : -1));
        } catch (Throwable t) {
            // IMPORTANTE: não quebrar login por isso
            Log.w(TAG, "[DEVICE] Falha ensureKeyPair/getPublicKeyBase64 (ok, segue sem quebrar)", t);
        }
        // ======================================================

        // ================= BACKGROUND + LOGO (via PreferenceHelper) =================
        try {
            // URLs vindas do painel e salvas no PreferenceHelper
            panelBgUrl = safeStr(preferenceHelper.getBrandBackgroundUrl());
            // Brand URLs also pass through safeStr, so the isBlank check below sees trimmed text.
            panelLogoUrl = safeStr(preferenceHelper.getBrandLogoUrl());

            Log.d(TAG, "[BRAND] bgUrl.len=" + (panelBgUrl != null ? panelBgUrl.length() : -1));
            Log.d(TAG, "[BRAND] logoUrl.len=" + (panelLogoUrl != null ? panelLogoUrl.length() : -1));

            findViewById(R.id.adLayout);


            // This block only changes visibility; the layout default stays in place when no logo
            // view with that id exists.
            ImageView logoView = findLogoView();
            if (logoView != null) {
                // Example: a stored logo URL of "   " becomes "" in safeStr, isBlank returns true,
                // and the logo is hidden.
                if (isBlank(panelLogoUrl)) {
                    logoView.setVisibility(View.GONE);
                    Log.d(TAG, "[BRAND] logoView=GONE (logoUrl vazia)");
                } else {
                    logoView.setVisibility(View.VISIBLE);
                    Log.d(TAG, "[BRAND] logoView=VISIBLE (logoUrl existe)");

                }
            }

        } catch (Throwable t) {
            Log.e(TAG, "Falha ao aplicar branding background/logo", t);
        }
        // ======================================================

        prefillDnsFromPanelOrSaved();

        // The button always takes the activation-code path, which reads the code from the username
        // field.
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                performCodeLogin();
            }
        });

        // The activation code is typed into the username field, so the watcher is attached there
        // and not to the password field.
        if (editTextUsername != null) {
            editTextUsername.addTextChangedListener(
                    new ActivationCodeTextWatcher(editTextUsername)
            );

            // Each field gets its own listener aimed at buttonLogin, so Enter, D-pad center or the
            // IME Next/Done action moves focus to the button.
            DpadFocusNextListener listener = new DpadFocusNextListener(buttonLogin);
            editTextUsername.setOnKeyListener(listener);
            editTextUsername.setOnEditorActionListener(listener);
        }
        if (editTextPassword != null) {
            DpadFocusNextListener listener = new DpadFocusNextListener(buttonLogin);
            editTextPassword.setOnKeyListener(listener);
            editTextPassword.setOnEditorActionListener(listener);
        }
    }

    /**
     * Returns null when the id is missing or the view is not an ImageView. Any Throwable from the
     * lookup also yields null.
     */
    private ImageView safeFindImageView(int id) {
        try {
            View v = findViewById(id);
            if (v instanceof ImageView) return (ImageView) v;
        } catch (Throwable ignored) {}
        return null;
    }



    /**
     * Same type check as safeFindImageView but without the catch, so the caller wraps it in its
     * own try block.
     */
    private ImageView findLogoView() {
        View v = findViewById(R.id.mImgLogo);
        if (v instanceof ImageView) return (ImageView) v;
        return null;
    }

    /**
     * Loads the panel URL list into panelUrls and logs each raw and normalized entry, plus the
     * saved server DNS. Nothing is written to the views; failures are only logged and leave
     * panelUrls as whatever was assigned before the error.
     */
    private void prefillDnsFromPanelOrSaved() {
        try {
            panelUrls = preferenceHelper.getAppUrls();

            int pCount = (panelUrls != null) ? panelUrls.size() : 0;
            Log.d(TAG, "[DNS_PREFILL] Painel URLs count=" + pCount);
            if (panelUrls != null) {
                for (int i = 0; i < panelUrls.size(); i++) {
                    UrlModel u = panelUrls.get(i);
                    // Null UrlModel entries are logged as empty strings instead of throwing.
                    String uRaw = safeUrl(u != null ? u.getUrl() : "");
                    Log.d(TAG, "[DNS_PREFILL] painel[" + i + "] raw='" + uRaw + "' norm='" + normalizeUrl(uRaw) + "'");
                }
            }

            String savedDns = safeUrl(preferenceHelper.getServerDns());
            Log.d(TAG, "[DNS_PREFILL] DNS salva='" + savedDns + "'");

        } catch (Throwable e) {
            Log.w(TAG, "Falha ao pré-preencher DNS", e);
        }
    }

    /**
     * Builds the candidate server set, rejects empty input, and starts one AuthTask per candidate
     * on a bounded pool. A watcher thread then picks the first Active result and hands it to
     * saveCredentials and the download chain.
     */
    private void performLoginParallel() {
        String userToUse = safeStr(editTextUsername.getText().toString());
        String passToUse = safeStr(editTextPassword.getText().toString());

        Set<String> dnsCandidates = new LinkedHashSet<>();

        // DNS salva (normalizada)
        String savedDns = safeUrl(preferenceHelper.getServerDns());
        if (!isBlank(savedDns)) dnsCandidates.add(normalizeUrl(savedDns));

        // Painel (normalizado)
        if (panelUrls == null) panelUrls = preferenceHelper.getAppUrls();
        if (panelUrls != null) {
            for (int i = 0; i < panelUrls.size(); i++) {
                UrlModel u = panelUrls.get(i);
                String s = safeUrl(u != null ? u.getUrl() : "");
                if (!isBlank(s)) dnsCandidates.add(normalizeUrl(s));
            }
        }

        logDnsCandidates(savedDns, panelUrls, dnsCandidates);

        // A single message covers all three cases, including the case where no server address is
        // known.
        if (dnsCandidates.isEmpty() || isBlank(userToUse) || isBlank(passToUse)) {
            showError("Usuário e Senha são obrigatórios.");
            Log.w(TAG, "[LOGIN] Campos inválidos. dnsCandidates=" + dnsCandidates.size()
                    + " userBlank=" + isBlank(userToUse) + " passBlank=" + isBlank(passToUse));
            return;
        }

        showLoading(true, "Autenticando...");

        // Paraleliza com limite (evita explodir o device)
        final int poolSize = Math.min(Math.max(2, dnsCandidates.size()), 6);
        final ExecutorService exec = Executors.newFixedThreadPool(poolSize);

        // ExecutorCompletionService hands back futures in finishing order, so take() yields the
        // fastest server first instead of following the submission order.
        CompletionService<AuthResult> ecs = new ExecutorCompletionService<AuthResult>(exec);
        List<Future<AuthResult>> futures = new ArrayList<Future<AuthResult>>();

        for (String baseUrl : dnsCandidates) {
            futures.add(ecs.submit(new AuthTask(baseUrl, userToUse, passToUse)));
        }

        // take() blocks until a task finishes, so the waiting runs on a new thread to keep the UI
        // thread free.
        new Thread(new Runnable() {
            @Override public void run() {
                AuthResult winner = null;
                try {
                    int received = 0;

                    // Ends once every submitted future has been taken, or earlier on the first
                    // Active result.
                    while (received < futures.size()) {
                        Future<AuthResult> f = ecs.take(); // pega o primeiro que terminar
                        received++;

                        // take() has already returned a finished future, so get() does not wait.
                        // AuthTask.call turns exceptions into failed results, so get normally
                        // returns a value.
                        AuthResult r = f.get();
                        if (r != null) {
                            Log.d(TAG, "[LOGIN] retorno[" + received + "/" + futures.size() + "]"
                                    + " dns=" + r.baseUrl
                                    + " ok=" + r.ok
                                    + " status=" + (r.userInfo != null ? r.userInfo.getStatus() : "null")
                                    + " err=" + (r.error != null ? r.error : "null"));
                        }

                        // Critério final: status Active
                        if (r != null
                                && r.ok
                                && r.userInfo != null
                                && "Active".equals(r.userInfo.getStatus())) {
                            // r.ok is already true only for status "Active" in AuthTask, so this
                            // check repeats it. When several servers accept the account, the one
                            // that answers first wins.
                            winner = r;
                            break;
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "Erro esperando resultados de autenticação", e);
                } finally {
                    // Runs after a winner, after all results or after an exception, and interrupts
                    // any tasks still running so the remaining server attempts are abandoned.
                    exec.shutdownNow();
                }

                // A null winner covers every server failing, none answering Active, and an
                // exception while waiting. showErrorOnUi also hides the loading screen.
                if (winner == null) {
                    showErrorOnUi("Não foi possível autenticar em nenhuma DNS informada.");
                    return;
                }

                final String dnsToUse = winner.baseUrl;
                final UserInfo userInfo = winner.userInfo;
                final ServerInfo serverInfo = winner.serverInfo;

                Log.d(TAG, "Autenticado com sucesso em: " + dnsToUse);
                // Stores the username and password reported back in userInfo, not the typed text.
                // This runs on the watcher thread.
                saveCredentials(dnsToUse, userInfo, serverInfo);

                // The loading screen stays visible here. On this success path only
                // processCacheAndGo hides it, right before MainActivity opens.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        downloadAllData(dnsToUse, userInfo.getUsername(), userInfo.getPassword());
                    }
                });
            }
        }).start();
    }

    /**
     * Server URL and port are written only when the response carried serverInfo. Otherwise those
     * two setters are not called at all.
     */
    private void saveCredentials(String dns, UserInfo userInfo, ServerInfo serverInfo) {
        preferenceHelper.setServerDns(dns);
        preferenceHelper.setUsername(userInfo.getUsername());
        preferenceHelper.setPassword(userInfo.getPassword());
        preferenceHelper.setExpDate(userInfo.getExpDate());

        if (serverInfo != null) {
            preferenceHelper.setServerUrl(serverInfo.getUrl());
            preferenceHelper.setServerPort(serverInfo.getPort());
        }
    }

    // --- Lógica de Download de Dados ---
    private void downloadAllData(final String dns, final String username, final String password) {
        // First step of the download chain. One APIService built for the winning base URL is
        // passed down every later step.
        showLoading(true, "Baixando Categorias de Canais...");

        final APIService api = RetrofitClient.getApiService(dns);

        // enqueue is asynchronous. Both a non-2xx reply and a failure only skip storing the list;
        // the chain always moves on to the next step.
        api.getLiveCategories(username, password).enqueue(new Callback<List<CategoryModel>>() {
            @Override
            public void onResponse(Call<List<CategoryModel>> call, Response<List<CategoryModel>> response) {
                if (response != null && response.isSuccessful() && response.body() != null) {
                    preferenceHelper.setLiveCategories(response.body());
                }
                // dns is passed as far as the live-stream step only, because the XMLTV prefetch
                // there needs it.
                downloadLiveStreams(api, dns, username, password);
            }
            @Override public void onFailure(Call<List<CategoryModel>> call, Throwable t) {
                downloadLiveStreams(api, dns, username, password);
            }
        });
    }

    private void downloadLiveStreams(final APIService api, final String dns, final String username, final String password) {
        showLoading(true, "Baixando Lista de Canais...");
        api.getLiveStreams(username, password, "").enqueue(new Callback<List<LiveStream>>() {
            @Override
            public void onResponse(Call<List<LiveStream>> call, Response<List<LiveStream>> response) {
                // The guide prefetch starts only when the live list was stored, so a failed live
                // download skips the guide for this login.
                if (response != null && response.isSuccessful() && response.body() != null) {
                    preferenceHelper.setLiveStreams(response.body());

                    // ====== aqui entra o prefetch de EPG (Realm) ======
                    startXmltvPrefetchIfNeeded(dns, username, password);
                }
                // From here on only username and password travel along; the VOD and series steps
                // reuse the same api instance.
                downloadVod(api, username, password);
            }
            @Override public void onFailure(Call<List<LiveStream>> call, Throwable t) {
                downloadVod(api, username, password);
            }
        });
    }

    /**
     * Same pattern as the live steps: store the list on a 2xx reply with a body, then continue
     * regardless.
     */
    private void downloadVod(final APIService api, final String username, final String password) {
        showLoading(true, "Baixando Categorias de Filmes...");
        api.getVodCategories(username, password).enqueue(new Callback<List<CategoryModel>>() {
            @Override
            public void onResponse(Call<List<CategoryModel>> call, Response<List<CategoryModel>> response) {
                if (response != null && response.isSuccessful() && response.body() != null) {
                    preferenceHelper.setVodCategories(response.body());
                }
                downloadVodStreams(api, username, password);
            }
            @Override public void onFailure(Call<List<CategoryModel>> call, Throwable t) {
                downloadVodStreams(api, username, password);
            }
        });
    }

    /**
     * Stored VOD streams are read back later by processCacheAndGo for the AppCache step.
     */
    private void downloadVodStreams(final APIService api, final String username, final String password) {
        showLoading(true, "Baixando Lista de Filmes (VOD)...");
        api.getVodStreams(username, password, "").enqueue(new Callback<List<VodStream>>() {
            @Override
            public void onResponse(Call<List<VodStream>> call, Response<List<VodStream>> response) {
                if (response != null && response.isSuccessful() && response.body() != null) {
                    preferenceHelper.setVodStreams(response.body());
                }
                downloadSeries(api, username, password);
            }
            @Override public void onFailure(Call<List<VodStream>> call, Throwable t) {
                downloadSeries(api, username, password);
            }
        });
    }

    /**
     * Series categories follow the same store-then-continue rule as the earlier steps.
     */
    private void downloadSeries(final APIService api, final String username, final String password) {
        showLoading(true, "Baixando Categorias de Séries...");
        api.getSeriesCategories(username, password).enqueue(new Callback<List<CategoryModel>>() {
            @Override
            public void onResponse(Call<List<CategoryModel>> call, Response<List<CategoryModel>> response) {
                if (response != null && response.isSuccessful() && response.body() != null) {
                    preferenceHelper.setSeriesCategories(response.body());
                }
                downloadSeriesList(api, username, password);
            }
            @Override public void onFailure(Call<List<CategoryModel>> call, Throwable t) {
                downloadSeriesList(api, username, password);
            }
        });
    }

    /**
     * Last network step. Success and failure both end in processCacheAndGo, so the main screen
     * opens even when every download failed.
     */
    private void downloadSeriesList(final APIService api, final String username, final String password) {
        showLoading(true, "Baixando Lista de Séries...");
        api.getSeries(username, password, "").enqueue(new Callback<List<SeriesStream>>() {
            @Override
            public void onResponse(Call<List<SeriesStream>> call, Response<List<SeriesStream>> response) {
                if (response != null && response.isSuccessful() && response.body() != null) {
                    preferenceHelper.setSeriesStreams(response.body());
                }
                processCacheAndGo();
            }
            @Override public void onFailure(Call<List<SeriesStream>> call, Throwable t) {
                processCacheAndGo();
            }
        });
    }

    /**
     * Reads the VOD and series lists back from PreferenceHelper rather than from the responses, so
     * it works on whatever that store returns.
     */
    private void processCacheAndGo() {
        showLoading(true, "Processando dados...");

        final List<VodStream> todosOsFilmes = preferenceHelper.getVodStreams();
        final List<SeriesStream> todasAsSeries = preferenceHelper.getSeriesStreams();

        // Cache building runs off the UI thread. Any Throwable is logged and MainActivity still
        // opens afterwards.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    AppCache.getInstance().processarECachearDados(todosOsFilmes, todasAsSeries);
                } catch (Throwable t) {
                    Log.e(TAG, "Erro processando AppCache", t);
                }
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        showLoading(false, "");
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        // finish() removes the login screen, so Back from MainActivity does not
                        // return here.
                        finish();
                    }
                });
            }
        }).start();
    }

    // =========================
    // XMLTV em background (Realm)
    // =========================
    private void startXmltvPrefetchIfNeeded(final String dns, final String username, final String password) {
        // The flag is set before the freshness check and before the executor exists. Only the
        // first call per activity instance can start a download, even if that attempt was skipped
        // as fresh or failed to start.
        if (xmltvPrefetchStarted) return;
        xmltvPrefetchStarted = true;

        // Without preferenceHelper there is no way to check freshness or record the timestamp, so
        // the download is skipped.
        if (preferenceHelper == null) return;

        try {
            // A fresh guide skips the download. A Throwable from this check is caught below and
            // the download goes ahead.
            if (preferenceHelper.isXmltvFresh()) {
                Log.d(TAG, "XMLTV já está fresco (Realm). Pulando download.");
                return;
            }
        } catch (Throwable e) {
            // Se der erro, ignorar e rodar download
            Log.w(TAG, "isXmltvFresh() falhou/nao existe. Continuando download mesmo assim.");
        }

        try {
            // A single-thread executor kept apart from the auth pool. onDestroy calls shutdown on
            // it, which lets an already running task finish.
            xmltvExec = Executors.newSingleThreadExecutor();
            xmltvExec.execute(new Runnable() {
                @Override
                public void run() {
                    downloadXmltvAndSave(dns, username, password);
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "Falha ao iniciar executor do XMLTV", t);
        }
    }

    /**
     * Runs on the xmltvExec thread, so it uses the blocking execute() call. Every error, including
     * a non-2xx reply or an empty body, is logged and ends the prefetch without touching the UI.
     */
    private void downloadXmltvAndSave(String dns, String username, String password) {
        try {
            Log.d(TAG, "Baixando XMLTV (xmltv.php) para Realm... dns=" + dns);

            APIService api = RetrofitClient.getApiService(dns);
            Call<ResponseBody> call = api.getXmlTv(username, password);

            Response<ResponseBody> resp = call.execute();
            if (resp == null || !resp.isSuccessful() || resp.body() == null) {
                Log.w(TAG, "Falha Download XMLTV: HTTP " + (resp != null ? resp.code() : -1));
                return;
            }

            // Converte o corpo inteiro em String
            String xml = resp.body().string();
            // string() reads the whole guide into memory before parsing, so memory use grows with
            // the guide size. A body of only whitespace counts as empty.
            if (xml == null || xml.trim().length() == 0) {
                Log.w(TAG, "XMLTV vazio");
                return;
            }

            // Parseia e salva no Realm
            XmltvEpgParser.parseAndSaveToRealm(xml);

            // The timestamp is written only after parsing returns normally, so a failed parse
            // leaves the previous timestamp in place.
            try { preferenceHelper.setXmltvLastUpdateTs(System.currentTimeMillis()); } catch (Throwable ignored) {}
            Log.d(TAG, "XMLTV salvo no Realm Database com sucesso!");

        } catch (Throwable t) {
            Log.e(TAG, "Erro no XMLTV prefetch (Realm)", t);
        }
    }

    // --- Utils ---
    private void showError(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    /**
     * Can be called from worker threads. It hides the loading screen first, so errors never appear
     * under the spinner.
     */
    private void showErrorOnUi(final String message) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                showLoading(false, "");
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Logs on the calling thread, then applies the change on the UI thread. A true value shows the
     * overlay, restarts the rotation, starts the balls and disables the inputs; false reverses
     * each of these.
     */
    private void showLoading(final boolean isLoading, final String status) {
        Log.d(TAG, "[UI] loading=" + isLoading + " status='" + status + "'");

        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Mostra/esconde rotação e balls
                if (loadingInclude != null) loadingInclude.setVisibility(isLoading ? View.VISIBLE : View.GONE);

                // Rotação usando R.anim.loading_rotate
                if (loadingImage != null) {
                    if (isLoading) {
                        try {
                            // The animation is reloaded and restarted on every call, so each
                            // status change while loading restarts the rotation.
                            loadingAnimation = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.loading_rotate);
                            loadingImage.clearAnimation();
                            loadingImage.setVisibility(View.VISIBLE);
                            loadingImage.startAnimation(loadingAnimation);
                        } catch (Throwable t) {
                            Log.e(TAG, "Erro ao carregar animação loading_rotate", t);
                        }
                    } else {
                        try { loadingImage.clearAnimation(); } catch (Throwable ignored) {}
                    }
                }

                // Inicia/para bolinhas
                if (isLoading) startHorizontalBalls();
                else stopHorizontalBalls();

                // Bloqueia inputs
                if (buttonLogin != null) buttonLogin.setEnabled(!isLoading);
                if (editTextUsername != null) editTextUsername.setEnabled(!isLoading);
                if (editTextPassword != null) editTextPassword.setEnabled(!isLoading);
            }
        });
    }

    /**
     * Slides the two balls in opposite directions. For example, dp(28) on a density of 2.0 gives
     * 56 px: blue moves from -56 to 56 and back every 600 ms, while orange moves from 56 to -56
     * with a 150 ms start delay.
     */
    private void startHorizontalBalls() {
        try {
            final float dist = dp(28f);

            if (bounceBallBlue != null) {
                bounceBallBlue.setVisibility(View.VISIBLE);
                // Animators are built once. Later calls only call start() again, which restarts
                // them from their first value.
                if (ballBlueAnim == null) {
                    ballBlueAnim = ObjectAnimator.ofFloat(bounceBallBlue, "translationX", -dist, dist);
                    ballBlueAnim.setDuration(600);
                    ballBlueAnim.setRepeatCount(ObjectAnimator.INFINITE);
                    ballBlueAnim.setRepeatMode(ObjectAnimator.REVERSE);
                }
                ballBlueAnim.start();
            }

            if (bounceBallOrange != null) {
                bounceBallOrange.setVisibility(View.VISIBLE);
                if (ballOrangeAnim == null) {
                    ballOrangeAnim = ObjectAnimator.ofFloat(bounceBallOrange, "translationX", dist, -dist);
                    ballOrangeAnim.setDuration(600);
                    ballOrangeAnim.setRepeatCount(ObjectAnimator.INFINITE);
                    ballOrangeAnim.setRepeatMode(ObjectAnimator.REVERSE);
                    ballOrangeAnim.setStartDelay(150);
                }
                ballOrangeAnim.start();
            }
        } catch (Throwable t) {
            Log.w(TAG, "Falha animacao bolinhas", t);
        }
    }

    /**
     * Each cancel and reset sits in its own try block. Translation returns to 0, so the balls rest
     * at their layout position between loads.
     */
    private void stopHorizontalBalls() {
        try {
            if (ballBlueAnim != null) ballBlueAnim.cancel();
            if (ballOrangeAnim != null) ballOrangeAnim.cancel();
        } catch (Throwable ignored) {}

        try {
            if (bounceBallBlue != null) bounceBallBlue.setTranslationX(0f);
            if (bounceBallOrange != null) bounceBallOrange.setTranslationX(0f);
        } catch (Throwable ignored) {}
    }

    /**
     * Converts density-independent pixels to pixels using the current display metrics.
     */
    private float dp(float v) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                v,
                getResources().getDisplayMetrics()
        );
    }

    // --- Helpers ---
    private boolean isBlank(String s) { return s == null || s.trim().length() == 0; }
    /**
     * safeStr and safeUrl behave the same: null becomes "" and anything else is trimmed.
     */
    private String safeStr(String s) { return s == null ? "" : s.trim(); }
    private String safeUrl(String s) { return s == null ? "" : s.trim(); }

    private String normalizeUrl(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.length() == 0) return "";
        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            s = "http://" + s;
        }
        return s;
    }

    /**
     * Logs only, listing the saved value, the panel entries and the final deduplicated set in
     * order. Any Throwable is swallowed so logging cannot stop the login.
     */
    private void logDnsCandidates(String savedDns, List<UrlModel> panelUrls, Set<String> finalSet) {
        try {
            Log.d(TAG, "================ DNS DEBUG ================");
            Log.d(TAG, "DNS salva (raw): '" + savedDns + "'");
            Log.d(TAG, "DNS salva (norm): '" + normalizeUrl(savedDns) + "'");

            int pCount = (panelUrls != null) ? panelUrls.size() : 0;
            Log.d(TAG, "Painel URLs count: " + pCount);

            if (panelUrls != null) {
                for (int i = 0; i < panelUrls.size(); i++) {
                    UrlModel u = panelUrls.get(i);
                    String uRaw = (u != null) ? safeUrl(u.getUrl()) : "";
                    Log.d(TAG, "Painel URL[" + i + "] raw='" + uRaw + "' norm='" + normalizeUrl(uRaw) + "'");
                }
            }

            Log.d(TAG, "Final DNS candidates (dedup) = " + (finalSet != null ? finalSet.size() : -1));
            if (finalSet != null) {
                int i = 0;
                for (String s : finalSet) {
                    Log.d(TAG, "Candidate[" + (i++) + "] = " + s);
                }
            }
            Log.d(TAG, "===========================================");
        } catch (Throwable t) {
            Log.e(TAG, "Erro no logDnsCandidates()", t);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The XMLTV prefetch runs to the end and saves the guide; its thread then ends.
        try {
            if (xmltvExec != null) xmltvExec.shutdown();
        } catch (Throwable ignored) {}

        // limpa anim loading
        try {
            // Cancels the animators so they no longer drive the views of the destroyed activity.
            stopHorizontalBalls();
            if (loadingImage != null) loadingImage.clearAnimation();
        } catch (Throwable ignored) {}
    }

    // --- Lógica de Login dos códigos ---
    private void performCodeLogin() {
        // A new thread is needed because CodeLoginTask calls ActivationCodeHelper.resolve and then
        // a blocking authentication request.
        new Thread(new CodeLoginTask()).start();
    }


    /**
     * Resolve o código (XXXX-XXXX-XXXX), autentica na API
     * igual ao performLoginParallel, e entra na MainActivity.
     */
    class CodeLoginTask implements Runnable {

        /**
         * Checks the code, resolves it to server and credentials, authenticates once with
         * AuthTask, and on an Active result saves the credentials and starts the download chain on
         * the UI thread.
         */
        @Override
        public void run() {
            // 1) Lê código do campo
            final String code = ActivationCodeHelper.digitsOnly(editTextUsername.getText().toString());

            // Only the length of the helper's result is checked. Anything other than exactly 12
            // characters is rejected before any network work starts.
            if (code.length() != 12) {
                showErrorOnUi("Informe um código válido no formato XXXX-XXXX-XXXX");
                return;
            }

            // 2) Resolve código -> credenciais (server/user/pass)
            ClientCredentials cc = ActivationCodeHelper.resolve(code);
            // A null result means the code could not be resolved. The error shows without the
            // spinner, because loading has not started yet.
            if (cc == null) {
                showErrorOnUi("Código inválido ou não encontrado.");
                return;
            }

            showLoading(true, "Autenticando...");

            // 3) Usa o mesmo fluxo do login por usuário/senha
            // Once the downloads start, they keep the loading screen until the main screen opens.
            boolean downloading = false;
            try {
                // With a single server there is nothing to race, so call() runs directly on this
                // thread instead of on an executor.
                AuthTask task = new AuthTask(
                        cc.getServerUrl(),
                        cc.getUsername(),
                        cc.getPassword()
                );
                // Em um único candidato não precisa paralelizar
                AuthResult result = task.call();

                // ok is false for an HTTP error, an IO error, any other exception inside AuthTask,
                // or a non-Active status.
                if (result == null || !result.ok || result.userInfo == null) {
                    showErrorOnUi("Não foi possível autenticar com este código.");
                    return;
                }

                // Gives the same message as the check above, so a rejected account and an
                // unreachable server look alike to the user.
                if (!"Active".equals(result.userInfo.getStatus())) {
                    showErrorOnUi("Não foi possível autenticar com este código.");
                    return;
                }

                final String dnsToUse = result.baseUrl;
                final UserInfo userInfo = result.userInfo;
                final ServerInfo serverInfo = result.serverInfo;

                // salva credenciais e prossegue igual ao performLoginParallel()
                saveCredentials(dnsToUse, userInfo, serverInfo);

                // Set just before the hand-off, so the finally block leaves the loading screen to
                // the download chain.
                downloading = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        downloadAllData(dnsToUse, userInfo.getUsername(), userInfo.getPassword());
                    }
                });

            } catch (Exception e) {
                // AuthTask reports its own failures as results, so this mostly catches exceptions
                // from saveCredentials or the result getters.
                showErrorOnUi("Erro ao autenticar com o código.");
            } finally {
                // Every return and exception inside the try block reaches this point. The loading
                // screen is hidden again even where showErrorOnUi already hid it.
                if (!downloading) showLoading(false, null);
            }
        }
    }


    // =========================
    // DEVICE + PANEL KEY
    // =========================
    private String deviceId = "";

    /**
     * Both brand URLs are read in onCreate. Only the logo URL decides anything, namely the logo's
     * visibility.
     */
    private String panelBgUrl = "";
    private String panelLogoUrl = "";

    // =========================
    // PARALELIZAÇÃO DO LOGIN
    // =========================

    private static class AuthResult {
        /**
         * The outcome of one server attempt. ok is true only when the body carried userInfo with
         * status Active, and error is null only for results built from a successful HTTP body.
         */
        final String baseUrl;
        final boolean ok;
        final UserInfo userInfo;
        final ServerInfo serverInfo;
        final String error;

        AuthResult(String baseUrl, boolean ok, UserInfo userInfo, ServerInfo serverInfo, String error) {
            this.baseUrl = baseUrl;
            this.ok = ok;
            this.userInfo = userInfo;
            this.serverInfo = serverInfo;
            this.error = error;
        }
    }

    /**
     * Static, so tasks queued in the auth pool hold no reference to the activity. Each task
     * returns a result instead of throwing.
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

        @Override
        public AuthResult call() {
            try {
                // Logs the username and base URL but never the password.
                Log.d(TAG, "[AUTH] Testando DNS: " + baseUrl + " | user=" + user);
                APIService api = RetrofitClient.getApiService(baseUrl);
                Call<LoginResponse> call = api.authentication(user, pass);

                Response<LoginResponse> resp = call.execute();
                // -1 stands for a missing response in both the log line and the error text.
                int code = (resp != null) ? resp.code() : -1;
                boolean okHttp = (resp != null && resp.isSuccessful());
                Log.d(TAG, "[AUTH] DNS=" + baseUrl + " HTTP=" + code + " success=" + okHttp);

                // A 2xx reply with a body keeps userInfo even when the status is not Active, so
                // the caller can log the actual status.
                if (resp != null && resp.isSuccessful() && resp.body() != null) {
                    LoginResponse lr = resp.body();
                    UserInfo ui = lr.getUserInfo();
                    ServerInfo si = lr.getServerInfo();
                    boolean ok = (ui != null && "Active".equals(ui.getStatus()));
                    return new AuthResult(baseUrl, ok, ui, si, null);
                }

                // Covers non-2xx replies and empty bodies. For example, a 401 reply gives the
                // error text "HTTP 401".
                return new AuthResult(baseUrl, false, null, null, "HTTP " + code);

            } catch (IOException e) {
                // Network failures are reported as "IO " plus the exception message; every other
                // exception is reported as "ERR " plus its message.
                return new AuthResult(baseUrl, false, null, null, "IO " + e.getMessage());
            } catch (Exception e) {
                return new AuthResult(baseUrl, false, null, null, "ERR " + e.getMessage());
            }
        }
    }

    /**
     * OnKeyListener + OnEditorActionListener que permite D-pad/Enter
     * avançar o foco para o botão de login.
     */
    public static class DpadFocusNextListener implements View.OnKeyListener,
            TextView.OnEditorActionListener {

        /**
         * May be null, in which case matching keys are still consumed but do nothing.
         */
        private final View target;

        public DpadFocusNextListener(View target) {
            this.target = target;
        }

        // Tecla física / D-pad
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Handles only ACTION_DOWN of Enter, numpad Enter and D-pad center. The matching
            // ACTION_UP and all other keys return false, so the field's default handling still
            // runs for them.
            if (event == null) return false;

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        if (target != null) {
                            // When the button cannot take focus, performClick triggers the login
                            // directly instead.
                            if (!target.requestFocus()) {
                                target.performClick();
                            }
                        }
                        // Consuming the key stops the EditText from also handling Enter itself.
                        return true;
                }
            }
            return false;
        }

        // Teclado virtual / IME
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // ações típicas de "Done" / "Next"
            boolean isImeAction =
                    actionId == EditorInfo.IME_ACTION_NEXT ||
                            actionId == EditorInfo.IME_ACTION_DONE;

            // Enter / D-pad center físico gera ACTION_DOWN
            boolean isEnterDown = event != null &&
                    event.getAction() == KeyEvent.ACTION_DOWN &&
                    (event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                            event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER ||
                            event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER);

            // Covers both the IME Next/Done actions and a hardware Enter-down event. Other actions
            // return false, so the IME keeps its default behavior for them.
            if (isImeAction || isEnterDown) {
                if (target != null) {
                    if (!target.requestFocus()) {
                        target.performClick();
                    }
                }
                return true; // consome
            }
            return false;
        }
    }

}
