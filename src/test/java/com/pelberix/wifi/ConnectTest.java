package com.pelberix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.View;

import com.pelberix.wifi.ui.activity.MainActivity;
import com.pelberix.wifi.ui.lib.MjpegView;
import com.pelberix.wifi.ui.service.CommunicationService;
import com.jieli.lib.stream.beans.VideoInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.tools.ParseHelper;
import com.pelberix.wifi.util.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Camera;

/** Issue 3: the app connects to the camera over its command channel. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private static final String P = "com.jieli.stream.player_";
    private final Host host = new Host();
    private final List<Intent> heard = new CopyOnWriteArrayList<>();
    private Camera camera;

    @Before
    public void setUp() throws Exception {
        File sd = Files.createTempDirectory("sdcard").toFile();
        Camera.writeSampleRecordings(sd);
        camera = Camera.start(sd);
    }

    @After
    public void tearDown() {
        // Android ends the screens; IndexFragment then frees the phone's live port 2224.
        for (int i = 0; i < 5 && host.current() != null; i++) {
            host.current().finish();
            host.run(100);
        }
        CommandHub.getInstance().closeClient();
        camera.stop();
    }

    /** A receiver of the app's own, registered as the screens register theirs. */
    private void listen(String... suffixes) {
        IntentFilter filter = new IntentFilter();
        for (String s : suffixes) filter.addAction(P + s);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private Intent heard(String suffix) {
        for (Intent i : heard) if ((P + suffix).equals(i.getAction())) return i;
        return null;
    }

    /** The cmds the camera received, in order. */
    private List<String> cmds() {
        List<String> out = new ArrayList<>();
        for (String line : camera.received) out.add(line.split(" ")[1]);
        return out;
    }

    private MainActivity launchOnCameraWifi() throws Exception {
        host.onCameraWifi();
        host.launch().findViewById(R.id.splish_btn).performClick();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 3000));
        return (MainActivity) host.current();
    }

    @Test
    public void connectHandshakesAndBringsUpLiveView() throws Exception {
        listen("device_connection_success");
        MainActivity main = launchOnCameraWifi();
        assertTrue(host.until(() -> heard("device_connection_success") != null, 15000));
        assertNotNull(host.service(CommunicationService.class));

        List<String> cmds = cmds();
        int i598 = cmds.indexOf("0598"), i599 = cmds.indexOf("0599"), i37 = cmds.indexOf("0037"),
                i40 = cmds.indexOf("0040");
        assertTrue(cmds.toString(), 0 <= i598 && i598 < i599 && i599 < i37 && i37 < i40);
        assertTrue(camera.received.contains("0002 0599 0008|ACMECORP"));
        assertTrue(camera.settings.get("0040").matches("\\d{4}( \\d\\d){5}"));

        MjpegView live = main.findViewById(R.id.container1);
        assertTrue(host.until(() -> live.getBitmapData() != null, 10000));
        assertEquals(View.VISIBLE, live.getVisibility());
        assertTrue(host.until(() -> MainApplication.getApplication().getDeviceUUID() != null, 5000));
        assertTrue(MainApplication.getApplication().getDeviceUUID().matches("[0-9a-f-]{36}"));
        assertEquals("0", CommunicationService.getInstance().getDeviceStatus("0037"));
    }

    @Test
    public void recordingsListIsFetchedOrderedOnCameraAndBroadcast() throws Exception {
        listen("responding_video_desc_request");
        launchOnCameraWifi();
        assertTrue(host.until(() -> heard("responding_video_desc_request") != null, 20000));
        assertTrue(camera.received.contains("1 0041 "));

        StringBuilder paths = new StringBuilder();
        List<String> names = new ArrayList<>();
        for (File rec : camera.sd().recordings()) {
            paths.append("/").append(camera.sd().root().toPath().relativize(rec.toPath()).toString().replace('\\', '/'));
            names.add(rec.getName());
        }
        File order = new File(camera.sd().root(), "DCIMA/vf_order.txt");
        assertEquals(paths.toString(), new String(Files.readAllBytes(order.toPath()), "UTF-8"));

        List<VideoInfo> videos = ParseHelper.getInstance().getSortedVideos();
        List<String> got = new ArrayList<>();
        for (VideoInfo v : videos) got.add(0, v.getFileName()); // newest first
        assertEquals(names, got);
        int locked = 0;
        for (VideoInfo v : videos) if (v.getIsLocked()) locked++;
        assertEquals(2, locked);
        assertEquals(60, videos.get(0).getDuration());
    }

    @Test
    public void versionAndDeviceIdAreStored() throws Exception {
        launchOnCameraWifi();
        SharedPreferences sp = PreferencesHelper.getSharedPreferences(host.app);
        assertTrue(host.until(() -> sp.getString("soft_id", null) != null && sp.getString("device_id", null) != null, 15000));
        assertTrue(camera.received.containsAll(List.of("2 0550 0", "2 0551 0")));
        assertTrue(sp.getString("soft_id", null).startsWith("R168-5201N84-"));
        assertTrue(sp.getString("device_id", null).startsWith("DV"));
    }
}
