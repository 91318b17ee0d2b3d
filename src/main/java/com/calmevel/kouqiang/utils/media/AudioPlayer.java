/*
 * Wraps one MediaPlayer at a time: playUrl releases any current player, then prepares a new one
 * asynchronously. The prepared callback starts playback and a runnable that reports the position
 * to the handler every 500 ms while playing. Completion and errors both release the player through
 * stop before messaging the handler, so after either the instance holds no player until playUrl is
 * called again.
 */
package com.calmevel.kouqiang.utils.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

/**
 * Plays one audio file and reports to the handler: what 0 when done, 1 the position and 2 the
 * duration (obj Integer, seconds), -28 when an error has reset the player.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private Context context;
    private Handler handler;
    private MediaPlayer mediaPlayer;

    private Runnable progress = new Runnable() {
        @Override
        public void run() {
            // The runnable stops rescheduling itself once playback is paused or the player is
            // gone.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                handler.sendMessage(handler.obtainMessage(1, mediaPlayer.getCurrentPosition() / 1000));
                handler.postDelayed(this, 500);
            }
        }
    };

    public AudioPlayer(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void playUrl(String path) {
        stop();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(context, Uri.parse(path));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A bad path is reported like a playback error: the half-built player is released and
            // -28 is sent.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void pause() {
        handler.removeCallbacks(progress);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void stop() {
        handler.removeCallbacks(progress);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        handler.sendMessage(handler.obtainMessage(2, mp.getDuration() / 1000));
        handler.post(progress);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
        handler.sendEmptyMessage(0);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        handler.sendEmptyMessage(-28);
        // Returning true marks the error as handled, so MediaPlayer does not fire the completion
        // callback afterwards.
        return true;
    }
}
