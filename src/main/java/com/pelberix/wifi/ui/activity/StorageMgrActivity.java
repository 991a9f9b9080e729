/*
 * Shows how much of a device's emergency storage is locked and lets the user unlock all of it,
 * talking to the device through CommandHub and getting answers back as broadcasts. onCreate
 * registers the receiver for three actions and, unless in offline mode, sends the status request
 * behind a progress dialog. Each status reply sets mProgress and switches the screen between an
 * unlock prompt and a finished view. Confirming the unlock dialog sends the unlock command and
 * shows pd; a success reply re-sends the status request, and the status reply that follows then
 * schedules mHandler to close pd after 5 s.
 */
package com.pelberix.wifi.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelberix.wifi.R;
import com.pelberix.wifi.base.BaseActivity;
import com.pelberix.wifi.ui.dialog.TwoDialog;
import com.pelberix.wifi.util.Dbug;
import com.pelberix.wifi.util.IAction;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.tools.ParseHelper;
import com.jieli.lib.stream.util.ICommon;

public class StorageMgrActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout mBack, mRlWaring;
    private Button mBtn;
    private TextView mTvClean, mTvNeedDel, mTvProgress;
    private ProgressBar mPbSOS;
    /**
     * Last locked percentage the device reported, with -1 read as 0; onClick uses it to choose
     * between the unlock prompt and leaving.
     */
    private int mProgress;
    /**
     * Set once a reply reports 0 or step 1111 runs; finish reads it to tell MainActivity that the
     * emergency storage was cleaned.
     */
    private boolean unLock = false;

    private TwoDialog twoDialog;

    /**
     * Stays null until an unlock is confirmed; the receiver uses that to tell the first status
     * load from replies that follow an unlock.
     */
    private ProgressDialog pd;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(IAction.ACTION_GET_SOSSTORAGE_INFO)) {

                StateInfo info = (StateInfo) intent.getSerializableExtra(IAction.KEY_GETSOSSTORAGE_INFO);

                hideProgressDialog();
                String str = info.getParam()[0];
                // The percentage is the text after the last comma, for example "a,b,35" gives
                // index 3 and "35"; with no comma, index is -1 and the whole string is parsed.
                int index = str.lastIndexOf(",");
                String pr = str.substring(index + 1, str.length());
                mProgress = Integer.valueOf(pr);
                if (mProgress == (-1)) {
                    mProgress = 0;
                }
                // pd stays non-null once an unlock has been confirmed, so every later status reply
                // schedules after 5 s the finished view (1111) when nothing is locked any more, else
                // the unlock prompt (1112); on the first load pd is null and nothing is scheduled.
                if (pd != null) {
                    // 设置后默认5秒后提示进度消失
                    mHandler.sendEmptyMessageDelayed(mProgress == 0 ? 1111 : 1112, 5000);

                }
                if (mProgress != 0) {
                    // 将需要清理的进度展现
                    mPbSOS.setProgress(mProgress);
                    mTvNeedDel.setVisibility(View.GONE);
                    mTvProgress.setText(String.valueOf(mProgress) + "%");
                    mBtn.setText("解锁");
                    mTvClean.setText("是否解锁所有锁定文件");

                } else {
                    // 不需清楚
                    unLock = true;
                    mTvNeedDel.setVisibility(View.VISIBLE);
                    mTvProgress.setText(String.valueOf(mProgress) + "%");
                    mBtn.setText("完成");
                    mTvClean.setText("您现在不需要清理");
                }

            } else if (IAction.ACTION_RELEASE_SOSSTORAGE_INFO.equals(action)) {
                StateInfo info = (StateInfo) intent.getSerializableExtra(IAction.KEY_RELEASESOSSTORAGE_INFO);
                String str = info.getParam()[0];
                // "0" means the unlock failed; the prompt comes back 5 s later through step 1112.
                if (str.equals("0")) {
                    showToastLong("解锁失败");
                    if (pd != null) {
                        // 设置后默认5秒后提示进度消失
                        mHandler.sendEmptyMessageDelayed(1112, 5000);

                    }
                } else if (str.equals("1")) {
                    showToastLong("解锁成功");
                    // 获取sos信息
                    CommandHub.getInstance().sendCommand("2", "0553", "0");
                    // The status request here is the same one onCreate sends, so its reply goes
                    // through the first branch with pd set; the video list is requested as well.
                    CommandHub.getInstance().requestStatus(ICommon.CTP_ID_DEFAULT, ICommon.CMD_ALL_VIDEO_DESC_NAME);
                }
            } else if (IAction.ACTION_GET_ALL_VIDEO_FILE_NAME.equals(action)) {
                StateInfo info = (StateInfo) intent.getSerializableExtra(IAction.KEY_GET_ALL_VIDEO_FILE_NAME);

                String status = info.getParam()[0];
                // Only status "0" carries the list file name in the second param; ParseHelper
                // fetches that file, and on success getSortedVideos is called without its result
                // being used.
                if ("0".equals(status)) {
                    final String videoListFileName = info.getParam()[1];
                    ParseHelper.getInstance().requestVideoInfoText(mApplication.getApplicationContext(), videoListFileName,
                            new ParseHelper.ResponseListener() {
                                @Override
                                public void onResponse(boolean result) {
                                    if (result) {
                                        ParseHelper.getInstance().getSortedVideos();
                                    } else {
                                        Dbug.w("-------", "Request " + videoListFileName + " fail!");
                                    }
                                }
                            });
                }
            }
        }
    };

    private View.OnClickListener unlockListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_btn2_rl_canale:
                    twoDialog.dismiss();
                    break;
                case R.id.dialog_btn2_rl_ok:
                    // 解锁操作
                    twoDialog.dismiss();
                    // The command is sent before pd is shown; a non-null pd is what later lets the
                    // replies schedule steps 1111 and 1112.
                    CommandHub.getInstance().sendCommand("2", "0554", "");

                    pd = ProgressDialog.show(StorageMgrActivity.this, "解锁", "清理中，请稍后……");
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * 1111 shows the finished state and sets unLock; 1112 restores the unlock prompt after a
     * failure or a reply that still reports locked files. Both call pd.dismiss(), and both are
     * posted only when pd is non-null.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1111:
                    mPbSOS.setProgress(0);
                    unLock = true;
                    mTvNeedDel.setVisibility(View.VISIBLE);
                    mTvProgress.setText(String.valueOf(mProgress) + "%");
                    mBtn.setText("完成");
                    mTvClean.setText("您现在不需要清理");
                    pd.dismiss();
                    break;

                case 1112:
                    pd.dismiss();
                    mTvNeedDel.setVisibility(View.GONE);
                    mTvProgress.setText(String.valueOf(mProgress) + "%");
                    mBtn.setText("解锁");
                    mTvClean.setText("是否解锁所有锁定文件");
                    break;

                default:
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stoarge_infolayout);

        // 初始化View资源
        mBack = findViewById(R.id.left_imageview);
        mRlWaring = findViewById(R.id.stoarge_rl_warring);
        mTvClean = findViewById(R.id.storage_tv_clean);
        mTvNeedDel = findViewById(R.id.storage_tv_3);
        mBtn = findViewById(R.id.storage_btn);
        mPbSOS = findViewById(R.id.sosprogressbar);
        mTvProgress = findViewById(R.id.progress_textview);

        // 初始化Listener
        mBtn.setOnClickListener(this);
        mBack.setOnClickListener(this);

        // 注册SOS存储信息广播
        registerGetSOSStorageInfo();

        // In offline mode no request is sent and the warning stays shown, so mProgress keeps 0
        // until a reply arrives.
        if (!mApplication.getIsOffLineMode()) {
            showProcessDialog();
            CommandHub.getInstance().sendCommand("2", "0553", "0");
            mRlWaring.setVisibility(View.GONE);
        } else {
            mRlWaring.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onWiFiState(boolean auto, int status) {
        super.onWiFiState(auto, status);
        switch (status) {
            case 2:
                // 连接断开
                connectError();
                break;
            default:
                break;
        }

    }

    // 注册广播
    private void registerGetSOSStorageInfo() {
        IntentFilter filter = new IntentFilter(IAction.ACTION_GET_SOSSTORAGE_INFO);
        filter.addAction(IAction.ACTION_RELEASE_SOSSTORAGE_INFO);
        filter.addAction(IAction.ACTION_GET_ALL_VIDEO_FILE_NAME);
        registerReceiver(mReceiver, filter);
    }

    // 注销广播
    private void unRegisterGetSOSStorageInfo() {
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_imageview:
                finish();
                break;
            case R.id.storage_btn:
                // Offline taps only show a toast; online, a non-zero mProgress opens the
                // confirmation and 0 leaves through finish.
                if (!mApplication.getIsOffLineMode()) {

                    if (mProgress != 0) {
                        // 显示解锁确认框
                        showUnLock();
                    } else {
                        finish();
                    }
                } else {
                    showToastLong("请连接行车记录仪");
                }
                break;
            default:
                break;
        }

    }

    private void showUnLock() {
        twoDialog = new TwoDialog(this, "提示", "确认解锁全部紧急视频", unlockListener);
        twoDialog.show();
    }

    private void showTwoDialog() {
        // Builds the same confirmation as showUnLock as an AlertDialog from the dialog_btn2
        // layout; its OK button sends the same command and shows pd the same way unlockListener
        // does.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_btn2, null);

        TextView tvInfo = view.findViewById(R.id.dialog_btn2_tv_info);
        RelativeLayout rlClose = view.findViewById(R.id.dialog_btn2_rl_canale);
        RelativeLayout rlOk = view.findViewById(R.id.dialog_btn2_rl_ok);
        tvInfo.setText("确认解锁全部紧急视频");

        builder.setView(view);
        final AlertDialog dialog = builder.create();

        rlOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // 解锁操作
                CommandHub.getInstance().sendCommand("2", "0554", "");

                pd = ProgressDialog.show(StorageMgrActivity.this, "解锁", "清理中，请稍后……");
            }
        });

        rlClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The zero spacing values drop AlertDialog's default padding around the custom view.
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();

        builder.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterGetSOSStorageInfo();
        // Steps 1111 and 1112 may still be pending for up to 5 s and would touch the views and pd
        // after destroy; pd is dismissed so its window does not outlive the activity.
        mHandler.removeCallbacksAndMessages(null);
        if (pd != null) {
            pd.dismiss();
        }
    }

    @Override
    public void finish() {
        // Every exit through finish, the back image or the done button, passes here, so the
        // cleaned flag is handed to MainActivity on each of them.
        if (unLock) {
            MainActivity.CLEAN_SOS = true;

        }
        super.finish();
    }

}
