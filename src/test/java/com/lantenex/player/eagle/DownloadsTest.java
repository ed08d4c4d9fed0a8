/*
 * Robolectric tests for downloads. They cover starting a download from the home screen,
 * EagleDownloadService resuming a partial file, the EagleDownloadsActivity list and its buttons,
 * EagleOfflinePlayerActivity, and the record rules of EagleDownloadStore. Before each test,
 * 300,000 seeded random bytes are served at /movie/201.mp4 from the host's file server. A download
 * runs by taking the service intent the app started, driving the service by hand, and then waiting
 * on the stored record's state. Records are read back through EagleDownloadStore.all, findByKey,
 * file and partialFile.
 */
package com.lantenex.player.eagle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.lantenex.player.Host;
import com.lantenex.player.activities.ChangePlaylistActivity;
import com.veldarex.player.downloads.DownloadNames;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Rule
    public final Host host = new Host();
    /**
     * Its 300,000 bytes are far more than the 1000-byte partial prefix written in the resume test.
     */
    private final byte[] movie = new byte[300_000];

    @Before
    public void start() throws Exception {
        // A fixed seed of 7 yields the same bytes on every run.
        new Random(7).nextBytes(movie);
        host.files.files.put("/movie/201.mp4", movie);
    }

    /**
     * Returns the first stored record. Callers use it where exactly one record is expected.
     */
    private EagleDownloadStore.Record only() {
        return EagleDownloadStore.all(host.context).get(0);
    }

    /**
     * Robolectric only records started services. This takes the next started-service intent,
     * checks that it targets EagleDownloadService, then creates the service and delivers one start
     * command with flags 0 and start id 1.
     */
    private void runService() {
        Intent intent = shadowOf((Application) host.context).getNextStartedService();
        assertEquals(EagleDownloadService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(EagleDownloadService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadStartedFromTheHomeScreenEndsCompletedWithTheServedBytes() throws Exception {
        ChangePlaylistActivity home = host.home("alice", "alice-pass");
        View download = findButton(home.getWindow().getDecorView(), "Download");
        download.performClick();
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        // A second click on the same item adds no record and reports a duplicate.
        download.performClick();
        assertEquals("This item is already in downloads", ShadowToast.getTextOfLatestToast());
        // An m3u8 item is refused with its own toast and stores nothing, so the count stays at
        // one.
        EagleDownloadsActivity.start(host.context, "Live", "movie", "9", "m3u8", host.files.url("/x"));
        assertEquals("This stream format cannot be downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(1, EagleDownloadStore.all(host.context).size());
        runService();
        Host.waitFor(() -> only().state == EagleDownloadStore.STATE_COMPLETED);
        // The completed file must equal the served bytes, and total must be the full 300,000.
        assertArrayEquals(movie, Files.readAllBytes(EagleDownloadStore.file(host.context, only()).toPath()));
        assertEquals(movie.length, only().total);
    }

    @Test
    public void serviceResumesAPartialFileWithARangeRequest() throws Exception {
        EagleDownloadStore.enqueue(host.context, "The Chase", "movie", "201", "mp4", host.files.url("/movie/201.mp4"));
        // The first 1000 bytes go into the partial file before the service runs. The service must
        // then ask for "bytes=1000-", fill in the rest, and leave no partial file once completed.
        File partial = EagleDownloadStore.partialFile(host.context, only());
        partial.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(partial)) {
            out.write(movie, 0, 1000);
        }
        runService();
        Host.waitFor(() -> only().state == EagleDownloadStore.STATE_COMPLETED);
        assertArrayEquals(movie, Files.readAllBytes(EagleDownloadStore.file(host.context, only()).toPath()));
        assertFalse(partial.exists());
        assertEquals("[bytes=1000-]", host.files.ranges.toString());
    }

    @Test
    public void downloadsScreenPlaysDeletesCancelsAndRetries() throws Exception {
        EagleDownloadsActivity empty = Robolectric.buildActivity(EagleDownloadsActivity.class).setup().get();
        assertTrue(texts(empty).contains("No downloads yet"));
        // Three records are kept in enqueue order. Record 0 gets a real file and is marked
        // completed with current and total 10. Record 1 fails with total -1 and error http_404.
        // Record 2 stays queued.
        EagleDownloadStore.enqueue(host.context, "Done", "movie", "1", "mp4", host.files.url("/a.mp4"));
        EagleDownloadStore.enqueue(host.context, "Broken", "episode", "2", "mp4", host.files.url("/b.mp4"));
        EagleDownloadStore.enqueue(host.context, "Waiting", "movie", "3", "mp4", host.files.url("/c.mp4"));
        List<EagleDownloadStore.Record> records = EagleDownloadStore.all(host.context);
        File done = EagleDownloadStore.file(host.context, records.get(0));
        done.getParentFile().mkdirs();
        Files.write(done.toPath(), movie);
        EagleDownloadStore.update(host.context, records.get(0).key, EagleDownloadStore.STATE_COMPLETED, 10, 10, "");
        EagleDownloadStore.update(host.context, records.get(1).key, EagleDownloadStore.STATE_FAILED, 0, -1, "http_404");
        EagleDownloadsActivity screen = Robolectric.buildActivity(EagleDownloadsActivity.class).setup().get();
        List<String> shown = texts(screen);
        // Each row joins title, capitalised type and state with "  •  ".
        assertTrue(shown.contains("Done  •  Movie  •  Completed"));
        assertTrue(shown.contains("Broken  •  Episode  •  Failed"));
        assertTrue(shown.contains("Waiting  •  Movie  •  Queued"));

        // findButton returns the first matching Button in view order, so Play and Delete act on
        // the completed row and Retry on the failed one.
        findButton(screen.getWindow().getDecorView(), "Play").performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(done.getAbsolutePath(), play.getStringExtra("path"));
        findButton(screen.getWindow().getDecorView(), "Retry").performClick();
        // Retry puts the failed record back to queued.
        assertEquals(EagleDownloadStore.STATE_QUEUED, EagleDownloadStore.findByKey(host.context, records.get(1).key).state);
        findButton(screen.getWindow().getDecorView(), "Delete").performClick();
        assertFalse(done.exists());
        assertNull(EagleDownloadStore.findByKey(host.context, records.get(0).key));
        // Cancel removes one of the two queued records, leaving one.
        findButton(screen.getWindow().getDecorView(), "Cancel").performClick();
        assertEquals(1, EagleDownloadStore.all(host.context).size());
        findButton(screen.getWindow().getDecorView(), "Back").performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void offlinePlayerPlaysACompletedFileAndSaysWhenItIsMissing() throws Exception {
        File file = new File(host.context.getFilesDir(), "movie.mp4");
        Files.write(file.toPath(), movie);
        EagleOfflinePlayerActivity player = Robolectric.buildActivity(EagleOfflinePlayerActivity.class,
                new Intent().putExtra("path", file.getAbsolutePath())).setup().get();
        // The VideoView is the first child of the content view's first child, and its path must be
        // the extra passed in.
        VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(file.getAbsolutePath(), shadowOf(video).getVideoPath());
        file.delete();
        // The same intent after the file is deleted must toast and finish instead of playing.
        EagleOfflinePlayerActivity missing = Robolectric.buildActivity(EagleOfflinePlayerActivity.class,
                new Intent().putExtra("path", file.getAbsolutePath())).setup().get();
        assertEquals("The downloaded file is missing", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }

    @Test
    public void storeKeysByAccountRecoversInterruptedAndIgnoresUpdatesAfterRemove() throws Exception {
        // Record keys join account id, type and id with "|", so the same item under acc2 becomes a
        // second record. ".MKV" is stored as "mkv".
        host.prefs().edit().putString("eagle_current_account_id", "acc1").commit();
        EagleDownloadStore.enqueue(host.context, "A", "movie", "5", "mp4", host.files.url("/a.mp4"));
        host.prefs().edit().putString("eagle_current_account_id", "acc2").commit();
        EagleDownloadStore.enqueue(host.context, "A", "movie", "5", ".MKV", host.files.url("/a.mp4"));
        List<EagleDownloadStore.Record> records = EagleDownloadStore.all(host.context);
        assertEquals("acc1|movie|5", records.get(0).key);
        assertEquals("mkv", records.get(1).extension);
        // The record is marked downloading at 500 of 900, but only 123 bytes are on disk.
        // recoverInterrupted puts it back to queued, with current taken from the partial file's
        // length.
        EagleDownloadStore.update(host.context, records.get(0).key, EagleDownloadStore.STATE_DOWNLOADING, 500, 900, "");
        File partial = EagleDownloadStore.partialFile(host.context, records.get(0));
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), new byte[123]);
        EagleDownloadStore.recoverInterrupted(host.context);
        EagleDownloadStore.Record recovered = EagleDownloadStore.findByKey(host.context, "acc1|movie|5");
        assertEquals(EagleDownloadStore.STATE_QUEUED, recovered.state);
        assertEquals(123, recovered.current);
        // Removing with true also deletes the partial file. An update sent afterwards must not
        // bring the record back.
        EagleDownloadStore.remove(host.context, "acc1|movie|5", true);
        EagleDownloadStore.update(host.context, "acc1|movie|5", EagleDownloadStore.STATE_DOWNLOADING, 1, 1, "");
        assertNull(EagleDownloadStore.findByKey(host.context, "acc1|movie|5"));
        assertFalse(partial.exists());
        // namespaced prefixes "ts-" and 32 lowercase hex characters, which differ between the acc1
        // and acc2 keys even for the same file name.
        String name = DownloadNames.namespaced("acc1|movie|5", "A_5.mp4");
        assertTrue(name.matches("ts-[0-9a-f]{32}-A_5\\.mp4"));
        assertFalse(name.equals(DownloadNames.namespaced("acc2|movie|5", "A_5.mp4")));
    }

    /**
     * Same depth-first search as find in CategoryToolsTest, but only Buttons match.
     */
    private static View findButton(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = findButton(((ViewGroup) view).getChildAt(index), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> texts(android.app.Activity activity) {
        List<String> result = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        // Buttons are TextViews too, so they are excluded here to keep captions out of the
        // collected texts.
        if (view instanceof TextView && !(view instanceof Button)) result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), result);
        }
    }
}
