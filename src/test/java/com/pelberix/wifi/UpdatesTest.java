/*
 * Exercises the personal settings list, the version screen and the firmware check on connecting.
 * Each test runs against a Camera on a temporary card and, where the test needs one, an
 * UpdateServer over a temporary release folder. A test lays out releases or downloaded firmware
 * first, links through connect, and opens a screen through its main button. It then drives list
 * rows and dialogs by their visible text and waits with host.until for camera lines, settings,
 * files, toasts or preferences. The helpers at the end find dialogs and views by text and catch
 * the ACTION_VIEW intents that Host would drop.
 */
package com.pelberix.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.ICommon;
import com.pelberix.wifi.ui.activity.MainActivity;
import com.pelberix.wifi.ui.activity.PersonalSettingActivity;
import com.pelberix.wifi.ui.activity.VersionActivity;
import com.pelberix.wifi.ui.service.CommunicationService;
import com.pelberix.wifi.util.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import standin.Camera;
import standin.UpdateServer;

/** The system settings list, the version screen, app and firmware updates. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    @Rule
    public final Host host = new Host();
    private Camera camera;
    private UpdateServer updates;
    private File home;

    @Before
    public void setUp() throws Exception {
        File sd = Files.createTempDirectory("sd").toFile();
        Camera.writeSampleRecordings(sd);
        camera = Camera.start(sd);
        home = Files.createTempDirectory("updates").toFile();
    }

    @After
    public void tearDown() {
        // updates stays null in the tests that never start a server, such as the
        // unreachable-server test.
        if (updates != null) updates.stop();
        camera.stop();
    }

    // ------------------------------------------------------------------ PersonalSettingActivity

    @Test
    public void personalRowsFormatResetCacheAndBrowseReachTheCamera() throws Exception {
        connect();
        // The cache folder is keyed by device UUID. It is filled with 1536 + 512 = 2048 bytes,
        // which the clear-cache row should show as 2.00KB.
        File cache = new File(Environment.getExternalStorageDirectory(), "chainway/168cardev/" + app().getDeviceUUID());
        write(new File(cache, "image/a.jpg"), new byte[1536]);
        write(new File(cache, "video/b.avi"), new byte[512]);
        // Setting 2002 is set to 3 so that the reset at row 3 can be seen bringing it back to "1".
        camera.settings.put("2002", "3");
        PersonalSettingActivity screen = open(R.id.main_btn_personal, PersonalSettingActivity.class);
        assertTrue(seen(screen, "清除缓存（2.00KB）"));

        row(screen, 2);
        click(dialog("格式化将清除SD卡"), "确定");
        // The format row must send "1 0010 1", and the camera's card must end with no recordings.
        assertTrue(host.until(() -> camera.received.contains("1 0010 1"), 3000));
        assertTrue(host.until(() -> camera.sd().recordings().isEmpty(), 3000));

        row(screen, 3);
        click(dialog("恢复为出厂默认值"), "确定");
        assertTrue(host.until(() -> "1".equals(camera.settings.get("2002")), 3000));

        row(screen, 6);
        host.run(200);
        // Passes when the cache folder is gone, or when it remains without its image and video
        // subfolders.
        assertFalse(cache.exists() && (new File(cache, "image").exists() || new File(cache, "video").exists()));
        assertTrue(ShadowToast.showedToast("缓存已清除"));
        assertTrue(seen(screen, "清除缓存（0Byte）"));

        // The camera records (the stand-in starts recording), so it refuses browsing for now.
        row(screen, 7);
        // The camera refuses while it records, so the app toasts and waits, having sent "1 0031
        // 1".
        assertTrue(host.until(() -> ShadowToast.showedToast("请稍候……"), 3000));
        assertTrue(camera.received.contains("1 0031 1"));
        // Once it stops recording it lets the phone browse, and the list closes.
        CommandHub.getInstance().sendCommand(ICommon.CTP_ID_DEFAULT, ICommon.CMD_STOP_RECORD, ICommon.ARGS_STOP_RECORD);
        // The second tap on row 7 waits until the service reads the recording status as "0"; until
        // then, it would be refused again.
        assertTrue(host.until(() -> "0".equals(CommunicationService.getInstance().getDeviceStatus(ICommon.CMD_GET_RECORDING_STATUS)), 3000));
        row(screen, 7);
        assertTrue(host.until(screen::isFinishing, 3000));
    }

    @Test
    public void personalRowsRenameAndPasswordChangeTheCameraAndRelink() throws Exception {
        MainActivity main = connect();
        PersonalSettingActivity screen = open(R.id.main_btn_personal, PersonalSettingActivity.class);
        row(screen, 0);
        // The rename dialog is found by its edit field, since it has no fixed text to match.
        Dialog name = dialog(R.id.modify_name_et);
        ((TextView) name.findViewById(R.id.modify_name_et)).setText("Road7");
        name.findViewById(R.id.modify_name_btn_ok).performClick();
        // The name typed as "Road7" is expected in the camera's 0005 setting as "168CarDVR-Road7".
        assertTrue(host.until(() -> "168CarDVR-Road7".equals(camera.settings.get("0005")), 3000));
        // The screen forgets the network, closes, and a main screen opens anew to link again.
        assertTrue(host.until(() -> screen.isFinishing() && host.current() instanceof MainActivity
                && host.current() != main, 3000));

        // Opened from the new main screen, since the previous one is gone.
        PersonalSettingActivity again = open(R.id.main_btn_personal, PersonalSettingActivity.class);
        row(again, 1);
        Dialog pwd = dialog(R.id.modify_pwd_et);
        ((TextView) pwd.findViewById(R.id.modify_pwd_et)).setText("secret-77");
        pwd.findViewById(R.id.modify_pwd_btn_ok).performClick();
        assertTrue(host.until(() -> "secret-77".equals(camera.settings.get("0006")), 3000));
        assertTrue(host.until(() -> again.isFinishing() && host.current() instanceof MainActivity, 3000));
    }

    @Test
    public void appUpdateRowDownloadsTheNewerApkAndOffersToInstallIt() throws Exception {
        // Two releases are written, and only the notes of 1.0.1 must appear, so the newer one has
        // to be picked. The notes are GBK-encoded, as release() writes them.
        byte[] apk = "apk 1.0.1".getBytes(StandardCharsets.US_ASCII);
        release("APP_V1.0.1", UpdateServer.APK_NAME, apk, "应用1.0.1：更快连接");
        release("APP_V1.0.0", UpdateServer.APK_NAME, new byte[]{1}, "旧版");
        updates = UpdateServer.start(home);
        connect();
        PersonalSettingActivity screen = open(R.id.main_btn_personal, PersonalSettingActivity.class);

        switchAndDownload(screen, 4, "应用1.0.1：更快连接");
        // The download lands in SportCamera/upload under the APK name, with exactly the served
        // bytes.
        File saved = new File(Environment.getExternalStorageDirectory(), "SportCamera/upload/" + UpdateServer.APK_NAME);
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        click(dialog("应用1.0.1：更快连接"), "立即更新");
        // The installer is another app's screen, so its intent is caught with viewIntent. It must
        // point at the saved file with the package-archive type.
        Intent install = viewIntent(5000);
        assertEquals("file://" + saved.getPath(), install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void firmwareUpdateRowDownloadsRecordsAndUploadsItToTheCamera() throws Exception {
        byte[] firmware = "firmware 1.0.1".getBytes(StandardCharsets.US_ASCII);
        release("FW_V1.0.1", UpdateServer.FIRMWARE_NAME, firmware, "固件1.0.1：修正夜间录像");
        updates = UpdateServer.start(home);
        connect();
        PersonalSettingActivity screen = open(R.id.main_btn_personal, PersonalSettingActivity.class);

        switchAndDownload(screen, 5, "固件1.0.1：修正夜间录像");
        File saved = new File(Environment.getExternalStorageDirectory(), "SportCamera/upload/" + UpdateServer.FIRMWARE_NAME);
        assertArrayEquals(firmware, Files.readAllBytes(saved.toPath()));
        SharedPreferences prefs = PreferencesHelper.getSharedPreferences(app());
        // The firmware row records the downloaded version id and path in preferences. These are
        // the same two keys that downloaded() fills for the auto-check tests.
        assertEquals("R168-5201N84-1.0.1", prefs.getString("downLoad_soft_id", null));
        assertEquals(saved.getPath(), prefs.getString("downLoad_soft_path", null));

        click(dialog("固件1.0.1：修正夜间录像"), "立即更新");
        File onCard = new File(camera.sd().root(), UpdateServer.FIRMWARE_NAME);
        // Up to 15 s for the upload to finish. indexOf returns -1 for a missing line, so the check
        // needs "1 0033 1" present and placed before "1 0035 1".
        assertTrue(host.until(() -> camera.received.contains("1 0035 1"), 15000));
        int asked = camera.received.indexOf("1 0033 1");
        assertTrue(asked >= 0 && asked < camera.received.indexOf("1 0035 1"));
        // The file on the camera's card must hold the downloaded bytes unchanged.
        assertArrayEquals(firmware, Files.readAllBytes(onCard.toPath()));
        assertTrue(host.until(() -> ShadowToast.showedToast("升级完成，设备正在重启"), 3000));
    }

    @Test
    public void updateServerUnreachableShowsTheFailureAndRelinksTheCamera() throws Exception {
        connect();
        // No server is started here, so the update check cannot reach one.
        failsAndRelinks();
    }

    @Test
    public void aReleaseWithoutItsFileShowsTheFailureAndRelinksTheCamera() throws Exception {
        // Only the notes of the release are written, with no APK beside them, so the download has
        // nothing to fetch.
        write(new File(home, "DVR/APP_V1.0.1/" + UpdateServer.NOTES_NAME), "应用1.0.1".getBytes(Charset.forName("GBK")));
        updates = UpdateServer.start(home);
        connect();
        failsAndRelinks();
    }

    /** Row 4, confirmed, fails: the failure shows and the phone goes back to the camera. */
    private void failsAndRelinks() {
        PersonalSettingActivity screen = open(R.id.main_btn_personal, PersonalSettingActivity.class);
        // Row 4 is confirmed, the checking dialog must appear, and the failure toast may take up
        // to 20 s.
        row(screen, 4);
        click(dialog("检查更新需要断开行车记录仪"), "确定");
        assertTrue(host.until(() -> dialogWith("正在检查更新") != null, 3000));
        assertTrue(host.until(() -> ShadowToast.showedToast("更新失败"), 20000));
        // The app asks Android to join the camera's Wi-Fi again, with its saved password.
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        assertTrue(host.until(() -> dialogWith("正在检查更新") == null && wm.getConfiguredNetworks().stream()
                .anyMatch(c -> "\"DASHCAM-STANDIN-01\"".equals(c.SSID) && "\"12345678\"".equals(c.preSharedKey)), 10000));
    }

    // ------------------------------------------------------------------ VersionActivity

    @Test
    public void versionScreenShowsTheCameraAndChecksForANewerApp() throws Exception {
        // release(File, ...) puts a version "1" APK and its description under app/1.
        release(new File(home, "app/1"), "desc 1");
        updates = UpdateServer.start(home);
        connect();
        VersionActivity screen = open(R.id.main_btn_version, VersionActivity.class);
        TextView version = screen.findViewById(R.id.version_id);
        TextView device = screen.findViewById(R.id.device_id);
        // The version label must match the camera's firmware id, and the device label must be DV
        // followed by 12 hex digits.
        assertTrue(host.until(() -> version.getText().toString().equals("R168-5201N84-1.0.0")
                && device.getText().toString().matches("DV[0-9A-F]{12}"), 5000));

        screen.findViewById(R.id.version_tv_check_sf).performClick();
        // After the tap, the app must have sent the camera something and gone offline.
        assertTrue(host.until(() -> camera.received.size() > 0 && app().getIsOffLineMode(), 3000));
        // Without this broadcast, the app is not told that a network is back, and the check would
        // not go on.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the phone is on a network again
        assertTrue(host.until(() -> ShadowToast.showedToast("已是最新版本，不需要更新"), 10000));

        // app/2 is written while the server runs, so the second check has a newer version to find.
        release(new File(home, "app/2"), "Faster pairing");
        screen.findViewById(R.id.version_tv_check_sf).performClick();
        assertTrue(host.until(() -> dialogWith("Faster pairing") != null, 10000));
        click(dialog("Faster pairing"), "立即下载");
        assertTrue(viewIntent(3000).getDataString().endsWith("/app/2/DVRunning.apk"));
    }

    @Test
    public void versionScreenInstallsTheDownloadedFirmwareOnTheCamera() throws Exception {
        connect();
        VersionActivity screen = open(R.id.main_btn_version, VersionActivity.class);
        // Waits for the version label, then 500 ms more, so that the firmware files below appear
        // only after the main screen's own check.
        assertTrue(host.until(() -> ((TextView) screen.findViewById(R.id.version_id)).length() > 0, 5000));
        host.run(500);
        // Downloaded now (the firmware row records it so), after the main screen's own check.
        File firmware = new File(Environment.getExternalStorageDirectory(), "SportCamera/upload/" + UpdateServer.FIRMWARE_NAME);
        write(firmware, "firmware 1.0.1".getBytes(StandardCharsets.US_ASCII));
        PreferencesHelper.putStringValue(app(), "downLoad_soft_id", "R168-5201N84-1.0.1");
        PreferencesHelper.putStringValue(app(), "downLoad_soft_path", firmware.getPath());
        screen.findViewById(R.id.version_im_check_hw).performClick();
        Dialog ask = dialog("下载固件成功，是否安装");
        ask.findViewById(R.id.dialog_update_one_rl).performClick();
        assertTrue(host.until(() -> camera.received.contains("1 0035 1"), 10000));
        // This screen's upload must reach "1 0035 1" without sending "1 0033 1", which the other
        // upload paths send first.
        assertFalse(camera.received.contains("1 0033 1")); // this screen's own upload, without 0033
        assertArrayEquals(Files.readAllBytes(firmware.toPath()),
                Files.readAllBytes(new File(camera.sd().root(), UpdateServer.FIRMWARE_NAME).toPath()));
    }

    // ------------------------------------------------------------------ firmware auto-check

    @Test
    public void aNewerDownloadedFirmwareIsSentToTheCameraOnConnecting() throws Exception {
        // 1.0.1 is newer than the 1.0.0 the camera reports, so connecting alone must upload it.
        File firmware = downloaded("R168-5201N84-1.0.1");
        connect();
        File onCard = new File(camera.sd().root(), UpdateServer.FIRMWARE_NAME);
        assertTrue(host.until(() -> camera.received.contains("1 0035 1"), 10000));
        assertTrue(camera.received.contains("1 0033 1"));
        assertArrayEquals(Files.readAllBytes(firmware.toPath()), Files.readAllBytes(onCard.toPath()));
    }

    @Test
    public void theFirmwareTheCameraAlreadyRunsIsDeleted() throws Exception {
        // The id equals the version the camera runs, so the file is expected deleted and the
        // stored id reset to "xxx". The extra 1000 ms shows that no "1 0033 1" follows.
        File firmware = downloaded("R168-5201N84-1.0.0");
        connect();
        assertTrue(host.until(() -> !firmware.exists(), 5000));
        assertEquals("xxx", PreferencesHelper.getSharedPreferences(app()).getString("downLoad_soft_id", null));
        host.run(1000);
        assertFalse(camera.received.contains("1 0033 1"));
    }

    // ------------------------------------------------------------------ helpers

    private static MainApplication app() {
        return MainApplication.getApplication();
    }

    /**
     * Links the app to the camera: waits up to 20 s for the main screen, online mode, a card state
     * and a device UUID. Tests that read the card or the UUID rely on all four being set.
     */
    private MainActivity connect() throws Exception {
        host.onCameraWifi();
        host.launch().findViewById(R.id.splish_btn).performClick();
        assertTrue(host.until(() -> host.current() instanceof MainActivity && !app().getIsOffLineMode()
                && app().isSdcardState() && app().getDeviceUUID() != null, 20000));
        return (MainActivity) host.current();
    }

    /**
     * Taps a main screen button and waits up to 3 s for a screen of the given class.
     */
    private <T extends Activity> T open(int button, Class<T> cls) {
        host.current().findViewById(button).performClick();
        assertTrue(host.until(() -> cls.isInstance(host.current()), 3000));
        return cls.cast(host.current());
    }

    /**
     * Builds a fresh row view from the adapter and clicks it, passing the position also as the row
     * id.
     */
    private static void row(PersonalSettingActivity screen, int position) {
        ListView list = screen.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Row 4 or 5, confirmed: the phone leaves the camera, fetches the release and comes back. */
    private void switchAndDownload(PersonalSettingActivity screen, int position, String notes) {
        // The update rows first warn that the camera will be left. The wait for the notes dialog
        // allows up to 30 s for switching networks and downloading.
        row(screen, position);
        click(dialog("检查更新需要断开行车记录仪"), "确定");
        assertTrue(host.until(() -> camera.received.size() > 0 && dialogWith("正在检查更新") != null, 3000));
        assertTrue(host.until(() -> dialogWith(notes) != null, 30000));
        assertTrue(dialogWith("正在检查更新") == null);
        // Exactly two handshake lines are expected: one from connect and one after the phone
        // returns to the camera.
        assertTrue(host.until(() -> handshakes() == 2, 5000));
    }

    private int handshakes() {
        // Counts the received lines that start with "0002 0598".
        return (int) camera.received.stream().filter(l -> l.startsWith("0002 0598")).count();
    }

    /**
     * Writes a DVR/<folder> release holding the file and its notes, with the notes GBK-encoded.
     */
    private void release(String folder, String file, byte[] content, String notes) throws Exception {
        File dir = new File(home, "DVR/" + folder);
        write(new File(dir, file), content);
        write(new File(dir, UpdateServer.NOTES_NAME), notes.getBytes(Charset.forName("GBK")));
    }

    /**
     * The version code is the folder name. For app/2, the APK holds the bytes "2" and the
     * description goes to DESC_PREFIX + "2.xml" as UTF-8 XML.
     */
    private static void release(File dir, String desc) throws Exception {
        String code = dir.getName();
        write(new File(dir, UpdateServer.APK_NAME), code.getBytes(StandardCharsets.US_ASCII));
        write(new File(dir, UpdateServer.DESC_PREFIX + code + ".xml"), ("<version_desc><desc>" + desc
                + "</desc></version_desc>").getBytes(StandardCharsets.UTF_8));
    }

    /** A firmware package an earlier session downloaded, as the firmware row records it. */
    private File downloaded(String softId) throws Exception {
        // The file's content is the id itself, so each test can compare the uploaded bytes with
        // it.
        File firmware = new File(Environment.getExternalStorageDirectory(), "SportCamera/upload/" + UpdateServer.FIRMWARE_NAME);
        write(firmware, softId.getBytes(StandardCharsets.US_ASCII));
        PreferencesHelper.putStringValue(app(), "downLoad_soft_id", softId);
        PreferencesHelper.putStringValue(app(), "downLoad_soft_path", firmware.getPath());
        return firmware;
    }

    private static void write(File file, byte[] content) throws Exception {
        // Parents are created first, since Files.write does not create missing folders.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private static boolean seen(Activity a, String text) {
        // Needs one visible text to equal the given text exactly.
        return Host.visibleText(a.getWindow().getDecorView()).contains(text);
    }

    /** The showing dialog with a text containing text, or null. */
    private static Dialog dialogWith(String text) {
        // The shown-dialogs list can hold dialogs that are no longer showing, so each is checked.
        // A text matches if it contains the given text, and the first match in the list wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && Host.visibleText(d.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text))) {
                return d;
            }
        }
        return null;
    }

    /** The dialog with text, once it shows (a dialog fragment shows on the next looper turn). */
    private Dialog dialog(String text) {
        // Waits up to 3 s, then looks the dialog up again to return it.
        assertTrue("no dialog with " + text, host.until(() -> dialogWith(text) != null, 3000));
        return dialogWith(text);
    }

    private Dialog dialog(int viewId) {
        // A one-element array lets the lambda store the match. count() has to walk the filtered
        // stream, so peek sees each matching dialog, and d[0] ends up holding the last one.
        Dialog[] d = new Dialog[1];
        assertTrue(host.until(() -> ShadowDialog.getShownDialogs().stream().filter(x -> x.isShowing()
                && x.findViewById(viewId) != null).peek(x -> d[0] = x).count() > 0, 3000));
        return d[0];
    }

    private static void click(Dialog d, String text) {
        assertTrue("no dialog", d != null);
        // find needs an exact text match, unlike dialogWith, which matches part of a text.
        View v = find(d.getWindow().getDecorView(), text);
        assertTrue("no " + text, v != null);
        v.performClick();
    }

    private static View find(View v, String text) {
        // Depth-first, in child order; returns the first TextView whose whole text equals the
        // given text, or null.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * The ACTION_VIEW intent the app starts within ms (an outside app's screen: the host would
     * drop it, so the looper is turned here as the host does, without taking started screens).
     */
    private static Intent viewIntent(long ms) throws InterruptedException {
        // Every 20 ms, turns the main looper by 20 ms and sleeps 20 ms. peekNextStartedActivity
        // leaves the intent in place, and an intent with another action is skipped.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) return i;
        }
        throw new AssertionError("no ACTION_VIEW started");
    }
}
