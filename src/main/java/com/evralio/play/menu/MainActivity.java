/*
 * Runs a live-TV screen where a full-screen player sits beneath an overlay that holds a side menu
 * and a swappable fragment in main_active_fragment. Channel fragments call playLiveUrl, which
 * hides the overlay, starts TvPlayerController and shows a loading animation. The controller
 * reports back through onIsBuffering, onIsReady, onError and onChannelInfo. Overlay visibility is
 * the shared mode flag: GONE means the player is in front, and both key handling and the back
 * callback branch on it. In the player, D-pad up/down zaps channels, OK toggles an auto-hiding
 * info panel, and a network-speed readout updates every second while buffering or while the info
 * panel shows.
 */
package com.evralio.play.menu;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.media3.ui.PlayerView;

import com.evralio.play.R;
import com.evralio.play.auth.LoginActivity;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.modal.ExitModalController;
import com.evralio.play.modal.ModalClean;
import com.evralio.play.modal.ModalVip;
import com.evralio.play.parental.ModalPinReset;
import com.evralio.play.player.OnlyTvChannelInfoFragment;
import com.evralio.play.player.OnlyTvSearchFragment;
import com.evralio.play.player.TvPlayerController;
import com.evralio.play.settings.SettingsFragment;
import com.evralio.play.tv.ChannelsFragment;

/**
 * Implements the channel, player-callback and search host interfaces, so hosted fragments and the
 * player controller call straight back into this activity.
 */
public class MainActivity
        extends FragmentActivity
        implements ChannelsFragment.ChannelHost, TvPlayerController.Callback, OnlyTvSearchFragment.SearchHost {

    private PreferenceHelper prefs;

    /**
     * Starts true, so onCreate opens the menu; showOnlyTvOverlay reapplies whatever value this
     * holds, so the menu comes back open or closed as the user left it.
     */
    private boolean isMenuOpen = true;

    private TvPlayerController playerController;

    private View onlyTvOverlay;
    private View includeMenu;
    private View imageView32;
    private View topBar;

    private View mainActiveFragment;
    private OnlyTvChannelInfoFragment infoFrag;

    private View btnHome, btnTv, btnMovies, btnSair;
    private ExitModalController exitModal;
    /**
     * Main-thread handler that runs autoHideInfo 6 seconds after showPlayerInfo; hidePlayerInfo
     * removes it, so a pending hide never closes a panel that was reopened later.
     */
    private final Handler infoHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoHideInfo = this::hidePlayerInfo;
    private final Handler speedHandler = new Handler(Looper.getMainLooper());
    /**
     * Previous sample of total received bytes and wall-clock time; updateNetSpeed computes a rate
     * from the difference and then overwrites both.
     */
    private long lastRxBytes = 0L;
    private long lastRxTime  = 0L;
    private ModalClean modalClean;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every view lookup would
        // return null.
        setContentView(R.layout.activity_only_tv);

        prefs = new PreferenceHelper(this);

        PlayerView playerView = findViewById(R.id.player_view);
        // Buffering, ready, error and channel-info events from the controller arrive in this
        // activity's callbacks.
        playerController = new TvPlayerController(this, playerView);
        playerController.setCallback(this);

        onlyTvOverlay = findViewById(R.id.only_tv_overlay);

        // includeMenu + imageView32 (toggle direto)
        includeMenu = findViewById(R.id.include_menu);
        imageView32 = findViewById(R.id.imageView32);

        topBar = findViewById(R.id.constraintLayout11);
        mainActiveFragment = findViewById(R.id.main_active_fragment);

        btnHome   = findViewById(R.id.btn_home_menu);
        btnTv     = findViewById(R.id.btn_tv_menu);
        btnMovies = findViewById(R.id.btn_movies_menu);
        btnSair   = findViewById(R.id.btn_sair);

        // These views are declared further down; every one is null-checked before use, so a layout
        // without them still runs.
        playerInfoContainer = findViewById(R.id.player_info_container);
        loadingView = findViewById(R.id.loading);
        // The loading spinner stays hidden until playLiveUrl starts a stream.
        if (loadingView != null) loadingView.setVisibility(View.GONE);
        speedBox = findViewById(R.id.constraintLayout3);
        speedIcon = findViewById(R.id.speed);
        speedText = findViewById(R.id.textView40);

        // The speed box is hidden and its text cleared until syncSpeedWithState decides to show
        // it; only the icon image is set here.
        if (speedBox != null) speedBox.setVisibility(View.GONE);
        if (speedText != null) speedText.setText("");
        if (speedIcon != null) {
            speedIcon.setVisibility(View.VISIBLE);
            speedIcon.setImageResource(R.drawable.net_speed_icon);
        }

        // Must run after loadingView is found, since it looks up the spinner and bouncing balls
        // inside it.
        bindLoadingViews();

        setupMenuClicks();
        setupMenuToggle(); // liga imageView32 -> open/close direto

        exitModal = new ExitModalController(this);

        modalPinReset = new ModalPinReset(this);

        View btnAdultMenu = findViewById(R.id.btn_adult_menu);
        if (btnAdultMenu != null) {
            btnAdultMenu.setOnClickListener(v -> {
                if (modalPinReset != null) modalPinReset.show();
            });
        }
        modalVip = new ModalVip(this);

        View btnVip = findViewById(R.id.btn_vip);
        if (btnVip != null) {
            btnVip.setOnClickListener(v -> {
                if (modalVip != null) modalVip.show();
            });
        }
        View btnSettings = findViewById(R.id.btn_settings_menu);
        if (btnSettings != null) {
            btnSettings.setOnClickListener(v -> openSettings());
        }
        // Back
        modalClean = new ModalClean(this);
        // Enabled from the start and tied to this activity's lifecycle; it unwinds one layer per
        // press, from the innermost to the outermost.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Open modals are closed first, in the order clean, PIN reset, VIP, and each one
                // consumes the press.
                if (modalClean != null && modalClean.isShowing()) {
                    modalClean.hide();
                    return;
                }
                if (modalPinReset != null && modalPinReset.isShowing()) {
                    modalPinReset.hide();
                    return;
                }
                if (modalVip != null && modalVip.isShowing()) {
                    modalVip.hide();
                    return;
                }

                if (playerInfoContainer != null && playerInfoContainer.getVisibility() == View.VISIBLE) {
                    hidePlayerInfo();
                    return;
                }

                // Overlay GONE means the player is full screen; showOnlyTvOverlay stops playback
                // and brings the menu layer back.
                boolean inPlayer = (onlyTvOverlay != null && onlyTvOverlay.getVisibility() == View.GONE);
                if (inPlayer) {
                    showOnlyTvOverlay();
                    return;
                }

                // On the overlay with the menu closed, back reopens the menu; with the menu
                // already open the press falls through to exit handling.
                if (onlyTvOverlay != null && onlyTvOverlay.getVisibility() == View.VISIBLE) {
                    if (!isMenuOpen) {
                        openMenuFixLayout();     // mostra menu
                        return;
                    }
                }

                // The exit modal decides what to do with the press; finish() is used only when no
                // modal was created.
                if (exitModal != null) exitModal.onBackPressed();
                else finish();
            }
        });

        // Estado inicial: menu aberto, frag canais
        if (isMenuOpen) openMenuFixLayout();
        else closeMenu();

        // Opens channels only on first creation; after recreation the fragment manager restores
        // the fragment that was showing.
        if (savedInstanceState == null) {
            openChannels();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Refocuses the channel grid only when the overlay is visible; in the player there is no
        // grid to focus.
        if (onlyTvOverlay != null && onlyTvOverlay.getVisibility() == View.VISIBLE) {
            restoreFocusToChannels();
        }
    }

    /**
     * Zaps only when ChannelsFragment is the current fragment, otherwise does nothing; any error
     * is swallowed so a key press never crashes the screen.
     */
    private void zapChannelFromPlayer(boolean next) {
        try {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_active_fragment);
            if (f instanceof ChannelsFragment) {
                ((ChannelsFragment) f).zapInCurrentGrid(next);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Separate handler for focus requests, so clearing it never cancels the info auto-hide or the
     * speed ticks.
     */
    private final android.os.Handler focusHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    private void restoreFocusToChannels() {
        // Clears earlier requests so rapid calls collapse into one; the 80 ms delay lets the
        // asynchronous commit in openChannels attach the fragment before it is looked up.
        focusHandler.removeCallbacksAndMessages(null);
        focusHandler.postDelayed(() -> {
            try {
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_active_fragment);
                if (f instanceof ChannelsFragment) {
                    ((ChannelsFragment) f).requestFocusOnLastSelection();
                }
            } catch (Throwable ignored) {}
        }, 80);
    }

    /**
     * Player mode is defined only by the overlay being GONE; INVISIBLE does not count.
     */
    private boolean isInPlayer() {
        return (onlyTvOverlay != null && onlyTvOverlay.getVisibility() == View.GONE);
    }

    private boolean isInfoVisible() {
        return (playerInfoContainer != null && playerInfoContainer.getVisibility() == View.VISIBLE);
    }

    // =========================
    // PLAYER INFO (Fragment)
    // =========================
    private View playerInfoContainer;
    private View loadingView;
    private ImageView loadingIcon;
    private View bounceBlue, bounceOrange;
    private ObjectAnimator loadingRotateAnim, bounceBlueAnim, bounceOrangeAnim;


    // guarda últimas infos recebidas dos canais (pra mostrar quando abrir com OK)
    private String lastChannelName="", lastChannelNumber="", lastChannelExtra="", lastLogoUrl="";
    /**
     * Last channel and EPG data received, with nulls stored as "", so the info panel can be filled
     * when it opens even if the data arrived while it was hidden.
     */
    private String lastNowTitle="", lastNextTitle="";
    private long lastNowStartEpoch=0, lastNowEndEpoch=0;
    private View speedBox;
    private ImageView speedIcon;
    private TextView speedText;
    private ObjectAnimator speedRotateAnim;

    /**
     * Last known buffering state; together with info-panel visibility it decides whether the speed
     * readout shows.
     */
    private boolean lastBuffering = false;
    /**
     * Reschedules itself every 1000 ms until stopSpeedMonitor removes it; startSpeedMonitor posts
     * the first run immediately.
     */
    private final Runnable speedTick = new Runnable() {
        @Override public void run() {
            updateNetSpeed();
            speedHandler.postDelayed(this, 1000);
        }
    };


    /**
     * Only the epoch start and end times are stored and passed to bindEpg; the formatted start and
     * end strings are not kept.
     */
    @Override
    public void onChannelInfo(String channelName, String channelNumber, String channelExtra, String logoUrl,
                              String nowTitle, String nowStartStr, String nowEndStr, String nextTitle,
                              long nowStartEpoch, long nowEndEpoch) {

        lastChannelName   = channelName != null ? channelName : "";
        lastChannelNumber = channelNumber != null ? channelNumber : "";
        lastChannelExtra  = channelExtra != null ? channelExtra : "";
        lastLogoUrl       = logoUrl != null ? logoUrl : "";

        lastNowTitle  = nowTitle != null ? nowTitle : "";
        lastNextTitle = nextTitle != null ? nextTitle : "";
        lastNowStartEpoch = nowStartEpoch;
        lastNowEndEpoch   = nowEndEpoch;

        // Pushes the new data to the panel only when it is showing; otherwise showPlayerInfo binds
        // it later.
        applyInfoToOverlayIfVisible();
    }

    /**
     * Binds nothing unless the fragment exists and its container is visible, so the fragment is
     * not touched before showPlayerInfo has attached it.
     */
    private void applyInfoToOverlayIfVisible() {
        if (infoFrag == null) return;
        if (playerInfoContainer == null) return;
        if (playerInfoContainer.getVisibility() != View.VISIBLE) return;

        infoFrag.bindChannel(lastChannelName, lastChannelNumber, lastChannelExtra, lastLogoUrl);
        infoFrag.bindEpg(lastNowTitle, lastNowStartEpoch, lastNowEndEpoch, lastNextTitle);
    }
    /**
     * Each buffering change toggles the spinner and reevaluates the speed readout.
     */
    @Override
    public void onIsBuffering(boolean buffering) {
        lastBuffering = buffering;
        showLoading(buffering);
        syncSpeedWithState();
    }

    /**
     * A false ready state is ignored; only true clears buffering.
     */
    @Override
    public void onIsReady(boolean ready) {
        if (ready) {
            showLoading(false);
            lastBuffering = false;
            syncSpeedWithState();
        }
    }

    /**
     * Errors clear the spinner and buffering flag, so the speed readout hides unless the info
     * panel is open.
     */
    @Override
    public void onError(String msg) {
        showLoading(false);
        lastBuffering = false;
        syncSpeedWithState();

    }

    // =========================
    // PLAY
    // =========================
    @Override
    public void playLiveUrl(String url) {
        // Hiding the overlay first makes isInPlayer true; lastBuffering is then set before the
        // sync, so the speed readout shows straight away.
        hideOnlyTvOverlay();
        showLoading(true);
        lastBuffering = true;
        syncSpeedWithState();
        if (playerController != null) playerController.play(url);
    }

    // =========================
    // DISPATCH: OK/ENTER mostra info | BACK volta menus
    // =========================
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Zapping reacts to key-down with repeat count 0, so a held key changes exactly one
        // channel; OK and back are handled on key-up below.
        if (isInPlayer() && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            int k = event.getKeyCode();

            if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
                zapChannelFromPlayer(true);   // canal +
                return true;
            } else if (k == KeyEvent.KEYCODE_DPAD_UP) {
                zapChannelFromPlayer(false);  // canal -
                return true;
            }
        }
        // Back on release closes open modals here, before the player checks, matching the order in
        // the back callback.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int key = event.getKeyCode();
            if (key == KeyEvent.KEYCODE_BACK && modalClean != null && modalClean.isShowing()) {
                modalClean.hide();
                return true;
            }
            if (key == KeyEvent.KEYCODE_BACK && modalPinReset != null && modalPinReset.isShowing()) {
                modalPinReset.hide();
                return true;
            }
            if (key == KeyEvent.KEYCODE_BACK && modalVip != null && modalVip.isShowing()) {
                modalVip.hide();
                return true;
            }

            boolean isEnter = (key == KeyEvent.KEYCODE_ENTER
                    || key == KeyEvent.KEYCODE_DPAD_CENTER
                    || key == KeyEvent.KEYCODE_NUMPAD_ENTER);

            boolean inPlayer = isInPlayer();

            // OK in the player toggles the info panel; hiding cancels the timer and showing starts
            // a new 6-second one.
            if (inPlayer && isEnter) {

                // ✅ toggle: se já está visível, esconde imediatamente e NÃO AGENDA novo hide
                if (playerInfoContainer != null && playerInfoContainer.getVisibility() == View.VISIBLE) {
                    hidePlayerInfo();
                } else {
                    showPlayerInfo();
                }
                return true;
            }
            // Returning true skips super.dispatchKeyEvent, so this back press leaves the player
            // and goes no further.
            if (inPlayer && key == KeyEvent.KEYCODE_BACK) {
                hidePlayerInfo();
                showOnlyTvOverlay();
                return true;
            }
        }

        // Any other key, and every key-down outside the player, takes the default path.
        return super.dispatchKeyEvent(event);
    }

    /**
     * Does nothing without a container; bringToFront keeps the panel above the player view.
     */
    private void showPlayerInfo() {
        if (playerInfoContainer == null) return;

        playerInfoContainer.setVisibility(View.VISIBLE);
        playerInfoContainer.bringToFront();

        // One fragment instance is reused across shows, so replace re-adds the same object each
        // time.
        if (infoFrag == null) infoFrag = new OnlyTvChannelInfoFragment();

        // executePendingTransactions runs the commit at once so bindChannel and bindEpg reach an
        // attached fragment; failures there are ignored.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.player_info_container, infoFrag)
                .commitAllowingStateLoss();

        // garante que está anexado e já consegue receber bindChannel
        try { getSupportFragmentManager().executePendingTransactions(); } catch (Throwable ignored) {}

        applyInfoToOverlayIfVisible();
        syncSpeedWithState();
        // Removing before posting resets the countdown, so repeated shows never stack several
        // hides.
        infoHandler.removeCallbacks(autoHideInfo);
        infoHandler.postDelayed(autoHideInfo, 6000);
    }

    /**
     * Cancels the auto-hide first, so a manual hide and the timer cannot both run.
     */
    private void hidePlayerInfo() {
        infoHandler.removeCallbacks(autoHideInfo);
        if (playerInfoContainer != null) {
            playerInfoContainer.setVisibility(View.GONE);
        }
        syncSpeedWithState();

    }
    /**
     * Example: in the player, not buffering and info hidden gives show false, so the readout hides
     * and its text clears; buffering or an open panel gives show true.
     */
    private void syncSpeedWithState() {
        boolean show = isInPlayer() && (lastBuffering || isInfoVisible());
        showSpeedOverlay(show);
        if (show) startSpeedRotate();
        else { stopSpeedRotate(); if (speedText != null) speedText.setText(""); }
    }
    // =========================
    // TOGGLE MENU: imageView32 abre/fecha direto
    // =========================
    private void setupMenuToggle() {
        // Tapping imageView32 flips the menu directly, with no animation.
        if (imageView32 != null) {
            imageView32.setOnClickListener(v -> {
                if (isMenuOpen) closeMenu();
                else openMenuFixLayout();
            });
        }
    }

    private void closeMenu() {
        isMenuOpen = false;
        if (includeMenu != null) includeMenu.setVisibility(View.GONE);
    }

    /**
     * Sets the flag even when the menu view is missing; height 0 in a ConstraintLayout means match
     * constraints, and width wraps the menu's content.
     */
    private void openMenuFixLayout() {
        isMenuOpen = true;
        if (includeMenu == null) return;

        includeMenu.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams lp = includeMenu.getLayoutParams();
        if (lp instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams clp = (ConstraintLayout.LayoutParams) lp;
            clp.height = 0;
            clp.width  = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            includeMenu.setLayoutParams(clp);
        }
        includeMenu.requestLayout();
    }

    // =========================
    // MENU clicks
    // =========================
    private void setupMenuClicks() {
        // Each menu route returns to the overlay (stopping playback), opens the menu and then
        // swaps the fragment.
        View.OnClickListener goChannels = v -> {
            showOnlyTvOverlay();    // volta pro overlay
            openMenuFixLayout();    // menu entra junto
            openChannels();
        };

        View.OnClickListener goSearch = v -> {
            showOnlyTvOverlay();
            openMenuFixLayout();
            openSearch();
        };

        if (btnTv != null) btnTv.setOnClickListener(goChannels);
        // Movies opens the same channel list as TV.
        if (btnMovies != null) btnMovies.setOnClickListener(goChannels);
        // Home opens search, not channels.
        if (btnHome != null) btnHome.setOnClickListener(goSearch);
        View btnTopCanais = findViewById(R.id.linearLayout19);
        if (btnTopCanais != null) btnTopCanais.setOnClickListener(goChannels);

        View btnSportTop = findViewById(R.id.linearLayout192);
        // The sport shortcut opens GameLinkFragment with a plain commit and no focus restore.
        if (btnSportTop != null) btnSportTop.setOnClickListener(v -> {
            showOnlyTvOverlay();
            openMenuFixLayout();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_active_fragment, new GameLinkFragment())
                    .commit();
        });

        // Exit opens the clean modal; back closes it before any other back handling.
        if (btnSair != null) btnSair.setOnClickListener(v -> {
            if (modalClean != null) modalClean.show();
        });    }


    /**
     * A new ChannelsFragment replaces the current one each time, then focus is restored after the
     * commit settles.
     */
    private void openChannels() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_active_fragment, new ChannelsFragment());
        ft.commit();
        restoreFocusToChannels();
    }

    private void openSearch() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_active_fragment, new OnlyTvSearchFragment());
        ft.commit();
    }

    private void askLogout() {
        if (modalClean != null) modalClean.show();
    }

    /**
     * Clears every preference, ignoring failures, then opens LoginActivity and finishes, so this
     * screen leaves the back stack.
     */
    private void doLogout() {
        try {
            prefs.clearAll();
        } catch (Throwable ignored) {}
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }
    // =========================
    // LOADING (imagens)
    // =========================
    private void bindLoadingViews() {
        // Views are looked up inside the loading layout; any of them may be null, and the
        // animation code checks each one.
        if (loadingView == null) return;
        loadingIcon = loadingView.findViewById(R.id.loading_icon);
        bounceBlue = loadingView.findViewById(R.id.bounceBallBlue);
        bounceOrange = loadingView.findViewById(R.id.bounceBallOrange);
    }

    private void showLoading(boolean show) {
        if (loadingView == null) return;
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);

        if (show) startLoadingAnim();
        else stopLoadingAnim();
    }

    /**
     * Example for d: the blue ball moves -36→36→-36 and the orange ball 36→-36→36 along X every
     * 700 ms, so they cross, while the icon turns once every 900 ms. Animators are built once and
     * restarted only when not running, so repeated calls do not jump them.
     */
    private void startLoadingAnim() {
        float d = 36f;

        if (loadingIcon != null) {
            if (loadingRotateAnim == null) {
                loadingRotateAnim = ObjectAnimator.ofFloat(loadingIcon, "rotation", 0f, 360f);
                loadingRotateAnim.setDuration(900);
                loadingRotateAnim.setRepeatCount(ValueAnimator.INFINITE);
                loadingRotateAnim.setInterpolator(new LinearInterpolator());
            }
            if (!loadingRotateAnim.isRunning()) loadingRotateAnim.start();
        }

        if (bounceBlue != null) {
            if (bounceBlueAnim == null) {
                bounceBlueAnim = ObjectAnimator.ofFloat(bounceBlue, "translationX", -d, d, -d);
                bounceBlueAnim.setDuration(700);
                bounceBlueAnim.setRepeatCount(ValueAnimator.INFINITE);
                bounceBlueAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            }
            if (!bounceBlueAnim.isRunning()) bounceBlueAnim.start();
        }

        if (bounceOrange != null) {
            if (bounceOrangeAnim == null) {
                bounceOrangeAnim = ObjectAnimator.ofFloat(bounceOrange, "translationX", d, -d, d);
                bounceOrangeAnim.setDuration(700);
                bounceOrangeAnim.setRepeatCount(ValueAnimator.INFINITE);
                bounceOrangeAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            }
            if (!bounceOrangeAnim.isRunning()) bounceOrangeAnim.start();
        }
    }

    /**
     * Cancelling stops the animators at their current frame, so rotation and translation are reset
     * to 0 by hand.
     */
    private void stopLoadingAnim() {
        try { if (loadingRotateAnim != null) loadingRotateAnim.cancel(); } catch (Throwable ignored) {}
        try { if (bounceBlueAnim != null) bounceBlueAnim.cancel(); } catch (Throwable ignored) {}
        try { if (bounceOrangeAnim != null) bounceOrangeAnim.cancel(); } catch (Throwable ignored) {}

        if (loadingIcon != null) loadingIcon.setRotation(0f);
        if (bounceBlue != null) bounceBlue.setTranslationX(0f);
        if (bounceOrange != null) bounceOrange.setTranslationX(0f);
    }
    /**
     * Shows or hides the box and starts or stops sampling together with it; hiding also stops the
     * icon spin and clears the text.
     */
    private void showSpeedOverlay(boolean show) {
        if (speedBox != null) speedBox.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) startSpeedMonitor();
        else stopSpeedMonitor();

        if (!show) {
            stopSpeedRotate();
            if (speedText != null) speedText.setText("");
        }
    }

    private void startSpeedRotate() {
        if (speedIcon == null) return;

        if (speedRotateAnim == null) {
            speedRotateAnim = ObjectAnimator.ofFloat(speedIcon, "rotation", 0f, 360f);
            speedRotateAnim.setDuration(900);
            speedRotateAnim.setRepeatCount(ValueAnimator.INFINITE);
            speedRotateAnim.setInterpolator(new LinearInterpolator());
        }
        if (!speedRotateAnim.isRunning()) speedRotateAnim.start();
    }

    private void stopSpeedRotate() {
        if (speedRotateAnim != null) {
            try { speedRotateAnim.cancel(); } catch (Throwable ignored) {}
        }
        if (speedIcon != null) speedIcon.setRotation(0f);
    }
    /**
     * The baseline is taken before the first tick, so the first sample covers only the time since
     * start; removing first stops two tick chains from running at once.
     */
    private void startSpeedMonitor() {
        lastRxBytes = android.net.TrafficStats.getTotalRxBytes();
        lastRxTime  = System.currentTimeMillis();
        speedHandler.removeCallbacks(speedTick);
        speedHandler.post(speedTick);
    }

    private void stopSpeedMonitor() {
        speedHandler.removeCallbacks(speedTick);
    }

    /**
     * Example: 2,621,440 bytes over 1000 ms gives 2,621,440 B/s ÷ 1,048,576 = 2.5, shown as
     * "2.5\nmb/s"; 15.4 or more drops the decimal and shows "15". The baseline is updated even
     * when dTime ≤ 0 skips the update. Locale.US keeps a dot as the decimal separator.
     */
    private void updateNetSpeed() {
        if (speedText == null) return;

        long nowBytes = android.net.TrafficStats.getTotalRxBytes();
        long nowTime  = System.currentTimeMillis();

        long dBytes = nowBytes - lastRxBytes;
        long dTime  = nowTime  - lastRxTime;

        lastRxBytes = nowBytes;
        lastRxTime  = nowTime;

        if (dTime <= 0) return;

        double bytesPerSec = (dBytes * 1000.0) / dTime;
        double mbps = bytesPerSec / (1024.0 * 1024.0);

        String txt;
        if (mbps >= 10.0) {
            txt = String.format(java.util.Locale.US, "%.0f\nmb/s", mbps);
        } else {
            txt = String.format(java.util.Locale.US, "%.1f\nmb/s", mbps);
        }

        speedText.setText(txt);
    }

    // =========================
    // MODAL
    // =========================
    private ModalPinReset modalPinReset;
    private ModalVip modalVip;

    // =========================
    // OVERLAY (engloba menu + frag)
    // =========================
    private void hideOnlyTvOverlay() {
        // Entering the player hides the overlay and any info panel; callers set buffering state
        // afterwards.
        if (onlyTvOverlay != null) onlyTvOverlay.setVisibility(View.GONE);
        hidePlayerInfo();
        syncSpeedWithState();
    }

    private void showOnlyTvOverlay() {
        // Returning to the overlay always stops playback, so the player and overlay never run
        // together.
        if (playerController != null) {
            playerController.stop(); // para o player
        }

        if (onlyTvOverlay != null) onlyTvOverlay.setVisibility(View.VISIBLE);

        hidePlayerInfo(); // não deixa o bloco de info do canal aparecer no overlay

        // na UI: overlay aberto => sem loading e sem velocidade
        lastBuffering = false;
        // Buffering is cleared just before, so the speed readout and spinner both hide on the
        // overlay.
        showSpeedOverlay(false);
        showLoading(false);

        // menu do overlay volta como estava (aberto/fechado)
        if (isMenuOpen) openMenuFixLayout();
        else closeMenu();
        restoreFocusToChannels();
    }
    // Chamados por AppMenuBinder (reflexão) nos cliques de Filmes e Séries.
    public void openMoviesScreen() {
        // Movie and series screens are opened through MainNavigation rather than by swapping
        // main_active_fragment here.
        MainNavigation.openMovies(this);
    }

    public void openSeriesScreen() {
        MainNavigation.openSeries(this);
    }

    private void openSettings() {
        // Settings replaces the current fragment in the same container used by channels and
        // search.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_active_fragment, new SettingsFragment());
        transaction.commit();

    }
    @Override
    protected void onStart() {
        super.onStart();
        // Only the player is restarted here; the speed monitor and animations resume on the next
        // buffering or info-panel change.
        if (playerController != null) playerController.onStart();
    }

    @Override
    protected void onStop() {
        // The player is stopped first, then the speed ticks and animators, so no callback keeps
        // running after the screen leaves view.
        if (playerController != null) playerController.onStop();
        stopSpeedMonitor();
        stopSpeedRotate();
        stopLoadingAnim();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the player and clears every handler, so no delayed hide, focus or speed
        // runnable touches views after destruction.
        if (playerController != null) playerController.release();
        stopSpeedMonitor();
        stopSpeedRotate();
        stopLoadingAnim();
        infoHandler.removeCallbacksAndMessages(null);
        focusHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
