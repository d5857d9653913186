/*
 * Holds one ExoPlayer for the whole process and routes its events to whichever screen attached
 * last. A screen gets the instance, calls attachViews and setCallback, then play. The listener,
 * registered once in the constructor, reads the current views and callback at each event, so a
 * later attach replaces an earlier one's. pause and resume only toggle play-when-ready, leaving
 * the loaded source in place.
 */
package com.drarobex.app.utilidades;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

/**
 * The one ExoPlayer of the process, shared by the player screens. Each screen attaches its views
 * and sets itself as the callback; the player keeps running across screens until paused.
 */
public class PlayerManager {

    /**
     * Created lazily by getInstance and never cleared, so the player lives as long as the process.
     */
    private static PlayerManager instance;

    private final ExoPlayer player;
    /**
     * Replaced by each screen's setCallback or attachViews and read by the listener; null until
     * set, and the listener skips them while null.
     */
    private PlayerCallback callback;
    private ProgressBar bufferingView;
    private TextView statusText;

    private PlayerManager(Context context) {
        player = new ExoPlayer.Builder(context).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (bufferingView != null) {
                    bufferingView.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                }
                // Sent once as buffering begins, not while it advances: one value per state
                // change.
                if (state == Player.STATE_BUFFERING && callback != null) {
                    callback.onLoadProgress(player.getBufferedPercentage());
                }
                // Playing again: the screen's status text ("Reintentando..." or an error) is hidden
                if (state == Player.STATE_READY && statusText != null) {
                    statusText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                error.printStackTrace();
                // Every error is logged, but it reaches a screen only when a callback is set.
                if (callback != null) {
                    callback.onStreamError();
                }
            }
        });
    }

    public static synchronized PlayerManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, not the caller's, so the shared player does not
            // hold on to a screen that has closed.
            instance = new PlayerManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Binds the calling screen's views. The buffering view follows the player's state and the
     * status text is hidden once the stream plays; the time bar, position and duration belong to
     * the PlayerView's controller, which updates them itself.
     */
    public PlayerManager attachViews(ProgressBar bufferingView, TextView liveView, DefaultTimeBar timeBar,
                                     TextView positionView, TextView durationView, String label,
                                     TextView statusText, int type) {
        // Returns this so the caller can chain getPlayer or setCallback.
        this.bufferingView = bufferingView;
        this.statusText = statusText;
        return this;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public void setCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    /** Prepares url (HLS when it is an .m3u8 playlist) with userAgent and starts it. */
    public void play(String url, String userAgent) {
        // A new factory on each call carries this stream's user agent into every HTTP request,
        // playlist and segments alike.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent);
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        MediaSource mediaSource;
        // Any URL containing .m3u8, even in its query, is treated as HLS; anything else is read as
        // a single progressive file.
        if (url.contains(".m3u8")) {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        }
        // setMediaSource replaces what was playing, prepare starts loading, and play-when-ready
        // makes playback begin once ready.
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    public void pause() {
        // Only stops playback; source and position stay, so resume continues from the same point.
        player.setPlayWhenReady(false);
    }

    public void resume() {
        player.setPlayWhenReady(true);
    }
}
