/*
 * Two-button result dialog whose layout is chosen by the success flag. Both buttons go to one
 * listener, which tells them apart by view id.
 */
package com.pelberix.wifi.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.pelberix.wifi.R;

/**
 * 视频下载结果对话框：success 为 true 时是下载成功（是否播放），false 时是取消下载的确认。两个按钮
 * dialog_btn2_rl_canale / dialog_btn2_rl_ok 的点击交给 listener；必须点按钮选择，返回键不关闭。
 */
public class PhoDialog extends Dialog {

    public PhoDialog(Activity activity, boolean success, View.OnClickListener listener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(success ? R.layout.dialog_success_btn2 : R.layout.dialog_error_btn2);
        // Not cancelable, so the back key and outside taps leave it open; only the caller's
        // listener can close it.
        setCancelable(false);
        RelativeLayout rlCancel = findViewById(R.id.dialog_btn2_rl_canale);
        RelativeLayout rlOk = findViewById(R.id.dialog_btn2_rl_ok);
        rlCancel.setOnClickListener(listener);
        rlOk.setOnClickListener(listener);
    }
}
