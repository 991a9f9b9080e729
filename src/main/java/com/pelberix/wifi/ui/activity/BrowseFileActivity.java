/*
 * Shows the camera's recordings as plain text rows in a list view, built once in onCreate from
 * ParseHelper's sorted list, and swaps the list for an empty-state text when no row is left. The
 * list is not refreshed while the screen stays open; the back bar only finishes the activity.
 */
package com.pelberix.wifi.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jieli.lib.stream.beans.VideoInfo;
import com.jieli.lib.stream.tools.ParseHelper;
import com.pelberix.wifi.R;
import com.pelberix.wifi.util.Dbug;
import com.pelberix.wifi.util.TimeFormater;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc 浏览记录仪上的视频
 *
 * Lists the camera's recordings as ParseHelper holds them (newest first): each row shows the file
 * name, the recording's start time and a mark for a locked (SOS) recording.
 */
public class BrowseFileActivity extends Activity implements View.OnClickListener {
    private static final String tag = BrowseFileActivity.class.getSimpleName();

    private RelativeLayout mBack;
    private ListView mListView;
    private TextView mTvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_file);
        mBack = findViewById(R.id.browse_rl_back);
        mListView = findViewById(R.id.browse_lv_file);
        mTvEmpty = findViewById(R.id.browse_tv_empty);
        mBack.setOnClickListener(this);

        showVideos();
    }

    private void showVideos() {
        // Iterates a copy, so changes ParseHelper makes to its own list after this point don't
        // reach the loop.
        List<VideoInfo> videos = new ArrayList<>(ParseHelper.getInstance().getSortedVideos());
        List<String> rows = new ArrayList<>();
        for (VideoInfo info : videos) {
            // Null entries are skipped, so the row count can be lower than the list size; the log
            // line and the empty check both use rows.
            if (info != null) {
                rows.add(describe(info));
            }
        }
        Dbug.i(tag, "showVideos: " + rows.size() + " recordings");
        mListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // Exactly one of the list and the empty text is visible: with zero rows the list is hidden
        // and the text shown.
        mListView.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
        mTvEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * One row: "name\ndate", with "[锁定]" before the name of a locked recording.
     */
    private String describe(VideoInfo info) {
        String date;
        // Prefers the parsed start time, formatted by TimeFormater; without one it falls back to
        // the create-date string exactly as the VideoInfo holds it.
        if (info.getStartTime() != null) {
            date = TimeFormater.formatYMDHMS(info.getStartTime().getTimeInMillis());
        } else {
            date = info.getCreateDate();
        }
        String name = info.getFileName();
        return (info.getIsLocked() ? "[锁定] " : "") + name + "\n" + date;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.browse_rl_back:
                finish();
                break;
            default:
                break;
        }
    }
}
