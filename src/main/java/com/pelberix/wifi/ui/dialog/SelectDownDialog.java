/*
 * Popup window that shows the download duration plus a progress bar with percentage text, centred
 * over a parent view. The constructor inflates and wires the content. setProgress updates the bar
 * and the text together. The cancel text only forwards to the listener set through
 * setCancelListener and never dismisses the popup.
 */
package com.pelberix.wifi.ui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelberix.wifi.R;

/**
 * 视频下载进度窗口：显示所选时段的时长和下载进度。点击取消只通知 OnCancelBtnClickListener（调用者先
 * 确认是否放弃下载），窗口由调用者关闭。
 */
public class SelectDownDialog extends PopupWindow {
    private final TextView mTvProgress;
    private final ProgressBar mProgressBar;
    private OnCancelBtnClickListener mOnCancelBtnClickListener;

    public interface OnCancelBtnClickListener {
        void onCancleClick();
    }

    /** secs 为下载时段的时长（秒） */
    public SelectDownDialog(Activity activity, long secs) {
        super(activity);
        // Inflated with a null parent because the PopupWindow supplies its own container.
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_select_down, null);
        TextView tvTime = contentView.findViewById(R.id.select_down_tv_time);
        mProgressBar = contentView.findViewById(R.id.select_down_pb);
        mTvProgress = contentView.findViewById(R.id.select_down_tv_progress);
        TextView tvCancel = contentView.findViewById(R.id.select_down_tv_cancle);
        tvTime.setText("正在下载 " + secs + " 秒视频");
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCancelBtnClickListener != null) {
                    mOnCancelBtnClickListener.onCancleClick();
                }
            }
        });
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup receives key events, including back, while it is shown.
        setFocusable(true);
        setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dialog_bg_pop));
    }

    public void setCancelListener(OnCancelBtnClickListener listener) {
        mOnCancelBtnClickListener = listener;
    }

    /** 在 parent 所在窗口的中央显示 */
    public void showPopupWindow(View parent) {
        showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /** pct 为百分比 0-100 */
    public void setProgress(float pct) {
        // The fraction is dropped, not rounded, so 42.9 shows as 42 on both the bar and the text.
        // Values outside 0-100 reach the text unclamped.
        mProgressBar.setProgress((int) pct);
        mTvProgress.setText((int) pct + "%");
    }
}
