/*
 * Checks the storage screen against a running Camera. After the app links, the screen shows the
 * locked share of storage. Unlocking it through a confirm dialog brings the share to 0% while all
 * 8 recordings stay on the card, and a second tap on the button returns to the main screen, which
 * asks the camera again. camera.received is the record of what the app sent.
 */
package com.pelberix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.pelberix.wifi.ui.activity.MainActivity;
import com.pelberix.wifi.ui.activity.StorageMgrActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.Camera;

/** The storage screen shows the camera's locked (SOS) storage and unlocks it. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Rule
    public final Host host = new Host();
    private Camera camera;

    @After
    public void tearDown() {
        // Stops the Camera the test started, so the next test can start its own.
        camera.stop();
    }

    @Test
    public void sosStorageShowsAsAPercentageAndUnlockAllEmptiesIt() throws Exception {
        File sd = Files.createTempDirectory("sd").toFile();
        Camera.writeSampleRecordings(sd); // 8 recordings, 2 of them locked
        camera = Camera.start(sd);
        host.onCameraWifi();
        host.launch().findViewById(R.id.splish_btn).performClick();
        // Waits up to 20 s for the main screen to be up with the app out of offline mode, that is,
        // linked to the camera.
        assertTrue(host.until(() -> host.current() instanceof MainActivity
                && !MainApplication.getApplication().getIsOffLineMode(), 20000));
        host.current().findViewById(R.id.main_btn_storage).performClick();
        assertTrue(host.until(() -> host.current() instanceof StorageMgrActivity, 3000));
        StorageMgrActivity screen = (StorageMgrActivity) host.current();
        TextView percent = screen.findViewById(R.id.progress_textview);
        TextView button = screen.findViewById(R.id.storage_btn);
        // With 2 of the 8 sample recordings locked, the screen is expected to settle on 25%, a
        // quarter. The wait leaves time for the data to arrive from the camera.
        assertTrue(host.until(() -> percent.getText().toString().equals("25%"), 5000));
        assertEquals("解锁", button.getText().toString());

        button.performClick();
        // Read right after the click with no looper turn, so the confirm dialog has to show at
        // once.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.dialog_btn2_rl_ok).performClick();
        assertTrue(host.until(() -> percent.getText().toString().equals("0%"), 5000));
        // The exact line "2 0554 " must be among the lines the camera received.
        assertTrue(camera.received.contains("2 0554 "));
        assertTrue(ShadowToast.showedToast("解锁成功"));
        assertEquals("完成", button.getText().toString());
        assertEquals("您现在不需要清理", ((TextView) screen.findViewById(R.id.storage_tv_clean)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.storage_tv_3).getVisibility());
        // File.list returns null when the SOS folder is absent, so an absent folder and an empty
        // one both pass. The card must still hold all 8 recordings.
        String[] locked = new File(sd, "DCIMA/SOS").list();
        assertEquals(0, locked == null ? 0 : locked.length);
        assertEquals(8, camera.sd().recordings().size());

        // The progress dialog goes after its 5 s; "done" closes the screen and the main screen
        // reloads its SOS list.
        assertTrue(host.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 8000));
        // Counts the "1 0041 " lines before the tap, so the wait below needs at least one new line
        // after returning to the main screen.
        long lists = camera.received.stream().filter("1 0041 "::equals).count();
        button.performClick();
        assertTrue(host.until(() -> host.current() instanceof MainActivity
                && camera.received.stream().filter("1 0041 "::equals).count() > lists, 3000));
    }
}
