package com.pelberix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberix.wifi.ui.activity.MainActivity;
import com.pelberix.wifi.ui.lib.MjpegView;
import com.pelberix.wifi.ui.view.TLView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import standin.Camera;
import standin.SdCard;

/** Issue 5: the camera's recordings: SOS list, timeline playback, download to the phone. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final int[] LIVE = {40, 52, 70};
    private static final int[] RECORDING = {24, 64, 40};
    private final Host host = new Host();
    private Camera camera;
    private MainActivity main;
    private ListView sos;

    @Before
    public void connect() throws Exception {
        File sd = Files.createTempDirectory("sd").toFile();
        Camera.writeSampleRecordings(sd);
        camera = Camera.start(sd);
        host.onCameraWifi().launch().findViewById(R.id.splish_btn).performClick();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 3000));
        main = (MainActivity) host.current();
        sos = main.findViewById(R.id.index_lv_sos);
        assertTrue(host.until(() -> sos.isShown() && sos.getAdapter().getCount() == 2 && live(), 20000));
    }

    @After
    public void stop() {
        camera.stop();
    }

    @Test
    public void sosListPlaysATappedRecordingFromItsStart() throws Exception {
        assertTrue(camera.received.contains("1 0041 "));
        File rec = lockedShownIn(row(0));
        sos.performItemClick(row(0), 0, 0);
        assertTrue(host.until(() -> shows(RECORDING) && !timeline().getLock(), 8000)); // its first picture
        int browse = camera.received.indexOf("1 0031 1");
        assertTrue(browse > 0);

        main.findViewById(R.id.index_im_play_rl).performClick();
        assertTrue(host.until(() -> lastOf("0043") != null, 3000));
        assertTrue(lastOf("0043").startsWith("1 0043 /DCIMA/SOS/" + rec.getName() + "|0|0|"));
        assertTrue(camera.received.indexOf(lastOf("0043")) > browse);
        long start = SdCard.startMs(rec);
        assertTrue(host.until(() -> timeline().getCurrentTime() > start, 5000));
        assertTrue(timeline().getCurrentTime() < start + 10000);
        assertTrue(framesFlow());
    }

    private TLView timeline() {
        return main.findViewById(R.id.huifang_play);
    }

    /** The locked recording on the camera whose time the SOS row shows. */
    private File lockedShownIn(View row) {
        String time = ((TextView) row.findViewById(R.id.item_sos_tv_time)).getText().toString().replace(":", "");
        for (File f : new File(camera.sd().root(), "DCIMA/SOS").listFiles()) {
            if (f.getName().substring(8, 14).equals(time)) return f;
        }
        throw new AssertionError("no locked recording at " + time);
    }

    private String lastOf(String cmd) {
        String last = null;
        for (String r : camera.received) if (r.split(" ")[1].equals(cmd)) last = r;
        return last;
    }

    /** New recording frames keep coming to the picture. */
    private boolean framesFlow() {
        MjpegView view = main.findViewById(R.id.container1);
        byte[] first = view.getBitmapData();
        return host.until(() -> view.getBitmapData() != first && shows(RECORDING), 3000);
    }

    /** The SOS list's row at position, as the list shows it. */
    private View row(int position) {
        return sos.getAdapter().getView(position, null, sos);
    }

    private boolean live() {
        return shows(LIVE);
    }

    /** The picture on show has the given background (live frames are blue-grey, recordings green). */
    private boolean shows(int[] c) {
        int r = c[0], g = c[1], b = c[2];
        byte[] jpeg = ((MjpegView) main.findViewById(R.id.container1)).getBitmapData();
        if (jpeg == null) return false;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            int rgb = image.getRGB(4, 4);
            return Math.abs((rgb >> 16 & 255) - r) < 12 && Math.abs((rgb >> 8 & 255) - g) < 12
                    && Math.abs((rgb & 255) - b) < 12;
        } catch (Exception e) {
            return false;
        }
    }
}
