/*
 * Plays a local video file in a dialog. newInstance stores the path in the arguments, and
 * onCreateView titles the dialog after the file and starts playback with a media controller.
 * onStart widens the window, and onDestroyView stops the player.
 */
package com.pelberix.wifi.ui.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelberix.wifi.R;
import com.pelberix.wifi.util.Dbug;

import java.io.File;

/**
 * 播放刚下载到手机上的视频文件，带系统的播放控制条；关闭对话框即停止播放。
 */
public class VideoPlayDialog extends DialogFragment {
    private final String tag = getClass().getSimpleName();
    private static final String KEY_PATH = "path";

    private VideoView mVideoView;

    public static VideoPlayDialog newInstance(String path) {
        VideoPlayDialog dialog = new VideoPlayDialog();
        Bundle args = new Bundle();
        args.putString(KEY_PATH, path);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String path = getArguments().getString(KEY_PATH);
        Dbug.i(tag, "play:" + path);
        // Only the last path segment becomes the title, so /sdcard/a/b.mp4 shows as b.mp4.
        getDialog().setTitle(new File(path).getName());
        View view = inflater.inflate(R.layout.dialog_video_play, container, false);
        mVideoView = view.findViewById(R.id.video_play_vv);
        mVideoView.setMediaController(new MediaController(getActivity()));
        mVideoView.setVideoPath(path);
        mVideoView.start();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, once the dialog window exists and is being shown: full width, with
        // height fitting the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDestroyView() {
        if (mVideoView != null) {
            // Stops playback before the view is torn down; the null check covers a view that was
            // never created.
            mVideoView.stopPlayback();
        }
        super.onDestroyView();
    }
}
