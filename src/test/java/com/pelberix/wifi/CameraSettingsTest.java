package com.pelberix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jieli.lib.stream.tools.CommandHub;
import com.pelberix.wifi.ui.activity.MainActivity;
import com.pelberix.wifi.ui.activity.SettingActivity;
import com.pelberix.wifi.ui.service.CommunicationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import standin.Camera;

/** Issue 7 (SettingActivity): the camera's settings screen against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    private final Host host = new Host();
    private Camera camera;

    @Before
    public void startCamera() throws Exception {
        File sd = Files.createTempDirectory("sdcard").toFile();
        Camera.writeSampleRecordings(sd);
        camera = Camera.start(sd);
    }

    @After
    public void stopCamera() {
        camera.stop();
        CommandHub.getInstance().closeClient(); // the app's process ends with the test
    }

    /** Launches the app on the camera's Wi-Fi, waits for the link, opens the settings from MainActivity. */
    private SettingActivity openSettings() throws Exception {
        host.onCameraWifi().launch().findViewById(R.id.splish_btn).performClick();
        assertTrue(host.until(() -> host.current() instanceof MainActivity
                && CommunicationService.getInstance().getDeviceStatus("0027") != null, 20000));
        host.current().findViewById(R.id.main_btn_setting).performClick();
        assertTrue(host.until(() -> host.current() instanceof SettingActivity, 2000));
        return (SettingActivity) host.current();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int image(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean sent(String frame) {
        return camera.received.contains(frame);
    }

    /** Taps a row, then the item in the pick-list it opens; waits until the camera holds value. */
    private void pick(Activity a, int row, int item, String cmd, String value) {
        a.findViewById(row).performClick();
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(item).performClick();
        assertTrue(cmd, host.until(() -> value.equals(camera.settings.get(cmd)) && !popup.isShowing(), 3000));
    }

    @Test
    public void settingsShowWhatTheCameraHoldsAndChangesReachIt() throws Exception {
        Map<String, String> s = camera.settings;
        s.putAll(Map.of("2002", "3", "3001", "2", "3002", "3", "1003", "4", "2009", "1", "3008", "1"));
        s.putAll(Map.of("3000", "5", "3006", "2", "2000", "1", "3101", "0", "2008", "0", "3100", "0", "3010", "1"));
        SettingActivity a = openSettings();
        // all thirteen are asked for; recording is stopped once they are in
        assertTrue(host.until(() -> sent("1 0015 1"), 15000));
        for (String cmd : new String[]{"2000", "2008", "3101", "2002", "2009", "3010", "3100", "3001", "3002",
                "3008", "3000", "3006", "1003"}) {
            assertTrue(cmd, sent("1 " + cmd + " "));
        }
        assertEquals("3分钟", text(a, R.id.setting_tv_loop_recording_time));
        assertEquals("20秒", text(a, R.id.setting_tv_close));
        assertEquals("2分钟", text(a, R.id.setting_tv_screensave));
        assertEquals("荧光灯", text(a, R.id.setting_tv_white));
        assertEquals("高", text(a, R.id.setting_tv_normall));
        assertEquals("60Hz", text(a, R.id.setting_tv_hz));
        assertEquals("2", text(a, R.id.setting_tv_exposure));
        assertEquals("English", text(a, R.id.setting_tv_language));
        assertEquals(a.getColor(R.color.text_white), ((TextView) a.findViewById(R.id.setting_tv_vga2)).getCurrentTextColor());
        assertEquals(R.mipmap.switch_off, image(a, R.id.setting_im_sound));
        assertEquals(R.mipmap.switch_off, image(a, R.id.setting_im_shock));
        assertEquals(R.mipmap.switch_off, image(a, R.id.setting_im_beep));
        assertEquals(R.mipmap.switch_on, image(a, R.id.setting_im_play_detect));

        pick(a, R.id.setting_rl_loop_time, R.id.dialog_expouse__2, "2002", "1");
        pick(a, R.id.setting_rl_exposure, R.id.dialog_expouse__3, "3000", "0");
        pick(a, R.id.setting_rl_white, R.id.dialog_expouse__1, "1003", "2");
        pick(a, R.id.setting_rl_language, R.id.dialog_expouse_1, "3006", "4");
        pick(a, R.id.setting_rl_close, R.id.dialog_expouse__3, "3001", "0");
        pick(a, R.id.setting_rl_screensave, R.id.dialog_expouse__2, "3002", "1");
        pick(a, R.id.setting_rl_normall, R.id.dialog_expouse_0, "2009", "3");
        pick(a, R.id.setting_rl_hz, R.id.dialog_expouse__3, "3008", "0");
        a.findViewById(R.id.setting_ll_720).performClick();
        for (int id : new int[]{R.id.setting_im_sound, R.id.setting_im_shock, R.id.setting_im_beep, R.id.setting_im_play_detect}) {
            a.findViewById(id).performClick();
        }
        assertTrue(host.until(() -> "0".equals(s.get("2000")) && "1".equals(s.get("3101")) && "1".equals(s.get("2008"))
                && "1".equals(s.get("3100")) && "0".equals(s.get("3010")), 3000));
        host.run(500); // the camera's reports of the new values reach the screen
        assertEquals("1分钟", text(a, R.id.setting_tv_loop_recording_time));
        assertEquals("-3", text(a, R.id.setting_tv_exposure));
        assertEquals("阴天", text(a, R.id.setting_tv_white));
        assertEquals("日本语", text(a, R.id.setting_tv_language));
        assertEquals("关", text(a, R.id.setting_tv_close));
        assertEquals("30秒", text(a, R.id.setting_tv_screensave));
        assertEquals("低", text(a, R.id.setting_tv_normall));
        assertEquals("50Hz", text(a, R.id.setting_tv_hz));
        assertEquals(a.getColor(R.color.text_white), ((TextView) a.findViewById(R.id.setting_tv_7202)).getCurrentTextColor());
        assertEquals(R.mipmap.switch_on, image(a, R.id.setting_im_sound));
        assertEquals(R.mipmap.switch_on, image(a, R.id.setting_im_shock));
        assertEquals(R.mipmap.switch_on, image(a, R.id.setting_im_beep));
        assertEquals(R.mipmap.switch_off, image(a, R.id.setting_im_play_detect));

        // leaving the screen restarts the recording it stopped
        a.findViewById(R.id.left_imageview).performClick();
        assertTrue(host.until(() -> host.current() instanceof MainActivity && sent("1 0014 1"), 3000));
    }
}
