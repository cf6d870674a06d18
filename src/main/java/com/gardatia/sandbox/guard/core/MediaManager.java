/*
 * Holds one shared MediaPlayer for the no.mp3 asset, active only while GuardPrefs flag 8 is set.
 * prepareMedia copies the asset into the data directory if it is absent, then builds the player
 * and prepares it synchronously. startPlayer prepares on demand and plays from the beginning. The
 * player sits in a static field with no lock around it.
 */
package com.gardatia.sandbox.guard.core;

import android.media.MediaPlayer;
import android.support.annotation.Keep;

import com.gardatia.sandbox.guard.b.GuardPrefs;

import java.io.File;

@Keep
public class MediaManager {
    private static String TAG = "MediaManager";
    private static MediaPlayer sMediaPlayer;
    private static final String sVoiceName = "no.mp3";

    public static void prepareMedia() {
        if (!GuardPrefs.hasFlag(8)) {
            return;
        }
        try {
            DebugLog.info(TAG, "media player prepare");
            File voiceFile  = new File(GuardPrefs.getDataDir(),sVoiceName);
            // The asset is copied only when the file is absent, so an existing no.mp3 is never
            // refreshed.
            if (!voiceFile.exists()) {
                AssetsExporter.update2Local(UUEnv.getContext(),sVoiceName,voiceFile.getAbsolutePath());
            }
            // The player is built once; later calls reuse it and only rebuild after the catch
            // below has dropped it.
            if (sMediaPlayer == null) {
                sMediaPlayer = new MediaPlayer();
                sMediaPlayer.reset();
                sMediaPlayer.setDataSource(voiceFile.getAbsolutePath());
                sMediaPlayer.prepare();
                sMediaPlayer.setLooping(false);
                sMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });

                sMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });

            }
        } catch (Throwable e) {
            e.printStackTrace();
            // A player that could not be prepared is dropped, so the next call builds it again.
            if (sMediaPlayer != null) {
                sMediaPlayer.release();
                sMediaPlayer = null;
            }
        }
    }

    public static void startPlayer() {
        try {
            if (!GuardPrefs.hasFlag(8)) {
                return;
            }
            if (sMediaPlayer == null) {
                prepareMedia();
            }
            // If prepareMedia failed, sMediaPlayer is still null here, and the resulting exception
            // is absorbed by the catch below.
            sMediaPlayer.seekTo(0);
            sMediaPlayer.start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
