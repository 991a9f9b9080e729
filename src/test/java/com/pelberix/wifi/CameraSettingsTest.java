/*
 * Drives the camera settings screen end to end. Each test starts a Camera on a new temporary
 * folder of sample recordings, launches the app through the Host rule, and then checks the frames
 * the camera received and the values it holds. openSettings is the shared entry: it waits for the
 * link before opening SettingActivity. pick, fillIn and rejoins wrap the pick-list,
 * dialog-fragment and Wi-Fi restart flows. On-screen labels and switch images are compared with
 * camera.settings, which a test seeds before the screen opens.
 */
package com.pelberix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jieli.lib.stream.util.ICommon;
import com.pelberix.wifi.ui.activity.MainActivity;
import com.pelberix.wifi.ui.activity.SettingActivity;
import com.pelberix.wifi.ui.service.CommunicationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import standin.Camera;

/** The camera's settings screen (SettingActivity) against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    /**
     * Host supplies the app, the current activity and the until waits used throughout; wrapping
     * until in assertTrue fails the test when a wait ends without its condition.
     */
    @Rule
    public final Host host = new Host();
    private Camera camera;

    @Before
    public void startCamera() throws Exception {
        // A fresh folder per test means recordings deleted by the format test never reach another
        // test, and the samples are written before the camera starts, so they are there from its
        // first request.
        File sd = Files.createTempDirectory("sdcard").toFile();
        Camera.writeSampleRecordings(sd);
        camera = Camera.start(sd);
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    /** Launches the app on the camera's Wi-Fi, waits for the link, opens the settings from MainActivity. */
    private SettingActivity openSettings() throws Exception {
        // The wait needs MainActivity in front, a frame "1 0027 " received with an empty param,
        // and the service holding "1" for CMD_GET_RECORDING_STATUS, so the settings open only on a
        // live link.
        host.onCameraWifi().launch().findViewById(R.id.splish_btn).performClick();
        assertTrue(host.until(() -> host.current() instanceof MainActivity && sent("1 0027 ")
                && "1".equals(CommunicationService.getInstance().getDeviceStatus(ICommon.CMD_GET_RECORDING_STATUS)), 20000));
        host.current().findViewById(R.id.main_btn_setting).performClick();
        assertTrue(host.until(() -> host.current() instanceof SettingActivity, 2000));
        return (SettingActivity) host.current();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int image(Activity a, int id) {
        // The Robolectric shadow gives the resource id the drawable was built from, so switch
        // states compare as mipmap ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean sent(String frame) {
        // Frames are whole strings of ctp, cmd and params joined by spaces and are compared by
        // equality, so "1 2002 " matches only a frame for 2002 whose single param is empty.
        return camera.received.contains(frame);
    }

    /** Taps a row, then the item in the pick-list it opens; waits until the camera holds value. */
    private void pick(Activity a, int row, int item, String cmd, String value) {
        a.findViewById(row).performClick();
        // The popup is the latest one Robolectric saw for the app, so the row click must show it
        // at once; the wait needs both the camera holding value for cmd and the popup closed, and
        // cmd is the failure message.
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(item).performClick();
        assertTrue(cmd, host.until(() -> value.equals(camera.settings.get(cmd)) && !popup.isShowing(), 3000));
    }

    @Test
    public void settingsShowWhatTheCameraHoldsAndChangesReachIt() throws Exception {
        Map<String, String> s = camera.settings;
        // Map.of takes at most ten pairs, so the thirteen seeded settings go in as two calls of
        // six and seven.
        s.putAll(Map.of("2002", "3", "3001", "2", "3002", "3", "1003", "4", "2009", "1", "3008", "1"));
        s.putAll(Map.of("3000", "5", "3006", "2", "2000", "1", "3101", "0", "2008", "0", "3100", "0", "3010", "1"));
        s.put("0005", "168CarDVR-A1"); // a name of 12 characters
        SettingActivity a = openSettings();
        // all thirteen are asked for; recording is stopped once they are in
        assertTrue(host.until(() -> sent("1 0015 1"), 15000));
        assertEquals("168CarDVR-A1", text(a, R.id.setting_tv_name));
        // Each of the thirteen must have gone out as a request with an empty param, the frame "1
        // <cmd> ".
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
        // The two-option row marks its current choice by text colour: with 2000 seeded as 1
        // setting_tv_vga2 is white, and after setting_ll_720 turns 2000 to 0, setting_tv_7202 is.
        assertEquals(a.getColor(R.color.text_white), ((TextView) a.findViewById(R.id.setting_tv_vga2)).getCurrentTextColor());
        assertEquals(R.mipmap.switch_off, image(a, R.id.setting_im_sound));
        assertEquals(R.mipmap.switch_off, image(a, R.id.setting_im_shock));
        assertEquals(R.mipmap.switch_off, image(a, R.id.setting_im_beep));
        assertEquals(R.mipmap.switch_on, image(a, R.id.setting_im_play_detect));

        // The same item ids recur in the lists of different rows: dialog_expouse__3 stores 0 for
        // 3000, 3001 and 3008, while dialog_expouse__2 stores 1 for 2002 and 3002, so each value
        // is checked on the camera rather than read from the id.
        pick(a, R.id.setting_rl_loop_time, R.id.dialog_expouse__2, "2002", "1");
        pick(a, R.id.setting_rl_exposure, R.id.dialog_expouse__3, "3000", "0");
        pick(a, R.id.setting_rl_white, R.id.dialog_expouse__1, "1003", "2");
        pick(a, R.id.setting_rl_language, R.id.dialog_expouse_1, "3006", "4");
        pick(a, R.id.setting_rl_close, R.id.dialog_expouse__3, "3001", "0");
        pick(a, R.id.setting_rl_screensave, R.id.dialog_expouse__2, "3002", "1");
        pick(a, R.id.setting_rl_normall, R.id.dialog_expouse_0, "2009", "3");
        pick(a, R.id.setting_rl_hz, R.id.dialog_expouse__3, "3008", "0");
        // One tap on the other option and one on each of the four switches flips every one of
        // them.
        a.findViewById(R.id.setting_ll_720).performClick();
        for (int id : new int[]{R.id.setting_im_sound, R.id.setting_im_shock, R.id.setting_im_beep, R.id.setting_im_play_detect}) {
            a.findViewById(id).performClick();
        }
        // Each of these five seeded as 0 must now hold 1, and each seeded as 1 must hold 0.
        assertTrue(host.until(() -> "0".equals(s.get("2000")) && "1".equals(s.get("3101")) && "1".equals(s.get("2008"))
                && "1".equals(s.get("3100")) && "0".equals(s.get("3010")), 3000));
        host.run(500); // the camera's reports of the new values reach the screen
        assertEquals("1分钟", text(a, R.id.setting_tv_loop_recording_time));
        // The exposure label is the stored value minus 3: 5 showed as 2 and 0 now shows as -3.
        assertEquals("-3", text(a, R.id.setting_tv_exposure));
        assertEquals("阴天", text(a, R.id.setting_tv_white));
        assertEquals("日本语", text(a, R.id.setting_tv_language));
        assertEquals("关", text(a, R.id.setting_tv_close));
        assertEquals("30秒", text(a, R.id.setting_tv_screensave));
        assertEquals("低", text(a, R.id.setting_tv_normall));
        assertEquals("50Hz", text(a, R.id.setting_tv_hz));
        assertEquals(a.getColor(R.color.text_white), ((TextView) a.findViewById(R.id.setting_tv_7202)).getCurrentTextColor());
        // The three switches that showed off now show on, and the one that showed on now shows
        // off.
        assertEquals(R.mipmap.switch_on, image(a, R.id.setting_im_sound));
        assertEquals(R.mipmap.switch_on, image(a, R.id.setting_im_shock));
        assertEquals(R.mipmap.switch_on, image(a, R.id.setting_im_beep));
        assertEquals(R.mipmap.switch_off, image(a, R.id.setting_im_play_detect));

        // leaving the screen restarts the recording it stopped
        a.findViewById(R.id.left_imageview).performClick();
        assertTrue(host.until(() -> host.current() instanceof MainActivity && sent("1 0014 1"), 3000));
    }

    private long handshakes() {
        // Counting handshake frames lets rejoins tell a connection made after the restart from the
        // one before it.
        return camera.received.stream().filter("0002 0598 0000"::equals).count();
    }

    /** Fills in the fields of the dialog fragment tag and taps ok. */
    private void fillIn(Activity a, String tag, int ok, int[] fields, String... values) {
        // The short run lets the dialog fragment attach before it is found by tag; fields and
        // values pair by index, so values needs at least as many entries as fields.
        host.run(100);
        View v = ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getView();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) v.findViewById(fields[i])).setText(values[i]);
        }
        v.findViewById(ok).performClick();
    }

    /**
     * The camera restarts its Wi-Fi under ssid: after the restart wait the app has dropped the
     * link and scans; it joins ssid with psk, the link comes back and no dialog is left up.
     */
    private void rejoins(Dialog restarting, String ssid, String psk) {
        assertTrue(restarting.isShowing());
        // The count is read before Wi-Fi drops, so only a handshake made after the rejoin can
        // raise it.
        long before = handshakes();
        // A scan result with just the SSID set is offered as the only visible network, the one the
        // app is expected to join.
        ScanResult found = new ScanResult();
        found.SSID = ssid;
        WifiManager wm = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(List.of(found));
        host.wifi(null);
        assertTrue(host.until(() -> !restarting.isShowing(), 20000));
        // After the restarting dialog closes, the service must hold no recording status, which is
        // how a closed link shows.
        assertEquals(null, CommunicationService.getInstance().getDeviceStatus(ICommon.CMD_GET_RECORDING_STATUS)); // link closed
        // Saved Wi-Fi configurations keep SSID and key inside double quotes, so the match looks
        // for the quoted ssid and psk.
        assertTrue(ssid + " " + psk, host.until(() -> wm.getConfiguredNetworks().stream().anyMatch(c ->
                ("\"" + ssid + "\"").equals(c.SSID) && ("\"" + psk + "\"").equals(c.preSharedKey)), 3000));
        host.wifi(ssid);
        // The rejoin counts only when a new handshake arrives and the app has left offline mode.
        assertTrue(host.until(() -> handshakes() > before
                && !MainApplication.getApplication().getIsOffLineMode(), 15000));
        // This wait's result is ignored; the assertion after it lists the visible text of any
        // dialog still up, so a failure shows what stayed open.
        host.until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing), 8000);
        assertEquals(List.of(), ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                .map(d -> Host.visibleText(d.getWindow().getDecorView())).toList());
    }

    @Test
    public void renameAndPasswordAreSentThenTheAppRejoinsTheCamera() throws Exception {
        SettingActivity a = openSettings();
        assertTrue(host.until(() -> sent("1 0015 1"), 15000));

        a.findViewById(R.id.setting_btn_name).performClick();
        // Only Road7 is typed, yet the camera must then hold the full name with the old prefix in
        // front, while the key stays as it was.
        fillIn(a, "ModifyDeviceNameDialog", R.id.modify_name_btn_ok, new int[]{R.id.modify_name_et}, "Road7");
        assertTrue(host.until(() -> "168CarDVR-Road7".equals(camera.settings.get("0005")), 3000));
        rejoins(ShadowDialog.getLatestDialog(), "168CarDVR-Road7", "12345678");

        a.findViewById(R.id.setting_btn_pwd).performClick();
        fillIn(a, "ModifyDevicePasswordDialog", R.id.modify_pwd_btn_ok, new int[]{R.id.modify_pwd_et}, "newpass99");
        assertTrue(host.until(() -> "newpass99".equals(camera.settings.get("0006")), 3000));
        rejoins(ShadowDialog.getLatestDialog(), "168CarDVR-Road7", "newpass99");

        a.findViewById(R.id.setting_tv_change).performClick();
        // This dialog sets name and key at once; the restart frame is expected only after both are
        // stored on the camera.
        fillIn(a, "ModifyDeviceDialog", R.id.modify_device_btn_ok,
                new int[]{R.id.modify_device_et_name, R.id.modify_device_et_pwd}, "Road8", "secret777");
        assertTrue(host.until(() -> sent("1 0035 1"), 3000)); // both reported done: the camera restarts
        assertEquals("168CarDVR-Road8", camera.settings.get("0005"));
        assertEquals("secret777", camera.settings.get("0006"));
        assertEquals("修改成功，正在重启设备", ShadowToast.getTextOfLatestToast());
        rejoins(ShadowDialog.getLatestDialog(), "168CarDVR-Road8", "secret777");

        a.findViewById(R.id.left_imageview).performClick(); // the recording stopped at entry restarts
        assertTrue(host.until(() -> host.current() instanceof MainActivity && sent("1 0014 1"), 3000));
    }

    @Test
    public void formatAndFactoryResetAfterConfirmation() throws Exception {
        // 3000 is seeded away from its reset value, so the reset is seen to replace it: the camera
        // then holds 3, which the label shows as 0.
        camera.settings.put("3000", "6");
        SettingActivity a = openSettings();
        assertTrue(host.until(() -> sent("1 0015 1"), 15000));
        // There must be recordings to lose, or the empty count after formatting would prove
        // nothing.
        assertTrue(camera.sd().recordings().size() > 0);

        a.findViewById(R.id.setting_rl_format).performClick();
        // The latest dialog is the confirmation, and its ok button starts the format.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn2_rl_ok).performClick();
        assertTrue(host.until(() -> "格式化成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(sent("1 0010 1"));
        assertEquals(0, camera.sd().recordings().size());

        a.findViewById(R.id.setting_rl_default).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn2_rl_ok).performClick();
        assertTrue(host.until(() -> "默认设置恢复成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(sent("1 0004 1"));
        assertEquals("3", camera.settings.get("3000"));
        assertTrue(host.until(() -> sent("1 0035 1"), 3000)); // the camera restarts
        // once the link is back the screen reloads and shows the factory values
        rejoins(ShadowDialog.getLatestDialog(), "DASHCAM-STANDIN-01", "12345678");
        assertEquals("0", text(a, R.id.setting_tv_exposure));
    }

    @Test
    public void reportsOutOfRangeLeaveTheLabelAndStillFinishLoading() throws Exception {
        // 9 for 3000 is past the 0 to 6 the exposure row labels, and with 7 for 2002 and 5 for
        // 3006 it has no label and leaves the text empty, while 2 for 2008 is a switch level.
        camera.settings.putAll(Map.of("2002", "7", "3000", "9", "3006", "5", "2008", "2"));
        SettingActivity a = openSettings();
        assertTrue(host.until(() -> sent("1 0015 1"), 15000)); // loading finished
        // Loading finishes with no dialog left up, though three values had no label.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals("", text(a, R.id.setting_tv_loop_recording_time));
        assertEquals("", text(a, R.id.setting_tv_exposure));
        assertEquals("", text(a, R.id.setting_tv_language));
        assertEquals(R.mipmap.switch_on, image(a, R.id.setting_im_shock)); // a level 1-3 is on
        // the pick-list opens with no item marked, and a choice still reaches the camera
        pick(a, R.id.setting_rl_exposure, R.id.dialog_expouse_3, "3000", "6");
        host.run(300);
        assertEquals("3", text(a, R.id.setting_tv_exposure));
    }

    @Test
    public void offlineTapsSayConnectTheCameraAndSendNothing() throws Exception {
        // Without onCameraWifi the app starts offline, so the settings screen shows its warning
        // row.
        host.launch().findViewById(R.id.splish_btn).performClick(); // no camera Wi-Fi
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 3000));
        host.current().findViewById(R.id.main_btn_setting).performClick();
        assertTrue(host.until(() -> host.current() instanceof SettingActivity, 2000));
        Activity a = host.current();
        assertTrue(a.findViewById(R.id.setting_rl_warring).isShown());
        // One control of each kind is tried: a pick-list row, a switch, the two-option row, the
        // name button and the format row.
        for (int id : new int[]{R.id.setting_rl_loop_time, R.id.setting_im_beep, R.id.setting_ll_vga,
                R.id.setting_btn_name, R.id.setting_rl_format}) {
            // Resetting first means each check sees the toast from its own tap only.
            ShadowToast.reset();
            a.findViewById(id).performClick();
            host.run(50);
            assertEquals("请连接行车记录仪", ShadowToast.getTextOfLatestToast());
        }
        // No tap opened a popup or a dialog, and the camera got no frame at all.
        assertEquals(null, shadowOf(host.app).getLatestPopupWindow());
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(camera.received.isEmpty());
    }
}
