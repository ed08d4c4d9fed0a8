/*
 * Stand-in for the host's player screen. It plays the "url" extra with a StandInPlayer that reads
 * through LiveTraffic's counting factory, hands container errors to HlsSourceRecovery, and calls
 * EaglePipController where the host does: restore position on create, the resume prompt on
 * resume, the mode change from picture-in-picture.
 */
package com.lantenex.player.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;

import com.lantenex.player.eagle.EaglePipController;
import com.syvador.player.HlsSourceRecovery;
import com.veldarex.player.traffic.LiveTraffic;

/**
 * onCreate adds a listener that hands each error to HlsSourceRecovery first; the screen's own
 * handler, which records shownError and shows the error code name, runs only when recovery
 * declines. A restored position of zero or more, including the default zero, starts paused behind
 * btn_ok, and only a negative one plays at once, from position zero.
 */
public class PlayerActivity extends g.i {
    public StandInPlayer player;
    public DataSource.Factory factory;
    /** The last error that reached the screen's own error handling. */
    public PlaybackException shownError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("activity_player", "layout", getPackageName()));
        factory = LiveTraffic.forPlayback(this, new DefaultHttpDataSource.Factory());
        player = new StandInPlayer(getMainLooper(), factory);
        PlayerView view = findViewById(id("player_view"));
        view.setPlayer(player);
        ((TextView) findViewById(id("txt_channel"))).setText(getIntent().getStringExtra("url"));
        Player.Listener original = new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                shownError = error;
                view.setText("Playback error: " + error.getErrorCodeName());
            }
        };
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                if (!HlsSourceRecovery.tryRecover(PlayerActivity.this, player, factory, error, original)) {
                    original.onPlayerError(error);
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) view.setText("Playing");
            }
        });
        View resume = findViewById(id("btn_ok"));
        resume.setOnClickListener(v -> {
            resume.setVisibility(View.GONE);
            player.setPlayWhenReady(true);
        });
        long restored = EaglePipController.consumePipRestorePosition(this, 0L);
        player.setMediaItem(MediaItem.fromUri(getIntent().getStringExtra("url")), Math.max(0L, restored));
        player.prepare();
        if (restored >= 0) resume.setVisibility(View.VISIBLE);
        else player.setPlayWhenReady(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EaglePipController.onActivityResumed(this);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPicture, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPictureInPicture, newConfig);
        EaglePipController.onModeChanged(this, inPictureInPicture);
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }
}
