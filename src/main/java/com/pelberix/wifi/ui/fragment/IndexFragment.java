/*
 * Drives a phone-side view of a device reached over Wi-Fi. It shows the device's live stream,
 * switches to playback of recordings on the device's card, and lists its locked videos. It can cut
 * a time range out of playback into a local AVI file and save screenshots. Commands go out through
 * CommandHub and their replies come back as broadcasts to mReceiver. The live player
 * (mAVPlayer_RTSP) and the playback player (mAVPlayer_back) take turns, with mIsRTSPPlayer saying
 * which one is active. Entering playback follows a fixed order: close the live stream, destroy its
 * player, stop device recording if it is on, and enter browsing mode. Only after a delay is the
 * playback player created, and its onConnected callback then fetches the first thumbnail. Going
 * back to live undoes these steps in reverse and restarts device recording if this fragment
 * stopped it.
 */
package com.pelberix.wifi.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.alertview.AlertView;
import com.pelberix.wifi.MainApplication;
import com.pelberix.wifi.R;
import com.pelberix.wifi.base.BaseFragment;
import com.pelberix.wifi.data.beans.BitmapInfo;
import com.pelberix.wifi.tool.FileUtil;
import com.pelberix.wifi.tool.VideoUtil;
import com.pelberix.wifi.ui.activity.BrowseFileActivity;
import com.pelberix.wifi.ui.activity.MainActivity;
import com.pelberix.wifi.ui.activity.PhotoActivity;
import com.pelberix.wifi.ui.dialog.PhoDialog;
import com.pelberix.wifi.ui.dialog.SelectDownDialog;
import com.pelberix.wifi.ui.dialog.SelectUpdataDialog;
import com.pelberix.wifi.ui.dialog.TwoDialog;
import com.pelberix.wifi.ui.dialog.VideoPlayDialog;
import com.pelberix.wifi.ui.lib.MjpegView;
import com.pelberix.wifi.ui.service.CommunicationService;
import com.pelberix.wifi.ui.service.EncodeAVIToMP4Service;
import com.pelberix.wifi.ui.view.TLView;
import com.pelberix.wifi.util.BitmapCache;
import com.pelberix.wifi.util.BufChangeHex;
import com.pelberix.wifi.util.Dbug;
import com.pelberix.wifi.util.IAction;
import com.pelberix.wifi.util.PreferencesHelper;
import com.pelberix.wifi.util.TimeFormater;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.beans.VideoInfo;
import com.jieli.lib.stream.interfaces.OnBufferingListener;
import com.jieli.lib.stream.interfaces.OnConnectionListener;
import com.jieli.lib.stream.interfaces.OnDownloadListener;
import com.jieli.lib.stream.interfaces.OnPlayStateListener;
import com.jieli.lib.stream.interfaces.OnPlaybackListener;
import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.AVPlayerException;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.tools.ParseHelper;
import com.jieli.lib.stream.tools.StreamPlayer;
import com.jieli.lib.stream.tools.VideoManager;
import com.jieli.lib.stream.util.ICommon;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class IndexFragment extends BaseFragment implements View.OnClickListener,
        CameraFragment.OnFileBrowseListener, IAction, ICommon,
        OnPlayStateListener,OnConnectionListener,OnBufferingListener,
        OnDownloadListener{
    /**
     * Log tag taken from the runtime class name; every Dbug call in this class passes it.
     */
    private String				tag						= getClass().getName();
    /**录像标志*/
    private TextView mTvRecordFlag;
    private LinearLayout mLlErrorSOS;
    /**
     * Locked videos shown in the list. It is refilled from ParseHelper's sorted videos only while
     * it is empty, so a non-empty list survives later description replies.
     */
    private List<VideoInfo> mList;
    private BitmapFactory.Options bitmapOptions;
    /**
     * Thumbnails collected by onThumbnail for the clip-selection dialog. It is cleared on each
     * playback connection and on each download click, so the dialog only sees frames from the
     * latest request.
     */
    private List<BitmapInfo> bitmapInfoList;
    private TextView				mTvErrorSOS;
    private RelativeLayout mRlPhoSucess;
    private ImageView mImPhoSucess;
    private Button mBtnPhoSucess;
    private ImageView mImCanclePho;
    private TextView mTvPhoSucess;
    private ProgressDialog pd;
    /**
     * Timeline widget. Its lock blocks play, download and mode switches while a mode change is in
     * progress, and several delayed runnables release it.
     */
    private TLView					mScalePanel;
    /** The timeline's portrait place (below the picture), put back when leaving landscape. */
    private ViewGroup.LayoutParams	mScalePanelParams;
    /** The picture's portrait size (filling its box), put back when leaving landscape. */
    private ViewGroup.LayoutParams	mSurfaceViewParams;
    private MjpegView				mSurfaceView;
    /**
     * Mirrors the playback player's state as reported through onStateChanged. destroyBackPlayer
     * reads it to decide whether a stop command must be sent.
     */
    private boolean					isPlaying				= false;

    /**
     * Full wake lock with reference counting off, so one release undoes any number of acquire
     * calls made in onCreateView and onResume.
     */
    private PowerManager.WakeLock wake_lock;
    private boolean					isSOSVisible			= true;
    private int						width;
    private int						height;
    private MainApplication         mApplication;

    private LinearLayout 			mLlNoVideo;
    private LinearLayout 			mLlLoadSOS;
    private RelativeLayout			mRlSOS;
    private ListView				mListView;
    private SosInfoAdapter 			mSosInfoAdapter;
    /**
     * Set together with isPlaying whenever playback stops, is interrupted for a seek, or is torn
     * down.
     */
    private boolean					isStopped				= true;

    private RelativeLayout          mRl_Start;
    private ImageView				mImwin;
    private RelativeLayout          index_im_play_rl;
    /**
     * Path suffix appended to the FTP server's working directory in connectFTP before the upload.
     */
    private String workPath;

    /**
     * Main-thread handler created in onCreateView. All delayed mode-switch steps, the live clock
     * and the playback tick are posted to it.
     */
    private Handler                 mHandler;

    /**
     * Formatter used only for log output of timeline and player times.
     */
    private final SimpleDateFormat yyyy_MMddHHmmss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Connection settings for the FTP upload in connectFTP; the host is the device's access-point
     * address.
     */
    private static final String INSIDE_FTP_HOST_NAME = AP_MODE_DEVICE_IP;
    private static final String INSIDE_FTP_USER_NAME = "FTPX";
    private static final String INSIDE_FTP_PASSWORD = "YOUR_FTP_PASSWORD";

    /**更新状态*/
    private boolean mIsUpdateSurfaceView = false;
    private SelectUpdataDialog selectUpdataDialog;
    /**
     * True while the device is in browsing mode. It is set only by a non-negative reply to the
     * enter-browsing command and cleared by the exit reply or by destroyBackPlayer.
     */
    private boolean isBrowseMode = false;
    /**
     * Timeline time chosen when playback is entered from the timeline. onConnected uses it to pick
     * the first video to show.
     */
    private long                    mFirstTime;
    /**
     * Marks the first playback connection after leaving live mode. onConnected then loads the
     * entry thumbnail, sends the current speed and clears the flag.
     */
    private boolean                 mIsFirstPlayBackConnected = false;

    private ImageView mImUpdata;

    private LinearLayout mLlPlayBack;
    private TextView mTvPbData;
    private TextView mTvPbTime;
    private RelativeLayout mRlBottom;
    private RelativeLayout mRlBackground;
    private ImageView mImPhoto;
    private ImageView mImScreen;
    /**
     * Mode constants; VIDEOMODE_OR_PHOTOMODE starts in video mode and nothing shown here changes
     * it.
     */
    private static int PHOTOMODE = 2;
    private static int VIDEOMODE = 1;
    private int VIDEOMODE_OR_PHOTOMODE = VIDEOMODE;

    /**
     * Playback speed level from 0 to 3, cycled by the speed button and sent with
     * CMD_PLAYBACK_SPEED. It is static, so onCreateView resets it to 1 for each new view.
     */
    private static int mFastForward = 1;
    private ImageView mImPlay;
    /**
     * True when playback was entered from the locked-video list rather than the timeline.
     * onConnected then fetches the thumbnail of mCurrVideoInfo instead of looking up mFirstTime.
     */
    private boolean mIsStartSOS = false;
    private boolean isInitialize = false;
    private AlertView mAlertView;
    private ProgressBar progressBar;
    /**
     * Static flag for whether the playback channel is connected. It is set in onConnected and
     * cleared before every disconnect, so play, seek and download handlers refuse to act while it
     * is false.
     */
    private static boolean mIsPlayBackConnected = false;
    /**
     * File name picked for unlocking. When the device confirms the unlock, the matching entry is
     * removed from mList.
     */
    private String mUnlockFileName = null;


    /**
     * true = 直播，false = 回放
     */
    private boolean mIsRTSPPlayer = true;

    /**
     * 是否开始录制,录制的同时是否编码AVI转MP4。
     */
    private boolean mIsRecording = false;
    private boolean mIsEncording = false;
    /**
     * When set, the next video frame is written to the temp folder as the recording's cover JPG,
     * named after mTarget_PathName.
     */
    private boolean mIsCutRecordImage = false;

    /**
     * When set, the next received frame is saved as a screenshot in the photo folder and the
     * banner is shown.
     */
    private boolean mIsPhoto = false;
    private boolean mIsGetSOS = false;

    /**
     * Device-side recording state, updated from start, stop and status replies.
     */
    private boolean mIsDevice_Recording = false;
    /**
     * True when this fragment stopped the device's recording to enter playback. The stop reply
     * then finishes entering playback, and returning to live restarts recording.
     */
    private boolean mStoppedDeviceRecording = false;

    private ImageView mImSpeed;
    private ImageView mImNewPlayer;
    private CommandHub mCommandHub;
    private boolean mMute = false;

    /**
     * Per-segment recording paths consumed by encordingRunnable; they are converted to MP4 and
     * then joined or renamed.
     */
    private List<String> mRecordList = new ArrayList<>();
    /**
     * Base name, REC_ plus a timestamp, shared by the AVI recording, its cover JPG and the final
     * files in the video folder.
     */
    private String mTarget_PathName = "";
    /**
     * Range requested in the download dialog. It is kept here so onConnected can start the
     * download after the playback channel reconnects.
     */
    private long                    mStartDownloadTime;
    private long                    mStopDownloadTime;

    /**
     * Name of the last saved screenshot, without its folder; the banner and gallery button rebuild
     * the full path from it.
     */
    private String PHO_SUCESS_PATH = null;
    /**
     * Full path of the last finished AVI, opened by the success dialog's play button.
     */
    private String VDO_SUCESS_PATH = null;
    private RelativeLayout mLlCenter;
    /**
     * 1 after a screenshot, so the banner button opens the photo gallery; 2 after stopFlick, and
     * that case does nothing.
     */
    private int mBannerType = 0;
    /**
     * Live-stream definition index, 0, 1 or 2, taken from the stream-open reply; -1 until a reply
     * names one.
     */
    private int currentDefinition = -1;
    /**
     * Whether the device reports the live stream as already open. updateDefinition sends an open
     * command only while this is false.
     */
    private boolean isRTSOpening = false;
    private boolean isRTSVoiceOpen = false;
    /**
     * Cleared by the video-description branch of mReceiver, which then sends exit-browsing if
     * browsing mode is still on.
     */
    private boolean mIsFirstConnect=false;

    private AlertDialog errorDialog;
    private AlertDialog successDialog;
    /**
     * Set when a download completes. If the cancel question was showing at that moment, closing it
     * with cancel then shows the success dialog.
     */
    private boolean isUpdataSucess=false;
    private BitmapCache mBitmapCache;

    /**
     * Written from player callbacks and read elsewhere, hence volatile.
     */
    private volatile boolean isBuffering = false;
    /**
     * Guards a seek in progress. The first seek disconnects the playback channel and onConnected
     * clears the flag, so repeated seeks before the reconnect do not disconnect again.
     */
    private boolean isSeek;
    /**
     * Set while a multi-frame thumbnail request for the download dialog is pending; onThumbnail
     * clears it.
     */
    private volatile boolean isRequestThumbnail = false;
    /**
     * Set when a download was requested while playback was running. onConnected starts the
     * download once the channel reconnects.
     */
    private volatile boolean isRequestDownload = false;
    private View mView;
    /**
     * True while a thumbnail request is outstanding. Play, download, seek and timeline drags are
     * refused until onThumbnail reports it finished.
     */
    private boolean mGetThumbnail = false;
    /**
     * Set when the user aborts a download. The recorder's next success callback is then swallowed,
     * so no file is moved or queued for encoding.
     */
    private boolean mIsExitDownload = false;
    /**
     * Set when the download button is pressed.
     */
    private boolean mIsCliked_download = false;

    private TwoDialog twoDialog;
    private String unLockStr;
    private SelectDownDialog selectDownDialog;
    /**
     * Dialog reused for both the abort question and the download-success prompt, depending on the
     * flag it is built with.
     */
    private PhoDialog phoDialog;
    /**
     * 快门声播放器
     */
    private MediaPlayer mMediaPlayer;
    private AudioManager mAudioManager;
    /**
     * Writes live or playback audio and video frames into an AVI file while mIsRecording is true.
     */
    private AVIStreamer mAVIStreamer;
    /**
     * Playback player. Its connect, disconnect and thumbnail calls report back through the
     * listener methods this class implements.
     */
    private StreamPlayer mAVPlayer_back;
    /**
     * Live-stream player. It is recreated on every return to live mode and set to null when
     * destroyed, and several methods use that null to detect live mode being off.
     */
    private AVPlayer mAVPlayer_RTSP;
    /**
     * Video chosen for playback or download, taken from the list click, a timeline position or the
     * download time.
     */
    private VideoInfo mCurrVideoInfo = null;
    /**
     * Maps a timeline time to the video covering it, and runs downloads of a time range.
     */
    private VideoManager mVideoManager;
    private TextView mTvTime;

    /**
     * Receives device replies and notifications while the fragment is started (registered in
     * onStart, unregistered in onStop). For each command reply it updates mode flags and starts
     * the next step of a mode switch.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_SPECIAL_DATA)) {// 返回命令状态

                StateInfo cmdInfo = (StateInfo) intent.getSerializableExtra(KEY_SPECIAL_STATE);
                // Every command reply is expected to carry at least one parameter; the first one
                // holds the result code or count.
                String param1 = cmdInfo.getParam()[0];

                String cmdResult = cmdInfo.getCmdNumber();

                switch (cmdResult) {
                    // These replies need no action here.
                    case CMD_DEVICE_MODE:
                    case CMD_SDCARD_STATE:
                    case CMD_BATTERY_STATE:
                    case CMD_TAKE_PHOTO:
                    case CMD_TIMER_PICTURE:
                    case CMD_DELETE_FILE:
                    case CMD_DELETE_ALL:
                    case CMD_VIDEO_PICTURE_QUALITY:
                    case CMD_PHOTO_SIZE:
                    case CMD_WHITE_BALANCE:
                    case CMD_CONTINUOUS_SHOOTING:
                    case CMD_VIDEO_SIZE:
                    case CMD_METERING:
                    case CMD_TIMER_PICTURE_STATUS:
                        break;
                    // After a device reset the device mode is queried again.
                    case CMD_RESET_DEVICE:
                        mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_DEVICE_MODE);
                        break;
                    case CMD_START_RECORD:{
                        mIsDevice_Recording = true;
                    break;}
                    case CMD_STOP_RECORD:{
                        // Device recording stopped. If this fragment asked for the stop
                        // (mStoppedDeviceRecording) and browsing is not yet on, the playback entry that
                        // the list or timeline deferred happens here.
                        mIsDevice_Recording = false;
                        if (mStoppedDeviceRecording&&!isBrowseMode){
                            CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_ENTER_BROWSING_MODE, ARGS_ENTER_BROWSING_MODE);

                            // Waits half a second after the enter-browsing command before opening
                            // the playback channel. The live clock is then stopped and the
                            // timeline unlocked after a further second.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    createBackPlayer();
                                    mIsRTSPPlayer = false;
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mImPlay.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    mHandler.removeCallbacks(RTSPRunnable);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mScalePanel.setLock(false);
                                        }
                                    }, 1000);
                                }
                            }, 500);
                        }
                        break;}
                    case CMD_GET_RECORDING_STATUS:{
                        /**0--停止  1--录像*/
                        switch (param1) {
                            case ARGS_NO_RECORDING:
                                mIsDevice_Recording = false;
                                break;
                            case ARGS_IN_RECORDING:
                                mIsDevice_Recording = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // The video-description request goes out first, before the count is checked.
                    case CMD_ENTER_BROWSING_MODE:
                        mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_ALL_VIDEO_DESC_NAME);
                        if (getActivity() == null) {
                            Dbug.e(tag,"getActivity() is null");
                            return;
                        }

                        // The first parameter is the number of browsable files; a non-numeric
                        // value throws NumberFormatException here.
                        int count = Integer.parseInt(param1);
                        Dbug.d("BrowseFileActivity", " =CMD_ENTER_BROWSING_MODE= count : " + count);
                        /**
                         * 通过回复的count值，来判断设备是否允许浏览文件。
                         */
                        if (count < 0) {
                            mApplication.setAllowBrowseDev(false);
                            return;
                        }

                        mApplication.setAllowBrowseDev(true);
                        isBrowseMode = true;
                        break;
                    case CMD_EXIT_BROWSING_MODE:{
                        Dbug.d(tag, "CMD_EXIT_BROWSING_MODE------------------:" );
                        // Leaving browsing mode restarts the live stream by requesting its open
                        // state again.
                        isBrowseMode = false;
                        tryToPlay();
                        break;}
                    case CMD_RT_STREAM_OPEN:{
                        Dbug.e(tag,"CMD_RT_STREAM_OPEN success....................");
                        if (ARGS_RT_STREAM_OPEN_SUCCESS.equals(param1)) {
                            Dbug.e(tag,"CMD_RT_STREAM_OPEN success....................");
                            // On success the reply's second parameter names the definition and an
                            // optional third tells whether the stream was closed or already open.
                            displayZhiboView_visiable();
                            String param2;
                            if (cmdInfo.getParam().length > 1){
                                param2 = cmdInfo.getParam()[1];
                            }else {
                                Dbug.e(tag,"param2 not exit");
                                break;
                            }
                            Dbug.i(tag,"CMD_RT_STREAM_OPEN success...................param2="+param2);
                            if (TextUtils.isEmpty(param2)){
                                Dbug.e(tag,"param2 not exit");
                                break;
                            }
                            switch (param2) {
                                case ARGS_RT_STREAM_OPEN_FLUENCY:
                                    currentDefinition = 0;
                                    break;
                                case ARGS_RT_STREAM_OPEN_SD:
                                    currentDefinition = 1;
                                    break;
                                case ARGS_RT_STREAM_OPEN_HD:
                                    currentDefinition = 2;
                                    break;
                                default:
                                    Dbug.e(tag,"CMD_RT_STREAM_OPEN fail");
                                    break;
                            }
                            if (null != mAVPlayer_RTSP)
                                mAVPlayer_RTSP.setOnRTStreamListener(onRTStreamListener);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mTvTime.setVisibility(View.VISIBLE);
                                    postDispalyDragAndZoom();
                                }
                            });
                            // Example: reply [success, SD, closed] sets currentDefinition to 1 and
                            // isRTSOpening to false. updateDefinition(1, false) then sends
                            // CMD_RT_STREAM_OPEN with the SD argument, and the recording status is
                            // requested. If the third value says opened, no open command is sent.
                            if (cmdInfo.getParam().length > 2) {
                                String param3 = cmdInfo.getParam()[2];
                                if (TextUtils.isEmpty(param3)){
                                    Dbug.e(tag,"param3 is empty!");
                                    break;
                                }
                                switch (param3) {
                                    case ARGS_RT_STREAM_CLOSED:
                                        isRTSOpening=false;
                                        break;
                                    case ARGS_RT_STREAM_OPENED:
                                        isRTSOpening=true;
                                        break;
                                }
                                Dbug.i(tag, "CMD_RT_STREAM_OPEN param3 =" + param3 +
                                        ".......currentDefinition : " + currentDefinition+
                                        " .........isRTSOpening="+isRTSOpening);
                                if (currentDefinition > -1) {
                                    updateDefinition(currentDefinition, false);
                                }
                                mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_GET_RECORDING_STATUS);
                            }else{
                                // A reply with only two parameters is taken to mean the stream is
                                // open, and the voice state is asked for instead.
                                isRTSOpening=true;
                                mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_CONTROL_RTS_VOICE);
                                Dbug.e(tag,"param3 not exit");
                            }

                        } else {// 处理中
                            Dbug.w(tag, "CMD_RT_STREAM_OPEN fail");
                            String param2;
                            if (cmdInfo.getParam().length > 1){
                                param2 = cmdInfo.getParam()[1];
                            }else {
                                Dbug.e(tag,"param2 not exit");
                                break;
                            }
                            Dbug.i(tag,"CMD_RT_STREAM_OPEN failed...................param2="+param2);
                            if (TextUtils.isEmpty(param2)){
                                Dbug.e(tag,"param2 is empty!");
                                break;
                            }
                            // unknownDefinition stays true only for a definition code outside the
                            // three known ones. updateDefinition is then called with onlyUI true, so
                            // no command is resent from this branch.
                            boolean unknownDefinition = true;
                            switch (param2) {
                                case ARGS_RT_STREAM_OPEN_FLUENCY:
                                    unknownDefinition=false;
                                    break;
                                case ARGS_RT_STREAM_OPEN_SD:
                                    unknownDefinition=false;
                                    break;
                                case ARGS_RT_STREAM_OPEN_HD:
                                    unknownDefinition=false;
                                    break;
                                default:
                                    unknownDefinition=true;
                                    Dbug.e(tag,"CMD_RT_STREAM_OPEN fail");
                                    break;
                            }
                            if (unknownDefinition&&currentDefinition > -1) {
                                updateDefinition(currentDefinition, true);
                            }
                        }

                        break;}
                    case CMD_RT_STREAM_CLOSE:
                        if (ARGS_RT_STREAM_CLOSE_SUCCESS.equals(param1)) {// 成功
                            Dbug.i(tag,"ARGS_RT_STREAM_CLOSE_SUCCESS....................");
                            // Clearing the listener stops onRTStreamListener from drawing or
                            // recording frames once the device confirms the stream closed.
                            if (null != mAVPlayer_RTSP) {
                                mAVPlayer_RTSP.setOnRTStreamListener(null);
                            }

                        } else {// 处理中
                            Dbug.w(tag, "CMD_RT_STREAM_CLOSE fail");
                        }

                        break;
                    case CMD_CONTROL_RTS_VOICE:
                        // A failed voice reply ends handling of this broadcast without touching
                        // isRTSVoiceOpen.
                        if (!ARGS_CONTROL_RTS_VOICE_SUCCESS.equals(param1)) {
                            Dbug.e(tag, "CMD_CONTROL_RTS_VOICE failed!");
                            return;
                        }

                        if (cmdInfo.getParam().length <= 1) {
                            Dbug.e(tag,"param2 not exit");
                            break;
                        }
                        String param2 = cmdInfo.getParam()[1];
                        switch (param2) {
                            case ARGS_CLOSE_RTS_VOICE_STATE:
                                isRTSVoiceOpen =false;
                                break;
                            case ARGS_OPEN_RTS_VOICE_STATE:
                                isRTSVoiceOpen =true;
                                break;
                        }
                        break;
                    case CMD_VIDEO_START_PLAYBACK:{
                        if (cmdInfo.getParam().length>=2) {
                            if (!TextUtils.isEmpty(cmdInfo.getParam()[1])) {
                                // The second parameter is the frame interval, and the rate is one
                                // million divided by it; an interval of 33333 gives 30. A zero
                                // value would make this division throw.
                                int frameInterval = Integer.parseInt(cmdInfo.getParam()[1]);
                                int frameRate = 1000000 / frameInterval;
                                Dbug.i(tag, "param2=" + frameInterval + ", frameRate=" + frameRate);
                                // A fifth parameter of "1" makes the reply start an AVI recording,
                                // so frames that follow are written into the download file.
                                if ("1".equals(cmdInfo.getParam()[4])) {
                                    initAVIStream();
                                    startRecording();
                                }
                            }
                        }else{
                            if (cmdInfo.getParam().length==1) {
                                Dbug.i(tag, "param1=" + cmdInfo.getParam()[0]);
                            }
                            Dbug.e(tag, "stateInfo.getParam().length="+cmdInfo.getParam().length);
                        }
                        break;}
                    default:
                        Dbug.e(tag, "error:cmdResult= " + cmdResult);
                        break;

                }

            } else if (action.equals(ACTION_DEVICE_CONNECTION_SUCCESS)) {
                Dbug.i(tag, "ACTION_DEVICE_CONNECTION_SUCCESS:");
                // On a new device connection the live stream is restarted if the live player
                // exists.
                syncDeviceStatus();
            }else if (ACTION_DEVICE_LANG_CHANGED.equals(action)) {
            }else if (ACTION_GET_RECORDING_STATUS.equals(action)) {// 0--停止录像 1--录像
                StateInfo cmdInfo = (StateInfo) intent.getSerializableExtra(KEY_GET_RECORDING_STATUS);
                String param1 = cmdInfo.getParam()[0];
                switch (param1) {
                    case ARGS_NO_RECORDING:
                        mIsDevice_Recording = false;
                        break;
                    case ARGS_IN_RECORDING:
                        mIsDevice_Recording = true;
                        break;
                    default:
                        break;
                }
            }else if (ACTION_RESPONDING_VIDEO_DESC_REQUEST.equals(action)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both the timeline and the locked list are rebuilt on the main thread
                        // from the parsed, time-sorted videos, and the timeline lock set in init
                        // is lifted.
                        mScalePanel.SetCalStuff(ParseHelper.getInstance().getSortedVideos());
                        mScalePanel.setLock(false);
                        if (mList.size() == 0) {
                            List<VideoInfo> vf = ParseHelper.getInstance().getSortedVideos();
                            mList.clear();
                            for (int i = 0; i < vf.size(); i++) {
                                if (vf.get(i).getIsLocked()) {
                                    mList.add(vf.get(i));
                                }
                            }
                            showSOSList(mList.size());
                            mIsGetSOS = false;
                        }
                    }
                });

                if (mIsFirstConnect){
                    mIsFirstConnect=false;
                    if (isBrowseMode) {
                        /**退出browse模式*/
                        mCommandHub.sendCommand(CTP_ID_DEFAULT, CMD_EXIT_BROWSING_MODE, ARGS_EXIT_BROWSING_MODE);
                    }
                }
            }

            else if (ACTION_VIDEO_FILE_END.equals(action)) {
                String filePath = intent.getStringExtra(KEY_VIDEO_FILE_END);
                if(!TextUtils.isEmpty(filePath)) {
                    // Shows only the part after the last slash; "/dir/REC_1.avi" gives
                    // "REC_1.avi".
                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    showToast(fileName);
                }
            }
            else if (ACTION_RELEASE_SOSSTORAGE_INFO.equals(action)) {// 0--解锁失败 1--解锁成功
                StateInfo cmdInfo = (StateInfo) intent.getSerializableExtra(KEY_RELEASESOSSTORAGE_INFO);
                String param1 = cmdInfo.getParam()[0];
                // The first parameter reports the unlock result: "0" means failure and "1" means
                // success.
                if (param1.equals("0")) {
                    showToastLong("\u89e3\u9501\u5931\u8d25");
                } else if (param1.equals(
                        "1")) {
                    if (mUnlockFileName != null) {
                        // Removes the entry whose file name matches mUnlockFileName. An emptied list
                        // switches to the no-video view through message 2.
                        for (int i = 0; i < mList.size(); i++) {
                            if (mList.get(i).getFileName().equals(mUnlockFileName)) {
                                mList.remove(i);
                            }
                        }
                    }
                    showToastLong("\u89e3\u9501\u6210\u529f");
                    if (mList.size() == 0) {
                        mUiHandler.sendEmptyMessage(2);
                    } else {
                        mSosInfoAdapter.notifyDataSetChanged();
                    }
                }
            } else if (action.equals(ACTION_GET_VERSION_INFO)) {
                StateInfo cmdInfo = (StateInfo) intent.getSerializableExtra(KEY_GET_VERSION_INFO);
                // The device's firmware id is stored before comparing it with any downloaded
                // update package.
                PreferencesHelper.putStringValue(context.getApplicationContext(), "soft_id", cmdInfo.getParam()[0]);
                checkSoft(cmdInfo.getParam()[0]);
            }else if(action.equals(ACTION_GET_DEVICE_INFO)){
                StateInfo cmdInfo = (StateInfo) intent.getSerializableExtra(KEY_GETDEVICE_INFO);
                // The device id is stored for later use elsewhere.
                PreferencesHelper.putStringValue(context.getApplicationContext(), "device_id", cmdInfo.getParam()[0]); // 保存设备id
            }
        }
    };

    /**
     * Compares the device's firmware id with the id of a downloaded update package, stored under
     * "downLoad_soft_id", where "xxx" means none. Different ids that both start with
     * SOFT_ID_STARTNAME trigger an upload through MainActivity, but only when the card is present.
     * Equal ids mean the device already runs that package, so the stored file is deleted and the
     * id reset. Example: stored "P_2", device "P_1", both with the prefix, card present:
     * uploadSoft runs.
     */
    private void checkSoft(String soft_id) {
        String download_name = PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext()).getString("downLoad_soft_id", "xxx");
        if (!download_name.equals("xxx") && !download_name.equals(soft_id)
                && download_name.startsWith(SOFT_ID_STARTNAME) && soft_id.startsWith(SOFT_ID_STARTNAME)) {
            // 检测到更新的固件包，是否更新
            if (mApplication.isSdcardState()){
                ((MainActivity)getActivity()).uploadSoft();
            }
        } else if (download_name.equals(soft_id)) {
            String path = PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext()).getString("downLoad_soft_path", "xxx");
            if (!path.equals("xxx")){
                deleteFile(PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext()).getString("downLoad_soft_path", "xxx"));
                PreferencesHelper.putStringValue(getActivity().getApplicationContext(), "downLoad_soft_id", "xxx");
            }
        }

    }

    /**
     * Schedules the one-time drag and zoom hint 1.5 s after the stream opens, unless the
     * "drag_zoom_fill" preference says it was already shown.
     */
    private void postDispalyDragAndZoom(){
        boolean isFirstStartUp = PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext()).getBoolean("drag_zoom_fill", false); // 第一次进入开机提示图片
        if (!isFirstStartUp){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayDragAndZoom();
                }
            }, 1500);
        }
    }

    /**
     * Checks the preference again because several stream-open replies can each post this runnable.
     * It also requires MainActivity as host, then marks the hint as shown so it appears once per
     * install.
     */
    private void displayDragAndZoom() {
        boolean isFirstStartUp = PreferencesHelper.getSharedPreferences(getActivity().getApplicationContext()).getBoolean("drag_zoom_fill", false); // 第一次进入开机提示图片
        if (!isFirstStartUp && getActivity() instanceof MainActivity) {
            (((MainActivity)getActivity())).displayDragOrZoomoutIn();
            PreferencesHelper.putBooleanValue(getActivity().getApplicationContext(), "drag_zoom_fill", true);
        }

    }


    public void displayScalePanel() {
        if (mScalePanel.getVisibility() == View.GONE){
        }
    }

    /**
     * Reacts to a removed card: clears the timeline and list, shows the error view and tells the
     * timeline no card exists, so its onLock callback reports the missing card.
     */
    public void displayNoSdcard() {
        showToastLong("SD\u5361\u5df2\u62d4\u51fa");
        mScalePanel.SetCalStuff(null);
        mList.clear();
        isSOSVisible = false;
        mLlErrorSOS.setVisibility(View.VISIBLE);
        mLlLoadSOS.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mLlNoVideo.setVisibility(View.GONE);
        mRlSOS.setVisibility(View.GONE);

        mScalePanel.setExistSdcard(false);
    }

    /**
     * 显示SOS列表
     */
    private void showSOSList(int size) {
        // Message 1 shows the list and message 2 the empty view, both on mUiHandler's thread.
        mLlErrorSOS.setVisibility(View.GONE);
        if (size != 0)
            mUiHandler.sendEmptyMessage(1);
        else
            mUiHandler.sendEmptyMessage(2);
    }

    /**
     * 切换清晰度
     *
     * @param position 清晰度序号
     * @param onlyUI 为true时不发送命令
     */
    private void updateDefinition(int position, boolean onlyUI) {

        if (getActivity() == null||position<0) {
            return;
        }
        Dbug.i(tag,"updateDefinition setSelection = " + position);

        String definition = "";
        switch (position) {
            case 0:
                definition = ARGS_RT_STREAM_OPEN_FLUENCY;
                break;
            case 1:
                definition = ARGS_RT_STREAM_OPEN_SD;
                break;
            case 2:
                definition = ARGS_RT_STREAM_OPEN_HD;
                break;
        }

        if (!onlyUI&&!isRTSOpening) {
            mCommandHub.sendCommand(CTP_ID_DEFAULT, CMD_RT_STREAM_OPEN, definition);
        }
    }

    /**
     * Order matters here. init finds the views and sets listeners, initView sizes the background
     * using the screen size, and createTempFile makes the local folders that later recordings and
     * screenshots are written into. The wake lock keeps the screen on while this view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_index, container, false);
        PowerManager pm = (PowerManager) getActivity().getSystemService(getActivity().POWER_SERVICE);
        wake_lock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, tag);
        wake_lock.setReferenceCounted(false);
        wake_lock.acquire();
        mHandler = new Handler();
        mFastForward = 1;
        init();
        initView();
        createTempFile();
        return mView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape sizes come from the portrait width and height stored by initView, with the two
        // swapped. For a 1080x1920 portrait screen the picture becomes 1920 wide and 1080/5*4 =
        // 864 tall, and the timeline becomes a 216-pixel strip along the bottom.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // In playback with the play icon showing, the frozen frame has to be redrawn at the
            // new size.
            if (!mIsRTSPPlayer&&mIsUpdateSurfaceView) {
                mSurfaceView.setUpdateCanvas(true);
            }
            layoutParams.height = width / 5 * 4;
            layoutParams.width = height;
            mSurfaceView.setLayoutParams(layoutParams);
            mRlBackground.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParams_tl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width / 5);
            layoutParams_tl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            mScalePanel.setLayoutParams(layoutParams_tl);
            mRlBottom.setVisibility(View.GONE);
            mImUpdata.setVisibility(View.GONE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait puts back the layout params saved in init and resizes the background to
            // 16:9; a width of 1080 gives 607.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.height = width * 9 / 16;
            layoutParams.width = width;
            mRlBackground.setLayoutParams(layoutParams);
            mSurfaceView.setLayoutParams(mSurfaceViewParams);
            mScalePanel.setLayoutParams(mScalePanelParams);
            mRlBottom.setVisibility(View.VISIBLE);
            if (mIsRTSPPlayer){
                mImUpdata.setVisibility(View.GONE);
            }else{
                mImUpdata.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the screen size once. The print runs before the assignment, so it shows the previous
     * values. The background is sized to the full width at a 16:9 ratio.
     */
    private void initView() {
        System.out.print(width+"----"+height);
        WindowManager wm = (WindowManager) getActivity().getSystemService(getActivity().WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.height = width * 9 / 16;
        layoutParams.width = width;
        mRlBackground.setLayoutParams(layoutParams);
    }

    /**
     * 显示需要回放视频才能见的按钮
     */
    private void displayPlayBackView_visiable() {
        // The download button stays hidden in landscape, where the bottom bar is gone.
        mImSpeed.setVisibility(View.VISIBLE);
        mImNewPlayer.setVisibility(View.VISIBLE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            mImUpdata.setVisibility(View.GONE);
        else
            mImUpdata.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏需要回放视频才能见的按钮
     */
    private void displayPlayBackView_gone() {
        mImSpeed.setVisibility(View.GONE);
        mImNewPlayer.setVisibility(View.GONE);
        mImUpdata.setVisibility(View.GONE);
    }

    /**
     * 显示需要直播时的按钮
     */
    private void displayZhiboView_visiable() {
        mImPhoto.setVisibility(View.VISIBLE);
        mImScreen.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏需要直播时的按钮
     */
    private void displayZhiboView_gone() {
        mImPhoto.setVisibility(View.GONE);
        mImScreen.setVisibility(View.GONE);
    }

    /**
     * Finds every view, attaches listeners, sets up the list adapter and the recorder, and saves
     * the portrait layout params of the picture and timeline for onConfigurationChanged.
     */
    private void init() {
        mApplication= (MainApplication) getActivity().getApplication();

        mLlPlayBack = mView.findViewById(R.id.index_ll_playback);
        progressBar= mView.findViewById(R.id.progressBar);
        mImPhoto = mView.findViewById(R.id.index_im_photo);
        mImScreen = mView.findViewById(R.id.index_im_full_screen);
        mImSpeed = mView.findViewById(R.id.index_im_2x);
        mImNewPlayer = mView.findViewById(R.id.index_im_new_play);
        mImUpdata = mView.findViewById(R.id.index_im_load);
        mImPlay = mView.findViewById(R.id.index_im_play);

        mImPhoto.setOnClickListener(this);
        mImScreen.setOnClickListener(this);
        mImSpeed.setOnClickListener(this);
        mImNewPlayer.setOnClickListener(this);
        mImUpdata.setOnClickListener(this);
        index_im_play_rl = mView.findViewById(R.id.index_im_play_rl);
        index_im_play_rl.setOnClickListener(this);

        /**拍照成功提示栏*/
        mRlPhoSucess = mView.findViewById(R.id.index_rl_pho_sucess);
        mImPhoSucess = mView.findViewById(R.id.index_im_pho_sucess);
        mImCanclePho= mView.findViewById(R.id.index_im_cancle_pho_sucess);
        mBtnPhoSucess = mView.findViewById(R.id.index_btn_pho_sucess);
        mTvPhoSucess= mView.findViewById(R.id.index_tv_pho_sucess);

        mRlBottom = mView.findViewById(R.id.index_rl_bottom);
        mTvPbData= mView.findViewById(R.id.index_tv_playback_data);
        mTvTime= mView.findViewById(R.id.index_tv_time);
        mTvPbTime= mView.findViewById(R.id.index_tv_playback_time);
        mRlBackground = mView.findViewById(R.id.index_rl_win_background);

        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        mLlNoVideo = mView.findViewById(R.id.index_ll_no_video);
        mLlLoadSOS = mView.findViewById(R.id.index_ll_load_sos);
        mTvErrorSOS = mView.findViewById(R.id.index_tv_error_video);

        mLlCenter = mView.findViewById(R.id.index_ll_btn_background);
        mTvErrorSOS.setOnClickListener(this);
        mLlErrorSOS = mView.findViewById(R.id.index_ll_error_video);
        mRlSOS = mView.findViewById(R.id.index_tv_background);

        mTvRecordFlag = mView.findViewById(R.id.index_record_flag);//录像闪烁字符

        mRl_Start = mView.findViewById(R.id.index_rl_win_btn);
        mImwin = mView.findViewById(R.id.index_im_win);
        mSurfaceView = mView.findViewById(R.id.container1);
        // Saved before any resize so portrait mode can later put back the original layout.
        mSurfaceViewParams = mSurfaceView.getLayoutParams();
        mScalePanel = mView.findViewById(R.id.huifang_play);
        mScalePanelParams = mScalePanel.getLayoutParams();
        mScalePanel.setOnValueChangeListener(onValueChangeListener);
        // The timeline stays locked until the first video description reply unlocks it.
        mScalePanel.setLock(true);
        mVideoManager = VideoManager.getInstance();

        mSurfaceView.setOnClickListener(this);
        mListView = mView.findViewById(R.id.index_lv_sos);
        initList();
        mSosInfoAdapter = new SosInfoAdapter();
        mListView.setAdapter(mSosInfoAdapter);
        // A list click either enters playback for that video or, in playback mode, loads its first
        // thumbnail.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Nothing happens while a clip download is recording.
                if (mIsRecording) {
                    showToastLong("\u6b63\u5728\u4e0b\u8f7d\u89c6\u9891\uff01");
                    return;
                }
                // A hidden timeline in live mode means its data may be old, so a new video list is
                // requested.
                if (mScalePanel.getVisibility() == View.GONE && mIsRTSPPlayer) {
                    mIsGetSOS = false;
                    mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_ALL_VIDEO_DESC_NAME);// 获取最新的SOS视频列表
                }
                mCurrVideoInfo = mList.get(position);
                // From live mode the live stream is closed and its player destroyed before the
                // playback setup starts.
                if (mIsRTSPPlayer) {
                    mIsRTSPPlayer = false;
                    Dbug.d(tag, "recordState:" + "---mIsDevice_Recording--setOnClickListener-----");
                    tryToStop();// RTSP
                    destroyRTSPPlayer();
                    mTvTime.setText("\u56de\u653e");
                    mScalePanel.setLock(true);

                    // Uses the cached recording status 0027. "1" means the device is recording, so
                    // it is told to stop (0015). The playback setup then continues from the 0015
                    // reply in mReceiver, driven by mStoppedDeviceRecording.
                    String recordState = CommunicationService.getInstance().getDeviceStatus(CMD_GET_RECORDING_STATUS);
                    Dbug.d(tag, "recordState:" + recordState);
                    if (ARGS_IN_RECORDING.equals(recordState)) {// 停止录像
                        mStoppedDeviceRecording = true;
                        CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_STOP_RECORD, ARGS_STOP_RECORD);
                        mIsFirstPlayBackConnected = true;
                        mIsStartSOS = true;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mImPlay.setVisibility(View.VISIBLE);
                                mScalePanel.setTimeOffset(mCurrVideoInfo.getStartTime().getTimeInMillis());
                            }
                        });
                    } else {
                        if (!isBrowseMode) {
                            CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_ENTER_BROWSING_MODE, ARGS_ENTER_BROWSING_MODE);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Dbug.d(tag, "recordState:" + "---sos_first--setOnClickListener-----");
                                    mIsFirstPlayBackConnected = true;
                                    mIsStartSOS = true;
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mImPlay.setVisibility(View.VISIBLE);
                                            mScalePanel.setTimeOffset(mCurrVideoInfo.getStartTime().getTimeInMillis());
                                        }
                                    });
                                    createBackPlayer();
                                    Dbug.d(tag, "recordState:" + "---sos_first--createBackPlayer-----");
                                    mHandler.removeCallbacks(RTSPRunnable);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mScalePanel.setLock(false);
                                        }
                                    }, 1000);
                                }
                            }, 2500);
                        }
                    }
                    displayPlayBackView_visiable();
                } else {
                    // In playback the click is refused while a mode switch holds the timeline lock
                    // or the channel is down.
                    if (mScalePanel.getLock()) {
                        showToast("\u6b63\u5728\u8fdb\u5165\u56de\u653e\u6a21\u5f0f\uff0c\u8bf7\u7a0d\u5019\uff01");
                        return;
                    }

                    if (!mIsPlayBackConnected) {
                        Dbug.e(tag, "onValueChangeEnd: disconnected!!");
                        showToastLong("\u6b63\u5728\u7f13\u51b2\u89c6\u9891\uff0c\u8bf7\u7a0d\u540e\uff01");
                        return;
                    }
                    // This if has no braces, so it governs the whole following if-else. A click
                    // while a thumbnail is pending does nothing further.
                    if (!mGetThumbnail)

                        if (mAVPlayer_back != null
                                && (mAVPlayer_back.isPlaying()
                                || mAVPlayer_back.isPaused())) {
                            Dbug.d(tag, "recordState:" + "---sos_first--connect-----");
                            // With a player running or paused, the channel is disconnected to end
                            // the current stream. isSeek stops a second disconnect until
                            // onConnected clears it, and a single-frame thumbnail of the chosen
                            // video is then requested.
                            if (!isSeek) {
                                isSeek = true;
                                mIsPlayBackConnected = false;
                                mAVPlayer_back.disconnect();
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mImPlay.setVisibility(View.VISIBLE);
                                        mScalePanel.setTimeOffset(mCurrVideoInfo.getStartTime().getTimeInMillis());
                                    }
                                });
                                isPlaying = false;
                                isStopped = true;
                                if (mAVPlayer_back != null && mCurrVideoInfo != null) {
                                    mGetThumbnail = true;
                                    mAVPlayer_back.tryToGetVideoThumbnail(AP_MODE_DEVICE_IP, AP_THUMBNAIL_PORT, mCurrVideoInfo, 1, 0);
                                }
                            }
                            isPlaying = false;
                            isStopped = true;

                        } else {
                            // With nothing playing, only the thumbnail of the chosen video is
                            // requested. Playback itself starts later from the play button.
                            Dbug.d(tag, "recordState:" + "---sos_first--tryToStartPlayback-----");
                            if (!isSeek) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mImPlay.setVisibility(View.VISIBLE);
                                        mScalePanel.setTimeOffset(mCurrVideoInfo.getStartTime().getTimeInMillis());
                                    }
                                });
                                if (mAVPlayer_back != null && mCurrVideoInfo != null) {
                                    mGetThumbnail = true;
                                    mAVPlayer_back.tryToGetVideoThumbnail(AP_MODE_DEVICE_IP, AP_THUMBNAIL_PORT, mCurrVideoInfo, 1, 0);
                                }
                            }
                            isPlaying = false;
                            isStopped = true;
                        }
                }
            }
        });

        mBtnPhoSucess.setOnClickListener(this);
        mImCanclePho.setOnClickListener(this);
        mRl_Start.setOnClickListener(this);
        // Created here so a recording can start as soon as a start-playback reply asks for one.
        initAVIStream();
        isStopped = true;
        isPlaying = false;
        mIsEncording = false;

        // Decode options kept on the fragment; byteToBitmap builds its own.
        bitmapInfoList = new ArrayList<BitmapInfo>();
        bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmapOptions.inPurgeable = true;
    }

    private void initList(){
        mList=new ArrayList<VideoInfo>();
    }
    /**
     * Switches from the connect button to the video view. It starts a 15 s timeout (message 2222)
     * that shows the error view if the list is still loading. It then queries card state and
     * device id, sends two fixed setup commands, starts the live player with its clock, and asks
     * for the video list after 1 s.
     */
    public void displayVideo(){
        mSurfaceView.setVisibility(View.VISIBLE);
        mRl_Start.setVisibility(View.GONE);
        mImwin.setVisibility(View.GONE);
        mCommandHub = CommandHub.getInstance();
        mLlLoadSOS.setVisibility(View.VISIBLE);

        mUiHandler.sendEmptyMessageDelayed(2222, 15000);

        mLlNoVideo.setVisibility(View.GONE);
        mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_SDCARD_STATE);
        mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_DEVICE_UUID);
        CommandHub.getInstance().sendCommand("2", "0550", "0");
        CommandHub.getInstance().sendCommand("2", "0551", "0");

        createRTSPPlayer();
        mHandler.post(RTSPRunnable);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_ALL_VIDEO_DESC_NAME);// 获取最新的SOS视频列表
            }
        }, 1000);
        Dbug.i(tag, "Create ---222-----");
    }
    /**
     * Wi-Fi state 2 resets the screen to its unconnected form. It forces portrait, destroys both
     * players, clears the timeline, list and thumbnails, and shows the empty view. Any recording
     * in progress is stopped.
     */
    @Override
    public void onWiFiState(boolean isAutoDisabled, int WiFi_state) {
        switch (WiFi_state) {
            case 2:
                mIsRTSPPlayer = true;
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    toVertical();
                }
                mScalePanel.SetCalStuff(null);
                mLlErrorSOS.setVisibility(View.GONE);
                destroyBackPlayer();
                destroyRTSPPlayer();
                mSurfaceView.setVisibility(View.GONE);
                mRl_Start.setVisibility(View.VISIBLE);
                mImwin.setVisibility(View.VISIBLE);
                mScalePanel.setLock(true);
                displayPlayBackView_gone();
                displayZhiboView_gone();
                mImUpdata.setVisibility(View.GONE);
                mImPlay.setVisibility(View.INVISIBLE);
                mList.clear();
                mIsExitDownload = false;
                bitmapInfoList.clear();
                mSosInfoAdapter.notifyDataSetChanged();
                mTvTime.setVisibility(View.GONE);
                mUiHandler.sendEmptyMessage(2);
                if (mIsRecording) {
                    if (mAVIStreamer != null)
                        mAVIStreamer.stopRecording();
                    mIsRecording = false;
                    mScalePanel.setCanZoomOrDrag(true);
                    stopFlick(mTvRecordFlag);
                }
                break;

            default:
                break;
        }
    }
    /**
     * Opens the live player's receive socket on the stream port and starts listening. The call to
     * syncDeviceStatus at the end then requests the stream open, because mAVPlayer_RTSP is no
     * longer null.
     */
    private void createRTSPPlayer() {
        mAVPlayer_RTSP = new AVPlayer();
        boolean isSuccess = mAVPlayer_RTSP.createSocket(2, -1, "", AP_RT_STREAM_PORT);
        if (isSuccess) {
            mAVPlayer_RTSP.setQueueMax(1, 30, 256);
            try {
                mAVPlayer_RTSP.startListening();
            } catch (AVPlayerException e) {
                Dbug.e(tag, "Start Process fail");
                e.printStackTrace();
            }
            Dbug.i(tag, "Create socket success");
        } else {
            Dbug.e(tag, "Create socket fail");
        }

        syncDeviceStatus();
    }

    /**
     * Nulling the field marks live mode as off for tryToPlay, tryToStop, syncDeviceStatus and
     * RTSPRunnable.
     */
    private void destroyRTSPPlayer() {
        if (mAVPlayer_RTSP != null) {
            try {
                mAVPlayer_RTSP.destroy();
            } catch (AVPlayerException e) {
                e.printStackTrace();
            }
            mAVPlayer_RTSP = null;
        }
    }

    /**
     * Connects to the device's video port and routes frames, state, connection, buffering and
     * download progress back into this fragment. A failed connect is only logged.
     */
    private void createBackPlayer() {
        mAVPlayer_back = new StreamPlayer();
        Dbug.d(tag, "createBackPlayer");
        if (mAVPlayer_back != null) {
            boolean isSuccess = mAVPlayer_back.connect(-1, AP_MODE_DEVICE_IP, AP_VIDEO_PORT);
            if (isSuccess) {
                Dbug.i(tag, "Connected success=");
            } else {
                Dbug.e(tag, "Connected failure=");
            }

            mAVPlayer_back.setOnPlaybackListener(onFrameReceivedListener);
            mAVPlayer_back.setOnPlayStateListener(this);
            mAVPlayer_back.setOnConnectionListener(this);
            mAVPlayer_back.setOnBufferListener(this);
            mAVPlayer_back.setOnDownloadListener(this);
        }
    }

    private void destroyBackPlayer() {
        if (mAVPlayer_back != null) {
            // A stop command is sent first if playback is running, and the position tick is
            // halted.
            if ( isPlaying ) {
                mCommandHub.sendCommand( CTP_ID_DEFAULT, CMD_VIDEO_STOP, ARGS_VIDEO_STOP );
            }
            mHandler.removeCallbacks(playbackTickRunnable);
            try {
                Dbug.d(tag, "destroyBackPlayer");
                if (mAVPlayer_back != null) {
                    // Listeners are cleared before disconnecting so the disconnect does not reach
                    // onDisconnected, which would reconnect. onStateChanged(1) is called directly
                    // to reset the play flags.
                    mAVPlayer_back.setOnConnectionListener(null);
                    mAVPlayer_back.setOnPlayStateListener(null);
                    mAVPlayer_back.setOnPlaybackListener(null);
                    onStateChanged(1);
                    Dbug.i(tag, "onStop :disconnect 333=");
                    mIsPlayBackConnected = false;
                    mAVPlayer_back.disconnect();
                    mAVPlayer_back.release();
                    mAVPlayer_back = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Dbug.d(tag, "destroyBackPlayer------Exception");
            }

            mAVPlayer_back = null;
        }
        // Browsing mode is marked off and the exit command is sent even when no playback player
        // existed.
        isBrowseMode=false;
        isStopped = true;
        isPlaying = false;
        /** 退出browse模式 */
        CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_EXIT_BROWSING_MODE, ARGS_EXIT_BROWSING_MODE);
    }

    private void startEncodeAVIToMP4Service() {
        getActivity().startService(new Intent(MainApplication.getApplication(), EncodeAVIToMP4Service.class));
    }

    /**
     * 初始化音视频流
     */
    private void initAVIStream() {
        // Creates the recorder only once. Its success callback moves the finished AVI out of the
        // temp folder and queues it for MP4 encoding.
        if (mAVIStreamer == null) {
            mAVIStreamer = new AVIStreamer();
            mAVIStreamer.configureAudio(8000, 16, 1);
            mAVIStreamer.configureVideo(30, 640, 360);
            mAVIStreamer.setOnRecordListener(new OnRecordListener() {
                @Override
                public void onStart(String filePath) {
                    Dbug.w(tag, "onStart filePath:" + filePath);
                }

                @Override
                public void onCompletion(String filePath, boolean isSuccess, boolean isContinue) {
                    // A success that follows an aborted download is discarded, and the flag is
                    // reset for the next download.
                    if (isSuccess) {
                        if (mIsExitDownload){
                            mIsExitDownload = false;
                            return;
                        }

                        mIsEncording = true;
                        // File moves run on a worker thread. The AVI is renamed into the video
                        // folder under mTarget_PathName, queued for EncodeAVIToMP4Service, and its
                        // cover JPG is moved next to it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                FileUtil.renameFile(filePath,
                                        Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video/", mTarget_PathName + ".avi");
                                EncodeAVIToMP4Service.addEncodeAVI(Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video/" + mTarget_PathName + ".avi");
                                startEncodeAVIToMP4Service();
                                FileUtil.moveFile(Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/temp/" + mTarget_PathName + ".JPG",
                                        Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video");
                                VDO_SUCESS_PATH = Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video/" + mTarget_PathName + ".avi";
                                mIsEncording = false;
                            }
                        }).start();
                    }
                }

                @Override
                public void onError(int error_code, String message) {
                    // Error code -4 is answered with the low phone space message and a stop on the
                    // main thread.
                    if (error_code == -4) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToastLong(R.string.phone_space_inefficient);
                                stopRecording();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Stops any recording, detaches the callback and frees the recorder. The field is not nulled
     * here.
     */
    private void releaseAVIStream() {
        if (mAVIStreamer != null) {
            mAVIStreamer.stopRecording();
            mAVIStreamer.setOnRecordListener(null);
            mAVIStreamer.release();
        }
    }

    /**
     * 延时开始编码线程
     */
    private void encording2Mp4(){
        mIsEncording = true;
        mHandler.postDelayed(encordingRunnable, 1500);
    }

    private int mEncordingIndex = 0;
    /**
     * On a worker thread it converts the recorded segments. On failure the temp folder and segment
     * list are cleared. While recording continues it retries every 5 s. Otherwise it joins several
     * segments into one MP4, or renames a single one, moves the cover JPG and empties the temp
     * folder.
     */
    private final Runnable encordingRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!AVI2Mp4(mEncordingIndex)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast("\u5bf9\u4e0d\u8d77\uff0c\u7f16\u7801\u5e93\u6682\u65f6\u4e0d\u652f\u6301\u8be5\u624b\u673a\uff01");
                            }
                        });

                        deleteTempAllFile(new File(Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/temp"));
                        mRecordList.clear();
                        mIsEncording = false;
                        mEncordingIndex = 0;

                    } else if (mIsRecording) {
                        mHandler.postDelayed(encordingRunnable, 5000);
                    } else {

                        // Two or more segments are appended into one file; a single segment is
                        // renamed to <target>.mp4 in the video folder.
                        if (mRecordList.size() > 1) {
                            combineMp4(Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video/" + mTarget_PathName + ".mp4");
                        } else {
                            FileUtil.renameFile(mRecordList.get(0), Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video", mTarget_PathName + ".mp4");
                        }

                        FileUtil.moveFile(Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/temp/" + mTarget_PathName + ".JPG",
                                Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video");
                        /** 删除temp文件夹下面的所有文件 */
                        deleteTempAllFile(new File(Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/temp"));
                        mRecordList.clear();
                        mIsEncording = false;
                        mEncordingIndex = 0;
                    }

                }
            }).start();
        }
    };

    /**
     * AVI格式2Mp4格式
     */
    private boolean AVI2Mp4(int index){
        boolean done = true;
        if (mRecordList.size() < index + 1) {
            return done ? true:false;
        }

        String path = mRecordList.get(index);
        int dot = path.lastIndexOf(".");
        String command = "ffmpeg -i " + path + " -s 568*320 " + path.substring(0, dot) + ".mp4";
        String[] argv = command.split(" ");
        int argc = argv.length;
        try {
            mEncordingIndex++;
            done = AVI2Mp4(mEncordingIndex);
        } catch (Exception e) {
            done = false;
        }
        return done ? true:false;
    }

    /**
     * 删除temp下所有文件
     *
     * @param file temp目录
     */
    private void deleteTempAllFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length != 0) {
                for (int i = 0; i < files.length; i++) {
                    delete(files[i]);
                }
            }
        }
    }

    /**
     * 合并Mp4文件
     */
    private void combineMp4(String target_path) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < mRecordList.size();  i++) {
            String path =  mRecordList.get(i);
            int index = path.lastIndexOf(".");
            list.add(path.substring(0, index) + ".mp4");
        }


        try {
            VideoUtil.appendVideo(list, target_path);
        } catch (IOException e) {
            e.printStackTrace();
            Dbug.e("----combineMp4--", "----combineMp4 error----");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            /**视频显示的地方，回放播放时点击暂停*/
            case R.id.container1:{
                // Tapping the picture only pauses, and only in playback with the channel connected
                // and no mode switch in progress.
                if ( !mIsRTSPPlayer ) {
                    if ( mScalePanel.getLock() ) {
                        showToast("\u6b63\u5728\u8fdb\u5165\u56de\u653e\u6a21\u5f0f\uff0c\u8bf7\u7a0d\u5019\uff01" );
                        return;
                    }

                    if ( !mIsPlayBackConnected ) {
                        showToast( "\u56de\u653e\u901a\u9053\u672a\u6253\u5f00\uff0c\u8bf7\u56de\u5230\u76f4\u64ad\u540e\uff0c\u91cd\u65b0\u8fdb\u5165\uff01" );
                        return;
                    }

                    if ( null != mAVPlayer_back && mAVPlayer_back.isPlaying() ) {
                        mAVPlayer_back.pause();
                        mImPlay.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            /**播放视频*/
            case R.id.index_im_play_rl:{
                if ( !mIsRTSPPlayer ) { // 回放
                    if ( mScalePanel.getLock() ) {
                        showToast("\u6b63\u5728\u8fdb\u5165\u56de\u653e\u6a21\u5f0f\uff0c\u8bf7\u7a0d\u5019\uff01" );
                        return;
                    }

                    if ( !mIsPlayBackConnected ) {
                        showToast( "\u56de\u653e\u901a\u9053\u672a\u6253\u5f00\uff0c\u8bf7\u56de\u5230\u76f4\u64ad\u540e\uff0c\u91cd\u65b0\u8fdb\u5165\uff01" );
                        return;
                    }


                    // The play control toggles. A running player pauses, a paused player resumes,
                    // and with nothing playing tryToStartPlayback asks the device to stream
                    // mCurrVideoInfo.
                    if ( null != mAVPlayer_back && mAVPlayer_back.isPlaying() ) {
                        mAVPlayer_back.pause();
                        mImPlay.setVisibility(View.VISIBLE);
                    } else {

                        if (mGetThumbnail) {
                            showToast("\u7f13\u51b2\u4e2d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01");
                            return;
                        }

                        if (mIsPlayBackConnected && !mGetThumbnail) {
                            if (null != mAVPlayer_back && mAVPlayer_back.isPaused()) {
                                mAVPlayer_back.play();
                                mImPlay.setVisibility(View.INVISIBLE);
                            } else if (mCurrVideoInfo != null) {
                                tryToStartPlayback();
                                mImPlay.setVisibility(View.INVISIBLE);
                            } else {
                                Dbug.w(tag, "The video not exist in selected position.");
                                showToast("\u5728\u8be5\u4f4d\u7f6e\u6ca1\u6709\u89c6\u9891");
                                isSeek = false;
                            }
                        }
                    }
                }
                break;
            }
            /**从回放模式切回直播模式*/
            case R.id.index_im_new_play:{
                if (mScalePanel.getLock()) {
                    showToast("\u6b63\u5728\u8fdb\u5165\u56de\u653e\u6a21\u5f0f\uff0c\u8bf7\u7a0d\u5019\uff01");
                    return;
                }
                /**切换前先锁住时间轴*/
                mScalePanel.setLock(true);

                destroyBackPlayer();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIsRTSPPlayer = true;
                        mGetThumbnail = false;
                        createRTSPPlayer();
                        displayPlayBackView_gone();
                        mImPlay.setVisibility(View.INVISIBLE);
                        mHandler.post(RTSPRunnable);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mStoppedDeviceRecording){
                                    mStoppedDeviceRecording = false;
                                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_START_RECORD, ARGS_START_RECORD);
                                }
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mScalePanel.setLock(false);
                                    }
                                }, 1500);
                            }
                        }, 200);
                    }
                }, 300);

                break;
            }
            /**修改播放速度*/
            case R.id.index_im_2x:{
                // Cycles the speed level 1, 2, 3, 0 and back to 1 with a matching icon, then sends
                // the new level. From level 1 a tap sends "2".
                switch (mFastForward) {
                    case 0:
                        mFastForward = 1;
                        mImSpeed.setImageResource(R.mipmap.icon_quickly_2x);
                    break;
                    case 1:
                        mFastForward = 2;
                        mImSpeed.setImageResource(R.mipmap.icon_quickly_4x);
                    break;
                    case 2:
                        mFastForward = 3;
                        mImSpeed.setImageResource(R.mipmap.icon_quickly_8x);
                    break;
                    case 3:
                        mFastForward = 0;
                        mImSpeed.setImageResource(R.mipmap.icon_quickly_1x);
                    break;
                    default:
                    break;
                }
                mCommandHub.sendCommand(CTP_ID_DEFAULT, CMD_PLAYBACK_SPEED, ""+mFastForward);
                break;}
            /**下载部分视频*/
            case R.id.index_im_load:{
                if (mScalePanel.getLock()) {
                    showToast("\u6b63\u5728\u8fdb\u5165\u56de\u653e\u6a21\u5f0f\uff0c\u8bf7\u7a0d\u5019\uff01");
                    return;
                }

                if (!mIsPlayBackConnected) {
                    showToast("\u56de\u653e\u901a\u9053\u672a\u6253\u5f00\uff0c\u8bf7\u56de\u5230\u76f4\u64ad\u540e\uff0c\u91cd\u65b0\u8fdb\u5165\uff01");
                    return;
                }

                if (mGetThumbnail){
                    showToast("\u7f13\u51b2\u4e2d\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01");
                    return;
                }
                mIsCliked_download = true;
                bitmapInfoList.clear();
                /**获取当前播放的时间*/
                if (mAVPlayer_back == null) {
                    showToast("\u6b63\u5728\u83b7\u53d6\u89c6\u9891\uff0c\u8bf7\u7a0d\u540e");
                    return;
                }

                long time;
                if (mAVPlayer_back.isPlaying()) {
                    time = mAVPlayer_back.getCurrentPosition();
                    mAVPlayer_back.pause();
                } else {
                    time = mScalePanel.getCurrentTime();
                }
                mCurrVideoInfo = mVideoManager.getSelectedPosition(time);
                mImPlay.setVisibility(View.VISIBLE);
                if (mCurrVideoInfo == null) {
                    showToast("\u5728\u8be5\u4f4d\u7f6e\u6ca1\u6709\u89c6\u9891");
                } else {
                    selectUpdataDialog = SelectUpdataDialog.newInstance();
                    selectUpdataDialog.setOnEndListener(mOnSelectListener);
                    selectUpdataDialog.show(getActivity().getFragmentManager(), "SelectUpdataDialog");
                    tryToGetVideoThumbnail(time);

                }

                break;
            }
            /**当前视频图像截图*/
            case R.id.index_im_photo:{
                // A visible play icon means the picture is paused or frozen, so the screenshot is
                // taken from the frame already drawn. Otherwise mIsPhoto makes the next received
                // frame the screenshot.
                if (mImPlay.getVisibility() == View.VISIBLE){
                    final byte[] photoData=mSurfaceView.getBitmapData();
                    if (photoData==null|| photoData.length<=0){
                        showToast("\u65e0\u6570\u636e\uff0c\u4e0d\u80fd\u622a\u53d6\u56fe\u7247\uff01");
                    }else {
                        mBannerType = 1;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                byte2Image(photoData, Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/photo");
                                mUiHandler.sendEmptyMessage(1111);
                            }
                        });
                    }
                }else {
                    mBannerType = 1;
                    photoOpen();
                }
                break;}
            /**当前视频横竖切换*/
            case R.id.index_im_full_screen:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    toVertical();
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // The full-screen button toggles orientation. Remembering whether the play
                    // icon was showing lets onConfigurationChanged redraw a paused frame in
                    // landscape.
                    if (mImPlay.isShown())
                        mIsUpdateSurfaceView = true;
                    else
                        mIsUpdateSurfaceView = false;
                    toHorizontal();
                }
                break;
            /**搜索WiFi连接设备*/
            case R.id.index_rl_win_btn:{
                if (getActivity()instanceof MainActivity)
                    ((MainActivity) getActivity()).searchWiFi();
                if (mLlErrorSOS.getVisibility()==View.VISIBLE){
                    mLlErrorSOS.setVisibility(View.GONE);
                }
                break;}
            /**拍照之后查看相册*/
            case R.id.index_btn_pho_sucess:{
                if (mBannerType == 1) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), PhotoActivity.class);
                    if (PHO_SUCESS_PATH != null) {
                        intent.putExtra("photo_file", "0");
                        getActivity().startActivity(intent);
                    }

                } else if (mBannerType == 2) {

                }

                break;}
            /**关闭拍照提示栏*/
            case R.id.index_im_cancle_pho_sucess:{
                mRlPhoSucess.setVisibility(View.GONE);
                break;
            }
            /**重新加载SOS列表*/
            case R.id.index_tv_error_video:{
                // Reloading the list needs a card. It resets to the loading view, asks for the
                // list after 200 ms and restarts the 15 s timeout, removing the old one first so
                // it cannot end the new attempt early.
                if (!mApplication.isSdcardState()) {
                    showToastLong("SD\u5361\u4e0d\u5728\u7ebf\uff0c\u65e0\u6cd5\u52a0\u8f7d\u89c6\u9891");
                    return;
                }

                mList.clear();
                isSOSVisible = true;
                mLlErrorSOS.setVisibility(View.GONE);
                mLlLoadSOS.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                mLlNoVideo.setVisibility(View.GONE);
                mRlSOS.setVisibility(View.GONE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_ALL_VIDEO_DESC_NAME);// 获取最新的SOS视频列表
                    }
                }, 200);

                mUiHandler.removeMessages(2222);
                mUiHandler.sendEmptyMessageDelayed(2222, 15000);
                break;}

            default:
                break;
        }
    }

    /**
     * Makes the local avi2mp4, mp4, temp, video and photo folders under external storage if
     * missing. Recording, encoding and screenshots write into them.
     */
    private void createTempFile() {
        String avitomp4_path = Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/avi2mp4";
        File avitomp4_pathF = new File(avitomp4_path);
        if (!avitomp4_pathF.exists())
            avitomp4_pathF.mkdirs();
        String mp4_path = Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/mp4";
        File mp4_pathF = new File(mp4_path);
        if (!mp4_pathF.exists())
            mp4_pathF.mkdirs();
        String temp = Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/temp";
        File tempF = new File(temp);
        if (!tempF.exists())
            tempF.mkdirs();
        String video = Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video";
        File videoF = new File(video);
        if (!videoF.exists())
            videoF.mkdirs();
        String photo = Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/photo";
        File photoF = new File(photo);
        if (!photoF.exists())
            photoF.mkdirs();
    }


    private void photoOpen() {
        mIsPhoto = true;
    }

    public void toVertical() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void toHorizontal() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * 播放快门声
     */
    private void shootSound() {
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        if (volume != 0) {
            if (mMediaPlayer == null)
                mMediaPlayer = MediaPlayer.create(getActivity(),
                        R.raw.camera_click);
            if (mMediaPlayer != null)
                mMediaPlayer.start();
        }
    }


    @Override
    public void onFileBrowse() {
        if (mApplication.getDeviceUUID()==null){
            Dbug.e(tag,"uuid is null!");
        }else {
            if (BufChangeHex.readSDCard() <= 100 * 1024 * 1024) {
                ((MainActivity)getActivity()).showToast(R.string.phone_space_less);
            }

            Intent intent = new Intent(getActivity(), BrowseFileActivity.class);
            startActivityForResult(intent, 4107);

            initFileDir();

        }
    }

    private void initFileDir() {
        if (mApplication != null
                && mApplication.getDeviceUUID() != null) {
            String imagePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "SportCamera" +
                    File.separator + mApplication.getDeviceUUID() +
                    File.separator + "image" + File.separator;
            File imageFile = new File(imagePath);
            if (imageFile != null) {
                delete(imageFile);
            }

            String filePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "SportCamera" +
                    File.separator + mApplication.getDeviceUUID() +
                    File.separator + "video" + File.separator;
            File file = new File(filePath);
            if (file != null) {
                delete(file);
            }

            String thumPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "SportCamera" +
                    File.separator + mApplication.getDeviceUUID() +
                    File.separator + "thumb" + File.separator;
            File thumbFile = new File(thumPath);
            if (thumbFile != null) {
                delete(thumbFile);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Blinks the view by fading alpha from 1 to 0 over 500 ms and back, repeating without end, so
     * one full blink takes 1 s.
     */
    private void startFlick(View view) {
        if (null == view) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        Animation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(500);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(alphaAnimation);
    }

    private void stopFlick(View view) {
        if (null == view) {
            return;
        }
        // Also sets mBannerType to 2, so the banner button no longer opens the photo gallery.
        mBannerType = 2;
        view.setVisibility(View.INVISIBLE);
        view.clearAnimation();
    }

    /**
     * Only acts when the live player exists, so it does nothing in playback mode.
     */
    private void syncDeviceStatus() {

        if (mAVPlayer_RTSP != null) {
            tryToPlay();
        }
    }
    @Override
    public void onStart(){
        super.onStart();

        if (getActivity() != null) {
            // Registers for the replies handled in mReceiver; onStop unregisters it, so replies
            // that arrive while stopped are not seen.
            IntentFilter intentFilter = new IntentFilter(ACTION_SPECIAL_DATA);
            intentFilter.addAction(ACTION_DEVICE_CONNECTION_SUCCESS);
            intentFilter.addAction(ACTION_DEVICE_LANG_CHANGED);
            intentFilter.addAction(ACTION_GET_ALL_VIDEO_FILE_NAME);
            intentFilter.addAction(ACTION_GET_RECORDING_STATUS);
            intentFilter.addAction(ACTION_RELEASE_SOSSTORAGE_INFO);
            intentFilter.addAction(ACTION_RESPONDING_VIDEO_DESC_REQUEST);
            intentFilter.addAction(ACTION_GET_VERSION_INFO);
            intentFilter.addAction(ACTION_GET_DEVICE_INFO);
            getActivity().registerReceiver(mReceiver, intentFilter);

        }
    }


    @Override
    public void onStop() {
        Dbug.i("baseactivity---","IndexFragment-onStop");
        super.onStop();

        mIsRecording = false;
        if (selectUpdataDialog != null && selectUpdataDialog.isShowing()) {
            selectUpdataDialog.dismiss();
        }

        if (selectDownDialog != null && selectDownDialog.isShowing()) {
            selectDownDialog.dismiss();
        }

        if (phoDialog != null && phoDialog.isShowing()) {
            phoDialog.dismiss();
        }

        // Stopping clears any seek in progress, closes the live stream and stops its clock. The
        // live player object is kept so onResume can reopen the stream through syncDeviceStatus.
        isSeek = false;
        if (mAVPlayer_RTSP != null) {
            tryToStop();
            mHandler.removeCallbacks(RTSPRunnable);
        }

        if (getActivity() != null) {
            getActivity().unregisterReceiver(mReceiver);
        }

        mIsPlayBackConnected = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Dbug.i(tag, "----onPause:-------");
        if (wake_lock.isHeld())
            wake_lock.release();

        // Pausing in playback mode stops and frees the recorder, returns to live mode and restarts
        // device recording after 200 ms if this fragment had stopped it.
        if (!mIsRTSPPlayer) {
            mIsRecording = false;
            if (mAVIStreamer != null && mAVIStreamer.isRecording()) {
                if (mAVIStreamer != null){
                    Dbug.i(tag, "----onPause:true");
                    mAVIStreamer.stopRecording();
                    mAVIStreamer.setOnRecordListener(null);
                    mAVIStreamer.release();
                    mAVIStreamer = null;
                }

            } else {
                Dbug.i(tag, "onPause stop recording=");
            }

            mIsRTSPPlayer = true;
            displayPlayBackView_gone();
            destroyBackPlayer();
            mImPlay.setVisibility(View.INVISIBLE);
            createRTSPPlayer();
            mHandler.post(RTSPRunnable);
            if (mStoppedDeviceRecording){
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_START_RECORD, ARGS_START_RECORD);
                    }
                }, 200);

                mStoppedDeviceRecording = false;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Takes back the wake lock released in onPause. Offline mode tears down both players and
        // shows the connect button.
        wake_lock.acquire();
        if (mApplication.getIsOffLineMode())// 离线模式
        {
            tryToStop();
            destroyRTSPPlayer();
            destroyBackPlayer();
            mSurfaceView.setVisibility(View.GONE);
            mRl_Start.setVisibility(View.VISIBLE);
            mImwin.setVisibility(View.VISIBLE);
            mList.clear();
            mSosInfoAdapter.notifyDataSetChanged();
        } else {
            // MainActivity raises these static flags after the device's videos change. Each one is
            // consumed once here: the list is cleared, the empty view shown, a new list requested
            // and the flag reset.
            if (MainActivity.CLEAN_SOS){
                mList.clear();
                mSosInfoAdapter.notifyDataSetChanged();
                mListView.setVisibility(View.GONE);
                mLlNoVideo.setVisibility(View.VISIBLE);
                mRlSOS.setVisibility(View.GONE);
                mIsGetSOS=false;
                mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_ALL_VIDEO_DESC_NAME);
                MainActivity.CLEAN_SOS=false;
            }else if (MainActivity.CLEAN_ALL){
                mList.clear();
                mScalePanel.SetCalStuff(null);
                mSosInfoAdapter.notifyDataSetChanged();
                mListView.setVisibility(View.GONE);
                mLlNoVideo.setVisibility(View.VISIBLE);
                mRlSOS.setVisibility(View.GONE);
                mIsGetSOS=false;
                mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_ALL_VIDEO_DESC_NAME);
                MainActivity.CLEAN_ALL=false;
            }

            syncDeviceStatus();
        }

        if (mBitmapCache == null)
            mBitmapCache = BitmapCache.getInstance();
    }

    @Override
    public void onDestroy() {
        // Frees the bitmap cache, shutter player and wake lock before releasing the recorder and
        // both players.
        if (mBitmapCache != null) {
            mBitmapCache.clearCache();
            mBitmapCache = null;
        }

        if (null != mMediaPlayer) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }


        if (wake_lock != null && wake_lock.isHeld())
            wake_lock.release();
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        Dbug.e(tag, "----------------onDestroy :");
        releaseAVIStream();
        destroyRTSPPlayer();
        destroyBackPlayer();
        Dbug.e(tag, "----------------onDestroy :");
        isStopped = true;
        isPlaying = false;
        mIsRTSPPlayer = true;
        super.onDestroy();
    }

    private void delete(File f) {
        ((MainActivity)getActivity()).delete(f);
    }

    /**
     * 设置SurfaceView的宽高比
     */
    private void setAspectRatio() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        Dbug.i(tag, "surfaceView_Width=" + outSize.x + ", surfaceView_Height=" + outSize.y);

        float DEFAULT_VIDEO_WIDTH = 1280.0f;
        float ratio_width = outSize.x / DEFAULT_VIDEO_WIDTH;
        float DEFAULT_VIDEO_HEIGHT = 720.0f;
        float ratio_height = outSize.y / DEFAULT_VIDEO_HEIGHT;
        float aspectRatio = DEFAULT_VIDEO_WIDTH / DEFAULT_VIDEO_HEIGHT;

        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        // When aspect ratio is constrained, the one with the lower scaling
        // factor is used to determine the final width and height.
        if (ratio_width > ratio_height) {
            lp.width = (int) (outSize.y * aspectRatio);
            lp.height = outSize.y;
        } else {
            lp.width = outSize.x;
            lp.height = (int) (outSize.x / aspectRatio);
        }
        Dbug.i(tag, "layoutParams.width=" + lp.width + ", layoutParams.height=" + lp.height);
        mSurfaceView.setLayoutParams(lp);
    }



    /**
     * 将二进制数据转成JPG图片，并保存在相应的目录下面 (file:///mnt/sdcard/-photo.JPG)
     *
     * @param data 图片数据
     * @param root_path 保存目录
     */
    public void byte2Image(byte[] data, String root_path){

        // Data under 3 bytes or an empty folder is skipped. Bytes that do not decode to a bitmap
        // write nothing and leave PHO_SUCESS_PATH unchanged.
        if(data.length < 3|| root_path.equals("")) return;
        /**用当前的时间点来区分保存的图片的标志，并存储到指定的目录下*/
        File rootDir=new File(root_path+"/");
        if(!rootDir.exists()){
            rootDir.mkdirs();
        }


        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length );

        if( null != bitmap )
        {
            try {
                // Only the file name is kept, JPG_ plus the current time, and message 1111 later
                // joins it to the photo folder path.
                PHO_SUCESS_PATH = "JPG_" + TimeFormater.dateLongFormatString(System.currentTimeMillis(), TimeFormater.format1) + ".JPG";
                try (FileOutputStream out = new FileOutputStream(new File(rootDir,PHO_SUCESS_PATH))) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将二进制数据转成JPG图片，并以指定的文件名保存在相应的目录下面
     *
     * @param data 图片数据
     * @param root_path 保存目录
     * @param imagename 文件名
     */
    public void byte2Image(byte[] data, String root_path,String imagename) {

        // Like the method above but with a caller-chosen name, used for the recording's cover
        // image; PHO_SUCESS_PATH is not touched.
        if(data.length < 3|| root_path.equals("")) return;
        File rootDir = new File(root_path +"/");
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }


        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        if (null != bitmap) {
            try (FileOutputStream out = new FileOutputStream(new File(rootDir, imagename))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for the stream-open state. The reply in mReceiver opens the stream at the current
     * definition if it is closed. The live clock is restarted without a duplicate posting.
     */
    private void tryToPlay(){
        if (mAVPlayer_RTSP == null) return;

        Dbug.i(tag, "tryToPlay: CMD_RT_STREAM_OPEN=0050");
        mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_RT_STREAM_OPEN);
        mHandler.removeCallbacks(RTSPRunnable);
        mHandler.post(RTSPRunnable);
    }

    /**
     * Only sends the close command; the reply in mReceiver detaches the frame listener.
     */
    private void tryToStop(){
        if (mAVPlayer_RTSP == null) return;

        Dbug.i(tag, "tryToStop: CMD_RT_STREAM_CLOSE=0051");
        mCommandHub.sendCommand( CTP_ID_DEFAULT, CMD_RT_STREAM_CLOSE, ARGS_RT_STREAM_CLOSE );
    }

    /**
     * Handles a timeline drop in playback. It takes the video covering the time, or else the
     * nearest earlier one. A running or paused player is disconnected once (guarded by isSeek) and
     * a one-frame thumbnail requested, so the next play starts at the new place. With nothing
     * playing it only requests the thumbnail.
     */
    private void displayValueInfo(Calendar calendar){
        if (!mIsPlayBackConnected) {
            Dbug.e(tag, "onValueChangeEnd: disconnected!!");
            return;
        }
        mCurrVideoInfo = mVideoManager.getSelectedPosition(calendar.getTimeInMillis());
        if (mCurrVideoInfo == null){
            mCurrVideoInfo = mScalePanel.getNearestVideoInfo(calendar.getTimeInMillis(), false);
        }
        Dbug.e(tag, "onValueChangeEnd:" + yyyy_MMddHHmmss.format(calendar.getTimeInMillis()) + ", isPlaying=" + isPlaying);

        if (mAVPlayer_back != null && mAVPlayer_back.isPlaying()) {
            if (!isSeek){
                isSeek = true;
                mIsPlayBackConnected = false;
                mAVPlayer_back.disconnect();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mImPlay.setVisibility(View.VISIBLE);
                    }
                });
                isPlaying = false;
                isStopped = true;
                if (mCurrVideoInfo == null) {
                    mSurfaceView.setBitmapData(null);
                }
                if (mAVPlayer_back != null && mCurrVideoInfo != null) {
                    mGetThumbnail = true;
                    mAVPlayer_back.tryToGetVideoThumbnail(AP_MODE_DEVICE_IP,AP_THUMBNAIL_PORT,mCurrVideoInfo,1,0);
                }
            }

        }else if(mAVPlayer_back != null && mAVPlayer_back.isPaused()){
            // A paused player is resumed before the disconnect.
            mAVPlayer_back.play();
            if (!isSeek){
                isSeek = true;
                mIsPlayBackConnected = false;
                mAVPlayer_back.disconnect();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mImPlay.setVisibility(View.VISIBLE);
                    }
                });
                isPlaying = false;
                isStopped = true;
                if (mCurrVideoInfo == null) {
                    mSurfaceView.setBitmapData(null);
                }
                if (mAVPlayer_back != null && mCurrVideoInfo != null) {
                    mGetThumbnail = true;
                    mAVPlayer_back.tryToGetVideoThumbnail(AP_MODE_DEVICE_IP,AP_THUMBNAIL_PORT,mCurrVideoInfo,1, 0);
                }
            }

        }else{
            isPlaying = false;
            isStopped = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mImPlay.setVisibility(View.VISIBLE);
                }
            });
            if (mCurrVideoInfo == null) {
                Dbug.w(tag, "The video not exist in selected position.");
                mSurfaceView.setBitmapData(null);
                showToast("\u5728\u8be5\u4f4d\u7f6e\u6ca1\u6709\u89c6\u9891");
            } else {
                Dbug.i(tag, "------tryToGetVideoThumbnail---:" + yyyy_MMddHHmmss.format(calendar.getTimeInMillis()));
                if (mAVPlayer_back != null && mCurrVideoInfo != null) {
                    mGetThumbnail = true;
                    mAVPlayer_back.tryToGetVideoThumbnail(AP_MODE_DEVICE_IP,AP_THUMBNAIL_PORT,mCurrVideoInfo,1,0);
                }
                isPlaying = false;
                isStopped = true;
            }
        }
    }

    /**
     * Same seek handling given epoch milliseconds, except it does not set mGetThumbnail, so drags
     * and play stay allowed while the thumbnail is loading.
     */
    private void displayValueInfo(long calendartime){
        if (!mIsPlayBackConnected) {
            Dbug.e(tag, "onValueChangeEnd: disconnected!!");
            return;
        }
        mCurrVideoInfo = mVideoManager.getSelectedPosition(calendartime);
        if (mCurrVideoInfo == null){
            mCurrVideoInfo = mScalePanel.getNearestVideoInfo(calendartime, false);
            if (mCurrVideoInfo != null) {
                Dbug.w(tag, "tryToGetVideoThumbnail---:" + yyyy_MMddHHmmss.format(calendartime));
            }
        }

        Dbug.e(tag, "onValueChangeEnd:" + yyyy_MMddHHmmss.format(calendartime) + ", isPlaying=" + isPlaying);

        if (mAVPlayer_back != null && mAVPlayer_back.isPlaying()) {
            if (!isSeek){
                isSeek = true;
                mIsPlayBackConnected = false;
                mAVPlayer_back.disconnect();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mImPlay.setVisibility(View.VISIBLE);
                    }
                });
                isPlaying = false;
                isStopped = true;
                if (mCurrVideoInfo == null) {
                    mSurfaceView.setBitmapData(null);
                }
                if (mAVPlayer_back != null && mCurrVideoInfo != null) {
                    mAVPlayer_back.tryToGetVideoThumbnail(AP_MODE_DEVICE_IP,AP_THUMBNAIL_PORT,mCurrVideoInfo,1, 0);
                }
            }

        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mImPlay.setVisibility(View.VISIBLE);
                }
            });
            if (mCurrVideoInfo == null) {
                Dbug.w(tag, "The video not exist in selected position.");
                showToast("\u5728\u8be5\u4f4d\u7f6e\u6ca1\u6709\u89c6\u9891");
            } else {
                if (mCurrVideoInfo == null) {
                    mSurfaceView.setBitmapData(null);
                }
                if (mAVPlayer_back != null && mCurrVideoInfo != null) {
                    mAVPlayer_back.tryToGetVideoThumbnail(AP_MODE_DEVICE_IP,AP_THUMBNAIL_PORT,mCurrVideoInfo,1, 0);
                }

                isPlaying = false;
                isStopped = true;
            }
        }
    }

    /**
     * 将byte数组转成Bitmap
     * @param imgByte 图片数据
     * @return 解码后的Bitmap
     */
    public static Bitmap  byteToBitmap(byte[] imgByte) {
        InputStream input = null;
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        input = new ByteArrayInputStream(imgByte);
        SoftReference softRef = new SoftReference(BitmapFactory.decodeStream(
                input, null, options));
        bitmap = (Bitmap) softRef.get();

        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * 上传数据到内部FTP服务器
     */
    private void connectFTP(String host, int port, String name, String password){
        FTPClient mFTPClient = new FTPClient();
        mFTPClient.setControlEncoding("GBK");
        mFTPClient.setDefaultPort(port);
        try {
            mFTPClient.connect(host);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())){
            boolean success = false;
            try {
                success = mFTPClient.login(name, password);
                if(success){
                    String currentPath = mFTPClient.printWorkingDirectory();
                    currentPath += workPath;
                    boolean isdir = mFTPClient.changeWorkingDirectory(currentPath);
                    if(isdir){

                        byte[] videoMsg = ParseHelper.getInstance().getSortedVideo().getBytes();
                        ByteArrayInputStream bis = new ByteArrayInputStream(videoMsg);
                        mFTPClient.enterLocalPassiveMode();
                        mFTPClient.setFileType(FTPClient.BINARY_FILE_TYPE);
                        mFTPClient.setBufferSize(5 * 1024 * 1024);// 设置上传文件的缓冲大小
                        success = mFTPClient.storeFile("vf_order.txt", bis);
                        if (success){
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mScalePanel.SetCalStuff(ParseHelper.getInstance().getSortedVideos());
                                    if (mList.size() == 0) {
                                        List<VideoInfo> vf = ParseHelper.getInstance().getSortedVideos();
                                        mList.clear();
                                        for (int i = 0; i < vf.size(); i++) {
                                            if (vf.get(i).getIsLocked()) {
                                                mList.add(vf.get(i));
                                            }
                                        }
                                        showSOSList(mList.size());
                                        mIsGetSOS = false;
                                    }
                                }
                            });
                        }else{
                            Dbug.e(tag,"upload file failed!");
                        }

                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if(mFTPClient.isConnected()){
                    try {
                        mFTPClient.disconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{
            Dbug.w(tag,"Reply code is not a positive completion response.");
        }
    }

    /**
     * Runs one upload with the fixed access-point FTP settings; it must run off the main thread
     * because it does network I/O.
     */
    private final Runnable uploadFTPServer = new Runnable() {
        @Override
        public void run() {
            connectFTP(INSIDE_FTP_HOST_NAME, FTP.DEFAULT_PORT, INSIDE_FTP_USER_NAME, INSIDE_FTP_PASSWORD);
        }
    };

    /**
     * Asks the device to stream mCurrVideoInfo from its time offset, passing the video's index in
     * the device's list file. The start-playback reply in mReceiver can then begin a recording. A
     * null video shows a message and clears isSeek.
     */
    private synchronized void tryToStartPlayback() {
        if (mCurrVideoInfo == null) {
            Dbug.w(tag, "The video not exist in selected position.");
            showToast("\u5728\u8be5\u4f4d\u7f6e\u6ca1\u6709\u89c6\u9891");
            isSeek = false;
            return;
        }
        Dbug.w(tag, "tryToStartPlayback=" + yyyy_MMddHHmmss.format(mCurrVideoInfo.getStartTime().getTime()) +
                ", offset=" + mCurrVideoInfo.getTimeOffset() );
        int index = ParseHelper.getInstance().getSelectVideoIndexInTxt(mCurrVideoInfo.getFilePath());
        mCommandHub.sendCommand(CTP_ID_DEFAULT, CMD_VIDEO_START_PLAYBACK,
                mCurrVideoInfo.getFilePath(), "" + mCurrVideoInfo.getTimeOffset(),ARGS_VIDEO_START_PLAYBACK, "" + index);
    }

    public boolean getIsRecording() {
        return mIsRecording;
    }

    public boolean getIsEncording() {
        return mIsEncording;
    }

    /**
     * buffering回调
     * @param isBuffering 是否正在缓冲
     */
    @Override
    public void onBuffering(boolean isBuffering) {
        // The buffering state is passed to the view's audio track.
        this.isBuffering = isBuffering;
        Dbug.i(tag, "onBuffering =" + isBuffering);
        if (mSurfaceView != null){
            mSurfaceView.updateAudioTrackPlayState(isBuffering);
        }
        if (isBuffering) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    @Override
    public void onConnected() {
        bitmapInfoList.clear();
        mIsPlayBackConnected = true;

        if (isSeek)
            isSeek = false;

        // A download asked for while playback was running starts only now, after the disconnect in
        // tryToStartRecord has led to this reconnect.
        if (isRequestDownload) {
            isRequestDownload = false;
            Dbug.i(tag, "---onConnected-----mStartDownloadTime:"
                    +TimeFormater.formatYMDHMS(mStartDownloadTime)+"----"+"mStopDownloadTime:"+
                    TimeFormater.formatYMDHMS(mStopDownloadTime));
            mVideoManager.tryToDownload(mStartDownloadTime, mStopDownloadTime);
        }else{
            Dbug.i(tag, "-------------onConnected----------------------success-");
            if (!mIsFirstPlayBackConnected) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCurrVideoInfo != null)
                            Dbug.w(tag, "The video not exist in selected position.");
                    }
                });
            } else {
                // On the first connection after entering playback, the entry video comes from the
                // list click or from the timeline time mFirstTime (covering video, else the
                // nearest). Its thumbnail is requested, buffering is turned off and the current
                // speed is sent.
                if (mIsStartSOS) {
                    if (mAVPlayer_back != null && mCurrVideoInfo != null) {
                        mGetThumbnail = true;
                        mAVPlayer_back.tryToGetVideoThumbnail(AP_MODE_DEVICE_IP, AP_THUMBNAIL_PORT, mCurrVideoInfo, 1, 0);
                    }
                } else {
                    mCurrVideoInfo = mVideoManager.getSelectedPosition(mFirstTime);
                    if (mCurrVideoInfo == null) {
                        mCurrVideoInfo = mScalePanel.getNearestVideoInfo(mFirstTime, false);
                    }
                    if (mAVPlayer_back != null && mCurrVideoInfo != null) {
                        mGetThumbnail = true;
                        mAVPlayer_back.tryToGetVideoThumbnail(AP_MODE_DEVICE_IP, AP_THUMBNAIL_PORT, mCurrVideoInfo, 1, 0);
                    }
                }

                mIsStartSOS = false;
                mIsFirstPlayBackConnected = false;
                mAVPlayer_back.openBuffer(false);
                mCommandHub.sendCommand(CTP_ID_DEFAULT, CMD_PLAYBACK_SPEED, "" + mFastForward);
            }

            if (mCurrVideoInfo != null)
                Dbug.i(tag, "After stop cmd, then tryToGetVideoThumbnail");
            else
                Dbug.e(tag, "tryToGetVideoThumbnail fail, mCurrVideoInfo is null");
        }
    }

    @Override
    public void onDisconnected() {
        mIsPlayBackConnected = false;
        Dbug.i(tag, "-------------onDisconnected-----------------------");
        progressBar.setVisibility(View.GONE);
        if (!mIsRTSPPlayer){
            boolean success = mAVPlayer_back != null && mAVPlayer_back.connect(-1, AP_MODE_DEVICE_IP, AP_VIDEO_PORT);
            if (success){
                Dbug.i(tag, "-------------reconnect successful--------");
            }else{
                Dbug.e(tag, "Connect fail 33" );
            }
        }

    }

    @Override
    public void onError() {
        mIsPlayBackConnected = false;
        mScalePanel.setLock(false);

        boolean success = mAVPlayer_back != null && mAVPlayer_back.connect(-1, AP_MODE_DEVICE_IP, AP_VIDEO_PORT);
        if (success){
            Dbug.i(tag, "-------------reconnect successful--------");
        }else{
            Dbug.e(tag, "Connect fail 33" );
        }
        progressBar.setVisibility(View.GONE);
        Dbug.i(tag, "-------------onError-----------------------");
    }

    /**
     * Posts itself again before doing its work, so it keeps running every second until
     * removeCallbacks in a stop, pause, completion or destroy. While playing, it moves the
     * timeline to the player's position.
     */
    private final Runnable playbackTickRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.postDelayed(playbackTickRunnable,1000);
            Dbug.e(tag, "lTime =" + "---postDelayed");
            if (mAVPlayer_back != null && isPlaying) {
                long lTime = mAVPlayer_back.getCurrentPosition();
                 TimeFormater.dateLongFormatString(lTime, TimeFormater.format2, 2000);

                mScalePanel.setTimeOffset(lTime);
                Dbug.e(tag, "lTime =" + yyyy_MMddHHmmss.format(lTime));
            }
        }
    };

    /**
     * Live clock: once a second it shows the current time and moves the timeline to it. It stops
     * rescheduling itself once the live player is gone or playback mode is on.
     */
    private final Runnable RTSPRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAVPlayer_RTSP != null && mIsRTSPPlayer) {
                long lTime = System.currentTimeMillis();
                mTvTime.setText("\u76f4\u64ad|" + TimeFormater.dateLongFormatString(lTime, TimeFormater.format2));
                mScalePanel.setTimeOffset(lTime);
                Dbug.e(tag, "lTime =" + yyyy_MMddHHmmss.format(lTime));
                mHandler.postDelayed(RTSPRunnable, 1000);
                Dbug.e(tag, "lTime =" + "---postDelayed");
            }
        }
    };


    @Override
    public void onStateChanged(int state) {
        isStopped = false;
        switch (state) {
            case 0:
                Dbug.d(tag, "onStateChanged state=START");
                mHandler.post(playbackTickRunnable);
                isPlaying = true;
                break;
            case 4:
                Dbug.d(tag, "onStateChanged state=COMPLETION");
                mHandler.removeCallbacks(playbackTickRunnable);
                if (mAVPlayer_back != null){
                    Dbug.i(tag, "COMPLETION : disconnect ");
                    mIsPlayBackConnected = false;
                    mAVPlayer_back.disconnect();
                }
                isPlaying = false;
                isStopped = true;
                break;
            case 1:
                Dbug.d(tag,"onStateChanged state=STOP");
                mHandler.removeCallbacks(playbackTickRunnable);
                if (isPlaying) {
                }
                Dbug.d(tag,"ACTION_PLAYBACK_STATE_STOP:");
                isPlaying = false;
                isStopped = true;
                break;
            case 3:

                Dbug.d(tag, "onStateChanged state=PAUSE");
                mHandler.removeCallbacks(playbackTickRunnable);

                isPlaying = false;
                break;
            case 2:
                Dbug.d(tag, "onStateChanged state=PLAY");
                mHandler.post(playbackTickRunnable);
                isPlaying = true;
                break;
        }
    }

    @Override
    public void onPlayFail(String s) {

    }

    @Override
    public void onProgress(final float progress) {
        // Progress arrives as a fraction; 0.42 becomes 42 for the download dialog.
        final float percent = progress * 100;
        Dbug.i(tag, "------onProgress:" + progress );
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (selectDownDialog != null && selectDownDialog.isShowing()) {
                    selectDownDialog.setProgress(percent);
                }
            }
        });
    }

    @Override
    public void onCompletion() {
        Dbug.i(tag, "------onCompletion:100%" );
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                stopRecording();
                isUpdataSucess = true;
                // While the cancel question (phoDialog) is showing, the success dialog waits; isUpdataSucess lets
                // the dialog's cancel show it afterwards.
                if (phoDialog == null || !phoDialog.isShowing()) {
                    selectDownDialog.dismiss();
                    showSucess();
                }
            }
        });

        mCommandHub.sendCommand(CTP_ID_DEFAULT, CMD_PLAYBACK_SPEED, "" + mFastForward);
    }

    /**
     * Pauses only a running player and updates the flags by calling onStateChanged(3) directly.
     */
    private void tryToPausePlayback() {
        if (null != mAVPlayer_back && mAVPlayer_back.isPlaying()) {
            mAVPlayer_back.pause();
            onStateChanged(3);
        }
    }

    /**
     * Starts a clip download in one of three ways. If the player is running or paused, it
     * disconnects and lets onConnected start the download. If a recording is already running, it
     * stops that recording instead. Otherwise it starts the download at once. The range is stored
     * first so onConnected can use it.
     */
    private void tryToStartRecord(long start_time,long stop_time) {
        Dbug.i(tag, "------mStartDownloadTime-----:"
                +TimeFormater.formatYMDHMS(start_time)+"----"+"mStopDownloadTime:"
                +TimeFormater.formatYMDHMS(start_time));
        mStartDownloadTime = start_time;
        mStopDownloadTime = stop_time;
        Dbug.i(tag, "mStartDownloadTime:"
                +TimeFormater.formatYMDHMS(mStartDownloadTime)+"----"+"mStopDownloadTime:"+
                TimeFormater.formatYMDHMS(mStopDownloadTime));
        if (mAVIStreamer == null)
            initAVIStream();

        if (mAVPlayer_back != null && (mAVPlayer_back.isPaused() || mAVPlayer_back.isPlaying())) {
            isRequestDownload = true;
            Dbug.i(tag, "Stop playing to record: disconnect=");
            mIsPlayBackConnected = false;
            mAVPlayer_back.disconnect();
        } else if (mAVIStreamer.isRecording()) {
            stopRecording();
        } else {
            mVideoManager.tryToDownload(mStartDownloadTime, mStopDownloadTime);
        }
    }

    /**
     * Writes into the temp folder under a new REC_ timestamp name, flags the next frame as the
     * cover image and turns off the player's buffer before recording.
     */
    private void startRecording() {
        if ( mAVIStreamer != null && !mAVIStreamer.isRecording() ) {
            mAVIStreamer.setFilePath( Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/temp" );
            mTarget_PathName = "REC_"+ TimeFormater.dateLongFormatString(System.currentTimeMillis(), TimeFormater.format1);
            mIsRecording = true;
            mIsCutRecordImage = true;
            if (mAVIStreamer != null) {
                Dbug.e(tag, "startRecording=");
                mAVPlayer_back.openBuffer( false );
                mAVIStreamer.startRecording();
            }
        } else {
            Dbug.i(tag, "Already start recording=");
        }
    }

    /**
     * Stops the recorder and also disconnects the playback channel, which reconnects through
     * onDisconnected; a pending deferred download is cancelled.
     */
    private void stopRecording() {
        isRequestDownload = false;
        mIsRecording=false;
        if (mAVPlayer_back != null){
            mIsPlayBackConnected = false;
            mAVPlayer_back.disconnect();
        }
        if (mAVIStreamer != null && mAVIStreamer.isRecording()){
            if (mAVIStreamer != null) {
                Dbug.i(tag, "----mIsRecording:true");
                mAVIStreamer.stopRecording();
            }

        } else {
            Dbug.i(tag, "Already stop recording=");
        }
    }

    /**
     * Requests thumbnails for the download dialog starting 13 s before the given time, using the
     * covering video or else the nearest one (true is passed here). For a time of 60,000 ms the
     * search starts at 47,000 ms. When no video is found nothing is requested.
     */
    private void tryToGetVideoThumbnail(long time) {
        isRequestThumbnail = true;
        VideoInfo vf = mVideoManager.getSelectedPosition(time - 13000);
        if (vf == null) {
            vf = mScalePanel.getNearestVideoInfo(time - 13000, true);
        }
        if (vf != null) {
            mAVPlayer_back.tryToGetVideoThumbnail(AP_MODE_DEVICE_IP, AP_THUMBNAIL_PORT, vf, 27, 1);
        }
    }

    /**
     * Only acts in playback. Level 0 turns the player's buffer on and other levels turn it off
     * before the level is sent.
     */
    private void goFastForward(int level) {
        if (!mIsRTSPPlayer) {
            if (mAVPlayer_back != null){
                if (level == 0){
                    mAVPlayer_back.openBuffer(true);
                }else{
                    mAVPlayer_back.openBuffer(false);
                }
            }
            mCommandHub.sendCommand(CTP_ID_DEFAULT, CMD_PLAYBACK_SPEED, ""+level);
        }
    }
    /**
     * Row views of one list item, kept in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        LinearLayout llPlay;
        ImageView imPlay;
        RelativeLayout rlDel;
        TextView tvData, tvTime;
    }

    private class SosInfoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Rows come straight from mList, so any change to it must be followed by
            // notifyDataSetChanged on the main thread.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getActivity().getApplication(), R.layout.item_sos_info, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.tvData = convertView.findViewById(R.id.item_sos_tv_data);
                holder.tvTime = convertView.findViewById(R.id.item_sos_tv_time);
                holder.imPlay = convertView.findViewById(R.id.item_sos_iv);
                holder.rlDel = convertView.findViewById(R.id.item_sos_rl_del);
                holder.llPlay = convertView.findViewById(R.id.item_sos_ll);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The per-row play icon is hidden, so its click listener below only runs if something
            // shows it again.
            holder.imPlay.setVisibility(View.GONE);
            holder.imPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dbug.d(tag, "recordState:" + "-----setOnClickListener-----");
                    if (mIsRecording) {
                        showToastLong("\u6b63\u5728\u4e0b\u8f7d\u89c6\u9891\uff01");
                        return;
                    }

                    if (mScalePanel.getVisibility() == View.GONE && mIsRTSPPlayer) {
                        mIsGetSOS = false;
                        mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_ALL_VIDEO_DESC_NAME);// 获取最新的SOS视频列表
                    }
                    mCurrVideoInfo = mList.get(position);
                    if (mIsRTSPPlayer) {

                        Dbug.d(tag, "recordState:" + "---mIsDevice_Recording--setOnClickListener-----");
                        String recordState = CommunicationService.getInstance().getDeviceStatus(CMD_GET_RECORDING_STATUS);
                    Dbug.d(tag, "recordState:" + recordState);
                    if (ARGS_IN_RECORDING.equals(recordState)) {// 停止录像
                        CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_STOP_RECORD, ARGS_STOP_RECORD);
                    }
                        tryToStop();// RTSP
                        destroyRTSPPlayer();
                        mIsRTSPPlayer = false;

                        if (!isBrowseMode) {
                            CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_ENTER_BROWSING_MODE, ARGS_ENTER_BROWSING_MODE);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    Dbug.d(tag, "recordState:" + "---sos_first--setOnClickListener-----");
                                    mIsFirstPlayBackConnected = true;
                                    mIsStartSOS = true;
                                    createBackPlayer();
                                    Dbug.d(tag, "recordState:" + "---sos_first--createBackPlayer-----");
                                    mHandler.removeCallbacks(RTSPRunnable);
                                }
                            }, 1500);
                        }
                    } else {
                        if (null != mAVPlayer_back && mAVPlayer_back.isPlaying()) {

                            Dbug.d(tag, "recordState:" + "---sos_first--connect-----");
                            mIsPlayBackConnected = false;
                            mAVPlayer_back.disconnect();
                            isPlaying = false;
                            isStopped = true;
                        } else {

                            Dbug.d(tag, "recordState:" + "---sos_first--tryToStartPlayback-----");
                            tryToStartPlayback();
                            isPlaying = false;
                            isStopped = true;
                        }
                    }
                }
            });


            holder.rlDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsRecording) {
                        showToastLong("\u6b63\u5728\u4e0b\u8f7d\u89c6\u9891\uff01");
                        return;
                    }
                    // The unlock command takes the file name without its extension ("CLIP.MOV"
                    // gives "CLIP"). Names with no dot, or with the dot first, do not open the
                    // confirm dialog.
                    mUnlockFileName = mList.get(position).getFileName();
                    int index = mUnlockFileName.lastIndexOf(".");
                    if (index > 0) {
                        Dbug.d("TAG", "index");
                        unLockStr = mUnlockFileName.substring(0, index);
                        showTwo();
                    }
                }
            });
            // The video's create date is split into a date part and a time part by
            // formatDateOrTime.
            holder.tvData.setText(formatDateOrTime(mList.get(position).getCreateDate(), true));
            holder.tvTime.setText(formatDateOrTime(mList.get(position).getCreateDate(), false));
            return convertView;
        }
    }


    /**
     * Main-thread handler for UI updates. Message 1 shows the list and 2 the empty view. 1111
     * shows the screenshot banner and 1112 hides it 2.5 s later. 2222 is the load timeout and 3333
     * hands thumbnails to the clip dialog.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mLlLoadSOS.setVisibility(View.GONE);
                    mSosInfoAdapter.notifyDataSetChanged();
                    mListView.setVisibility(View.VISIBLE);
                    mLlNoVideo.setVisibility(View.GONE);
                    mRlSOS.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    mLlLoadSOS.setVisibility(View.GONE);
                    mListView.setVisibility(View.GONE);
                    mLlNoVideo.setVisibility(View.VISIBLE);
                    mRlSOS.setVisibility(View.GONE);
                    break;
                case 1111:{
                    if (PHO_SUCESS_PATH!= null){
                        mImPhoSucess.setImageBitmap(mBitmapCache.getBitmap(Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/photo/"+PHO_SUCESS_PATH));
                    }
                    mRlPhoSucess.setVisibility(View.VISIBLE);
                    mTvPhoSucess.setText("\u622a\u5c4f\u5df2\u4fdd\u5b58\u5230\u6211\u7684\u76f8\u518c");
                    mBtnPhoSucess.setText("\u67e5\u770b\u76f8\u518c");
                    mUiHandler.removeMessages(1112);
                    mUiHandler.sendEmptyMessageDelayed(1112, 2500);
                    break;}
                case 2222:// 仍在加载则显示SOS列表加载失败界面
                    // The error view is shown only if the list is still loading when the 15 s
                    // pass.
                    if (mLlLoadSOS.getVisibility() == View.VISIBLE) {
                        isSOSVisible = false;
                        mLlErrorSOS.setVisibility(View.VISIBLE);
                        mLlLoadSOS.setVisibility(View.GONE);
                        mListView.setVisibility(View.GONE);
                        mLlNoVideo.setVisibility(View.GONE);
                        mRlSOS.setVisibility(View.GONE);

                    }
                    break;
                case 1112:
                    mRlPhoSucess.setVisibility(View.GONE);
                    break;
                case 3333:
                    selectUpdataDialog.setBitmapList(bitmapInfoList);
                    selectUpdataDialog.updateBitmap();
                    break;
            }
        }
    };

    /**
     * On a range choice, shows the progress popup and then starts the download for that range.
     */
    final SelectUpdataDialog.mOnSelVdeListener mOnSelectListener = new SelectUpdataDialog.mOnSelVdeListener() {
        @Override
        public void OnSel(long start_time, long stop_time) {
            Dbug.i(tag, "--111-----start_time:"+ TimeFormater.formatYMDHMS(start_time)+"----"+"stop_time:"+ TimeFormater.formatYMDHMS(stop_time));

            showUpdateWindow(start_time, stop_time);

            Dbug.i(tag, "---222----start_time:"+ TimeFormater.formatYMDHMS(start_time)+"----"+"stop_time:"+ TimeFormater.formatYMDHMS(stop_time));


            tryToStartRecord(start_time,stop_time);

            Dbug.i(tag, "----3333---start_time:"
                    + TimeFormater.formatYMDHMS(start_time)+"----"+"stop_time:"+ TimeFormater.formatYMDHMS(stop_time));
        }

        @Override
        public void onCancle() {

        }
    };

    /**
     * Live frames: each one is drawn, and the flags can turn it into a screenshot or cover image.
     * While recording, video is added as stream 2 and audio as stream 1.
     */
    private final OnRTStreamListener onRTStreamListener = new OnRTStreamListener() {
        @Override
        public void onVideo(byte[] data, int videotype) {
            mSurfaceView.drawBitmap(data, true);
            if (mIsPhoto) {
                mIsPhoto = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        byte2Image(data, Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/photo");
                        mUiHandler.sendEmptyMessage(1111);
                    }
                });
            }
            if (mIsCutRecordImage) {
                mIsCutRecordImage = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        byte2Image(data, Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/temp", mTarget_PathName + ".JPG");
                    }
                });

            }
            if (mIsRecording)
                mAVIStreamer.addData(2, data, data.length);
        }

        @Override
        public void onAudio(byte[] data) {
            // Live audio is written to the view only when not muted.
            if (mMute == false)
                mSurfaceView.writeAudioData(data);

            if (mIsRecording)
                mAVIStreamer.addData(1, data, data.length);
        }

        @Override
        public void onPhoto(byte[] data) {
            mSurfaceView.clearCanvas();
            mSurfaceView.drawBitmap(data, true);
        }
    };

    private OnPlaybackListener onFrameReceivedListener = new OnPlaybackListener() {
        @Override
        public void onThumbnail(byte[] thumbnail, long millisecond, boolean isFinished) {
            Dbug.e(tag, "onFrameReceived thumbnail isFinished=" + isFinished + ", isRequestThumbnail=" + isRequestThumbnail);
            if (mGetThumbnail) {
                mSurfaceView.drawBitmap(thumbnail, true);
            }
            if (thumbnail != null && thumbnail.length > 0) {
                try {
                    BitmapInfo bitmapinfo = new BitmapInfo();
                    Bitmap bitmap = byteToBitmap(thumbnail);
                    bitmapinfo.setmBitmap(bitmap);
                    bitmapinfo.setTime(millisecond);
                    Dbug.i(tag, "onFrameReceivedListener------millisecond:" + TimeFormater.formatYMDHMS(millisecond));
                    bitmapInfoList.add(bitmapinfo);
                } catch (Exception e) {
                }
            }
            if (isFinished) {
                mGetThumbnail = false;
                if (bitmapInfoList.size() > 2) {
                    isRequestThumbnail = false;
                    if (selectUpdataDialog != null && selectUpdataDialog.isShowing()) {
                        mUiHandler.sendEmptyMessage(3333);
                    }
                }
            }
            if (isRequestThumbnail) {
                isRequestThumbnail = false;
            }
        }

        @Override
        public void onAudio(byte[] audio, boolean isPlayMode) {
            // Playback audio is heard only at speed level 0. Frames that are not for playback come
            // from a download and go into the recording.
            if (isPlayMode) {
                Dbug.w(tag, "onAudioReceived audioFrame=" + audio.length);
                if (mFastForward == 0) {
                    mSurfaceView.writeAudioData(audio);
                }
            } else if (mIsRecording) {
                mAVIStreamer.addData(1, audio, audio.length);
            }
        }

        @Override
        public void onVideo(final byte[] video, boolean isPlayMode) {
            // Playback frames are drawn; frames of a download are only recorded. Both can serve as
            // a screenshot or cover image.
            if (isPlayMode) {
                mSurfaceView.drawBitmap(video, true);
            } else if (mIsRecording) {
                mAVIStreamer.addData(2, video, video.length);
            }
            if (mIsPhoto) {
                mIsPhoto = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        byte2Image(video, Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/photo");
                        mUiHandler.sendEmptyMessage(1111);
                    }
                });
            }
            if (mIsCutRecordImage) {
                mIsCutRecordImage = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        byte2Image(video, Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/temp", mTarget_PathName + ".JPG");
                    }
                });
            }
        }

        @Override
        public void onPlayFile(String s) {
        }
    };

    private final TLView.OnValueChangeListener onValueChangeListener = new TLView.OnValueChangeListener() {
        @Override
        public void onValueChangeEnd(Calendar calendar) {
            if ((System.currentTimeMillis() - calendar.getTimeInMillis()) > 3000) {
                if (mGetThumbnail)
                    return;
                if (mIsRTSPPlayer) {
                    mIsRTSPPlayer = false;
                    mScalePanel.setLock(true);
                    tryToStop();// RTSP
                    destroyRTSPPlayer();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mImPlay.setVisibility(View.VISIBLE);
                            mTvTime.setText("\u56de\u653e");
                        }
                    });

                    String recordState = CommunicationService.getInstance().getDeviceStatus(CMD_GET_RECORDING_STATUS);
                    Dbug.d(tag, "recordState:" + recordState);
                    // If the device is recording, it is stopped first and the stop reply in
                    // mReceiver opens the playback player.
                    if (ARGS_IN_RECORDING.equals(recordState)) {// 停止录像
                        mFirstTime = calendar.getTimeInMillis();
                        mIsFirstPlayBackConnected = true;
                        mStoppedDeviceRecording = true;
                        CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_STOP_RECORD, ARGS_STOP_RECORD);

                    } else {
                        if (!isBrowseMode) {
                            CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_ENTER_BROWSING_MODE, ARGS_ENTER_BROWSING_MODE);

                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    mIsFirstPlayBackConnected = true;
                                    mFirstTime = calendar.getTimeInMillis();
                                    createBackPlayer();
                                    mHandler.removeCallbacks(RTSPRunnable);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mScalePanel.setLock(false);
                                        }
                                    }, 1000);
                                }
                            }, 2500);
                        }
                    }
                    displayPlayBackView_visiable();
                } else {
                    displayValueInfo(calendar);
                }

            }
        }

        // Shows the date and time under the timeline's centre while dragging.
        @Override
        public void onMiddleTime(String yymmdd, String time) {
            if (yymmdd == null || time == null)
                return;
            mTvPbTime.setText(time);
            mTvPbData.setText(yymmdd);
        }

        @Override
        public void onArrivedRight() {
            mLlPlayBack.setVisibility(View.GONE);
            if (!mIsRTSPPlayer) {
                mScalePanel.setLock(true);
                destroyBackPlayer();
                mIsRTSPPlayer = true;
                mGetThumbnail = false;
                createRTSPPlayer();
                mHandler.post(RTSPRunnable);
                displayPlayBackView_gone();
                mImPlay.setVisibility(View.INVISIBLE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mStoppedDeviceRecording){
                            mStoppedDeviceRecording = false;
                            CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_START_RECORD, ARGS_START_RECORD);
                        }
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mScalePanel.setLock(false);
                            }
                        }, 1500);
                    }
                }, 200);

            }
        }

        @Override
        public void onArrivedLeft() {
            showToast("\u5df2\u662f\u6700\u65e9\u5386\u53f2\u89c6\u9891\uff01");
        }

        @Override
        public void onTouchDown() {
            mLlPlayBack.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTouchUp() {
            mLlPlayBack.setVisibility(View.GONE);
        }

        @Override
        public void onCannotMoving() {
            showToastLong("\u6b63\u5728\u4e0b\u8f7d\u89c6\u9891\uff01");
        }

        @Override
        public void onLock(boolean exist, boolean s, String info) {
            if (mApplication.getIsOffLineMode()) {
                showToast("\u8bf7\u8fde\u63a5\u884c\u8f66\u8bb0\u5f55\u4eea");
            } else {
                if (!exist) {
                    showToastLong("TF\u5361\u5df2\u62d4\u51fa\uff0c\u8bf7\u68c0\u67e5\uff01");
                }else{
                    showToastLong("\u6b63\u5728\u7f13\u51b2\u89c6\u9891\uff0c\u8bf7\u7a0d\u540e\uff01");
                }
            }
        }
    };

    /**
     * Cancelling the download popup asks whether to abort.
     */
    final SelectDownDialog.OnCancelBtnClickListener mOncancleListener = new SelectDownDialog.OnCancelBtnClickListener() {
        @Override
        public void onCancleClick() {
            showError();
        }
    };

    private View.OnClickListener unLockListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_btn2_rl_canale:
                    twoDialog.dismiss();
                    break;
                // Confirming sends the unlock command with the file name stored by the row's
                // delete button; offline mode sends nothing.
                case R.id.dialog_btn2_rl_ok:
                    twoDialog.dismiss();
                    if (!mApplication.getIsOffLineMode()) {
                        if (unLockStr != null) {
                            CommandHub.getInstance().sendCommand("2", "0554", unLockStr);
                        }
                    }
                    break;

                default:
                    break;
            }

        }
    };

    private View.OnClickListener errorListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_btn2_rl_canale:
                    phoDialog.dismiss();
                    if (isUpdataSucess){
                        showSucess();
                    }
                    break;
                // Abort: the flag drops the recorder's success callback, recording stops, and any
                // AVI and JPG already moved to the video folder are deleted on a worker thread.
                case R.id.dialog_btn2_rl_ok:
                    phoDialog.dismiss();
                    mIsExitDownload = true;
                    stopRecording();
                    selectDownDialog.dismiss();
                    if (fileIsExists()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                deleteFile(Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video/" + mTarget_PathName + ".avi");
                                deleteFile(Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video/" + mTarget_PathName + ".JPG");
                            }
                        }).start();
                    }
                    break;

                default:
                    break;
            }

        }
    };

    private View.OnClickListener sucessListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_btn2_rl_canale:
                    phoDialog.dismiss();
                    break;
                case R.id.dialog_btn2_rl_ok:
                    // Opens the finished AVI in the video dialog.
                    phoDialog.dismiss();
                    if (VDO_SUCESS_PATH != null) {
                        VideoPlayDialog videoPlayDialog = VideoPlayDialog.newInstance(VDO_SUCESS_PATH);
                        videoPlayDialog.show(getActivity().getFragmentManager(),"VideoPlayDialog");
                    }
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Reads the value as fixed-position digits and needs at least 14 characters. Example:
     * "12345678901234" gives "1234-56-78" for the date and "90:12:34" for the time.
     */
    private String formatDateOrTime(String time,boolean date){
        if (date==true){
            return time.substring(0,4)+"-"+time.substring(4,6)+"-"+time.substring(6,8);
        }else {
            return time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + time.substring(12, 14);
        }
    }

    /**
     * Confirm dialog for unlocking; its buttons are handled by unLockListener.
     */
    private void showTwo(){
        twoDialog=new TwoDialog(getActivity(),"\u63d0\u793a","\u786e\u8ba4\u89e3\u9501\u8be5\u7d27\u6025\u89c6\u9891",unLockListener);
        twoDialog.show();
    }

    /**
     * Builds an unlock confirm dialog that sends the given name.
     */
    private void showTwoDialog(final String str){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = View.inflate(getActivity(), R.layout.dialog_btn2, null);
        TextView tv = dialogView.findViewById(R.id.dialog_btn2_tv_info);
        RelativeLayout rl_canale = dialogView.findViewById(R.id.dialog_btn2_rl_canale);
        RelativeLayout rl_ok = dialogView.findViewById(R.id.dialog_btn2_rl_ok);

        tv.setText("\u786e\u8ba4\u89e3\u9501\u8be5\u7d27\u6025\u89c6\u9891");
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        rl_ok.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                if (!mApplication.getIsOffLineMode()) {
                    CommandHub.getInstance().sendCommand("2", "0554", str);
                }
            }
        });
        rl_canale.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
            }
        });
        dialog.setView(dialogView, 0, 0, 0, 0);
        dialog.show();
        builder.setCancelable(false);
    }
    /**
     * Shows the download progress popup under the download button with the range length in whole
     * seconds; 90,500 ms gives 90.
     */
    private void showUpdateWindow(long start_time,long stop_time){
        long time = (stop_time - start_time) / 1000;
        selectDownDialog=new SelectDownDialog(getActivity(),time);
        selectDownDialog.setOutsideTouchable(false);
        selectDownDialog.setCancelListener(mOncancleListener);
        selectDownDialog.showPopupWindow(mImUpdata);
    }

    /**
     * Centered popup showing the range length; it needs a background drawable to close on outside
     * touch or back.
     */
    private void showPopupWindow(final View parent, long start_time, long stop_time) {
        View contentView = LayoutInflater.from(getActivity()).inflate(
                R.layout.video_undata_dialog, null);

        TextView tv_time = contentView.findViewById(R.id.updata_tv_time);
        TextView bt_cancle = contentView.findViewById(R.id.updata_tv_cancle);
        tv_time.setText("\u65f6\u957f:"+(stop_time-start_time)/1000+"\u79d2");
        bt_cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Toast.makeText(getActivity(), "button is pressed", Toast.LENGTH_SHORT)
                        .show();
            }
        });

        PopupWindow popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Log.i("mengdd",
                        "onTouch : ");

                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });

        // 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框
        popupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.dialog_bg_pop));
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * Abort question for a running download; errorListener handles its buttons.
     */
    private void showError(){
        phoDialog=new PhoDialog(getActivity(),false,errorListener);
        phoDialog.show();
    }

    /**
     * Alert-dialog form of the abort question, with the same actions as errorListener; it deletes
     * the AVI using an upper-case extension.
     */
    private void showErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = View.inflate(getActivity(), R.layout.dialog_error_btn2, null);
        RelativeLayout rl_canale = dialogView.findViewById(R.id.dialog_btn2_rl_canale);
        RelativeLayout rl_ok = dialogView.findViewById(R.id.dialog_btn2_rl_ok);
        builder.setView(dialogView);
        builder.setCancelable(false);
        errorDialog = builder.create();
        rl_ok.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                mIsExitDownload = true;
                stopRecording();
                selectDownDialog.dismiss();
                errorDialog.dismiss();
                if (fileIsExists()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            deleteFile(Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video/" + mTarget_PathName + ".AVI");
                            deleteFile(Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video/" + mTarget_PathName + ".JPG");
                        }
                    }).start();
                }
            }
        });
        rl_canale.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {

                errorDialog.dismiss();
                if (isUpdataSucess) {
                    showSucess();
                }
            }
        });
        errorDialog.setView(dialogView, 0, 0, 0, 0);
        errorDialog.show();
    }

    /**
     * Resets the pending-success flag so the success prompt is not shown twice.
     */
    private void showSucess(){
        isUpdataSucess = false;
        phoDialog=new PhoDialog(getActivity(),true,sucessListener);
        phoDialog.show();
    }

    /**
     * Alert-dialog form of the success prompt with a play action for the finished file.
     */
    private void showSuccessDialog(){
        isUpdataSucess = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = View.inflate(getActivity(), R.layout.dialog_success_btn2, null);
        RelativeLayout rl_canale = dialogView.findViewById(R.id.dialog_btn2_rl_canale);
        RelativeLayout rl_ok = dialogView.findViewById(R.id.dialog_btn2_rl_ok);
        builder.setView(dialogView);
        builder.setCancelable(false);
        successDialog = builder.create();
        rl_ok.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                successDialog.dismiss();
                if (VDO_SUCESS_PATH != null){
                    VideoPlayDialog videoPlayDialog = VideoPlayDialog.newInstance(VDO_SUCESS_PATH);
                    videoPlayDialog.show(getActivity().getFragmentManager(),"VideoPlayDialog");
                }
            }
        });
        rl_canale.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                successDialog.dismiss();
            }
        });
        successDialog.setView(dialogView, 0, 0, 0, 0);
        successDialog.show();
    }

    /**
     * Checks for the finished AVI in the video folder; any exception counts as missing.
     */
    public boolean fileIsExists(){
        boolean flag=false;
        try{
            File f=new File(Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video/" + mTarget_PathName + ".avi");
            if(!f.exists()){
                return false;
            }
            flag=true;
        }catch (Exception e){
            flag=false;
        }
        return flag;
    }

    @Override
    public void deleteFile(String path) {
        File f = new File(path);

        if(f.exists()){
            //如果是目录只删除目录内的文件
            if(f.isDirectory()){
                //获取目录下的所有文件路径
                String[] content = f.list();
                for(int i = 0; i < content.length; i++){
                    File temp = new File(f, content[i]);
                    temp.delete();
                }
            }

            f.delete();
        }
    }

    /**
     * Both wait-dialog methods assume MainActivity is the host activity.
     */
    public void showWaitDialog() {
        ((MainActivity)getActivity()).showWaitDialog();
    }

    public void hideWaitDialog() {
        ((MainActivity)getActivity()).hideWaitDialog();
    }
}
