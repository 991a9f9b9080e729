/*
 * Checks the phone-side video features: the recordings list in the videos tab, the player screen,
 * deletion, snapshots, sharing and AVI-to-MP4 encoding. Each test first writes real files under
 * external storage, mostly through recording(), which records an AVI with the app's AVIStreamer
 * and adds a JPG thumbnail. It then opens the tab through openVideos() and drives taps while Host
 * steps the main looper in real time. Where the platform would act on its own, prepared(),
 * rotate(), tap() and drag() play its part. Results are read back from views, toasts, dialogs,
 * logs, files and, for MP4 output, the jcodec demuxer.
 */
package com.pelberix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;
import com.pelberix.wifi.ui.activity.MainActivity;
import com.pelberix.wifi.ui.activity.VideoPlayerActivity;
import com.pelberix.wifi.ui.fragment.VideoFragment;
import com.pelberix.wifi.ui.service.EncodeAVIToMP4Service;
import com.pelberix.wifi.util.IAction;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The videos on the phone: list, player, delete, snapshot, share and AVI-to-MP4. */
@RunWith(RobolectricTestRunner.class)
public class PhoneVideosTest {
    /**
     * Besides ending screens and services, Host gives the tests its app, which they use to
     * register a receiver and to start the encoder service directly.
     */
    @Rule
    public final Host host = new Host();
    /**
     * The app's storage root; its video, photo, mp4 and avi2mp4 folders are the ones these tests
     * write and check, and recording() works in a rec folder beside it.
     */
    private final File root = new File(Environment.getExternalStorageDirectory(), "chainway/168cardev");
    private final File videoDir = new File(root, "video");

    @Test
    public void listShowsRecordingsUnderTheirDateWithTimeSizeAndThumbnail() throws Exception {
        MainActivity main = openVideos();
        // With no files yet, the empty-list view shows.
        assertTrue(main.findViewById(R.id.video_ll_no_video).isShown());

        // Both recordings are made after the tab is open; their thumbnails are 64 and 32 wide, so
        // each row's picture can be matched to its own file.
        File early = recording("20240101093000", 4, 64);
        File late = recording("20240101120000", 4, 32);
        // The list is read again when the screen comes back (here from the version screen).
        main.findViewById(R.id.main_btn_version).performClick();
        // The version screen is built by Host in a later step; finishing it lets Host restart and
        // resume MainActivity.
        assertTrue(host.until(() -> host.current() != main, 2000));
        host.current().finish();
        assertTrue(host.until(() -> host.current() == main, 2000));

        ListView list = main.findViewById(R.id.video_listview);
        assertTrue(host.until(() -> list.isShown() && list.getChildCount() == 2, 3000));
        assertFalse(main.findViewById(R.id.video_ll_no_video).isShown());
        // Rows run newest first: the 12:00 recording is row 0 and the 09:30 one is row 1.
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        // Only the first row of a day shows the date header.
        assertEquals("2024年01月01日", text(first, R.id.item_video_tv_data));
        assertEquals(View.GONE, second.findViewById(R.id.item_video_tv_data).getVisibility()); // same day
        assertEquals("12:00:00", text(first, R.id.item_video_tv_time));
        assertEquals("09:30:00", text(second, R.id.item_video_tv_time));
        // Keeps the size within the range shown as whole kilobytes; for example, 3500 bytes would
        // show as "3KB" by integer division.
        assertTrue(late.length() > 1024 && late.length() < 1024 * 1024);
        assertEquals(late.length() / 1024 + "KB", text(first, R.id.item_video_tv_size));
        assertEquals(early.length() / 1024 + "KB", text(second, R.id.item_video_tv_size));
        // Each row's picture is its own .JPG (the two differ in width).
        assertTrue(host.until(() -> thumbWidth(first) == 32 && thumbWidth(second) == 64, 3000));
    }

    @Test
    public void rowsRecycledWhileScrollingGetOnlyTheirOwnThumbnails() throws Exception {
        // Maps each row's time text to the thumbnail width written for it, which is the key
        // ownThumbs checks.
        Map<String, Integer> widthAt = new HashMap<>();
        videoDir.mkdirs();
        // Twelve one-byte .avi files at 08:00 to 19:00 on one day, each with a JPG 16 + i wide, so
        // 08:00 gets width 16 and 19:00 gets width 27.
        for (int i = 0; i < 12; i++) {
            String stamp = String.format(Locale.US, "20240101%02d0000", 8 + i);
            File avi = new File(videoDir, "REC_" + stamp + ".avi");
            Files.write(avi.toPath(), new byte[]{1});
            Files.write(jpg(avi).toPath(), jpeg(16 + i, 12, 100));
            long t = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(stamp).getTime();
            // Both files are dated by the stamp, as recording() does.
            assertTrue(avi.setLastModified(t) && jpg(avi).setLastModified(t));
            widthAt.put(String.format(Locale.US, "%02d:00:00", 8 + i), 16 + i);
        }
        MainActivity main = openVideos();
        ListView list = main.findViewById(R.id.video_listview);
        // At most eight rows are visible while twelve exist, so the drags below scroll, and rows
        // get recycled.
        assertTrue(host.until(() -> list.getChildCount() > 2 && ownThumbs(list, widthAt), 3000));
        assertTrue(list.getLastVisiblePosition() < 8);

        // Down and back up; each stop releases the thumbnail jobs held back while scrolling.
        drag(list, -list.getHeight() * 3 / 4);
        // Real time passes without the looper running, so work posted by the scroll waits in the
        // queue for the loop below.
        Thread.sleep(300);
        drag(list, list.getHeight() * 3 / 4);
        Thread.sleep(300);
        Map<View, Drawable> shown = new HashMap<>();
        // Runs main-looper tasks one at a time, at most 200 of them or until the looper is idle,
        // noting each row's drawable before every task.
        for (int step = 0; step < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); step++) {
            for (int i = 0; i < list.getChildCount(); i++) shown.put(list.getChildAt(i), thumb(list.getChildAt(i)));
            shadowOf(Looper.getMainLooper()).runOneTask();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // A row whose drawable changed in this task must now show its own recording's
                // width; any other picture, even a brief one, fails here with the row's time as
                // the message.
                if (shown.containsKey(row) && thumb(row) != shown.get(row)) {
                    assertEquals(text(row, R.id.item_video_tv_time), widthAt.get(text(row, R.id.item_video_tv_time)).intValue(), thumbWidth(row));
                }
            }
        }
        // At the end, every visible row settles on its own thumbnail.
        assertTrue(host.until(() -> ownThumbs(list, widthAt), 3000));
    }

    @Test
    public void rowOpensPlayerThatPlaysPausesSeeksStepsAndGoesFullScreenAndBack() throws Exception {
        // Rows sort newest first, so row 0 opens late (2 January) and early is the only other row.
        File early = recording("20240101093000", 2, 32);
        File late = recording("20240102120000", 2, 32);
        Files.write(new File(videoDir, "clip.mp4").toPath(), new byte[]{1}); // not a recording: not listed
        MainActivity main = openVideos();
        VideoPlayerActivity player = play(main, 0);
        // No mp4 copy exists, so the player is handed the .avi path itself.
        assertEquals(late.getPath(), shadowOf(screen(player)).getVideoURIString());

        // A 65000 ms duration shows as 00:01:05.
        prepared(player, 65000);
        assertEquals("00:01:05", text(player, R.id.video_activity_tv_time2));
        assertTrue(screen(player).isPlaying());
        // The play button toggles: the first tap pauses, the second resumes.
        player.findViewById(R.id.video_activity_im_play).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(screen(player)).getCurrentVideoState());
        player.findViewById(R.id.video_activity_im_play).performClick();
        assertTrue(screen(player).isPlaying());

        SeekBar bar = player.findViewById(R.id.video_activity_seekbar);
        assertEquals(65000, bar.getMax());
        // Half of the 65000 ms maximum is 32500 ms; the check accepts any position from 20000 to
        // 45000 ms rather than an exact value.
        tap(bar, bar.getWidth() / 2f);
        int at = screen(player).getCurrentPosition();
        assertTrue("seek to " + at, at > 20000 && at < 45000);
        // The elapsed label shows the position in whole seconds, e.g. 32500 ms as 00:00:32; this
        // format covers only positions under a minute, which the bound above ensures.
        assertTrue(host.until(() -> String.format(Locale.US, "00:00:%02d", at / 1000)
                .equals(text(player, R.id.video_activity_tv_time1)), 2000));

        // On the newest recording, "previous" only shows a toast; "next" moves to the older file,
        // and a second "next" reaches the end.
        player.findViewById(R.id.video_activity_im_prev).performClick();
        assertEquals("已经是第一个视频", ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.video_activity_im_next).performClick();
        assertEquals(early.getPath(), shadowOf(screen(player)).getVideoURIString());
        player.findViewById(R.id.video_activity_im_next).performClick();
        assertEquals("已经是最后一个视频", ShadowToast.getTextOfLatestToast());

        // The full-screen button requests landscape; rotate() checks that request, then recreates
        // the player.
        player.findViewById(R.id.video_display_fullscreen).performClick();
        VideoPlayerActivity land = rotate(player, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, "+land");
        assertNull(land.findViewById(R.id.video_activity_ll_share)); // the full-screen layout
        assertEquals(early.getPath(), shadowOf(screen(land)).getVideoURIString());
        // The recreated player keeps the file and the position reached before.
        assertEquals(at, screen(land).getCurrentPosition());
        // In landscape the controls hide by themselves within 5 s, and tapping the video shows
        // them again.
        assertTrue(host.until(() -> land.findViewById(R.id.video_activity_rl_control).getVisibility() == View.INVISIBLE, 5000));
        land.findViewById(R.id.video_activity_video_view).performClick();
        assertTrue(land.findViewById(R.id.video_activity_rl_control).isShown());

        // Back in landscape requests portrait instead of leaving; only the back press in portrait
        // returns to MainActivity.
        land.onBackPressed();
        VideoPlayerActivity port = rotate(land, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, "+port");
        assertNotNull(port.findViewById(R.id.video_activity_ll_share));
        assertEquals(early.getPath(), shadowOf(screen(port)).getVideoURIString());
        port.onBackPressed();
        assertTrue(host.until(() -> host.current() == main, 2000));
    }

    @Test
    public void editModeDeletesTheSelectedRecordingsWithTheirPicturesAndCopies() throws Exception {
        File a = recording("20240101093000", 1, 32);
        File b = recording("20240101120000", 1, 32);
        File c = recording("20240101150000", 1, 32);
        // Only b has a copy in the mp4 folder, which must be deleted along with it.
        File bCopy = new File(root, "mp4/REC_20240101120000.mp4");
        bCopy.getParentFile().mkdirs();
        Files.write(bCopy.toPath(), new byte[]{1});
        MainActivity main = openVideos();
        ListView list = main.findViewById(R.id.video_listview);
        assertTrue(host.until(() -> list.getChildCount() == 3, 3000));

        TextView edit = main.findViewById(R.id.main_tv_edit);
        // The edit label switches to the cancel text and the bottom bar appears.
        edit.performClick();
        assertEquals("取消", edit.getText().toString());
        assertTrue(main.findViewById(R.id.video_rl_bottom).isShown());
        // Delete with nothing selected only shows a toast and creates no dialog.
        main.findViewById(R.id.video_rl_right).performClick();
        assertEquals("您还未选择文件", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Newest first, rows 0 and 1 are c and b, so those two are selected.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        main.findViewById(R.id.video_rl_right).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The confirm text carries the number selected, here 2.
        assertEquals("确认删除选中的2个视频", text(ask.getWindow().getDecorView(), R.id.dialog_btn2_tv_info));
        ask.findViewById(R.id.dialog_btn2_rl_ok).performClick();
        // The files go on a worker thread; meanwhile the list the ListView draws keeps its rows.
        while (ShadowDialog.getLatestDialog() == ask) shadowOf(Looper.getMainLooper()).runOneTask();
        // Waits in real time, without running the looper, for the worker to remove b and c, for at
        // most 3 s; the extra 100 ms gives it time to post its result.
        for (long end = System.currentTimeMillis() + 3000; (b.exists() || c.exists()) && System.currentTimeMillis() < end; ) Thread.sleep(5);
        Thread.sleep(100);
        // While that result is still queued, the ListView's count must still equal its adapter's;
        // ListView checks the same equality during layout and throws when the two differ.
        assertEquals(list.getCount(), list.getAdapter().getCount());

        // Once the looper runs, the adapter holds one item and the label returns to the edit text.
        assertTrue(host.until(() -> list.getAdapter().getCount() == 1 && "编辑".equals(edit.getText().toString()), 3000));
        // Each deleted recording loses its JPG as well, and b also loses its mp4 copy.
        for (File gone : new File[]{c, jpg(c), b, jpg(b), bCopy}) assertFalse(gone.getName(), gone.exists());
        assertTrue(a.exists() && jpg(a).exists());
        assertFalse(main.findViewById(R.id.video_rl_bottom).isShown());
        assertTrue(host.until(() -> list.getChildCount() == 1, 2000));
        assertEquals("09:30:00", text(list.getChildAt(0), R.id.item_video_tv_time));
    }

    @Test
    public void playerSavesASnapshotAndDeletesThePlayingRecording() throws Exception {
        File keep = recording("20240101093000", 1, 32);
        File playing = recording("20240101120000", 1, 32);
        File copy = new File(root, "mp4/REC_20240101120000.mp4");
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), new byte[]{1});
        MainActivity main = openVideos();
        VideoPlayerActivity player = play(main, 0);
        // The media is reported prepared, with 10 s, before the snapshot is taken.
        prepared(player, 10000);

        File photos = new File(root, "photo");
        player.findViewById(R.id.video_activity_rl_pho).performClick();
        assertEquals("截屏已成功", ShadowToast.getTextOfLatestToast());
        File[] shots = photos.listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName(), shots[0].getName().matches("JPG_\\d{14}\\.JPG"));
        byte[] shot = Files.readAllBytes(shots[0].toPath());
        // The snapshot lands in root/photo, named JPG_ plus 14 digits, and starts with FF D8, the
        // JPEG start-of-image marker.
        assertTrue(shot.length > 2 && (shot[0] & 0xff) == 0xFF && (shot[1] & 0xff) == 0xD8);

        // The view is held before deleting because the player is about to close; OK must stop
        // playback at once.
        VideoView screen = screen(player);
        player.findViewById(R.id.video_activity_rl_del).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确认删除该视频", text(ask.getWindow().getDecorView(), R.id.dialog_btn2_tv_info));
        ask.findViewById(R.id.dialog_btn2_rl_ok).performClick();
        assertEquals(ShadowVideoView.STOP, shadowOf(screen).getCurrentVideoState());
        // The player closes, and the playing .avi, its JPG and its mp4 copy are gone, while the
        // other recording stays.
        assertTrue(host.until(() -> host.current() == main && !playing.exists() && !jpg(playing).exists()
                && !copy.exists(), 3000));
        assertTrue(keep.exists() && jpg(keep).exists());
    }

    @Test
    public void shareConvertsTheAviToAnMp4ThenHandsThatFileToWeChat() throws Exception {
        // 12 frames, each with 1600 bytes of 8 kHz 16-bit mono sound, add up to 1.2 s of audio, as
        // checked below.
        File avi = recording("20240101120000", 12, 32);
        MainActivity main = openVideos();
        VideoPlayerActivity player = play(main, 0);
        // Only an .avi exists, so the share button first asks whether to encode.
        player.findViewById(R.id.video_activity_rl_share).performClick();
        assertTrue(player.findViewById(R.id.video_activity_ll_share).isShown());
        player.findViewById(R.id.video_activity_ll_share_wx).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("视频需要转码才能分享，是否现在转码？", text(ask.getWindow().getDecorView(), R.id.dialog_btn2_tv_info));
        ask.findViewById(R.id.dialog_btn2_rl_ok).performClick();
        // OK replaces the question with a progress dialog, which stays up while the encoder runs.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress != ask && progress.isShowing());

        File mp4 = new File(root, "mp4/REC_20240101120000.mp4");
        // Encoding runs in real time, so up to 30 s is allowed.
        assertTrue(host.until(() -> !progress.isShowing(), 30000));
        assertEquals("编码完成,可以进行分享", ShadowToast.getTextOfLatestToast());
        assertTrue(host.until(() -> stoppedItself(), 3000));
        byte[] head = new byte[8];
        try (RandomAccessFile f = new RandomAccessFile(mp4, "r")) {
            f.readFully(head);
        }
        // An MP4 file starts with a 4-byte size and then the box type "ftyp", at bytes 4 to 7.
        assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
        assertEquals(12, videoMeta(mp4).getTotalFrames());
        // The output has 12 video frames, 64 wide, as they were recorded.
        assertEquals(64, videoMeta(mp4).getVideoCodecMeta().getSize().getWidth());
        try (SeekableByteChannel ch = NIOUtils.readableChannel(mp4)) {
            assertEquals(1.2, MP4Demuxer.createMP4Demuxer(ch).getAudioTracks().get(0).getMeta().getTotalDuration(), 0.01);
        }
        // The source .avi is kept.
        assertTrue(avi.exists());

        // A second tap finds the mp4 and sends a request naming its path, which shows up under the
        // WXAPIFactory log tag.
        player.findViewById(R.id.video_activity_ll_share_wx).performClick();
        assertTrue(ShadowLog.getLogsForTag("WXAPIFactory").stream()
                .anyMatch(l -> l.msg.startsWith("sendReq") && l.msg.contains("file " + mp4.getPath())));
    }

    @Test
    public void selectAllAndTheWaysOutOfEditMode() throws Exception {
        for (String stamp : new String[]{"20240101093000", "20240101120000", "20240101150000"}) recording(stamp, 1, 32);
        MainActivity main = openVideos();
        ListView list = main.findViewById(R.id.video_listview);
        TextView edit = main.findViewById(R.id.main_tv_edit);
        assertTrue(host.until(() -> list.getChildCount() == 3, 3000));

        edit.performClick();
        ((CheckBox) main.findViewById(R.id.video_cb_select)).setChecked(true);
        assertTrue(host.until(() -> checkedRows(list) == 3, 2000));
        main.findViewById(R.id.video_rl_right).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确认删除选中的3个视频", text(ask.getWindow().getDecorView(), R.id.dialog_btn2_tv_info));
        // Cancel closes the dialog and deletes nothing: the three .avi files and their three JPGs,
        // six in all, remain.
        ask.findViewById(R.id.dialog_btn2_rl_canale).performClick();
        assertFalse(ask.isShowing());
        assertEquals(6, videoDir.list().length);

        main.onBackPressed(); // leaves edit mode, not the app
        assertEquals(main, host.current());
        assertEquals("编辑", edit.getText().toString());
        assertFalse(main.findViewById(R.id.video_rl_bottom).isShown());
        // The row checkboxes hide once the list redraws.
        assertTrue(host.until(() -> !list.getChildAt(0).findViewById(R.id.item_video_cb).isShown(), 2000));

        edit.performClick(); // a new edit starts with nothing selected
        assertTrue(host.until(() -> list.getChildAt(0).findViewById(R.id.item_video_cb).isShown(), 2000));
        // Nothing is checked, so delete falls back to the toast.
        assertEquals(0, checkedRows(list));
        main.findViewById(R.id.video_rl_right).performClick();
        assertEquals("您还未选择文件", ShadowToast.getTextOfLatestToast());

        // Switching to the home tab also leaves edit mode and hides the edit label.
        main.findViewById(R.id.main_tab_index).performClick();
        host.run(200);
        assertEquals("编辑", edit.getText().toString());
        assertFalse(edit.isShown());
        assertFalse(main.findViewById(R.id.video_rl_bottom).isShown());
    }

    @Test
    public void playerPlaysTheMp4CopyWhenThereIsOneAndWillNotShareOneOver10MB() throws Exception {
        recording("20240101120000", 1, 32);
        File copy = new File(root, "mp4/REC_20240101120000.mp4");
        copy.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(copy, "rw")) {
            // Exactly 10 MiB (10485760 bytes) already counts as too large to share.
            f.setLength(10L * 1024 * 1024);
        }
        VideoPlayerActivity player = play(openVideos(), 0);
        // With a copy present, the player opens the mp4 instead of the .avi.
        assertEquals(copy.getPath(), shadowOf(screen(player)).getVideoURIString());
        player.findViewById(R.id.video_activity_rl_share).performClick();
        player.findViewById(R.id.video_activity_ll_share_wx).performClick();
        // The refusal is a toast only: no encode dialog appears and no request shows in the log.
        assertEquals("文件过大，无法完成分享", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowLog.getLogsForTag("WXAPIFactory").stream().noneMatch(l -> l.msg.startsWith("sendReq")));
    }

    @Test
    public void encoderSkipsAFileThatIsNoAviAndStillConvertsTheNext() throws Exception {
        File broken = new File(videoDir, "REC_20240101080000.avi");
        videoDir.mkdirs();
        // The file has an .avi name and a RIFF start but is cut short; it is first in the queue.
        Files.write(broken.toPath(), "RIFF....AVI cut short".getBytes("US-ASCII"));
        File good = recording("20240101090000", 3, 32);
        // Counts success broadcasts; a one-element array lets the anonymous receiver change the
        // count.
        int[] done = {0};
        host.app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent i) {
                done[0]++;
            }
        }, new android.content.IntentFilter(IAction.ACTION_ENCORDING_SUCCESS));

        // Both paths are queued statically; getIsEncoding is already true after startService,
        // before Host creates the service in its next step.
        EncodeAVIToMP4Service.addEncodeAVI(broken.getPath());
        EncodeAVIToMP4Service.addEncodeAVI(good.getPath());
        host.app.startService(new Intent(host.app, EncodeAVIToMP4Service.class));
        assertTrue(EncodeAVIToMP4Service.getIsEncoding());
        // Finishes once encoding is over, the service has stopped itself for start id 1, and
        // exactly one success was broadcast.
        assertTrue(host.until(() -> !EncodeAVIToMP4Service.getIsEncoding() && stoppedItself() && done[0] == 1, 30000));
        // 200 ms more makes sure no second success arrives for the broken file.
        host.run(200);
        assertEquals(1, done[0]);
        assertEquals(3, videoMeta(new File(root, "mp4/REC_20240101090000.mp4")).getTotalFrames());
        // The broken file gets no mp4, and the avi2mp4 working folder ends up empty.
        assertFalse(new File(root, "mp4/REC_20240101080000.mp4").exists());
        assertEquals(0, new File(root, "avi2mp4").list().length);
    }

    // ---- helpers ----

    /** The encoder service ended itself after its last start (Host does not destroy a self-stopped service). */
    private boolean stoppedItself() {
        EncodeAVIToMP4Service s = host.service(EncodeAVIToMP4Service.class);
        // Host numbers starts from 1 in each new instance by pre-incrementing startId, so a stop
        // id of 1 answers the first start in the test.
        return s != null && shadowOf(s).isStoppedBySelf() && shadowOf(s).getStopSelfId() == 1;
    }

    /** Launches the app, skips the splash and shows the videos tab. */
    private MainActivity openVideos() throws Exception {
        // Host builds each next activity only during a step, hence the wait.
        host.launch().findViewById(R.id.splish_btn).performClick();
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 3000));
        MainActivity main = (MainActivity) host.current();
        main.findViewById(R.id.main_tab_video).performClick();
        // After the tab switch, 200 ms of steps let the list load.
        host.run(200);
        return main;
    }

    private VideoPlayerActivity play(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.video_listview);
        assertTrue(host.until(() -> list.getChildCount() > row, 3000));
        // The row index is passed as both position and id.
        list.performItemClick(list.getChildAt(row), row, row);
        assertTrue(host.until(() -> host.current() instanceof VideoPlayerActivity, 3000));
        return (VideoPlayerActivity) host.current();
    }

    /** The platform view inside the player's Vitamio view. */
    private static VideoView screen(Activity player) {
        // The first child is the VideoView, whose shadow records the URI, state and position read
        // by these tests.
        return (VideoView) ((ViewGroup) player.findViewById(R.id.video_view)).getChildAt(0);
    }

    /** The platform's part: the media is opened and has this duration. */
    private static void prepared(Activity player, int durationMs) {
        ShadowVideoView v = shadowOf(screen(player));
        // The duration is set on the shadow before the app's prepared listener is called, so the
        // app reads it there; the new MediaPlayer only fills the listener's argument.
        v.setDuration(durationMs);
        v.getOnPreparedListener().onPrepared(new MediaPlayer());
    }

    /** The system's part of a requested orientation: the screen is built again in it. */
    private VideoPlayerActivity rotate(VideoPlayerActivity a, int requested, String qualifier) {
        // Checks that the app requested this orientation, then applies the qualifier and recreates
        // the activity, and waits until Host's current activity is a different one.
        assertEquals(requested, a.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers(qualifier);
        a.recreate();
        assertTrue(host.until(() -> host.current() != a, 2000));
        return (VideoPlayerActivity) host.current();
    }

    private static void tap(View v, float x) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        // A down and an up 50 ms apart at the same x, halfway down the view.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A slow drag by dy pixels that stops before it lifts, so the list does not fling. */
    private static void drag(View v, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        // Starts 5 px from the edge the finger moves away from, so the whole dy fits: an upward
        // drag starts at the bottom, a downward one at the top.
        float y = dy < 0 ? v.getHeight() - 5 : 5;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of dy / 10 each, 20 ms apart; for example, dy = -600 moves 60 px per event
        // over 200 ms.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        // The up comes 1800 ms after the last move, at the same point, so no velocity is left for
        // a fling.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Every row shows the thumbnail of its own recording. */
    private static boolean ownThumbs(ListView list, Map<String, Integer> widthAt) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The Integer from the map is unboxed for the comparison, so a time missing from the
            // map throws NullPointerException.
            if (thumbWidth(row) != widthAt.get(text(row, R.id.item_video_tv_time))) return false;
        }
        return true;
    }

    private static Drawable thumb(View row) {
        return ((ImageView) row.findViewById(R.id.item_video_im)).getDrawable();
    }

    private static String text(Object in, int id) {
        // Takes an Activity or a View as the root of the lookup.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static int checkedRows(ListView list) {
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox cb = list.getChildAt(i).findViewById(R.id.item_video_cb);
            // A box counts only while shown, so checked boxes in hidden rows are ignored.
            if (cb.isShown() && cb.isChecked()) n++;
        }
        return n;
    }

    private static int thumbWidth(View row) {
        Drawable d = ((ImageView) row.findViewById(R.id.item_video_im)).getDrawable();
        // Returns -1 for no drawable or a non-bitmap one, which matches no expected width.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    private static DemuxerTrackMeta videoMeta(File mp4) throws IOException {
        try (SeekableByteChannel ch = NIOUtils.readableChannel(mp4)) {
            // Reads only the video track's metadata, the source of the frame count and the codec
            // size.
            return MP4Demuxer.createMP4Demuxer(ch).getVideoTrack().getMeta();
        }
    }

    private File jpg(File avi) {
        // The same name with ".avi" replaced by ".JPG", in the same folder, e.g.
        // REC_20240101120000.avi becomes REC_20240101120000.JPG.
        return new File(avi.getParent(), avi.getName().replace(".avi", ".JPG"));
    }

    /**
     * A recording as the camera tab leaves it: REC_&lt;stamp&gt;.avi (64x48 MJPEG frames and 8 kHz PCM, written by
     * the app's AVIStreamer) and REC_&lt;stamp&gt;.JPG (thumbWidth wide), both dated by the stamp.
     */
    private File recording(String stamp, int frames, int thumbWidth) throws Exception {
        videoDir.mkdirs();
        // The recorder reports its finished file through onCompletion; the future holds that path,
        // or null on failure or error.
        CompletableFuture<String> closed = new CompletableFuture<>();
        AVIStreamer streamer = new AVIStreamer();
        streamer.configureVideo(10, 64, 48);
        // 8000 samples a second of 16-bit mono make 16000 bytes a second, so each 1600-byte write
        // below is 0.1 s.
        streamer.configureAudio(8000, 16, 1);
        // The recorder writes into a rec folder beside the app root; the finished file is then
        // moved into video.
        streamer.setFilePath(new File(root.getParentFile(), "rec").getPath());
        streamer.setOnRecordListener(new OnRecordListener() {
            public void onStart(String path) {
            }

            public void onCompletion(String path, boolean ok, boolean goesOn) {
                closed.complete(ok ? path : null);
            }

            public void onError(int code, String message) {
                closed.complete(null);
            }
        });
        streamer.startRecording();
        for (int i = 0; i < frames; i++) {
            // shade = i * 20 gives each frame its own colour and must stay within 0 to 255 for
            // Color, which holds for up to 13 frames.
            byte[] frame = jpeg(64, 48, i * 20);
            streamer.addData(2, frame, frame.length);
            streamer.addData(1, new byte[1600], 1600); // 0.1 s of sound a frame
        }
        streamer.stopRecording();
        File avi = new File(videoDir, "REC_" + stamp + ".avi");
        // Waits at most 10 s for onCompletion; a null path from a failed recording makes new File
        // throw.
        Files.move(new File(closed.get(10, TimeUnit.SECONDS)).toPath(), avi.toPath());
        // The thumbnail height is three quarters of its width, e.g. 32x24.
        Files.write(jpg(avi).toPath(), jpeg(thumbWidth, thumbWidth * 3 / 4, 200));
        // The stamp is parsed in the default time zone, and both files take that instant as their
        // date.
        long t = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(stamp).getTime();
        assertTrue(avi.setLastModified(t) && jpg(avi).setLastModified(t));
        return avi;
    }

    private static byte[] jpeg(int w, int h, int shade) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The colour is (shade, 90, 255 - shade); a shade outside 0 to 255 throws
        // IllegalArgumentException.
        g.setColor(new Color(shade, 90, 255 - shade));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        // A white diagonal keeps the image from being one flat colour.
        g.drawLine(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void sizesOverAMegabyteKeepTheirHundredths() {
        // 1536 KB is exactly 1.5 MB, shown with two decimals; 1076 MB is 1076 / 1024 = 1.0508 GB,
        // shown as 1.05.
        assertEquals("1.50MB", VideoFragment.getPrintSize(1536 * 1024));
        assertEquals("1.05GB", VideoFragment.getPrintSize(1076 * 1024L * 1024));
    }
}
