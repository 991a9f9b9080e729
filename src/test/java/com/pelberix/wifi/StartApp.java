package com.pelberix.wifi;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.Camera;
import standin.UpdateServer;

/**
 * The start command (see README): brings up the camera and update-server stand-ins, then starts the
 * app from its launcher activity under Robolectric, the main looper running in real time, and
 * prints which screen is showing and its visible text as it changes. Runs for -Dstart.seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        File sd = Files.createTempDirectory("sdcard").toFile();
        Camera.writeSampleRecordings(sd);
        Camera camera = Camera.start(sd);
        UpdateServer updates = UpdateServer.start(Files.createTempDirectory("updates").toFile());
        try {
            Host host = new Host().onCameraWifi();
            host.launch();
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 60);
            String shown = "";
            while (System.currentTimeMillis() < end) {
                host.step(50);
                Activity a = host.current();
                String now = a == null ? "(no screen)" : a.getClass().getSimpleName() + ": "
                        + String.join(" | ", Host.visibleText(a.getWindow().getDecorView()));
                Dialog d = ShadowDialog.getLatestDialog();
                if (d != null && d.isShowing()) {
                    now += "\n  dialog: " + String.join(" | ", Host.visibleText(d.getWindow().getDecorView()));
                }
                String toast = ShadowToast.getTextOfLatestToast();
                if (toast != null) now += "\n  toast: " + toast;
                if (!now.equals(shown)) {
                    System.out.println("[screen] " + now);
                    shown = now;
                }
            }
        } finally {
            updates.stop();
            camera.stop();
        }
    }
}
