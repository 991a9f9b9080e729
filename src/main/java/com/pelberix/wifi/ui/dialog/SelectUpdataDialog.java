/*
 * Lets the user pick a start and an end frame from a horizontal strip of thumbnails and returns
 * their timestamps. setBitmapList copies the caller's list, and updateBitmap rebuilds the strip
 * from it, leaving the work to onCreateView when no view exists yet. Each thumbnail click goes
 * through onSelect, which updates mStartIndex and mStopIndex. showSelection then repaints
 * highlights and the range text from those two indices alone. OK accepts only a complete range
 * whose end time is later, while cancel and back both report onCancle.
 */
package com.pelberix.wifi.ui.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelberix.wifi.R;
import com.pelberix.wifi.data.beans.BitmapInfo;
import com.pelberix.wifi.util.Dbug;
import com.pelberix.wifi.util.TimeFormater;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择要下载的视频时段：缩略图排成横条，第一次点击选开始画面，第二次点击选结束画面（比开始早则两者互换），
 * 再点击重新选择。点下载回调 OnSel(开始画面时间, 结束画面时间)，单位毫秒；点取消或返回键回调 onCancle()。
 * 缩略图由调用者异步取得后经 setBitmapList + updateBitmap 送来。
 */
public class SelectUpdataDialog extends DialogFragment implements View.OnClickListener {
    private final String tag = getClass().getSimpleName();
    /** 选中范围的背景色 */
    private static final int COLOR_SELECTED = Color.rgb(0x33, 0x99, 0xff);

    /**
     * Indices into this list match the child positions in mLlBitmap, because updateBitmap adds
     * exactly one child per entry, in order.
     */
    private final List<BitmapInfo> mBitmapList = new ArrayList<BitmapInfo>();
    private LinearLayout mLlBitmap;
    private TextView mTvRange;
    /** 开始、结束画面在列表中的位置，-1 表示未选 */
    private int mStartIndex = -1, mStopIndex = -1;
    private mOnSelVdeListener mOnSelVdeListener;

    public interface mOnSelVdeListener {
        void OnSel(long start_time, long stop_time);

        void onCancle();
    }

    public static SelectUpdataDialog newInstance() {
        return new SelectUpdataDialog();
    }

    public void setOnEndListener(mOnSelVdeListener listener) {
        mOnSelVdeListener = listener;
    }

    /** 复制一份：调用者下次请求前会清空它自己的列表 */
    public void setBitmapList(List<BitmapInfo> list) {
        // Replacing the list leaves the old selection indices meaningless until updateBitmap
        // resets them.
        mBitmapList.clear();
        mBitmapList.addAll(list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("选择下载时段");
        View view = inflater.inflate(R.layout.dialog_select_updata, container, false);
        mLlBitmap = view.findViewById(R.id.select_updata_ll_bitmap);
        mTvRange = view.findViewById(R.id.select_updata_tv_range);
        view.findViewById(R.id.select_updata_btn_ok).setOnClickListener(this);
        view.findViewById(R.id.select_updata_btn_cancle).setOnClickListener(this);
        // Shows thumbnails that arrived before the view existed. With an empty list the strip and
        // range text stay as laid out until updateBitmap runs.
        if (!mBitmapList.isEmpty()) {
            updateBitmap();
        }
        return view;
    }

    /** 按当前列表重建缩略图条，清除已选的时段 */
    public void updateBitmap() {
        if (mLlBitmap == null) {
            // 视图还没建立，onCreateView 会显示已收到的列表
            return;
        }
        Dbug.i(tag, "updateBitmap size:" + mBitmapList.size());
        // Cleared because the old indices refer to the previous list.
        mStartIndex = -1;
        mStopIndex = -1;
        mLlBitmap.removeAllViews();
        // Sizes below are in dp: 3dp padding and a 96x54dp thumbnail, which is 192x108 px at a
        // density of 2.0.
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < mBitmapList.size(); i++) {
            BitmapInfo info = mBitmapList.get(i);
            LinearLayout item = new LinearLayout(getActivity());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            int pad = (int) (3 * density);
            item.setPadding(pad, pad, pad, pad);

            ImageView image = new ImageView(getActivity());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(info.getmBitmap());
            item.addView(image, new LinearLayout.LayoutParams((int) (96 * density), (int) (54 * density)));

            TextView time = new TextView(getActivity());
            time.setText(formatTime(i));
            time.setTextSize(12);
            item.addView(time);

            // Copied to a final local so each click listener keeps its own position.
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelect(index);
                }
            });
            mLlBitmap.addView(item);
        }
        showSelection();
    }

    /** 点击第 index 张缩略图 */
    private void onSelect(int index) {
        // No start yet, or a range already complete, means start over at this index. Otherwise the
        // click sets the end, swapping the two when it is earlier. Example: start 5, then click 2,
        // gives start 2 and stop 5; a third click on 7 gives start 7 and stop -1.
        if (mStartIndex < 0 || mStopIndex >= 0) {
            mStartIndex = index;
            mStopIndex = -1;
        } else if (index < mStartIndex) {
            mStopIndex = mStartIndex;
            mStartIndex = index;
        } else {
            mStopIndex = index;
        }
        showSelection();
    }

    /** 标出选中的画面和范围，并显示开始、结束时间 */
    private void showSelection() {
        for (int i = 0; i < mLlBitmap.getChildCount(); i++) {
            // The start is always highlighted, and the span in between only once stop is set.
            // Clicking the same thumbnail twice makes start equal stop, a one-item range.
            boolean selected = i == mStartIndex
                    || (mStopIndex >= 0 && i >= mStartIndex && i <= mStopIndex);
            mLlBitmap.getChildAt(i).setBackgroundColor(selected ? COLOR_SELECTED : Color.TRANSPARENT);
        }
        // Checked first so no index is read before thumbnails have arrived.
        if (mBitmapList.isEmpty()) {
            mTvRange.setText("正在获取缩略图，请稍后……");
        } else if (mStartIndex < 0) {
            mTvRange.setText("请选择开始画面");
        } else if (mStopIndex < 0) {
            mTvRange.setText("开始：" + formatTime(mStartIndex) + "，请选择结束画面");
        } else {
            // Integer division drops the milliseconds, so frames 12,900 ms apart show 12 seconds.
            long secs = (mBitmapList.get(mStopIndex).getTime() - mBitmapList.get(mStartIndex).getTime()) / 1000;
            mTvRange.setText("开始：" + formatTime(mStartIndex) + "  结束：" + formatTime(mStopIndex)
                    + "  时长：" + secs + "秒");
        }
    }

    private String formatTime(int index) {
        return TimeFormater.dateLongFormatString(mBitmapList.get(index).getTime(), TimeFormater.format2);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_updata_btn_ok:
                // Also rejects an end that is not later in time, such as the same thumbnail picked
                // twice, because onSelect alone allows start equal to stop.
                if (mStartIndex < 0 || mStopIndex < 0
                        || mBitmapList.get(mStopIndex).getTime() <= mBitmapList.get(mStartIndex).getTime()) {
                    Toast.makeText(getActivity(), "请选择开始和结束画面", Toast.LENGTH_SHORT).show();
                    return;
                }
                long start = mBitmapList.get(mStartIndex).getTime();
                long stop = mBitmapList.get(mStopIndex).getTime();
                // Both times are read before dismiss, and the listener runs after it.
                dismiss();
                if (mOnSelVdeListener != null) {
                    mOnSelVdeListener.OnSel(start, stop);
                }
                break;
            case R.id.select_updata_btn_cancle:
                dismiss();
                if (mOnSelVdeListener != null) {
                    mOnSelVdeListener.onCancle();
                }
                break;
        }
    }

    /** 返回键或点外部取消 */
    @Override
    public void onCancel(DialogInterface dialog) {
        // The cancel button dismisses without triggering this method, so each path reports
        // onCancle exactly once.
        super.onCancel(dialog);
        if (mOnSelVdeListener != null) {
            mOnSelVdeListener.onCancle();
        }
    }

    public boolean isShowing() {
        // False until the dialog has been created and after it is gone.
        return getDialog() != null && getDialog().isShowing();
    }
}
