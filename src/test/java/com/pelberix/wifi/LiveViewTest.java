/*
 * Drives the app's live camera screen end to end under Robolectric. Each test starts a Camera on a
 * fresh temporary directory, launches the app through Host on the camera's Wi-Fi, and steps Host
 * in real time until a condition holds. connect() is the shared way in: it passes the splash,
 * waits for MainActivity, and waits for the MjpegView to hold frame bytes. The checks then read
 * what the camera received, files in external storage, view layout, and Robolectric's canvas and
 * audio shadows. The last test drives AVPlayer directly over loopback UDP, without the app's
 * screens.
 */
package com.pelberix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.AVPlayerException;
import com.jieli.lib.stream.util.ICommon;
import com.pelberix.wifi.ui.activity.MainActivity;
import com.pelberix.wifi.ui.activity.PhotoActivity;
import com.pelberix.wifi.ui.lib.MjpegView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.io.File;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Camera;

/** The live view (native receiver, MjpegView), snapshots, PhotoActivity, full screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    @Rule
    public final Host host = new Host();
    /**
     * New for each test; its received list is where the tests look for the exact entries the app
     * sent.
     */
    private Camera camera;
    /**
     * main and view are set by connect() and stay null in the one test that never calls it.
     */
    private MainActivity main;
    private MjpegView view;

    @Before
    public void startCamera() throws Exception {
        // Each test gets its own temporary directory, which is passed to the camera when it
        // starts.
        camera = Camera.start(Files.createTempDirectory("sdcard").toFile());
    }

    @After
    public void stopAll() {
        camera.stop();
    }

    /** Launches the app on the camera's Wi-Fi and waits for the first live frame. */
    private void connect() throws Exception {
        // onCameraWifi makes the connectivity and Wi-Fi shadows report a connected network before
        // the launcher activity is built, so the app sees it from its first check.
        Activity splash = host.onCameraWifi().launch();
        // The splash button only asks for MainActivity by intent, and Host builds it in a later
        // step, hence the wait below.
        splash.findViewById(R.id.splish_btn).performClick();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 3000));
        main = (MainActivity) host.current();
        view = main.findViewById(R.id.container1);
        // until() steps Host every 20 ms for up to 20 s of real time; getBitmapData stays null
        // until a frame has arrived.
        assertTrue("no live frame", host.until(() -> view.getBitmapData() != null, 20000));
    }

    @Test
    public void livePreviewDrawsFramesTicksTheClockAndPlaysSound() throws Exception {
        // Counts the bytes written to any AudioTrack while the listener is registered.
        AtomicInteger audio = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener sound = (track, data, format) -> audio.addAndGet(data.length);
        // The listener list is static in ShadowAudioTrack, so the finally block removes it to keep
        // it from counting in later tests.
        ShadowAudioTrack.addAudioDataListener(sound);
        try {
            connect();
            byte[] first = view.getBitmapData();
            // != compares identity, so this passes once getBitmapData returns a different array,
            // whatever its bytes.
            assertTrue("frames keep coming", host.until(() -> view.getBitmapData() != first, 3000));
            // An offscreen bitmap the size of the laid-out view; Robolectric's canvas shadow
            // records drawing as text rather than pixels.
            Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
            view.draw(canvas);
            // the 640x360 frame is drawn over the whole view
            String drawn = shadowOf(canvas).getDescription();
            // The view's size is cast to float because the shadow prints it that way, e.g. a
            // height of 360 appears as "360.0".
            assertTrue(drawn, drawn.contains("height=" + (float) view.getHeight() + " and width=" + (float) view.getWidth()
                    + " taken from Rect(0, 0 - 640, 360)"));

            TextView clock = main.findViewById(R.id.index_tv_time);
            assertTrue(clock.isShown());
            String shown = clock.getText().toString();
            // The text must end with a pipe and then HH:mm:ss; anything before the pipe is left
            // open.
            assertTrue(shown, shown.matches(".*\\|\\d\\d:\\d\\d:\\d\\d"));
            // Any change of the text within 2.5 s counts as a tick.
            assertTrue("clock ticks", host.until(() -> !clock.getText().toString().equals(shown), 2500));
            // The total is in bytes, not write calls: at least 4800 bytes must reach AudioTrack
            // within 3 s.
            assertTrue("sound plays", host.until(() -> audio.get() >= 3 * 1600, 3000));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(sound);
        }
    }

    @Test
    public void leavingClosesTheStreamAndFreesTheReceiver() throws Exception {
        connect();
        // The entry must be absent while the screen is open, so its appearance later follows from
        // leaving.
        assertFalse(camera.received.contains("1 0051 1"));
        main.finish();
        // One step lets Host find MainActivity finishing and take it through pause, stop and
        // destroy.
        host.step(20);
        assertTrue(host.until(() -> camera.received.contains("1 0051 1"), 3000));
        // The bind succeeds only if the app's receiver has closed its socket; try-with-resources
        // closes this probe again, so later tests can still bind the port.
        try (DatagramSocket port = new DatagramSocket(ICommon.AP_RT_STREAM_PORT)) {
            assertEquals(ICommon.AP_RT_STREAM_PORT, port.getLocalPort());
        } catch (BindException e) {
            fail("the live receiver still holds UDP 2224");
        }
    }

    @Test
    public void anotherScreenPausesTheStreamAndComingBackResumesIt() throws Exception {
        connect();
        // The settings screen is only requested here; Host builds it in the next step, and that is
        // when it pauses and stops MainActivity.
        main.findViewById(R.id.main_btn_setting).performClick();
        host.step(20);
        // Covering the screen makes the camera log the same entry as leaving it.
        assertTrue(host.until(() -> camera.received.contains("1 0051 1"), 3000));
        // Counts entries equal to "1 0050 ", trailing space included, up to now; only one logged
        // after this count shows that the stream was opened again.
        long opens = camera.received.stream().filter("1 0050 "::equals).count();
        // Host destroys the finishing settings screen, then restarts and resumes MainActivity
        // because that one is not finishing.
        host.current().finish();
        host.step(20);
        assertEquals(main, host.current());
        assertTrue(host.until(() -> camera.received.stream().filter("1 0050 "::equals).count() > opens, 3000));
        byte[] before = view.getBitmapData();
        // Compared by array identity, as in the first test.
        assertTrue("live again", host.until(() -> view.getBitmapData() != before, 3000));
    }

    @Test
    public void snapshotSavesTheNextFrameAndOpensItInPhotoActivity() throws Exception {
        // The snapshot folder under external storage; an older photo is placed first, so the new
        // file has to be told apart from files already there.
        File photos = new File(Environment.getExternalStorageDirectory(), "chainway/168cardev/photo");
        photos.mkdirs();
        // Its name matches the JPG_ pattern, so the filter below has to exclude it by name.
        File older = new File(photos, "JPG_20240101120000.JPG");
        Files.write(older.toPath(), new byte[]{1, 2, 3});
        connect();

        main.findViewById(R.id.index_im_photo).performClick();
        View banner = main.findViewById(R.id.index_rl_pho_sucess);
        assertTrue("banner", host.until(banner::isShown, 3000));
        host.run(500); // more frames arrive; only the next one was taken
        // Keeps names of the form JPG_ plus 14 digits, except the older file; exactly one match
        // shows that a single frame was saved despite the extra 500 ms.
        File[] saved = photos.listFiles((d, n) -> n.matches("JPG_\\d{14}\\.JPG") && !n.equals(older.getName()));
        assertEquals(1, saved.length);
        Bitmap photo = BitmapFactory.decodeFile(saved[0].getPath());
        // The decoded size equals the stream's 640x360 frame, so a whole frame was saved.
        assertEquals(640, photo.getWidth());
        assertEquals(360, photo.getHeight());
        // The banner's preview must have an image set.
        assertNotNull(((ImageView) main.findViewById(R.id.index_im_pho_sucess)).getDrawable());

        // The banner button asks for PhotoActivity; Host builds it on a later step.
        main.findViewById(R.id.index_btn_pho_sucess).performClick();
        assertTrue(host.until(() -> host.current() instanceof PhotoActivity, 2000));
        Activity shown = host.current();
        // PhotoActivity shows the saved file's name and decodes the same 640-wide picture.
        assertEquals(saved[0].getName(), ((TextView) shown.findViewById(R.id.photo_tv_name)).getText().toString());
        BitmapDrawable image = (BitmapDrawable) ((ImageView) shown.findViewById(R.id.photo_iv_show)).getDrawable();
        assertEquals(640, image.getBitmap().getWidth());
    }

    @Test
    public void fullScreenTurnsToLandscapeAndBack() throws Exception {
        connect();
        View title = main.findViewById(R.id.main_rl_title);
        View box = main.findViewById(R.id.index_rl_win_background);
        View timeline = main.findViewById(R.id.huifang_play);
        View sosList = main.findViewById(R.id.index_rl_bottom);
        // Portrait measures are taken before the turn, so they can be compared after turning back.
        int portraitWidth = box.getWidth();
        int timelineTop = timeline.getTop();
        int sosHeight = sosList.getHeight();

        // The button only requests landscape; Robolectric does not rotate by itself, so turn()
        // plays the system's part.
        main.findViewById(R.id.index_im_full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        turn("+land");
        assertEquals(View.GONE, title.getVisibility());
        assertEquals(View.GONE, sosList.getVisibility());
        // In landscape the picture is wider than the portrait box, fills the box's width, and the
        // timeline begins right at its bottom.
        assertTrue(view.getWidth() > portraitWidth);
        assertEquals(box.getWidth(), view.getWidth());
        assertEquals(view.getBottom(), timeline.getTop());

        main.findViewById(R.id.index_im_full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        turn("+port");
        assertEquals(View.VISIBLE, title.getVisibility());
        // After the turn back, the width, the bottom edge, the timeline's top and the SOS list's
        // height must all match the portrait values taken before.
        assertEquals(portraitWidth, view.getWidth());
        assertEquals(box.getBottom(), view.getBottom());
        assertEquals("the picture asks for the portrait box again", ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        assertEquals("the timeline is back under the picture", timelineTop, timeline.getTop());
        assertEquals("the SOS list has its room again", sosHeight, sosList.getHeight());
    }

    /** What Android does for MainActivity (configChanges="orientation|screenSize") when it turns. */
    private void turn(String qualifiers) {
        // A leading "+" adds to the current qualifiers, e.g. "+land" turns only the orientation.
        RuntimeEnvironment.setQualifiers(qualifiers);
        // MainActivity handles orientation itself, so it is told of the change rather than being
        // recreated.
        main.onConfigurationChanged(main.getResources().getConfiguration());
        ((ShadowViewRootImpl) Shadow.extract(main.getWindow().getDecorView().getViewRootImpl())).callDispatchResized();
        // callDispatchResized above makes the window lay out at the new size; 200 ms of steps then
        // run the new layout and any work the app posted.
        host.run(200);
    }

    @Test
    public void receiverHandsEachPacketTypeToItsListenerUntilDestroyed() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port; the probe is closed again so the player can bind
        // that port.
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        // Listener calls come from the receive thread, so the records go into a list that is safe
        // to write from another thread.
        List<String> got = new CopyOnWriteArrayList<>();
        AVPlayer player = new AVPlayer();
        // createSocket returns whether the bind succeeded, as the second player's false below
        // shows; only the port changes between calls here.
        assertTrue(player.createSocket(2, -1, "", port));
        player.setOnRTStreamListener(new OnRTStreamListener() {
            @Override
            public void onAudio(byte[] data) {
                // The thread name is recorded too, so the expected list pins audio to the
                // av_stream-receive thread.
                got.add("audio " + data.length + " " + Thread.currentThread().getName());
            }

            @Override
            public void onVideo(byte[] data, int type) {
                // Each record holds the type, the payload length and the first payload byte, so
                // the expected list shows how each packet was split.
                got.add("video" + type + " " + data.length + " " + data[0]);
            }

            @Override
            public void onPhoto(byte[] data) {
                got.add("photo " + data.length + " " + data[0]);
            }
        });
        // Receiving runs on another thread, so deliveries are awaited with host.until below.
        player.startListening();

        AVPlayer second = new AVPlayer();
        // A second bind to the same port fails while the first player holds it.
        assertFalse("the port is taken", second.createSocket(2, -1, "", port));
        try {
            // Without a socket, startListening throws AVPlayerException; reaching fail() would
            // mean it did not.
            second.startListening();
            fail("a player without a socket listens");
        } catch (AVPlayerException expected) {
            // as AVPlayer declares
        }

        try (DatagramSocket camera = new DatagramSocket()) {
            InetAddress here = InetAddress.getLoopbackAddress();
            // The first byte picks the listener and the rest is the payload: {1, 0, 0, 0, 0}
            // reaches onAudio with 4 bytes, {2, 7, 8} reaches onVideo as type 2 with 2 bytes
            // starting with 7, and {9, 9} reaches no listener, as the list of four expected below
            // shows.
            for (byte[] d : new byte[][]{{1, 0, 0, 0, 0}, {2, 7, 8}, {3, 9}, {5, 6}, {9, 9}}) {
                camera.send(new DatagramPacket(d, d.length, here, port));
            }
            assertTrue(host.until(() -> got.size() >= 4, 2000));
            // The extra 100 ms lets a fifth delivery, if there were one, show up in the exact
            // comparison.
            host.run(100);
            assertEquals(List.of("audio 4 av_stream-receive", "video2 2 7", "photo 1 9", "video5 1 6"), got);

            // After destroy, a further packet must reach no listener and the port must become
            // bindable again.
            player.destroy();
            camera.send(new DatagramPacket(new byte[]{2, 1}, 2, here, port));
            host.run(200);
            assertEquals(4, got.size());
            // The second player, refused earlier, now binds the port and is destroyed again so the
            // port is free.
            assertTrue("the port is free again", second.createSocket(2, -1, "", port));
            second.destroy();
        }
    }
}
