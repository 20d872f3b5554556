/*
 * Keeps one static flag for whether the last URL marked for playback was VOD, judged by a
 * "/movie/" or "/series/" substring. When the flag is set, stopIfVod stops the activity's player
 * through reflection.
 */
package com.evralio.play.vod;

import android.app.Activity;

import java.lang.reflect.Field;

/**
 * Controle leve do modo VOD.
 */
public final class VodPlaybackHelper {
    private static boolean vodActive;

    private VodPlaybackHelper() {
    }

    public static boolean isVodUrl(String url) {
        if (url == null) {
            return false;
        }
        return url.contains("/movie/") || url.contains("/series/");
    }

    public static void markVodUrl(String url) {
        // Overwrites the flag, so marking a non-VOD URL clears it.
        vodActive = isVodUrl(url);
    }

    public static boolean isVodPlaybackActive() {
        return vodActive;
    }

    public static void stopIfVod(Activity activity) {
        if (!vodActive) {
            return;
        }
        // Cleared before the null check, so the flag resets even when no activity is given.
        vodActive = false;
        if (activity == null) {
            return;
        }
        // Para o player da activity por reflexão, se ela tiver um "playerController".
        try {
            // getDeclaredField searches only the activity's own runtime class, not its
            // superclasses, and getMethod needs a public no-argument stop. Any lookup or invoke
            // failure is silently ignored.
            Field controllerField = activity.getClass()
                    .getDeclaredField("playerController");
            controllerField.setAccessible(true);
            Object controller = controllerField.get(activity);
            if (controller != null) {
                controller.getClass().getMethod("stop").invoke(controller);
            }
        } catch (Exception ignored) {
        }
    }
}
