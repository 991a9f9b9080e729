/*
 * Drives the app from its launcher through Host: the splash countdown and its skip button, back
 * during the countdown, then the main screen's two tabs and the four screens its buttons open.
 * Time passes only through host.run and host.until, which turn the main looper for a span of
 * milliseconds. Each check therefore waits only as long as its step of the flow needs.
 * mainsCreated hooks the application's lifecycle callbacks so that a test can count how many
 * MainActivity screens were created.
 */
package com.pelberix.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;

import com.pelberix.wifi.ui.activity.MainActivity;
import com.pelberix.wifi.ui.activity.PersonalSettingActivity;
import com.pelberix.wifi.ui.activity.SettingActivity;
import com.pelberix.wifi.ui.activity.SplishActivity;
import com.pelberix.wifi.ui.activity.StorageMgrActivity;
import com.pelberix.wifi.ui.activity.VersionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The app starts from its launcher and its screens open. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void splashCountsDownThenOpensMainAndMovesOldFiles() throws Exception {
        // Lays out one recording and one photo under the old folder name before launch, so the
        // splash has files to move. The last three assertions expect both files under the new path
        // and the old folder gone.
        File ext = Environment.getExternalStorageDirectory();
        File old = new File(ext, "168行车记录仪");
        new File(old, "video").mkdirs();
        new File(old, "photo").mkdirs();
        Files.write(new File(old, "video/REC_20240101120000.avi").toPath(), new byte[]{1});
        Files.write(new File(old, "photo/JPG_20240101120000.JPG").toPath(), new byte[]{2});

        Activity splash = host.launch();
        assertTrue(splash instanceof SplishActivity);
        Button skip = splash.findViewById(R.id.splish_btn);
        // Holds each distinct label the skip button shows. A label is appended only when it
        // differs from the last one kept, so each countdown step is stored once even though the
        // poll sees it many times.
        List<String> seen = new ArrayList<>();
        assertTrue(host.until(() -> {
            String t = skip.getText().toString();
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(t)) seen.add(t);
            return host.current() instanceof MainActivity;
        }, 8000));
        // containsAll ignores order and any extra labels, so this only checks that the counts 2, 1
        // and 0 each appeared at some point.
        assertTrue(seen.containsAll(List.of("跳过(2)", "跳过(1)", "跳过(0)")));
        // The splash must be finishing, not merely covered by the main screen.
        assertTrue(splash.isFinishing());

        assertTrue(new File(ext, "chainway/168cardev/video/REC_20240101120000.avi").exists());
        assertTrue(new File(ext, "chainway/168cardev/photo/JPG_20240101120000.JPG").exists());
        assertFalse(old.exists());
    }

    @Test
    public void skipOpensMainAtOnce() throws Exception {
        // Taken before launch so the count of created main screens starts from zero.
        List<Activity> mains = mainsCreated();
        Activity splash = host.launch();
        // Two taps in a row here, and a late third tap while the splash is still closing, must
        // together create exactly one MainActivity.
        splash.findViewById(R.id.splish_btn).performClick();
        splash.findViewById(R.id.splish_btn).performClick();
        host.run(300);
        assertTrue(host.current() instanceof MainActivity);
        splash.findViewById(R.id.splish_btn).performClick(); // a late tap, the splash still closing
        host.run(300);
        assertEquals(1, mains.size());
    }

    @Test
    public void backDuringTheCountdownOpensNothing() throws Exception {
        List<Activity> mains = mainsCreated();
        Activity splash = host.launch();
        // 1200 ms lands inside the countdown. The 3500 ms after the back press runs well past
        // where the countdown would end, so a delayed opening would have been recorded.
        host.run(1200);
        splash.onBackPressed();
        host.run(3500);
        assertEquals(List.of(), mains);
    }

    /** The MainActivity screens created from now on. */
    private List<Activity> mainsCreated() {
        // The list is live and grows as screens are created, so callers must take it before
        // launching. Only creation is recorded; the other callbacks are empty.
        List<Activity> mains = new ArrayList<>();
        host.app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle b) {
                if (a instanceof MainActivity) mains.add(a);
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
        return mains;
    }

    @Test
    public void mainShowsBothFragmentsAndOpensEachSettingsScreen() throws Exception {
        Activity splash = host.launch();
        splash.findViewById(R.id.splish_btn).performClick();
        host.run(300);
        MainActivity main = (MainActivity) host.current();

        // The fragments are looked up by their tags, and switching tabs must show one fragment and
        // hide the other. With no recordings, the video tab shows its empty view.
        main.findViewById(R.id.main_tab_video).performClick();
        host.run(100);
        assertTrue(main.getFragmentManager().findFragmentByTag("video").isVisible());
        assertTrue(main.findViewById(R.id.video_ll_no_video).isShown());
        main.findViewById(R.id.main_tab_index).performClick();
        host.run(100);
        assertTrue(main.getFragmentManager().findFragmentByTag("index").isVisible());
        assertFalse(main.getFragmentManager().findFragmentByTag("video").isVisible());

        // Buttons and screen classes are paired by index. After each opened screen is finished,
        // the main screen must be current again before the next button is tried.
        int[] buttons = {R.id.main_btn_setting, R.id.main_btn_personal, R.id.main_btn_version, R.id.main_btn_storage};
        Class<?>[] screens = {SettingActivity.class, PersonalSettingActivity.class, VersionActivity.class,
                StorageMgrActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            host.run(200);
            Activity screen = host.current();
            assertEquals(screens[i], screen.getClass());
            screen.finish();
            host.run(100);
            assertEquals(main, host.current());
        }
    }
}
