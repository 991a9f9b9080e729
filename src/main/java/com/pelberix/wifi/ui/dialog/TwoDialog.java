/*
 * Two-button dialog with a title. The constructor sets the title and message and hands both button
 * areas to one listener, which tells them apart by view id and closes the dialog itself.
 */
package com.pelberix.wifi.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelberix.wifi.R;

/**
 * 取消/确定两个按钮的提示框：title 为对话框标题，msg 为内容。点击 dialog_btn2_rl_canale 或
 * dialog_btn2_rl_ok 都交给 listener，由 listener 按 id 处理并 dismiss。
 */
public class TwoDialog extends Dialog {

    public TwoDialog(Context context, String title, String msg, View.OnClickListener listener) {
        super(context);
        // Unlike OneDialog, this window keeps its title bar, where the title appears.
        setTitle(title);
        setContentView(R.layout.dialog_btn2);
        TextView tvInfo = findViewById(R.id.dialog_btn2_tv_info);
        RelativeLayout rlCancel = findViewById(R.id.dialog_btn2_rl_canale);
        RelativeLayout rlOk = findViewById(R.id.dialog_btn2_rl_ok);
        tvInfo.setText(msg);
        rlCancel.setOnClickListener(listener);
        rlOk.setOnClickListener(listener);
    }
}
