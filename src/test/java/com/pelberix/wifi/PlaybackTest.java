/*
 * Drives the app end to end against a camera object that serves a temporary SD folder. Each test
 * starts connected, with the SOS list holding two locked recordings and the live picture on show.
 * Tests act through views as a user would. They then check the lines the camera received (found
 * through lastOf), the files on the card or the phone, and the colour of the picture in the
 * MjpegView. The timeline, download and refused-browse tests enter playback through enterPlayback,
 * which drags the timeline, and the recording colour tells played frames from live ones. The
 * capture-list test calls ParseHelper directly and reads its parsed lists.
 */
package com.pelberix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.VideoView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.lib.stream.beans.VideoInfo;
import com.jieli.lib.stream.tools.ParseHelper;
import com.pelberix.wifi.ui.activity.MainActivity;
import com.pelberix.wifi.ui.dialog.SelectDownDialog;
import com.pelberix.wifi.ui.dialog.SelectUpdataDialog;
import com.pelberix.wifi.ui.dialog.TwoDialog;
import com.pelberix.wifi.ui.dialog.VideoPlayDialog;
import com.pelberix.wifi.ui.lib.MjpegView;
import com.pelberix.wifi.ui.view.TLView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import standin.Camera;
import standin.SdCard;

/** The camera's recordings: SOS list, timeline playback, download to the phone. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Background colour of live frames as red, green and blue; shows accepts a pixel within 11 of
     * each channel.
     */
    private static final int[] LIVE = {40, 52, 70};
    /**
     * Background colour of recorded frames; its red is 16 away from LIVE's, so no pixel can match
     * both.
     */
    private static final int[] RECORDING = {24, 64, 40};
    /**
     * Harness the tests use to launch the app, read the current activity and wait on a condition
     * for at most the given milliseconds.
     */
    @Rule
    public final Host host = new Host();
    private Camera camera;
    private MainActivity main;
    private ListView sos;

    @Before
    public void connect() throws Exception {
        // A fresh temporary folder per test, so the file moves and deletions of one test never
        // reach another.
        File sd = Files.createTempDirectory("sd").toFile();
        Camera.writeSampleRecordings(sd);
        camera = Camera.start(sd);
        host.onCameraWifi().launch().findViewById(R.id.splish_btn).performClick();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 3000));
        main = (MainActivity) host.current();
        sos = main.findViewById(R.id.index_lv_sos);
        // The connection counts as ready only once the SOS list shows both sample recordings and
        // the picture has the live colour; every test relies on both.
        assertTrue(host.until(() -> sos.isShown() && sos.getAdapter().getCount() == 2 && live(), 20000));
    }

    @After
    public void stop() {
        // Runs after each test, whether it passed or failed.
        camera.stop();
    }

    @Test
    public void sosListPlaysATappedRecordingFromItsStart() throws Exception {
        // The 0041 line comes from the connection made in connect, before any test action.
        assertTrue(camera.received.contains("1 0041 "));
        File rec = lockedShownIn(row(0));
        sos.performItemClick(row(0), 0, 0);
        // Tapping a row enters playback: the picture turns to the recording colour and the
        // timeline unlocks.
        assertTrue(host.until(() -> shows(RECORDING) && !timeline().getLock(), 8000)); // its first picture
        // Position of the first browse line, used below to prove that the play request came after
        // it.
        int browse = camera.received.indexOf("1 0031 1");
        assertTrue(browse > 0);

        main.findViewById(R.id.index_im_play_rl).performClick();
        assertTrue(host.until(() -> lastOf("0043") != null, 3000));
        // The path lies under DCIMA/SOS, followed by 0 as offset and 0 as mode, so a tapped SOS
        // row plays from its recording's start.
        assertTrue(lastOf("0043").startsWith("1 0043 /DCIMA/SOS/" + rec.getName() + "|0|0|"));
        assertTrue(camera.received.indexOf(lastOf("0043")) > browse);
        long start = SdCard.startMs(rec);
        // Current time must pass the recording's start but stay within ten seconds of it, showing
        // playback began at the start and advances.
        assertTrue(host.until(() -> timeline().getCurrentTime() > start, 5000));
        assertTrue(timeline().getCurrentTime() < start + 10000);
        assertTrue(framesFlow());
    }

    @Test
    public void unlockingAnSosRecordingTakesItOffTheList() throws Exception {
        File rec = lockedShownIn(row(1));
        // The first 14 characters are the timestamp, e.g. 20240101120010 from 20240101120010.MOV,
        // which the unlock line must carry.
        String base = rec.getName().substring(0, 14);
        row(1).findViewById(R.id.item_sos_rl_del).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof TwoDialog && confirm.isShowing());
        confirm.findViewById(R.id.dialog_btn2_rl_ok).performClick();
        assertFalse(confirm.isShowing());
        assertTrue(host.until(() -> sos.getAdapter().getCount() == 1, 5000));
        assertTrue(camera.received.contains("2 0554 " + base));
        // Unlocking moves the file from DCIMA/SOS into DCIMA rather than deleting it, and the
        // other locked row stays listed.
        assertFalse(rec.exists());
        assertTrue(new File(camera.sd().root(), "DCIMA/" + rec.getName()).exists());
        assertTrue(lockedShownIn(row(0)).exists());
    }

    @Test
    public void timelinePlaysPausesSpeedsUpAndGoesBackToLive() throws Exception {
        long at = enterPlayback();
        File rec = covering(at);
        // The camera was recording, so its 0015 line must come before the first browse line.
        assertTrue(camera.received.indexOf("1 0015 1") < camera.received.indexOf("1 0031 1")); // it was recording

        View play = main.findViewById(R.id.index_im_play_rl);
        View playIcon = main.findViewById(R.id.index_im_play);
        play.performClick();
        assertTrue(host.until(() -> lastOf("0043") != null, 3000));
        // The offset field is at minus the recording's start, e.g. 30000 for a point 30 s into the
        // file; mode 0 means play.
        assertTrue(lastOf("0043").startsWith("1 0043 /DCIMA/" + rec.getName() + "|" + (at - SdCard.startMs(rec)) + "|0|"));
        assertTrue(framesFlow());
        assertTrue(host.until(() -> timeline().getCurrentTime() > at, 4000));
        assertTrue(timeline().getCurrentTime() < at + 30000);

        play.performClick(); // pause
        assertTrue(playIcon.isShown());
        host.run(500);
        byte[] held = picture();
        host.run(1000);
        // The same array reference means no new frame reached the view during that second.
        assertTrue(held == picture());
        play.performClick(); // play on
        assertFalse(playIcon.isShown());
        assertTrue(framesFlow());

        ImageView speed = main.findViewById(R.id.index_im_2x);
        // Each click advances the speed: the first gives the 4x icon and sends 0058 with level 2,
        // then 8x with 3, 1x with 0 and 2x with 1.
        String[] levels = {"2", "3", "0", "1"};
        int[] icons = {R.mipmap.icon_quickly_4x, R.mipmap.icon_quickly_8x, R.mipmap.icon_quickly_1x, R.mipmap.icon_quickly_2x};
        for (int i = 0; i < levels.length; i++) {
            speed.performClick();
            assertEquals(icons[i], shadowOf(speed.getDrawable()).getCreatedFromResId());
            String level = levels[i];
            // Waits on the latest 0058 line, so each step checks the level sent by that click, not
            // an earlier one.
            assertTrue(host.until(() -> ("1 0058 " + level).equals(lastOf("0058")), 2000));
        }

        // Going back to live needs 0032 and the live colour, then recording resumes with 0014 1;
        // the back button and speed control hide again.
        main.findViewById(R.id.index_im_new_play).performClick();
        assertTrue(host.until(() -> camera.received.contains("1 0032 1") && shows(LIVE), 8000));
        assertTrue(host.until(() -> "1 0014 1".equals(lastOf("0014")), 3000)); // recording again
        assertFalse(main.findViewById(R.id.index_im_new_play).isShown());
        assertFalse(speed.isShown());
    }

    @Test
    public void downloadSavesTheSpanAsAnAviAndPlaysIt() throws Exception {
        enterPlayback();
        PopupWindow progress = pickSpan(10, 15);
        // Mode 1 marks a download; the last field is the span, thumbnails 10 to 15 at one a second
        // giving 5000 ms.
        assertTrue(lastOf("0043").matches("1 0043 /DCIMA/\\d{14}\\.MOV\\|\\d+\\|1\\|\\d+\\|5000"));
        ProgressBar bar = progress.getContentView().findViewById(R.id.select_down_pb);
        // One-element array so the lambda can keep the highest progress seen at any poll.
        int[] seen = {0};
        assertTrue(host.until(() -> {
            seen[0] = Math.max(seen[0], bar.getProgress());
            return dialogShowing("播放") != null && saved(".avi").length == 1 && saved(".JPG").length == 1;
        }, 20000));
        // The bar must have moved at some poll, and the progress window closes once the files are
        // saved.
        assertTrue(seen[0] > 0);
        assertFalse(progress.isShowing());
        File avi = saved(".avi")[0];
        assertTrue(avi.getName().matches("REC_\\d{14}\\.avi"));
        assertTrue(new File(avi.getParent(), avi.getName().replace(".avi", ".JPG")).exists());
        // Read little-endian, as RIFF requires; offset 32 is the main AVI header's microseconds
        // per frame and 48 its total frames, e.g. 125 frames at 40000 µs give 5.0 s.
        ByteBuffer head = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(head.array(), 0, 4, "US-ASCII"));
        // Five seconds long as the AVI plays: its frames at its frame rate.
        assertEquals(5.0, head.getInt(48) * head.getInt(32) / 1e6, 0.1);

        host.run(300); // the saved path is set just after the files are moved
        // Confirming the success dialog opens VideoPlayDialog, whose VideoView must hold the saved
        // AVI's path.
        dialogShowing("播放").findViewById(R.id.dialog_btn2_rl_ok).performClick();
        assertTrue(host.until(() -> main.getFragmentManager().findFragmentByTag("VideoPlayDialog") instanceof VideoPlayDialog
                && ((VideoPlayDialog) main.getFragmentManager().findFragmentByTag("VideoPlayDialog")).isVisible(), 2000));
        VideoView player = main.getFragmentManager().findFragmentByTag("VideoPlayDialog").getView().findViewById(R.id.video_play_vv);
        assertEquals(avi.getPath(), shadowOf(player).getVideoPath());
    }

    @Test
    public void cancellingADownloadLeavesNoRecordingInVideo() throws Exception {
        enterPlayback();
        // Thumbnails 0 to 26 span the whole strip, 26 seconds, leaving time to cancel before the
        // download ends.
        PopupWindow progress = pickSpan(0, 26);
        progress.getContentView().findViewById(R.id.select_down_tv_cancle).performClick();
        Dialog ask = dialogShowing("取消下载");
        // The download ends while the question is open: the question stays, no success dialog.
        assertTrue(host.until(() -> saved(".avi").length == 1, 20000));
        // Grace period, so that a late success dialog would have time to appear.
        host.run(300);
        assertTrue(ask.isShowing());
        assertNull(dialogShowing("播放"));
        // Confirming the cancel removes both the saved AVI and its JPG, and closes the progress
        // window.
        ask.findViewById(R.id.dialog_btn2_rl_ok).performClick();
        assertTrue(host.until(() -> saved(".avi").length == 0 && saved(".JPG").length == 0, 3000));
        assertFalse(progress.isShowing());
        // Checked again later, so a success dialog cannot appear after the cancel either.
        host.run(500);
        assertNull(dialogShowing("播放"));
    }

    @Test
    public void refusedBrowseModePlaysNothingAndLiveComesBack() throws Exception {
        File card = camera.sd().root();
        assertTrue(card.renameTo(new File(card.getPath() + "-out"))); // the card is taken out: 0031 gets -1
        enterPlayback();
        assertTrue(camera.received.contains("1 0031 1"));
        main.findViewById(R.id.index_im_play_rl).performClick();
        // Play still sends 0043, yet nothing plays: the picture array stays the same for 1.5 s.
        assertTrue(host.until(() -> lastOf("0043") != null, 3000)); // refused too
        byte[] still = picture();
        host.run(1500);
        assertTrue(still == picture());
        main.findViewById(R.id.index_im_new_play).performClick();
        assertTrue(host.until(() -> camera.received.contains("1 0032 1") && shows(LIVE), 8000));
    }

    @Test
    public void captureListsEmptyOrMeetingAnUntimedRecordingAreTakenIn() throws Exception {
        File card = camera.sd().root();
        // Thread-safe list, so the callbacks and the polling condition can touch it without locks;
        // each request adds one answer.
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        // A file_list cut off after its opening bracket, with no entries, must still be answered
        // true and leave the capture list empty.
        Files.write(new File(card, "DCIMA/CAPTURE.TXT").toPath(), "{\"file_list\":[".getBytes("UTF-8")); // none yet
        ParseHelper.getInstance().requestCaptureText(host.app, 15, answers::add);
        assertTrue(host.until(() -> answers.size() == 1, 5000));
        assertTrue(ParseHelper.getInstance().getCaptureInfoList().isEmpty());

        // One recording named by its time and one whose t is not a time.
        Files.write(new File(card, "DCIMA/LIST.TXT").toPath(), ("{\"file_list\":["
                + "{\"f\":\"/DCIMA/20240101120000.MOV\",\"t\":\"20240101120000\",\"d\":\"60\",\"y\":0},"
                + "{\"f\":\"/DCIMA/CLOCKLOST.MOV\",\"t\":\"CLOCKLOST\",\"d\":\"60\",\"y\":0}]}").getBytes("UTF-8"));
        ParseHelper.getInstance().requestVideoInfoText(host.app, "DCIMA/LIST.TXT", answers::add);
        assertTrue(host.until(() -> answers.size() == 2, 10000));
        // A photo whose t is ten seconds after the dated recording's t, inside its d of 60.
        Files.write(new File(card, "DCIMA/CAPTURE.TXT").toPath(),
                "{\"file_list\":[{\"p\":\"/DCIMA/20240101120010.JPG\",\"t\":\"20240101120010\"},".getBytes("UTF-8"));
        ParseHelper.getInstance().requestCaptureText(host.app, 15, answers::add);
        assertTrue(host.until(() -> answers.size() == 3, 5000));
        assertEquals(List.of(true, true, true), answers);
        List<VideoInfo> videos = ParseHelper.getInstance().getSortedVideos();
        // After sorting, the dated recording is second; it alone is marked as capture, since the
        // photo falls within it.
        assertEquals("20240101120000.MOV", videos.get(1).getFileName());
        assertTrue(videos.get(1).getIsCapture());
        assertFalse(videos.get(0).getIsCapture());
    }

    private TLView timeline() {
        return main.findViewById(R.id.huifang_play);
    }

    /** Releases the timeline five minutes back; returns that time once playback shows its picture. */
    private long enterPlayback() {
        // The drag ends at or before this target, so the returned time is read back from the
        // timeline, not the target.
        dragTimelineTo(System.currentTimeMillis() - 5 * 60000);
        long at = timeline().getCurrentTime();
        assertTrue(host.until(() -> shows(RECORDING) && !timeline().getLock(), 8000));
        return at;
    }

    /** Download: picks the from-th and to-th thumbnail (one a second) and confirms; the progress window. */
    private PopupWindow pickSpan(int from, int to) {
        main.findViewById(R.id.index_im_load).performClick();
        SelectUpdataDialog[] pick = {null};
        // The assignment inside the condition keeps the found fragment; it waits until the view
        // exists and the strip holds 27 thumbnails, indexes 0 to 26.
        assertTrue(host.until(() -> (pick[0] = (SelectUpdataDialog) main.getFragmentManager()
                .findFragmentByTag("SelectUpdataDialog")) != null && pick[0].getView() != null
                && strip(pick[0]).getChildCount() == 27, 8000));
        strip(pick[0]).getChildAt(from).performClick();
        strip(pick[0]).getChildAt(to).performClick();
        pick[0].getView().findViewById(R.id.select_updata_btn_ok).performClick();
        assertTrue(host.until(() -> lastOf("0043") != null, 3000));
        PopupWindow progress = shadowOf(host.app).getLatestPopupWindow();
        assertTrue(progress instanceof SelectDownDialog && progress.isShowing());
        return progress;
    }

    private static ViewGroup strip(SelectUpdataDialog pick) {
        return pick.getView().findViewById(R.id.select_updata_ll_bitmap);
    }

    /** The REC_ files in the phone's video folder with the given extension. */
    private static File[] saved(String ext) {
        // listFiles gives null while the folder does not exist; an empty array instead lets length
        // checks fail and polling go on.
        File[] files = new File(Environment.getExternalStorageDirectory(), "chainway/168cardev/video")
                .listFiles((d, n) -> n.startsWith("REC_") && n.endsWith(ext));
        return files == null ? new File[0] : files;
    }

    /** A dialog on show whose text includes text, or null. */
    private static Dialog dialogShowing(String text) {
        // The shown list can still hold dismissed dialogs, so each is checked with isShowing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && Host.visibleText(d.getWindow().getDecorView()).contains(text)) return d;
        }
        return null;
    }

    /** Drags the timeline back until its middle line is at or before time, as a finger would. */
    private void dragTimelineTo(long time) {
        TLView tl = timeline();
        long t0 = SystemClock.uptimeMillis();
        // Starts at the left edge and moves right two pixels per event, which the view turns into
        // earlier times.
        float x = 0, y = tl.getHeight() / 2f;
        tl.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Stops once the time is at or before the target, or after 99999 moves; each move carries
        // a later event time than the last.
        for (int i = 1; tl.getCurrentTime() > time && i < 100000; i++) {
            tl.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i, MotionEvent.ACTION_MOVE, x += 2, y, 0));
        }
        // The up event's time comes after any possible move.
        tl.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 100001, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The camera's recording that covers time. */
    private File covering(long time) {
        for (File f : camera.sd().recordings()) {
            // Half-open range: a time equal to a recording's end belongs to the next one.
            if (SdCard.startMs(f) <= time && time < SdCard.startMs(f) + SdCard.durationSec(f) * 1000L) return f;
        }
        throw new AssertionError("no recording at " + time);
    }

    private byte[] picture() {
        // Callers compare the returned array by reference to tell a new frame from the same one.
        return ((MjpegView) main.findViewById(R.id.container1)).getBitmapData();
    }

    /** The locked recording on the camera whose time the SOS row shows. */
    private File lockedShownIn(View row) {
        // Colons are dropped, e.g. 12:00:10 becomes 120010, and compared with characters 8 to 13
        // of names like 20240101120010.MOV.
        String time = ((TextView) row.findViewById(R.id.item_sos_tv_time)).getText().toString().replace(":", "");
        for (File f : new File(camera.sd().root(), "DCIMA/SOS").listFiles()) {
            if (f.getName().substring(8, 14).equals(time)) return f;
        }
        throw new AssertionError("no locked recording at " + time);
    }

    private String lastOf(String cmd) {
        String last = null;
        // The code is the second space-separated token, e.g. 0043 in "1 0043 /DCIMA/...", and the
        // last match wins.
        for (String r : camera.received) if (r.split(" ")[1].equals(cmd)) last = r;
        return last;
    }

    /** New recording frames keep coming to the picture. */
    private boolean framesFlow() {
        MjpegView view = main.findViewById(R.id.container1);
        byte[] first = view.getBitmapData();
        // A new frame array plus the recording colour within three seconds means frames keep
        // coming.
        return host.until(() -> view.getBitmapData() != first && shows(RECORDING), 3000);
    }

    /** The SOS list's row at position, as the list shows it. */
    private View row(int position) {
        // A null convert view makes the adapter build a fresh row from its current data.
        return sos.getAdapter().getView(position, null, sos);
    }

    private boolean live() {
        return shows(LIVE);
    }

    /** The picture on show has the given background (live frames are blue-grey, recordings green). */
    private boolean shows(int[] c) {
        int r = c[0], g = c[1], b = c[2];
        byte[] jpeg = ((MjpegView) main.findViewById(R.id.container1)).getBitmapData();
        // No frame yet counts as not showing.
        if (jpeg == null) return false;
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
            // One pixel near the corner stands for the background; each channel must be within 11,
            // e.g. (30, 60, 45) matches RECORDING by 6, 4 and 5.
            int rgb = image.getRGB(4, 4);
            return Math.abs((rgb >> 16 & 255) - r) < 12 && Math.abs((rgb >> 8 & 255) - g) < 12
                    && Math.abs((rgb & 255) - b) < 12;
        } catch (Exception e) {
            return false;
        }
    }
}
