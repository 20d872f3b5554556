/*
 * Wraps one Media3 ExoPlayer attached to a PlayerView and turns its state changes into buffering,
 * ready and error callbacks. ensurePlayer creates the player lazily and is called from the
 * constructor, play and onStart, so a controller can play again after release. play replaces the
 * current media item and reports buffering before preparing, then the player listener reports
 * progress. The callback field is read on every event, so it can be swapped at any time, and a
 * null callback silences all reports.
 */
package com.evralio.play.player;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

/**
 * TV Player Controller (ExoPlayer/Media3)
 * - play(url)
 * - Callbacks: isBuffering / isReady / error
 */
public class TvPlayerController {

    public interface Callback {
        void onIsBuffering(boolean buffering);
        default void onIsReady(boolean ready) {}
        default void onError(String msg) {}
    }

    /**
     * The application context is used so the controller does not hold the activity, though the
     * PlayerView itself is still held.
     */
    private final Context context;
    private final PlayerView playerView;

    private ExoPlayer player;
    private Callback callback;

    public TvPlayerController(@NonNull Context context, @NonNull PlayerView playerView) {
        this.context = context.getApplicationContext();
        this.playerView = playerView;

        ensurePlayer();
    }

    public void setCallback(@Nullable Callback cb) {
        this.callback = cb;
    }

    private void ensurePlayer() {
        if (player != null) return;

        // Each new player is attached to the view and gets its own listener, so re-creation after
        // release needs no extra wiring.
        player = new ExoPlayer.Builder(context).build();
        playerView.setPlayer(player);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Every state change reports buffering, true only for STATE_BUFFERING. STATE_ENDED
                // reports neither ready nor not-ready.
                boolean buffering = (state == Player.STATE_BUFFERING);
                if (callback != null) callback.onIsBuffering(buffering);

                if (state == Player.STATE_READY) {
                    if (callback != null) callback.onIsReady(true);
                } else if (state == Player.STATE_IDLE) {
                    if (callback != null) callback.onIsReady(false);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Playback actually starting re-confirms ready and not buffering. Pausing reports
                // nothing here.
                if (isPlaying && callback != null) {
                    callback.onIsBuffering(false);
                    callback.onIsReady(true);
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                if (callback != null) {
                    callback.onIsBuffering(false);
                    callback.onIsReady(false);
                    // The exception message may be null, and it is passed through unchanged.
                    callback.onError(error != null ? error.getMessage() : "Erro desconhecido");
                }
            }
        });
    }

    public void play(@Nullable String url) {
        ensurePlayer();

        // An empty URL reports an error and leaves current playback untouched.
        if (TextUtils.isEmpty(url)) {
            if (callback != null) callback.onError("URL vazia");
            return;
        }

        try {
            if (callback != null) {
                // Reported first so the UI shows loading before the player's first state event
                // arrives.
                callback.onIsBuffering(true);
                callback.onIsReady(false);
            }

            MediaItem item = MediaItem.fromUri(Uri.parse(url));
            // setMediaItem replaces any previous item, so switching channel needs only this call.
            player.setMediaItem(item);
            player.prepare();
            player.play();
        } catch (Throwable t) {
            if (callback != null) {
                callback.onIsBuffering(false);
                callback.onIsReady(false);
                callback.onError(t.getMessage());
            }
        }
    }

    public void onStart() {
        ensurePlayer();
    }

    public void onStop() {
        // Pausing keeps the player and its media, unlike release, which discards both.
        if (player != null) player.pause();
    }

    public void release() {
        if (player != null) {
            // Setting the field to null lets the next ensurePlayer build a fresh player.
            player.release();
            player = null;
        }
    }

    /**
     * Returns null after release until onStart or play creates a new player.
     */
    @Nullable
    public ExoPlayer getPlayer() {
        return player;
    }
    public void stop() {
        if (player != null) {
            // Clearing the items means a later play must supply a URL again. The player moves to
            // STATE_IDLE, which reports not ready.
            player.stop();
            player.clearMediaItems();
        }
    }

}
