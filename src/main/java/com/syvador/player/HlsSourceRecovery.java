/*
 * Probes an HTTP(S) item that failed with an unsupported-container error to see whether it is
 * really an HLS playlist. tryRecover filters the error, marks the item as tried and queues an
 * Attempt; the worker reads up to 64 bytes and posts the result to the player's application
 * looper. finish runs once, from that result or from a six-second timeout, and either reloads the
 * item as HLS or passes the error to the original listener.
 */
package com.syvador.player;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HlsSourceRecovery {
  private static final String TAG = "NsHlsRecovery";
  private static final String HLS = "application/x-mpegURL";
  private static final long TIMEOUT_MS = 6000L;
  /**
   * Weak keys let released players drop out; the value is the last item probed for that player.
   */
  private static final Map<Player, MediaItem> ATTEMPTED = new WeakHashMap<>();
  /**
   * Access-ordered and capped at 32 URIs, each mapped to the elapsed-realtime instant until which
   * it is known not to be HLS.
   */
  private static final Map<String, Long> NOT_HLS =
      new LinkedHashMap<String, Long>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
          return size() > 32;
        }
      };
  /**
   * Two threads and a two-slot queue; a fifth concurrent probe is rejected, so execute throws and
   * tryRecover returns false.
   */
  private static final ThreadPoolExecutor WORKERS =
      new ThreadPoolExecutor(
          0,
          2,
          15L,
          TimeUnit.SECONDS,
          new ArrayBlockingQueue<>(2));

  private HlsSourceRecovery() {}

  /**
   * True means finish will later either retry the item or call original with the error.
   */
  public static boolean tryRecover(
      Activity owner,
      Player player,
      DataSource.Factory factory,
      PlaybackException error,
      Player.Listener original) {
    if (player == null || factory == null || error == null
        || error.errorCode != PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
        || !alive(owner)) {
      return false;
    }
    MediaItem item = player.getCurrentMediaItem();
    if (item == null || item.localConfiguration == null
        || HLS.equalsIgnoreCase(item.localConfiguration.mimeType)) {
      return false;
    }
    String scheme = item.localConfiguration.uri.getScheme();
    if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
      return false;
    }
    String uri = item.localConfiguration.uri.toString();
    // Marked before probing, so the same item instance is never probed twice, even after a
    // rejected or negative probe.
    synchronized (ATTEMPTED) {
      if (ATTEMPTED.get(player) == item) {
        return false;
      }
      ATTEMPTED.put(player, item);
    }
    synchronized (NOT_HLS) {
      Long expires = NOT_HLS.get(uri);
      if (expires != null && expires > SystemClock.elapsedRealtime()) {
        return false;
      }
    }
    Attempt attempt = new Attempt(owner, player, factory, item, error, original);
    try {
      WORKERS.execute(attempt);
      // Whichever of the result post and this timeout reaches finish first wins; the completed
      // flag turns the other into a no-op.
      attempt.handler.postDelayed(attempt.timeout, TIMEOUT_MS);
      return true;
    } catch (RuntimeException unavailable) {
      return false;
    }
  }

  private static boolean alive(Activity owner) {
    return owner != null && !owner.isFinishing() && !owner.isDestroyed();
  }

  private static final class Attempt implements Runnable {
    /**
     * Also checked by the worker between steps, so a timed-out probe stops reading early.
     */
    final AtomicBoolean completed = new AtomicBoolean();
    final Runnable timeout = new Runnable() {
      @Override
      public void run() {
        finish(false, false);
      }
    };
    final Activity owner;
    final Player player;
    final DataSource.Factory factory;
    final MediaItem item;
    final PlaybackException error;
    final Player.Listener original;
    final Handler handler;
    volatile DataSource source;

    Attempt(
        Activity owner,
        Player player,
        DataSource.Factory factory,
        MediaItem item,
        PlaybackException error,
        Player.Listener original) {
      this.owner = owner;
      this.player = player;
      this.factory = factory;
      this.item = item;
      this.error = error;
      this.original = original;
      handler = new Handler(player.getApplicationLooper());
    }

    @Override
    public void run() {
      boolean hls = false;
      boolean checked = false;
      try {
        if (completed.get()) {
          return;
        }
        source = factory.createDataSource();
        if (completed.get()) {
          return;
        }
        source.open(new DataSpec.Builder().setUri(item.localConfiguration.uri).build());
        byte[] data = new byte[64];
        int length = 0;
        while (length < data.length && !completed.get()) {
          int read = source.read(data, length, data.length - length);
          if (read < 0) {
            break;
          }
          // At least one byte is always requested, so zero is treated as a failure.
          if (read == 0) {
            throw new IOException("Empty header read");
          }
          length += read;
          if (HlsManifestHeader.matches(data, length)) {
            break;
          }
        }
        // A failure before any byte arrives leaves checked false, so no negative result is cached.
        checked = length > 0;
        hls = HlsManifestHeader.matches(data, length);
      } catch (Exception ignored) {
        // Checked below on the player thread; the original failure remains authoritative.
      } finally {
        if (source != null) {
          try {
            source.close();
          } catch (Exception ignored) {
          }
        }
      }
      boolean detected = hls;
      boolean read = checked;
      handler.post(new Runnable() {
        @Override
        public void run() {
          finish(detected, read);
        }
      });
    }

    void finish(boolean hls, boolean checked) {
      if (!completed.compareAndSet(false, true)) {
        return;
      }
      handler.removeCallbacks(timeout);
      // A changed item, a newer error or a finishing activity makes the result stale; it is
      // dropped without calling original.
      if (!alive(owner) || player.getCurrentMediaItem() != item
          || player.getPlayerError() != error
          || !player.isCommandAvailable(Player.COMMAND_SET_MEDIA_ITEM)) {
        return;
      }
      if (!hls) {
        if (checked) {
          synchronized (NOT_HLS) {
            NOT_HLS.put(item.localConfiguration.uri.toString(),
                SystemClock.elapsedRealtime() + 60_000L);
          }
        }
        original.onPlayerError(error);
        return;
      }
      // Position and play-when-ready are captured before setMediaItem, so an item paused at 12,000
      // ms is reloaded paused at 12,000 ms.
      long position = Math.max(0, player.getCurrentPosition());
      boolean wasPlaying = player.getPlayWhenReady();
      // Only the MIME type changes, so if this item fails too, tryRecover rejects it at the HLS
      // check.
      MediaItem hlsItem = item.buildUpon().setMimeType(HLS).build();
      player.setMediaItem(hlsItem, position);
      player.prepare();
      player.setPlayWhenReady(wasPlaying);
      Log.i(TAG, "Confirmed HLS content; retrying with HLS media source");
    }
  }
}
