/*
 * Builds a drop-down from one layout of seven option views: all are hidden first, then the chosen
 * type's table of view ids, labels and device values is applied by addItems. The option holding
 * curValue gets the selected background, and every shown option passes its click to the caller's
 * listener. The popup shows itself at the end of the constructor, so the caller gets it already
 * visible.
 */
package com.pelberix.wifi.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelberix.wifi.R;
import com.pelberix.wifi.util.Dbug;

/**
 * 设置页的下拉选择框。构造后立即显示在 anchor 下方，只显示该类设置用到的选项，当前值用选中背景标出；
 * 点击选项交给调用者的 listener（它按 id 决定发送的值并自行 dismiss）。
 * 各类设置的选项文字与 SettingActivity 解码设备返回值时显示的文字一致。
 */
public class ExpouseDialog extends PopupWindow {
    private final String tag = getClass().getSimpleName();

    /** 1 循环录像 */
    private static final int TYPE_LOOP = 1;
    /** 2 自动关机 */
    private static final int TYPE_CLOSE = 2;
    /** 3 屏幕保护 */
    private static final int TYPE_SCREENSAVE = 3;
    /** 4 白平衡 */
    private static final int TYPE_WHITE = 4;
    /** 5 重力感应灵敏度 */
    private static final int TYPE_NORMALL = 5;
    /** 6 光源频率 */
    private static final int TYPE_HZ = 6;
    /** 7 曝光补偿 */
    private static final int TYPE_EXPOSURE = 7;
    /** 8 语言 */
    private static final int TYPE_LANGUAGE = 8;

    /** 布局中全部七个选项，自上而下 */
    private static final int[] ALL_IDS = {R.id.dialog_expouse_3, R.id.dialog_expouse_2,
            R.id.dialog_expouse_1, R.id.dialog_expouse_0, R.id.dialog_expouse__1,
            R.id.dialog_expouse__2, R.id.dialog_expouse__3};

    private final Context mContext;

    /**
     * curValue is in the device's coding for the type: with TYPE_EXPOSURE a curValue of 3
     * highlights "0". The listener tells the options apart only by view id, and the same id stands
     * for a different value in each type.
     */
    public ExpouseDialog(Context context, View.OnClickListener listener, View anchor, int type, int curValue) {
        super(context);
        mContext = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_expouse, null);
        // Hiding every option first means only the ids the type lists appear: TYPE_HZ, for
        // example, shows just the bottom two.
        for (int id : ALL_IDS) {
            contentView.findViewById(id).setVisibility(View.GONE);
        }
        switch (type) {
            case TYPE_LOOP:
                // 2002：设备值即分钟数
                addItems(contentView, listener, curValue,
                        new int[]{R.id.dialog_expouse_0, R.id.dialog_expouse__1, R.id.dialog_expouse__2},
                        new String[]{"3分钟", "2分钟", "1分钟"},
                        new int[]{3, 2, 1});
                break;
            // The value times ten gives the seconds: 2 is "20秒", and 0 turns the feature off.
            case TYPE_CLOSE:
                // 3001：0 关，1-3 为 10 秒一档
                addItems(contentView, listener, curValue,
                        new int[]{R.id.dialog_expouse_0, R.id.dialog_expouse__1, R.id.dialog_expouse__2, R.id.dialog_expouse__3},
                        new String[]{"30秒", "20秒", "10秒", "关"},
                        new int[]{3, 2, 1, 0});
                break;
            case TYPE_SCREENSAVE:
                // 3002：0 关，1 为 30 秒，2 为 1 分钟，3 为 2 分钟
                addItems(contentView, listener, curValue,
                        new int[]{R.id.dialog_expouse_0, R.id.dialog_expouse__1, R.id.dialog_expouse__2, R.id.dialog_expouse__3},
                        new String[]{"2分钟", "1分钟", "30秒", "关"},
                        new int[]{3, 2, 1, 0});
                break;
            case TYPE_WHITE:
                // 1003：0 自动，1 日光，2 阴天，3 钨丝灯，4 荧光灯
                addItems(contentView, listener, curValue,
                        new int[]{R.id.dialog_expouse_1, R.id.dialog_expouse_0, R.id.dialog_expouse__1, R.id.dialog_expouse__2, R.id.dialog_expouse__3},
                        new String[]{"荧光灯", "钨丝灯", "阴天", "日光", "自动"},
                        new int[]{4, 3, 2, 1, 0});
                break;
            // The order runs against intuition: 1 is high and 3 is low sensitivity.
            case TYPE_NORMALL:
                // 2009：0 关，1 高，2 中，3 低
                addItems(contentView, listener, curValue,
                        new int[]{R.id.dialog_expouse_0, R.id.dialog_expouse__1, R.id.dialog_expouse__2, R.id.dialog_expouse__3},
                        new String[]{"低", "中", "高", "关"},
                        new int[]{3, 2, 1, 0});
                break;
            // Uses the bottom two views, so the 60Hz option sits above 50Hz.
            case TYPE_HZ:
                // 3008：0 为 50Hz，1 为 60Hz
                addItems(contentView, listener, curValue,
                        new int[]{R.id.dialog_expouse__2, R.id.dialog_expouse__3},
                        new String[]{"60Hz", "50Hz"},
                        new int[]{1, 0});
                break;
            // The label is the value minus 3: 6 shows "3", 3 shows "0", and 0 shows "-3".
            case TYPE_EXPOSURE:
                // 3000：设备值 0-6 对应 -3..+3
                addItems(contentView, listener, curValue,
                        new int[]{R.id.dialog_expouse_3, R.id.dialog_expouse_2, R.id.dialog_expouse_1, R.id.dialog_expouse_0,
                                R.id.dialog_expouse__1, R.id.dialog_expouse__2, R.id.dialog_expouse__3},
                        new String[]{"3", "2", "1", "0", "-1", "-2", "-3"},
                        new int[]{6, 5, 4, 3, 2, 1, 0});
                break;
            case TYPE_LANGUAGE:
                // 3006：0 简体中文，1 繁体中文，2 English，3 Deutsch，4 日本语
                addItems(contentView, listener, curValue,
                        new int[]{R.id.dialog_expouse_1, R.id.dialog_expouse_0, R.id.dialog_expouse__1, R.id.dialog_expouse__2, R.id.dialog_expouse__3},
                        new String[]{"日本语", "Deutsch", "English", "繁体中文", "简体中文"},
                        new int[]{4, 3, 2, 1, 0});
                break;
            default:
                // An unknown type leaves all seven options hidden, and the popup is still shown,
                // empty.
                Dbug.e(tag, "unknown type:" + type);
                break;
        }
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 点击外部或返回键关闭
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_bg_pop));
        // Shown at once below the anchor.
        showAsDropDown(anchor);
    }

    /** 显示给定的选项，写上文字，标出当前值，点击交给 listener */
    private void addItems(View contentView, View.OnClickListener listener, int curValue,
                          int[] ids, String[] labels, int[] values) {
        // ids, labels and values run in parallel, with index i of each describing one option, so
        // labels and values must be at least as long as ids.
        for (int i = 0; i < ids.length; i++) {
            TextView item = contentView.findViewById(ids[i]);
            item.setVisibility(View.VISIBLE);
            item.setText(labels[i]);
            // At most one option is highlighted: a curValue outside the type's values leaves every
            // option unselected.
            if (values[i] == curValue) {
                item.setBackgroundResource(R.mipmap.btn_select_sense);
                item.setTextColor(mContext.getResources().getColor(R.color.text_white));
            } else {
                item.setBackgroundResource(R.mipmap.btn_no_select_sense);
                item.setTextColor(mContext.getResources().getColor(R.color.setting_normal2));
            }
            // One listener for every option; the popup is not dismissed here.
            item.setOnClickListener(listener);
        }
    }
}
