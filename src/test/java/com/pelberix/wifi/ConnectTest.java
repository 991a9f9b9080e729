/*
 * Checks the app's command channel to the camera: handshake order, live view, the recordings list
 * and its ordering file, stored version ids, rejection when another phone holds the camera, the
 * token-check timeout, frame encoding, release and Wi-Fi rejoin. Most tests run against a Camera
 * started on a temporary folder of sample recordings. Tests needing exact control stop it and play
 * the device end themselves through Peer, which binds the camera's address and port. listen
 * collects the app's broadcasts into heard, and cmds reduces the camera's received frames to their
 * cmd fields.
 */
package com.pelberix.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.pelberix.wifi.ui.activity.MainActivity;
import com.pelberix.wifi.ui.lib.MjpegView;
import com.pelberix.wifi.ui.service.CommunicationService;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.beans.VideoInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.tools.ParseHelper;
import com.jieli.lib.stream.util.ICommon;
import com.pelberix.wifi.util.IAction;
import com.pelberix.wifi.util.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Camera;

/** The app connects to the camera over its command channel. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Rule
    public final Host host = new Host();
    /**
     * A copy-on-write list lets heard and count loop over it while receivers keep appending.
     */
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
        camera.stop();
    }

    /** A receiver of the app's own, registered as the screens register theirs. */
    private void listen(String... suffixes) {
        IntentFilter filter = new IntentFilter();
        // Every action is the app's prefix plus a suffix, so callers pass only suffixes such as
        // "device_connection_success".
        for (String s : suffixes) filter.addAction(IAction.ACTION_PREFIX + s);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private Intent heard(String suffix) {
        // Gives the first matching intent, or null when none has arrived yet; count gives how many
        // did.
        for (Intent i : heard) if ((IAction.ACTION_PREFIX + suffix).equals(i.getAction())) return i;
        return null;
    }

    /** The cmds the camera received, in order. */
    private List<String> cmds() {
        List<String> out = new ArrayList<>();
        // A frame is "ctp cmd params", so index 1 is the cmd: "1 0015 1" gives 0015.
        for (String line : camera.received) out.add(line.split(" ")[1]);
        return out;
    }

    private MainActivity launchOnCameraWifi() throws Exception {
        // The camera's Wi-Fi is set before launch, so the app is on it when MainActivity starts.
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
        // indexOf gives the first occurrence or -1, so the check says 0598 was sent and the first
        // 0598, 0599, 0037 and 0040 came in that order.
        int i598 = cmds.indexOf("0598"), i599 = cmds.indexOf("0599"), i37 = cmds.indexOf("0037"),
                i40 = cmds.indexOf("0040");
        assertTrue(cmds.toString(), 0 <= i598 && i598 < i599 && i599 < i37 && i37 < i40);
        assertTrue(camera.received.contains("0002 0599 0008|ACMECORP"));
        // The value the camera stored for 0040 must be four digits then five spaced two-digit
        // groups, as in "2024 01 02 03 04 05".
        assertTrue(camera.settings.get("0040").matches("\\d{4}( \\d\\d){5}"));

        MjpegView live = main.findViewById(R.id.container1);
        // The live view counts as up once the view holds bitmap data.
        assertTrue(host.until(() -> live.getBitmapData() != null, 10000));
        assertEquals(View.VISIBLE, live.getVisibility());
        assertTrue(host.until(() -> MainApplication.getApplication().getDeviceUUID() != null, 5000));
        // The id must be 36 characters of lowercase hex digits and hyphens.
        assertTrue(MainApplication.getApplication().getDeviceUUID().matches("[0-9a-f-]{36}"));
        assertEquals("0", CommunicationService.getInstance().getDeviceStatus(ICommon.CMD_DEVICE_LANGUAGE));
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
            // Each recording becomes "/" plus its path under the sd root, with backslashes turned
            // to slashes; paths are joined with no separator, as the ordering file holds them.
            paths.append("/").append(camera.sd().root().toPath().relativize(rec.toPath()).toString().replace('\\', '/'));
            names.add(rec.getName());
        }
        File order = new File(camera.sd().root(), "DCIMA/vf_order.txt");
        // vf_order.txt must list the recordings in the same order camera.sd().recordings() gives
        // them.
        assertEquals(paths.toString(), new String(Files.readAllBytes(order.toPath()), "UTF-8"));

        List<VideoInfo> videos = ParseHelper.getInstance().getSortedVideos();
        List<String> got = new ArrayList<>();
        for (VideoInfo v : videos) got.add(0, v.getFileName()); // newest first
        assertEquals(names, got);
        int locked = 0;
        // Exactly two sample recordings are locked, and the first in sorted order has duration 60.
        for (VideoInfo v : videos) if (v.getIsLocked()) locked++;
        assertEquals(2, locked);
        assertEquals(60, videos.get(0).getDuration());
        // other screens may ask for the list again meanwhile: each of their workers ends as well
        assertTrue("the list request's worker threads end", host.until(() -> !listWorkerAlive(), 15000));
    }

    @Test
    public void recordingsListEntryWithoutTimeIsLeftOutAndTheRestOrdered() throws Exception {
        String first = "/DCIMA/20240101120000.MOV", second = "/DCIMA/20240101120100.MOV";
        // Three entries out of order, one without a t field: only the two timed ones may reach
        // vf_order.txt, the earlier t first.
        Files.write(new File(camera.sd().root(), "DCIMA/LIST.TXT").toPath(), ("{\"file_list\":["
                + "{\"f\":\"" + second + "\",\"t\":\"20240101120100\",\"d\":\"60\",\"y\":0},"
                + "{\"f\":\"/DCIMA/NOTIME.MOV\",\"d\":\"60\",\"y\":0},"
                + "{\"f\":\"" + first + "\",\"t\":\"20240101120000\",\"d\":\"60\",\"y\":0}]}").getBytes("UTF-8"));
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        // The callback gets a single answer, which must be true although one entry was dropped.
        ParseHelper.getInstance().requestVideoInfoText(host.app, "DCIMA/LIST.TXT", answers::add);
        assertTrue(host.until(() -> !answers.isEmpty(), 10000));
        assertEquals(List.of(true), answers);
        File order = new File(camera.sd().root(), "DCIMA/vf_order.txt");
        assertEquals(first + second, new String(Files.readAllBytes(order.toPath()), "UTF-8"));
    }

    /** Whether a worker thread of a recordings list request is still alive. */
    private static boolean listWorkerAlive() {
        // Threads are matched by class name, one ending in ParseHelper$FtpUploadThread.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("ParseHelper$FtpUploadThread")) return true;
        }
        return false;
    }

    @Test
    public void versionAndDeviceIdAreStored() throws Exception {
        launchOnCameraWifi();
        SharedPreferences sp = PreferencesHelper.getSharedPreferences(host.app);
        // The wait ends only when the preferences hold both soft_id and device_id.
        assertTrue(host.until(() -> sp.getString("soft_id", null) != null && sp.getString("device_id", null) != null, 15000));
        // Both ids are asked for with ctp 2 and param 0, for cmds 0550 and 0551.
        assertTrue(camera.received.containsAll(List.of("2 0550 0", "2 0551 0")));
        assertTrue(sp.getString("soft_id", null).startsWith("R168-5201N84-"));
        assertTrue(sp.getString("device_id", null).startsWith("DV"));
    }

    @Test
    public void cameraHeldByAnotherPhoneRejectsTheApp() throws Exception {
        listen("reject_connection", "device_connection_success");
        try (Peer other = new Peer(false)) { // another phone already on the camera
            // Peer(false) joins the camera first, and its first frame is 0029 with 0, read before
            // the app launches.
            assertEquals(List.of("1", "0029", "0"), other.read());
            launchOnCameraWifi();
            assertTrue(host.until(() -> heard("reject_connection") != null, 10000));
            // The refusal broadcast carries "-1" under KEY_REJECT_CONNECTION.
            assertEquals("-1", heard("reject_connection").getStringExtra(IAction.KEY_REJECT_CONNECTION));
            // A second of running gives any late frame time to arrive before checking that none
            // came.
            host.run(1000);
            assertEquals(List.of(), camera.received); // no handshake on a refused connection
            assertNull(heard("device_connection_success"));
        }
    }

    @Test
    public void unansweredTokenCheckTimesOutAfterSevenSecondsAndLateAnswerIsIgnored() throws Exception {
        // The camera is stopped so Peer can bind its address and answer each frame by hand.
        camera.stop();
        listen("get_encryption_error", "device_connection_success");
        try (Peer device = new Peer(true)) { // a device that takes the token but never confirms it
            launchOnCameraWifi();
            device.accept();
            // 0029 with 0 is the accepting answer the other phone got from the camera; here it
            // draws the app's 0598 frame.
            device.write("1", "0029", "0");
            assertEquals(List.of("0002", "0598", "0000"), device.read());
            // The clock starts before the 0598 answer, so anything at or past 6.5 s allows some
            // slack against the seven seconds in the test's name.
            long sent = System.currentTimeMillis();
            device.write("0002", "0598", "0");
            // The app answers with 0599, count 8 and the token string, then waits for a 0599
            // reply.
            assertEquals(List.of("0002", "0599", "0008", "ACMECORP"), device.read());
            assertTrue(host.until(() -> heard("get_encryption_error") != null, 10000));
            assertTrue(System.currentTimeMillis() - sent >= 6500);
            // A reply after the error must not bring the connection up or any further frame.
            device.write("0002", "0599", "0"); // too late
            host.run(1500);
            assertNull(heard("device_connection_success"));
            assertFalse(device.arrives(500)); // no 0037 follows
        }
    }

    @Test
    public void framingCarriesEmptySpacedAndCommaParams() throws Exception {
        // The real camera is stopped; the hub itself is wired up here, without the app's service.
        camera.stop();
        try (Peer device = new Peer(true)) {
            CommandHub hub = CommandHub.getInstance();
            List<StateInfo> got = new CopyOnWriteArrayList<>();
            List<Thread> on = new CopyOnWriteArrayList<>();
            hub.setOnDeviceListener(new CommandHub.OnDeviceListener() {
                public void onConnected() {
                }

                public void onError(int errorType) {
                }

                public void onReceive(StateInfo info) {
                    on.add(Thread.currentThread());
                    got.add(info);
                }
            });
            hub.createClient();
            device.accept();
            // Params go through as given: an empty one, a single space and a comma list arrive as
            // three params, with no splitting on spaces or commas.
            device.write("1", "0553", "", " ", "0.50,2.00,25");
            assertTrue(host.until(() -> !got.isEmpty(), 3000));
            assertEquals("0553", got.get(0).getCmdNumber());
            assertArrayEquals(new String[]{"", " ", "0.50,2.00,25"}, got.get(0).getParam());
            // onReceive runs on the main looper's thread.
            assertEquals(Looper.getMainLooper().getThread(), on.get(0));

            // Three frames go out: one empty param, no params at all, and params holding spaces
            // and commas; each must arrive whole and in order.
            hub.sendCommand("2", "0554", "");
            hub.requestStatus("1", "0554");
            hub.sendCommand("1", "0040", "2024 01 02 03 04 05", "a,b, c");
            assertEquals(List.of("2", "0554", ""), device.read());
            assertEquals(List.of("1", "0554"), device.read());
            assertEquals(List.of("1", "0040", "2024 01 02 03 04 05", "a,b, c"), device.read());
        }
    }

    @Test
    public void releaseTwiceTurnsCameraWifiOffOnceAndClosesTheChannel() throws Exception {
        listen("device_connection_success");
        launchOnCameraWifi();
        assertTrue(host.until(() -> heard("device_connection_success") != null, 15000));
        CommunicationService service = host.service(CommunicationService.class);
        // Two releases in a row, as when the task is swiped away and Android then destroys the
        // service.
        service.onTaskRemoved(null); // swiped away: release, then stopSelf ...
        service.onDestroy();         // ... and Android destroys it: release again
        CommandHub.getInstance().requestStatus(ICommon.CTP_ID_DEFAULT, ICommon.CMD_GET_RECORDING_STATUS); // after close: nothing goes out
        host.run(1000);
        List<String> cmds = cmds();
        // 0034 with 1 must arrive exactly once and be the last cmd, so the status request after
        // close never reached the camera.
        assertEquals(1, Collections.frequency(camera.received, "1 0034 1"));
        assertEquals("0034", cmds.get(cmds.size() - 1));
    }

    @Test
    public void leavingAndRejoiningCameraWifiHandshakesAgain() throws Exception {
        listen("device_connection_success", "reject_connection");
        MainActivity main = launchOnCameraWifi();
        assertTrue(host.until(() -> count("device_connection_success") == 1, 15000));
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric reports Wi-Fi as disconnected and the broadcast tells the app, which must be
        // offline within a second.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(1000);
        assertTrue(MainApplication.getApplication().getIsOffLineMode());

        host.onCameraWifi();
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A second success needs a second connection, and 0598 going out twice shows a fresh
        // handshake for the rejoin, with no rejection.
        assertTrue(host.until(() -> count("device_connection_success") == 2, 15000));
        assertEquals(2, Collections.frequency(cmds(), "0598"));
        assertEquals(0, count("reject_connection"));
        MjpegView live = main.findViewById(R.id.container1);
        assertTrue(host.until(() -> live.getBitmapData() != null, 10000));
    }

    private int count(String suffix) {
        int n = 0;
        // Counts every matching intent, unlike heard, which stops at the first.
        for (Intent i : heard) if ((IAction.ACTION_PREFIX + suffix).equals(i.getAction())) n++;
        return n;
    }

    /** The device end of a command channel, speaking the frame on its own socket; waits run the host. */
    private final class Peer implements AutoCloseable {
        /**
         * Null for the other-phone Peer, which only connects as a client.
         */
        private final ServerSocket server;
        private Socket socket;
        private DataInputStream in;
        private DataOutputStream out;

        /** Another phone on the camera, when server is null; else the device awaiting the app. */
        Peer(boolean device) throws Exception {
            if (device) {
                server = new ServerSocket();
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(ICommon.AP_MODE_DEVICE_IP, ICommon.AP_MODE_DEVICE_PORT));
                // The 20 ms accept timeout makes accept return often, so accept can run the host
                // between tries.
                server.setSoTimeout(20);
            } else {
                server = null;
                open(new Socket(ICommon.AP_MODE_DEVICE_IP, ICommon.AP_MODE_DEVICE_PORT));
            }
        }

        void accept() throws Exception {
            // Tries for up to 10 s; each timed-out accept runs the host for 20 ms so the app can
            // connect, and the first accepted socket ends the loop.
            long end = System.currentTimeMillis() + 10000;
            while (socket == null && System.currentTimeMillis() < end) {
                try {
                    open(server.accept());
                } catch (SocketTimeoutException e) {
                    host.step(20);
                }
            }
            assertNotNull("the app did not connect", socket);
        }

        private void open(Socket s) throws Exception {
            socket = s;
            // Each read blocks at most 5 s before failing with SocketTimeoutException.
            socket.setSoTimeout(5000);
            in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
        }

        /** The next frame, as [ctp, cmd, params...]. */
        List<String> read() throws Exception {
            // Runs the host until a byte is available, failing after 10 s.
            assertTrue("no frame", arrives(10000));
            List<String> f = new ArrayList<>(List.of(in.readUTF(), in.readUTF()));
            // The count is read as an unsigned 16-bit value, the same field write puts out with
            // writeShort.
            for (int n = in.readUnsignedShort(); n > 0; n--) f.add(in.readUTF());
            return f;
        }

        /** Whether a byte arrives within ms while the host runs. */
        boolean arrives(long ms) throws Exception {
            return host.until(() -> {
                try {
                    return in.available() > 0;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, ms);
        }

        void write(String... frame) throws Exception {
            out.writeUTF(frame[0]);
            out.writeUTF(frame[1]);
            // A frame is ctp and cmd as length-prefixed UTF strings, then a 16-bit param count,
            // then each param: ("1", "0029", "0") has count 1.
            out.writeShort(frame.length - 2);
            for (int i = 2; i < frame.length; i++) out.writeUTF(frame[i]);
            out.flush();
        }

        @Override
        public void close() throws Exception {
            // socket stays null when accept never succeeded, and server is null for the
            // other-phone Peer.
            if (socket != null) socket.close();
            if (server != null) server.close();
        }
    }
}
