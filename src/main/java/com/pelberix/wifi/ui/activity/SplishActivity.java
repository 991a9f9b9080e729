/*
 * Runs a launch screen that either forwards straight to MyInfoActivity when the stored "is_getui"
 * flag is set, or sets up the push client, moves old recordings into the new folder and counts
 * down before opening MainActivity. The countdown is a chain of handler messages: 1001, 1002 and
 * 1003 each relabel the skip button and post the next one, and 1004 leaves once CHANGEFILE is
 * true. deleFile runs on the main thread inside onCreate, so it has finished and set CHANGEFILE
 * before the first message arrives 1000 ms later. A tap on the button cuts the chain short by
 * clearing mAutoIs and posting 1004 directly.
 */
package com.pelberix.wifi.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.pelberix.wifi.R;
import com.pelberix.wifi.tool.FileUtil;
import com.pelberix.wifi.util.PreferencesHelper;
import com.igexin.sdk.PushManager;

import io.vov.vitamio.Vitamio;

import java.io.File;

public class SplishActivity extends Activity implements View.OnClickListener {
    /**
     * Gate for the exit step 1004; only deleFile sets it, and it does so on both of its paths.
     */
    private boolean CHANGEFILE = false;
    private Button mBtn;
    /**
     * True only on the normal launch path; while false, each countdown step stops relabeling and
     * posts nothing more.
     */
    private boolean mAutoIs;
    private ProgressDialog pd;

    /**
     * Without a tap the chain fires at 1000, 2000 and 3000 ms, then 1004 at 3050 ms after
     * onCreate.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    if (mAutoIs) {
                        mBtn.setText("跳过(2)");
                        handler.sendEmptyMessageDelayed(1002, 1000);
                    }
                    break;
                case 1002:
                    if (mAutoIs) {
                        mBtn.setText("跳过(1)");
                        handler.sendEmptyMessageDelayed(1003, 1000);
                    }
                    break;
                case 1003:
                    if (mAutoIs) {
                        mBtn.setText("跳过(0)");
                        handler.sendEmptyMessageDelayed(1004, 50);
                    }
                    break;
                case 1004:
                    // While false, the step shows a progress dialog once and re-posts itself every
                    // 500 ms until the flag turns true.
                    if (CHANGEFILE) {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                        Intent intent = new Intent(SplishActivity.this, MainActivity.class);
                        startActivity(intent);
                        SplishActivity.this.finish();
                    } else {
                        if (!pd.isShowing()) {
                            pd = ProgressDialog.show(SplishActivity.this, "提示", "正在删除多于文件，请稍后……");
                        }
                        handler.sendEmptyMessageDelayed(1004, 500);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 透明状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 设置View
        setContentView(R.layout.activity_splish);
        mBtn = findViewById(R.id.splish_btn);
        // 设置监听
        mBtn.setOnClickListener(this);
        SharedPreferences sp = PreferencesHelper.getSharedPreferences(getApplicationContext());
        // The flag is cleared right after it is read, so only the next launch after it was set
        // takes this path.
        if (sp.getBoolean("is_getui", false)) {
            Intent it = new Intent(getApplication(), MyInfoActivity.class);
            // The activity is started from the application context rather than this activity,
            // which requires FLAG_ACTIVITY_NEW_TASK.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            PreferencesHelper.putBooleanValue(getApplicationContext(), "is_getui", false);
            finish();
        } else {
            mAutoIs = true;
            PushManager.getInstance().initialize(this.getApplicationContext());
            sp = PreferencesHelper.getSharedPreferences(getApplicationContext());
            // A client id is fetched only while none is stored; if the push client has none yet,
            // nothing is written and a later launch tries again.
            if (sp.getString("cid", "").equals("")) {
                String cid = PushManager.getInstance().getClientid(this.getApplicationContext());
                if (cid != null && !cid.equals("")) {
                    PreferencesHelper.putStringValue(getApplicationContext(), "cid", cid);
                }
            }
            deleFile();
            handler.sendEmptyMessageDelayed(1001, 1000);
        }

    }

    /*** 删除临时文件，并把旧文件夹中的视频和照片移动到新文件夹 */
    private void deleFile() {
        // 删除临时文件
        File tempFile = new File(Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/temp");
        deleteFile(tempFile);
        // When the old folder is absent there is nothing to move and the exit step may proceed at
        // once.
        File oldFile = new File(Environment.getExternalStorageDirectory().getPath() + "/168行车记录仪");
        if (!oldFile.exists()) {
            CHANGEFILE = true;
        } else {

            File vFile = new File(Environment.getExternalStorageDirectory().getPath() + "/168行车记录仪/video");
            File pFile = new File(Environment.getExternalStorageDirectory().getPath() + "/168行车记录仪/photo");
            File videofile = new File(Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video");
            File picfile = new File(Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/photo");

            if (!videofile.exists()) {
                videofile.mkdirs();
            }

            if (!picfile.exists()) {
                picfile.mkdirs();
            }

            // 移动视频到新文件中并删除旧文件夹
            File[] vfiles = vFile.listFiles();
            // listFiles returns null when the subfolder is missing or unreadable, so each loop is
            // skipped in that case.
            if (vfiles != null) {
                for (int i = 0; i < vfiles.length; i++) {
                    FileUtil.moveFile(Environment.getExternalStorageDirectory().getPath() + "/168行车记录仪/video/"
                            + vfiles[i].getName(), Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video");
                }
            }
            File[] pfiles = pFile.listFiles();
            if (pfiles != null) {
                for (int i = 0; i < pfiles.length; i++) {
                    FileUtil.moveFile(Environment.getExternalStorageDirectory().getPath() + "/168行车记录仪/photo/"
                            + pfiles[i].getName(), Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/photo");

                }
            }
            // Runs after both moves, so whatever FileUtil.moveFile left behind is deleted with the
            // old tree.
            deleteFile(oldFile);

            CHANGEFILE = true;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; the raw resource id is looked up by name, and getIdentifier
        // returns 0 when no such resource exists.
        Vitamio.initialize(this, getResources().getIdentifier("libarm", "raw", getPackageName()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.splish_btn:
                // Stops the countdown labels and jumps to the exit step after 50 ms, unless that
                // step is already pending or has already left.
                mAutoIs = false;
                if (!isFinishing() && !handler.hasMessages(1004)) {
                    handler.sendEmptyMessageDelayed(1004, 50);
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown and exit steps still pending would open MainActivity after the user left.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 删除文件，目录则递归删除
     */
    private void deleteFile(File file) {
        // A path that does not exist is ignored, which is why the temp folder can be passed
        // without checking it first.
        if (file.exists()) {

            if (file.isDirectory()) {
                File[] files = file.listFiles();

                // listFiles returns null when the folder cannot be listed; then only the delete
                // below is tried.
                for (int i = 0; files != null && i < files.length; i++) {

                    deleteFile(files[i]);
                }
            }

            // Children are removed first because File.delete fails on a non-empty directory; its
            // boolean result is not checked.
            file.delete();

        }
    }

}
