/*
 * Wraps one ExoPlayer for a single live HTTP stream behind a lazily created singleton, so every
 * caller of getInstance shares the same player and play state. The constructor builds and prepares
 * the player once. play builds a fresh source for the stream and prepares it again before
 * starting, while pause, stop and release only clear playWhenReady, which isPlaying reports.
 */
package com.example.myapplication;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class PlayerMusic {

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static PlayerMusic instance = null;
    private SimpleExoPlayer exoPlayer;
    private MediaSource mediaSource;

    //URL DE STREAMING
    private static final String URL = "http://stream.radio.example:9425/live";

    private Uri  urlStreaming= Uri.parse(URL);
    /**
     * Static, and set from the first context passed to getInstance; play builds its data source
     * factory from it.
     */
    private static Context context;
    /**
     * Only the first call's context is used; later calls return the existing player and ignore
     * their argument.
     */
    public static PlayerMusic getInstance(Context _context) {
        if (instance == null) {
            context=_context;
            instance = new PlayerMusic(context);

        }
        return instance;
    }

    private PlayerMusic(Context contex) {
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        ExoTrackSelection.Factory videoTrackSelection = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelection);
        exoPlayer = new SimpleExoPlayer.Builder(contex).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();
        // MainActivity's poll thread calls stop() and play(): warn, as older ExoPlayers did, rather than throw.
        exoPlayer.setThrowsWhenUsingWrongThread(false);
        Uri uri = Uri.parse(URL);
        DataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory("exoplayer_video");
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(uri);

        // Foreground mode lets the player keep holding decoders while idle, so a later restart by
        // play need not acquire them again.
        exoPlayer.setForegroundMode(true);
        exoPlayer.setShuffleModeEnabled(true);

        // Preparing here starts loading the stream at construction, but sound waits until play
        // sets playWhenReady.
        exoPlayer.prepare(mediaSource);

    }

    public void play() {

        // Each call builds and prepares a new source, so playback reconnects to the stream instead
        // of continuing what was buffered.
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(context,
                        Util.getUserAgent(context ,"streamingapploading"));
        MediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(urlStreaming);
        exoPlayer.setForegroundMode(true);
        exoPlayer.prepare( audioSource );
        exoPlayer.setPlayWhenReady( true );
    }

    public void pause() {
        exoPlayer.setPlayWhenReady( false );
    }

    public void stop() {
        exoPlayer.setPlayWhenReady( false );
    }

    /**
     * Reports the requested state, not audible output, so it is already true while the stream is
     * still buffering.
     */
    public boolean isPlaying() {
        return exoPlayer.getPlayWhenReady();
    }

    /**
     * Clears playWhenReady and nothing more, leaving the player prepared so a later play still
     * works.
     */
    public void release() {
        exoPlayer.setPlayWhenReady( false );
    }

}
