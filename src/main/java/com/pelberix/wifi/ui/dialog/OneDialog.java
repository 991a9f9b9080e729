/*
 * Single-button message dialog: the constructor builds the untitled layout and fills in the text.
 * Clicks on the OK area go to the caller's listener, which must close the dialog itself.
 */
package com.pelberix.wifi.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelberix.wifi.R;

/**
 * 单按钮提示框：显示 msg，点击确定（dialog_update_one_rl）交给 listener，由 listener 决定是否 dismiss。
 */
public class OneDialog extends Dialog {

    public OneDialog(Context context, String msg, View.OnClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update_one_btn);
        TextView tvMsg = findViewById(R.id.dialog_update_one_tv);
        RelativeLayout rlOk = findViewById(R.id.dialog_update_one_rl);
        tvMsg.setText(msg);
        rlOk.setOnClickListener(listener);
    }
}
