/*
 * Stand-in for the host's media player: a media3 SimpleBasePlayer that reads its item through the
 * data-source factory it is given. An MPEG-TS stream (sync bytes) is read whole; an item typed as
 * HLS is read as a playlist and then each segment; anything else fails with
 * ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED. The position only moves by seeking.
 */
package com.lantenex.player.activities;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * handlePrepare reads the item on a new thread and posts the outcome back to the looper, where it
 * is dropped if loads has changed, as it does on each new item and on release. An IOException
 * becomes ERROR_CODE_IO_UNSPECIFIED. getState reports IDLE while an error is held, and sets no
 * playlist or playback state until an item exists. Playlist entries resolve against the playlist's
 * directory, so seg1.ts listed in /live/a/index.m3u8 is read from /live/a/seg1.ts, while an entry
 * starting with a slash replaces the whole path.
 */
public final class StandInPlayer extends SimpleBasePlayer {
    private final DataSource.Factory factory;
    private final Handler handler;
    private MediaItem item;
    private long positionMs;
    private int playbackState = Player.STATE_IDLE;
    private boolean playWhenReady;
    private PlaybackException error;
    private int loads;
    /** Bytes read for the current item, segments included. */
    public volatile long bytesRead;

    public StandInPlayer(Looper looper, DataSource.Factory factory) {
        super(looper);
        this.factory = factory;
        this.handler = new Handler(looper);
    }

    @Override
    protected State getState() {
        State.Builder state = new State.Builder()
                .setAvailableCommands(new Commands.Builder().addAll(COMMAND_PLAY_PAUSE, COMMAND_PREPARE,
                        COMMAND_STOP, COMMAND_SET_MEDIA_ITEM, COMMAND_CHANGE_MEDIA_ITEMS, COMMAND_GET_CURRENT_MEDIA_ITEM,
                        COMMAND_GET_TIMELINE, COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, COMMAND_RELEASE).build())
                .setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                .setPlayerError(error)
                .setContentPositionMs(positionMs);
        if (item != null) {
            state.setPlaylist(ImmutableList.of(new MediaItemData.Builder(item).setMediaItem(item).build()));
            state.setPlaybackState(error != null ? STATE_IDLE : playbackState);
        }
        return state.build();
    }

    @Override
    protected ListenableFuture<?> handleSetMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        item = mediaItems.isEmpty() ? null : mediaItems.get(Math.max(0, startIndex));
        positionMs = Math.max(0, startPositionMs);
        playbackState = STATE_IDLE;
        error = null;
        loads++;
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handlePrepare() {
        if (item == null) return Futures.immediateVoidFuture();
        error = null;
        playbackState = STATE_BUFFERING;
        MediaItem loading = item;
        int load = loads;
        new Thread(() -> {
            PlaybackException failure = null;
            try {
                read(loading);
            } catch (PlaybackException rejected) {
                failure = rejected;
            } catch (IOException broken) {
                failure = new PlaybackException(broken.getMessage(), broken, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
            }
            PlaybackException result = failure;
            handler.post(() -> {
                if (load != loads) return;
                error = result;
                playbackState = result == null ? STATE_READY : STATE_IDLE;
                invalidateState();
            });
        }, "stand-in-player").start();
        return Futures.immediateVoidFuture();
    }

    private void read(MediaItem loading) throws IOException, PlaybackException {
        Uri uri = loading.localConfiguration.uri;
        byte[] head = fetch(uri);
        if (MimeTypes.APPLICATION_M3U8.equals(loading.localConfiguration.mimeType)) {
            for (String line : new String(head, StandardCharsets.UTF_8).split("\n")) {
                String entry = line.trim();
                if (!entry.isEmpty() && !entry.startsWith("#")) fetch(uri.buildUpon().path(resolve(uri.getPath(), entry)).build());
            }
        } else if (head.length == 0 || (head[0] & 0xff) != 0x47) {
            throw new PlaybackException("Unrecognised container", null, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
        }
    }

    private static String resolve(String base, String entry) {
        return entry.startsWith("/") ? entry : base.substring(0, base.lastIndexOf('/') + 1) + entry;
    }

    private byte[] fetch(Uri uri) throws IOException {
        DataSource source = factory.createDataSource();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            source.open(new DataSpec.Builder().setUri(uri).build());
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = source.read(buffer, 0, buffer.length)) != -1; ) {
                out.write(buffer, 0, read);
                bytesRead += read;
            }
        } finally {
            source.close();
        }
        return out.toByteArray();
    }

    @Override
    protected ListenableFuture<?> handleSetPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleSeek(int mediaItemIndex, long positionMs, int seekCommand) {
        this.positionMs = Math.max(0, positionMs);
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleStop() {
        playbackState = STATE_IDLE;
        return Futures.immediateVoidFuture();
    }

    @Override
    protected ListenableFuture<?> handleRelease() {
        loads++;
        return Futures.immediateVoidFuture();
    }
}
