package com.pelberix.wifi.base;

import android.app.Activity;
import android.app.Fragment;
import android.widget.Toast;

import com.pelberix.wifi.util.Dbug;

import java.io.File;

/**
 * Base of the app's fragments: toasts, the visible/invisible hooks (the host shows and hides its
 * fragments), the Wi-Fi state callback the host passes on, and file deletion.
 */
public class BaseFragment extends Fragment {
    private final String tag = getClass().getSimpleName();

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onInvisible();
        } else {
            onVisible();
        }
    }

    /** The host showed this fragment. */
    protected void onVisible() {
        Dbug.i(tag, "onVisible");
    }

    /** The host hid this fragment. */
    protected void onInvisible() {
        Dbug.i(tag, "onInvisible");
    }

    /** Passed on by the host activity: state 1 = Wi-Fi connected, 2 = Wi-Fi lost. */
    public void onWiFiState(boolean isAutoDisabled, int state) {
        Dbug.i(tag, "onWiFiState isAutoDisabled=" + isAutoDisabled + ", state=" + state);
    }

    public void showToast(String msg) {
        toast(msg, Toast.LENGTH_SHORT);
    }

    public void showToastLong(String msg) {
        toast(msg, Toast.LENGTH_LONG);
    }

    public void showToastLong(int resId) {
        Activity activity = getActivity();
        if (activity != null) {
            toast(activity.getString(resId), Toast.LENGTH_LONG);
        }
    }

    private void toast(final String msg, final int duration) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), msg, duration).show();
            }
        });
    }

    /** Deletes a file, or a folder's files and then the folder. */
    public void deleteFile(String path) {
        File f = new File(path);
        if (!f.exists()) {
            return;
        }
        File[] files = f.listFiles();
        if (files != null) {
            for (File child : files) {
                child.delete();
            }
        }
        if (!f.delete()) {
            Dbug.w(tag, "deleteFile failed: " + path);
        }
    }
}
