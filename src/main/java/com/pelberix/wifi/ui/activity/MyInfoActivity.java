/*
 * Shows the activity_my_info layout; the back view finishes the screen, and that is all it does.
 */
package com.pelberix.wifi.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.pelberix.wifi.R;
import com.pelberix.wifi.base.BaseActivity;

/**
 * The screen a push message opens (SplishActivity, pref "is_getui").
 */
public class MyInfoActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info);
        findViewById(R.id.my_info_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view are ignored.
        if (v.getId() == R.id.my_info_back) {
            finish();
        }
    }
}
