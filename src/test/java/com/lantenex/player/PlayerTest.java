/*
 * Plays locally served content through PlayerActivity and checks ManualPip's picture-in-picture
 * handling, the traffic label, and how playback errors reach the screen. Before each test the
 * FileServer gets a transport stream, a two-segment HLS playlist and an HTML page, and the package
 * manager reports picture-in-picture and touchscreen support. play builds the activity with a url
 * extra, gives it focus and marks its window visible by reflection. view finds a view by resource
 * name, and CategoryButton clicks a home-screen button by its label.
 */
package com.lantenex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.lantenex.player.activities.ChangePlaylistActivity;
import com.lantenex.player.activities.PlayerActivity;
import com.lantenex.player.activities.PlayerView;
import com.veldarex.player.pip.ManualPip;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.FileServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public final Host host = new Host();

    @Before
    public void start() throws Exception {
        // The live test expects "BR 2.00 Mbps" from this 2_000_000 stream, and the HLS test
        // expects "≈ 4.00 Mbps" from the 4_000_000 segments.
        host.files.files.put("/live/101.ts", FileServer.transportStream(2_000_000, 3));
        // The playlist is served under a path with no .m3u8 extension, so the URL alone does not
        // reveal it as HLS.
        host.files.files.put("/stream/hls", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.ts\n"
                + "#EXTINF:2.0,\nseg1.ts\n#EXT-X-ENDLIST\n").getBytes());
        host.files.files.put("/stream/seg0.ts", FileServer.transportStream(4_000_000, 2));
        host.files.files.put("/stream/seg1.ts", FileServer.transportStream(4_000_000, 2));
        // Text that is neither a media container nor a playlist, used to reach the error path.
        host.files.files.put("/stream/text", "<html>not a stream</html>".getBytes());
        shadowOf(host.context.getPackageManager()).setSystemFeature("android.software.picture_in_picture", true);
        shadowOf(host.context.getPackageManager()).setSystemFeature("android.hardware.touchscreen", true);
    }

    private ActivityController<PlayerActivity> play(String url) {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("url", url)).setup();
        controller.windowFocusChanged(true);
        // Robolectric's window manager never marks the app's window visible; do what it would.
        try {
            Object root = controller.get().getWindow().getDecorView().getViewRootImpl();
            // dispatchAppVisibility is looked up by name on the ViewRootImpl and invoked with
            // true.
            root.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(root, true);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
        return controller;
    }

    private static View view(PlayerActivity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private String liveUrl() {
        // Path segments carry alice's panel credentials, followed by channel 101.
        return host.panel.url() + "/live/alice/alice-pass/101";
    }

    @Test
    public void pipButtonMovesThePlayerIntoPictureInPictureAndBack() {
        PlayerActivity activity = play(liveUrl()).get();
        Host.waitFor(() -> activity.player.getPlaybackState() == Player.STATE_READY);
        View button = view(activity, "btn_pip");
        assertEquals(View.VISIBLE, button.getVisibility());
        View surface = view(activity, "ly_surface");
        // The surface's original parent is kept so the test can check that leaving PiP puts the
        // surface back.
        Object parent = surface.getParent();
        button.performClick();
        assertTrue(activity.isInPictureInPictureMode());
        assertEquals(View.GONE, view(activity, "ly_control").getVisibility());
        assertEquals(View.GONE, view(activity, "txt_channel").getVisibility());
        // In PiP the surface is moved directly under the content view, the controls and channel
        // label are hidden, and the player controller is turned off.
        assertEquals(activity.findViewById(android.R.id.content), surface.getParent());
        assertFalse(((PlayerView) view(activity, "player_view")).getUseController());
        // An always-true condition only idles the main looper, which lets the posted home launch
        // run.
        Host.waitFor(() -> true);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Leaving PiP is simulated by calling the callback directly, and everything changed on
        // entry is expected to be restored.
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(parent, surface.getParent());
        assertEquals(View.VISIBLE, view(activity, "ly_control").getVisibility());
        assertEquals(View.VISIBLE, view(activity, "txt_channel").getVisibility());
        assertTrue(((PlayerView) view(activity, "player_view")).getUseController());
    }

    @Test
    public void onTvThePipButtonIsHidden() {
        host.prefs().edit().putString("device_type", "tv").commit();
        PlayerActivity activity = play(liveUrl()).get();
        assertEquals(View.GONE, view(activity, "btn_pip").getVisibility());
        // On a TV device type, request refuses and returns false.
        assertFalse(ManualPip.request(activity));
        host.prefs().edit().putString("device_type", "mobile").commit();
        shadowOf(host.context.getPackageManager()).setSystemFeature("android.hardware.touchscreen", false);
        // A mobile device type is supported even without the touchscreen feature, while an empty
        // device type is not.
        assertTrue(ManualPip.supported(activity));
        host.prefs().edit().putString("device_type", "").commit();
        assertFalse(ManualPip.supported(activity));
    }

    @Test
    public void reopeningWhileInPipRelaunchesAtTheSavedPositionAndClosesTheResumePrompt() {
        // The home screen is loaded first, so its Player button exists.
        ChangePlaylistActivity home = host.home("alice", "alice-pass");
        PlayerActivity pip = play(liveUrl()).get();
        Host.waitFor(() -> pip.player.getPlaybackState() == Player.STATE_READY);
        pip.player.seekTo(42_000L);
        view(pip, "btn_pip").performClick();
        // Pressing Player while in PiP is expected to finish the PiP activity and start a new
        // PlayerActivity carrying eagle_pip_position.
        CategoryButton.click(home, "Player");
        Intent relaunch = shadowOf(home).getNextStartedActivity();
        assertTrue(pip.isFinishing());
        assertEquals(PlayerActivity.class.getName(), relaunch.getComponent().getClassName());
        long saved = relaunch.getLongExtra("eagle_pip_position", -1L);
        // Checked with >= because playback may have moved past the 42 s seek before the position
        // was saved.
        assertTrue(saved >= 42_000L);
        PlayerActivity reopened = Robolectric.buildActivity(PlayerActivity.class, relaunch).setup().get();
        assertEquals(saved, reopened.player.getCurrentPosition());
        // The reopened player starts at the saved position, the resume prompt's btn_ok is hidden,
        // and play-when-ready is kept on.
        Host.waitFor(() -> view(reopened, "btn_ok").getVisibility() == View.GONE);
        assertTrue(reopened.player.getPlayWhenReady());
    }

    @Test
    public void liveBitrateLabelShowsTheTransportRate() {
        PlayerActivity activity = play(liveUrl()).get();
        TextView label = (TextView) view(activity, "txt_traffic");
        // Expected label format: LIVE, the resolution and the bitrate to two decimals, joined by
        // two spaces, a bar and two spaces.
        Host.waitFor(() -> label.getText().toString().equals("LIVE  |  1080p  |  BR 2.00 Mbps"));
    }

    @Test
    public void hlsServedAsAPlainFileIsReloadedAsHlsWithAnEstimatedLabel() {
        PlayerActivity activity = play(host.files.url("/stream/hls")).get();
        Host.waitFor(() -> activity.player.getPlaybackState() == Player.STATE_READY);
        // Served as a plain file, the item is expected to be switched to the HLS MIME type, keep
        // playing with no shown error, and label its rate as estimated with ≈.
        assertEquals(MimeTypes.APPLICATION_M3U8, activity.player.getCurrentMediaItem().localConfiguration.mimeType);
        assertTrue(activity.player.getPlayWhenReady());
        assertNull(activity.shownError);
        TextView label = (TextView) view(activity, "txt_traffic");
        Host.waitFor(() -> label.getText().toString().endsWith("BR ≈ 4.00 Mbps"));
    }

    @Test
    public void contentThatIsNotHlsReachesTheScreensErrorHandling() {
        PlayerActivity activity = play(host.files.url("/stream/text")).get();
        Host.waitFor(() -> activity.shownError != null);
        // The unsupported-container parse error is expected in shownError, the field the screen's
        // error handling sets.
        assertEquals(PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED, activity.shownError.errorCode);
    }

    /** Clicks a button of the home screen by its label. */
    static final class CategoryButton {
        /**
         * Casts each child of ly_buttons to TextView and clicks every one whose text equals the
         * label.
         */
        static void click(ChangePlaylistActivity home, String label) {
            android.view.ViewGroup buttons = home.findViewById(home.getResources().getIdentifier("ly_buttons", "id", home.getPackageName()));
            for (int index = 0; index < buttons.getChildCount(); index++) {
                TextView button = (TextView) buttons.getChildAt(index);
                if (label.contentEquals(button.getText())) button.performClick();
            }
        }
    }
}
