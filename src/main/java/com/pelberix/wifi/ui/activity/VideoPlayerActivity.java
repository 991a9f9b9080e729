/*
 * Plays recorded videos from a fixed folder on external storage in a Vitamio VideoView, and lets
 * the user step through the list, seek, pause, snapshot a frame, delete a video with its companion
 * files, and share a transcoded MP4 through the IWXAPI. onCreate loads and filters the file list,
 * takes the index from the intent, resolves the URI, binds the views, wires the player listeners
 * and sets the URI. Playback itself begins in onPrepared. One Handler runs a 500 ms progress loop
 * and the landscape auto-hide of the controls. A broadcast receiver saves the position when Home
 * is pressed and closes the encode progress dialog when encoding succeeds. Portrait and landscape
 * use different layouts, and the place in the list and in the video is carried across recreation
 * through saved instance state.
 */
package com.pelberix.wifi.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelberix.wifi.MainApplication;
import com.pelberix.wifi.R;
import com.pelberix.wifi.base.BaseActivity;
import com.pelberix.wifi.data.beans.FileInfo;
import com.pelberix.wifi.ui.dialog.TwoDialog;
import com.pelberix.wifi.ui.service.EncodeAVIToMP4Service;
import com.pelberix.wifi.util.AppUtil;
import com.pelberix.wifi.util.FileSizeUtil;
import com.pelberix.wifi.util.IAction;
import com.pelberix.wifi.util.IConstant;
import com.pelberix.wifi.util.TimeFormater;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXFileObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class VideoPlayerActivity extends BaseActivity implements View.OnClickListener,
		IConstant {
	private String tag = getClass().getSimpleName();
	private String mPositionExtra;
	private List<FileInfo> allDataInfoList = null;

	/**
	 * What-codes for mHandler messages; handleMessage switches on msg.what against these and the
	 * FFMPEG codes declared further down.
	 */
	private static final int PROGRESS_CHANGED = 0;
	private static final int HIDE_CONTROLER = 1;
	private static final int PAUSE = 3;
	private static final int EXIT_TEXT = 5;
	private static final int BUFFER = 6;
	private static final int BUFFERING_TAG = 7;
	private static final int EXIT = 8;
	private static final int SET_PAUSE_BUTTON = 9;
	private static final int IS_PAUSE_BUTTON = 10;
	private static final int SEEK_BACKWARD = 11;
	private static final int SEEK_FORWARD = 12;
	private static final int REPLAY = 13;
	private static final int CHANGED_RXBYTES = 15;
	private static final int HIDE_VIDEOCONTROL = 16;

	/**
	 * True while the user means the video to play; the play button and the completion listener
	 * toggle it to choose between pause and start and to pick the button icon.
	 */
	private boolean isPlay = true;

	private SeekBar mSeekBar;
	private ImageView mImPlay;
	private ImageView mImNext;
	private ImageView mImPrev;
	private TextView mTvTime1;
	private TextView mTvTime2;
	private RelativeLayout mRlControl;
	private RelativeLayout mRlTitle;
	private RelativeLayout mRlBack;
	private RelativeLayout mRlShare;
	private RelativeLayout mRlDel;
	private RelativeLayout mRlPho;
	private RelativeLayout mRlFullScreen;
	private LinearLayout mLlShareWx;
	private LinearLayout mLlShareWb;
	private Button mBtnCancle;

	private RelativeLayout mRlVideoView;

	private LinearLayout mLlShare;

	/**
	 * Index into the filtered allDataInfoList; every path used here (source, MP4, sibling JPG) is
	 * derived from the entry at this index.
	 */
	private int position = 0;

	private VideoView mVideoView = null;

	private Uri uri;

	/**
	 * Shown while an encode runs; the receiver dismisses it when the encode-success broadcast
	 * arrives.
	 */
	private ProgressDialog pd;

	private IWXAPI api;
	private TwoDialog twoDialog;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Vitamio must be initialized, with the raw resource looked up by name, before the
		// VideoView in either layout is used.
		Vitamio.initialize(this, getResources().getIdentifier("libarm", "raw", getPackageName()));
		// In landscape the window goes fullscreen and the controls are scheduled to hide after
		// 3000 ms; the landscape layout lacks the share, delete, snapshot and fullscreen views.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			super.setTranslucen(R.color.transparent);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mHandler.sendEmptyMessageDelayed(HIDE_VIDEOCONTROL, 3000);
			setContentView(R.layout.activity_video_land);
		} else {

			setContentView(R.layout.activity_video);
		}
		// Order matters: initPath needs the list and position from initData, and initVideoView
		// attaches listeners to views found by initView.
		initData();
		initPath();
		initView();
		initVideoView();
		startPlay();

	}

	private void initData() {
		defaultPath = Environment.getExternalStorageDirectory().getPath()
				+ "/chainway/168cardev/video";

		if (allDataInfoList != null) {
			allDataInfoList.clear();
		}
		// Any list left from an earlier call is cleared and replaced by a fresh scan of
		// defaultPath.
		allDataInfoList = AppUtil.getLocalFileInfo(defaultPath);

		// Keeps only entries whose title is exactly 22 characters and does not end in ".JPG"
		// (characters 18 to 21). A 22-character title ending in ".AVI" stays; a 23-character title
		// or a ".JPG" one is removed.
		for (Iterator<FileInfo> iter = allDataInfoList.iterator(); iter.hasNext();) {
			FileInfo info = iter.next();
			if (info.getTitle().length() != 22
					|| info.getTitle().substring(18, 22).equals(".JPG")) {
				iter.remove();
			}
		}

		mPositionExtra = getIntent()
				.getStringExtra("video_file");

		// The extra must be a decimal index into the filtered list; Integer.parseInt throws
		// NumberFormatException on null or non-numeric text.
		position = Integer.parseInt(mPositionExtra);

	}

	private void initPath() {

		// An existing transcoded MP4 for the current entry is played in place of the source file.
		if (FileSizeUtil.fileIs(getMP4Path())) {
			uri = Uri.parse(getMP4Path());
		} else {
			uri = Uri.parse(allDataInfoList.get(position).getPath());
		}
	}

	/**
	 * Builds the MP4 path from the current title up to its last dot plus ".mp4", in the mp4
	 * folder. The title must contain a dot, or substring gets -1 and throws.
	 */
	private String getMP4Path() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/chainway/168cardev/mp4/"
				+ allDataInfoList.get(position).getTitle()
						.substring(0,allDataInfoList.get(position).getTitle().lastIndexOf("."))
				+ ".mp4";
	}

	@Override
	public void onBackPressed() {
		// Back in landscape only rotates to portrait, which recreates the activity; only in
		// portrait does it close the player.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			finish();
		}
	}

	private void initView() {
		
		// Listens for the system-dialog close broadcast, used to detect Home, and for encoding
		// success; the receiver is unregistered in onDestroy.
		IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		homeFilter.addAction(IAction.ACTION_ENCORDING_SUCCESS);
		registerReceiver(mHomeKeyEventReceiver, homeFilter);

		api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
		api.registerApp("WX_APP_ID_PLACEHOLDER");

		mVideoView = findViewById(R.id.video_view);
		mRlVideoView = findViewById(R.id.video_activity_video_view);
		mRlVideoView.setOnClickListener(this);

		// 判断视频处于横屏还是竖屏
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			mLlShare = findViewById(R.id.video_activity_ll_share);
			mLlShareWx = findViewById(R.id.video_activity_ll_share_wx);
			mLlShareWb = findViewById(R.id.video_activity_ll_share_wb);
			mBtnCancle = findViewById(R.id.video_activity_btn_cancle);
			mLlShareWx.setOnClickListener(this);
			mLlShareWb.setOnClickListener(this);
			mBtnCancle.setOnClickListener(this);

			mRlDel = findViewById(R.id.video_activity_rl_del);
			mRlDel.setOnClickListener(this);

			mRlShare = findViewById(R.id.video_activity_rl_share);

			mRlPho = findViewById(R.id.video_activity_rl_pho);
			mRlShare.setOnClickListener(this);
			mRlPho.setOnClickListener(this);

			mRlFullScreen = findViewById(R.id.video_display_fullscreen);
			mRlFullScreen.setOnClickListener(this);
		}

		mRlBack = findViewById(R.id.video_activity_rl_back);
		mRlBack.setOnClickListener(this);

		mImNext = findViewById(R.id.video_activity_im_next);
		mImPrev = findViewById(R.id.video_activity_im_prev);
		mImNext.setOnClickListener(this);
		mImPrev.setOnClickListener(this);

		mSeekBar = findViewById(R.id.video_activity_seekbar);

		mTvTime1 = findViewById(R.id.video_activity_tv_time1);
		mTvTime2 = findViewById(R.id.video_activity_tv_time2);

		mImPlay = findViewById(R.id.video_activity_im_play);
		mImPlay.setOnClickListener(this);

		mRlTitle = findViewById(R.id.video_activity_rl_title);
		mRlControl = findViewById(R.id.video_activity_rl_control);

	}

	private void initVideoView() {

		mVideoView.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer mp) {

			}
		});

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				return false;
			}
		});
		mVideoView
				.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {

					}

				});

		mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				switch (what) {

				default:
					return true;
				}
			}
		});

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {

				if (fromUser) {
					// Only user drags seek; the seek bar is scaled in milliseconds because
					// onPrepared sets its max to the duration, so progress maps straight to a
					// position.
					mVideoView.seekTo(progress);
				}
			}
		});

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			protected Object clone() throws CloneNotSupportedException {
				return super.clone();
			}

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Duration in milliseconds becomes the seek bar max and the total-time label, for
				// example 3725000 shows as "01:02:05".
				int max = (int) mVideoView.getDuration();

				mSeekBar.setMax(max);

				mVideoView.start();
				mTvTime2.setText(calculatTime(max));
				mHandler.sendEmptyMessage(SET_PAUSE_BUTTON);
				// Removing pending PROGRESS_CHANGED first keeps a single self-reposting progress
				// loop; sending without it would start a second loop.
				mHandler.removeMessages(PROGRESS_CHANGED);
				mHandler.sendEmptyMessage(PROGRESS_CHANGED);

			}
		});

		mVideoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// At the end the bar and time are pinned to the full duration, the loop
						// stops, and the player rewinds to 0 with the play icon shown so the next
						// tap restarts.
						mSeekBar.setProgress((int) mVideoView.getDuration());
						mTvTime1.setText(calculatTime((int) mVideoView
								.getDuration()));
						mHandler.removeMessages(PROGRESS_CHANGED);
						isPlay = false;
						mVideoView.seekTo(0);
						mImPlay.setImageResource(R.mipmap.icon_video_play);
						mRlTitle.setVisibility(View.VISIBLE);
						mRlControl.setVisibility(View.VISIBLE);
				
						// Controls stay visible after completion, so any pending auto-hide is
						// cancelled.
						mHandler.removeMessages(HIDE_VIDEOCONTROL);
						
					}
				});

		// Drawing cache lets the snapshot button read the displayed frame with getDrawingCache.
		mVideoView.setDrawingCacheEnabled(true);

	}

	/**
	 * Only hands the URI to the player and sets the stop icon; start is called in onPrepared once
	 * the source is ready.
	 */
	private void startPlay() {
		if (null != uri && null != mVideoView) {
			mVideoView.setVideoURI(uri);
			mVideoView
					.setVideoQuality(-16);
			isPlay = true;
			mImPlay.setImageResource(R.mipmap.icon_video_stop);

		}
	}

	public void deleteFile() {
		File dirFile = new File(allDataInfoList.get(position).getPath());
		if (dirFile.exists()) {
			// File.delete cannot remove a non-empty directory, so one level of children is deleted
			// first; nested directories are not descended into.
			if (dirFile.isDirectory()) {
				String[] children = dirFile.list();
				for (int i = 0; i < children.length; i++) {
					new File(dirFile, children[i]).delete();
				}
			}
			dirFile.delete();
		}
	}

	/**
	 * Same delete as deleteFile but for any path; used for the sibling JPG and the MP4.
	 */
	public void deleteFilePho(String path) {
		File dirFile = new File(path);
		if (dirFile.exists()) {
			if (dirFile.isDirectory()) {
				String[] children = dirFile.list();
				for (int i = 0; i < children.length; i++) {
					new File(dirFile, children[i]).delete();
				}
			}
			dirFile.delete();
		}
	}

	/**
	 * Static, so they outlive this instance: the receiver records the position on Home, and
	 * onStart restores it once and clears it.
	 */
	private static boolean isPressHome = false;
	private static int videoPlayingPosition = 0;
	

	@Override
	protected void onStart() {
		super.onStart();

		if (isPressHome) {
			mVideoView.seekTo(videoPlayingPosition);
			mSeekBar.setProgress(videoPlayingPosition);
			isPressHome = false;
			videoPlayingPosition = 0;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Replaces the intent index from onCreate with the saved one, then reloads and seeks to
		// the saved millisecond position, so a rotation keeps both the video and the place in it.
		position = savedInstanceState.getInt("video_position");
		initPath();
		startPlay();
		mVideoView.seekTo(savedInstanceState.getInt("videoPlayingPosition"));
		mSeekBar.setProgress(savedInstanceState.getInt("videoPlayingPosition"));

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both keys written here are read back in onRestoreInstanceState.
		outState.putInt("videoPlayingPosition", (int) mVideoView.getCurrentPosition());
		outState.putInt("video_position", position);
			}

	@Override
	protected void onDestroy() {
		// Stops the player and the progress loop before teardown so no queued message touches a
		// released player; the receiver registered in initView is removed here.
		mVideoView.stopPlayback();
		mHandler.removeMessages(PROGRESS_CHANGED);
		unregisterReceiver(mHomeKeyEventReceiver);
		super.onDestroy();
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds and zero-pads each to two digits. For
	 * 3725000 ms: hour 1, minute (3725000 − 3600000) / 60000 = 2, seconds 5, giving "01:02:05".
	 */
	private String calculatTime(int milliSecondTime) {
		int hour = milliSecondTime / 1000 / 3600;
		int minute = (milliSecondTime - hour * 60 * 60 * 1000)
				/ (60 * 1000);
		int seconds = (milliSecondTime - hour * 60 * 60 * 1000 - minute
				* 60 * 1000)
				/ 1000;
		if (seconds >= 60) {
			int second = seconds % 60;
			int min = second / 60;
			seconds = seconds % 60;
			minute += min;
		}
		if (minute >= 60) {
			int min = minute % 60;
			int h = min / 60;
			minute = minute % 60;
			hour += h;
		}
		String sh;
		if (hour < 10) {
			sh = "0" + String.valueOf(hour);
		} else {
			sh = String.valueOf(hour);
		}
		String sm;
		if (minute < 10) {
			sm = "0" + String.valueOf(minute);
		} else {
			sm = String.valueOf(minute);
		}
		String ss;
		if (seconds < 10) {
			ss = "0" + String.valueOf(seconds);

		} else {
			ss = String.valueOf(seconds);
		}
		return sh + ":" + sm + ":" + ss;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.video_activity_rl_back:

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				finish();
			break;
		case R.id.video_activity_rl_share:
			// Sharing first switches the app to offline mode, disconnecting the device and
			// flagging a reconnect, then shows the share panel.
			if (!mApplication.getIsOffLineMode()){
				disconnectDevice();
				mApplication.setIsOffLineMode(true);
				mApplication.setIsNeedReconnect(true);
			}
			mLlShare.setVisibility(View.VISIBLE);
			break;
		case R.id.video_activity_video_view:
			// A tap in landscape toggles the overlay: if both bars are hidden it shows them and
			// schedules a hide in 3000 ms, otherwise it drops any pending hide and hides at once.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

				if (mRlTitle.getVisibility() != View.VISIBLE && mRlControl.getVisibility() != View.VISIBLE) {
					mRlTitle.setVisibility(View.VISIBLE);
					mRlControl.setVisibility(View.VISIBLE);
					mHandler.sendEmptyMessageDelayed(HIDE_VIDEOCONTROL, 3000);
				} else {
					mHandler.removeMessages(HIDE_VIDEOCONTROL);
					mHandler.sendEmptyMessage(HIDE_VIDEOCONTROL);
				}
				
			}
		break;
		case R.id.video_activity_im_play:
			// Pause also stops the progress loop; resume restarts it through the remove-then-send
			// pattern so only one loop runs.
			if (isPlay) {
				mVideoView.pause();
				mHandler.removeMessages(PROGRESS_CHANGED);
				isPlay = false;
				mImPlay.setImageResource(R.mipmap.icon_video_play);
			} else {
				mVideoView.start();
				mHandler.removeMessages(PROGRESS_CHANGED);
				mHandler.sendEmptyMessage(PROGRESS_CHANGED);
				isPlay = true;
				mImPlay.setImageResource(R.mipmap.icon_video_stop);
			}
			break;
		case R.id.video_activity_im_next:
			playNextVideo();

			break;
		case R.id.video_activity_im_prev:
			playPrevVideo();
			break;
		case R.id.video_activity_rl_del:

			showDele();
			break;
		case R.id.video_activity_rl_pho:

			// Captures the current frame from the drawing cache and saves it as "JPG_" plus the
			// formatted current time.
			Bitmap pho = mVideoView.getDrawingCache(true);
		
			if (saveMyBitmap(pho, "JPG_"
					+ TimeFormater.dateLongFormatString(
							System.currentTimeMillis(),
							TimeFormater.format1))) {
				showToastLong("截屏已成功");
			} else {
				showToastLong("截屏失败");
			}
			break;
		case R.id.video_display_fullscreen:
			videoFullScreen();
			break;

		case R.id.video_activity_ll_share_wx:
			// A size of 0 is taken as no transcoded MP4 yet: the user either waits for a running
			// encode or is asked to start one; at 10240 KB or more,
			// sharing is refused.
			int size = (int) FileSizeUtil.getFileOrFilesSize(getMP4Path(), FileSizeUtil.SIZETYPE_KB);
			// Size is the MP4 size in KB truncated to int, so 10240 marks 10 MB; the encode prompt
			// appears only when no encode is already running.
			if (size == 0){
				if (EncodeAVIToMP4Service.getIsEncoding()){
					showToastLong("正在编码，请稍候");
				}else{
				showShare();
				}
			} else if (size >= 10240) {
				showToastLong("文件过大，无法完成分享");
			} else {
				shareWX(WXSceneSession,getMP4Path());
			}
			break;
		case R.id.video_activity_ll_share_wb:
			Toast.makeText(this, "功能暂未开放，敬请期待", Toast.LENGTH_SHORT).show();
			break;
		case R.id.video_activity_btn_cancle:
			mLlShare.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Writes the bitmap as a quality-100 JPEG under the app's photo folder. It returns false for a
	 * null bitmap or a file that cannot be opened, for example a missing folder; flush and close
	 * errors are only printed.
	 */
	public boolean saveMyBitmap(Bitmap mBitmap,String bitName)  {
        if (null != mBitmap) {
		File f = new File(Environment.getExternalStorageDirectory().getPath() + "/" + mApplication.getAppName() + "/photo/" + bitName + ".JPG");
        FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// A file that could not be opened ends the save, reported as failed.
		if (fOut == null) {
			return false;
		}
	
		mBitmap.compress(Bitmap.CompressFormat.JPEG,100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
        }
		return false;
	}

	/**
	 * Scene value passed to shareWX for every share sent from this screen.
	 */
	public static int WXSceneSession = 0;
	
	/**
	 * Sends the file at videoPath as a file message through the registered IWXAPI, with a fixed
	 * title and a transaction id from buildTransaction.
	 */
	private void shareWX(int Scene, String videoPath) {
		WXFileObject file = new WXFileObject();
		WXMediaMessage msg = new WXMediaMessage();
		file.setFilePath(videoPath);
		msg.mediaObject = file;
		msg.title = "168行车记录仪";
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("file");
		req.message = msg;
		req.scene = Scene;
		api.sendReq(req);
	}

	/**
	 * The id is the type followed by the current milliseconds, or just the milliseconds when type
	 * is null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * AlertDialog form of the transcode prompt: confirming queues the current source path on the
	 * encode service, starts it, and shows the progress dialog that the receiver later dismisses.
	 */
	private void showShareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);// 创建构造器
		View view = View.inflate(this, R.layout.dialog_btn2, null);
		TextView tvInfo = view.findViewById(R.id.dialog_btn2_tv_info);
		RelativeLayout rlClose = view.findViewById(R.id.dialog_btn2_rl_canale);
		RelativeLayout rlOk = view.findViewById(R.id.dialog_btn2_rl_ok);

		tvInfo.setText("视频需要转码才能分享，是否现在转码？");
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		rlOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				EncodeAVIToMP4Service.addEncodeAVI(allDataInfoList.get(position).getPath());
				 startService(new Intent(MainApplication.getApplication(), EncodeAVIToMP4Service.class));
				 pd = ProgressDialog.show(VideoPlayerActivity.this, "提示", "正在编码，请稍后……");
			}
		});
		rlClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setView(view,0,0,0,0);
		dialog.show();
		builder.setCancelable(false);
	}
	
	/**
	 * Shows the transcode prompt through TwoDialog; shareListener handles its buttons.
	 */
	private void showShare(){
		twoDialog = new TwoDialog(this, "提示", "视频需要转码才能分享，是否现在转码？",shareListener );
		twoDialog.show();

	}
	private View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_btn2_rl_ok:
				twoDialog.dismiss();
				// The source path, not the MP4 path, is queued through the static addEncodeAVI
				// before the service starts, so the service has work when it runs.
				EncodeAVIToMP4Service.addEncodeAVI(allDataInfoList.get(position).getPath());
				 startService(new Intent(MainApplication.getApplication(), EncodeAVIToMP4Service.class));
				 pd = ProgressDialog.show(VideoPlayerActivity.this, "提示", "正在编码，请稍后……");
				break;
			case R.id.dialog_btn2_rl_canale:
				twoDialog.dismiss();
				
				break;
			}
			
		}
	};
	private View.OnClickListener deleFileListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_btn2_rl_ok:
				twoDialog.dismiss();
						// Playback stops before the files are deleted. Deletion runs on a
						// background thread while the activity finishes straight away, so the
						// thread reads allDataInfoList and position after finish.
						mVideoView.stopPlayback();
						new Thread(new Runnable() {

							@Override
							public void run() {
								// Deletes the sibling JPG with the same base name as the video,
								// then the video itself, then its transcoded MP4.
								deleteFilePho(allDataInfoList.get(position).getPath()
										.substring(0,allDataInfoList.get(position).getPath().lastIndexOf(".")) + ".JPG");
								deleteFile();
								deleteFilePho(getMP4Path());
							}
						}).start();

						finish();
				break;
			case R.id.dialog_btn2_rl_canale:
				twoDialog.dismiss();
				break;
			}
		}
	};
	
	private void showDele(){
		twoDialog = new TwoDialog(this, "提示", "确认删除该视频",deleFileListener );
		twoDialog.show();

	}
	
	
	
	/**
	 * Delete confirmation built as an AlertDialog; it does the same stop, background delete and
	 * finish as deleFileListener.
	 */
	private void showTwoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);// 创建构造器
		View view = View.inflate(this, R.layout.dialog_btn2, null);
		TextView tvInfo = view
				.findViewById(R.id.dialog_btn2_tv_info);
		RelativeLayout rlClose = view
				.findViewById(R.id.dialog_btn2_rl_canale);
		RelativeLayout rlOk = view
				.findViewById(R.id.dialog_btn2_rl_ok);

		tvInfo.setText("确认删除该视频");
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		rlOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mVideoView.stopPlayback();
				new Thread(new Runnable() {

					@Override
					public void run() {
						deleteFilePho(allDataInfoList.get(position).getPath()
								.substring(0,allDataInfoList.get(position).getPath().lastIndexOf(".")) + ".JPG");
						deleteFile();
						deleteFilePho(getMP4Path());
					}
				}).start();

				finish();
			}
		});
		rlClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
		builder.setCancelable(false);
	}

	/**
	 * Only requests landscape; the rotation recreates the activity, which loads the landscape
	 * layout and restores position through saved state.
	 */
	private void videoFullScreen() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	private void playNextVideo() {
		// A later entry exists when size − position > 1. With 5 entries, position 3 moves to 4,
		// while position 4 gives 1 and shows the last-video toast.
		if (allDataInfoList.size() - position > 1) {
			position++;
			initPath();
			startPlay();
		} else
			showToastLong("已经是最后一个视频");
	}

	private void playPrevVideo() {

		if (position == 0) {
			showToastLong("已经是第一个视频");
		} else {
			position--;
			initPath();
			startPlay();
		}

	}
	
	/**
	 * Runs on the main thread, so every message updates views directly; PROGRESS_CHANGED reposts
	 * itself every 500 ms until its messages are removed.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case PAUSE:
				if (mVideoView != null) {
					mVideoView.pause();
				}

				break;

			case IS_PAUSE_BUTTON: {

				// Toggles the player against isPlay and flips the flag afterwards.
				if (isPlay) {

					mVideoView.start();
					mImPlay.setImageResource(R.mipmap.icon_video_play);

				} else {
					mVideoView.pause();
					mImPlay.setImageResource(R.mipmap.icon_video_stop);
				}
				isPlay = !isPlay;

			}

				break;
			case PROGRESS_CHANGED:

				if (mVideoView != null) {
					mSeekBar.setProgress((int) mVideoView.getCurrentPosition());
					mTvTime1.setText(calculatTime((int) mVideoView
							.getCurrentPosition()));
					mHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
				} else {
					return;
				}
				break;

			case HIDE_VIDEOCONTROL:
				// Hides the bars only in landscape and only when both are visible, so a delayed
				// hide that fires after rotating to portrait does nothing.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
						&& mRlTitle.getVisibility() == View.VISIBLE
						&& mRlControl.getVisibility() == View.VISIBLE) {
					mRlTitle.setVisibility(View.INVISIBLE);
					mRlControl.setVisibility(View.INVISIBLE);
				}
				
				break;

			case FFMPEG_CODE_SUCCESS:
				showToast("编码成功");
				break;
			case FFMPEG_CODE_FAILED:
				showToast("编码失败");
				break;
			}
			super.handleMessage(msg);
		}
	};
	private String defaultPath;
	private static final int FFMPEG_CODE_SUCCESS = 1500;
	private static final int FFMPEG_CODE_FAILED = 1501;
	private static final int TIME = 6868;
	
	/**
	 * Home is recognised by the "homekey" reason on the close-system-dialogs broadcast; the other
	 * reason strings are declared but not compared.
	 */
	private final BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		String SYSTEM_DIALOG_REASON_KEY = "reason";
		String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
		String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
		String SYSTEM_DIALOG_REASON_LOCK = "lock";
		String SYSTEM_DIALOG_REASON_ASSIST = "assist";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
					isPressHome = true;
					// The position is stored in the static fields so onStart can seek back when
					// the user returns.
					videoPlayingPosition = (int) mVideoView.getCurrentPosition();
				}
			}else if (action.equals(IAction.ACTION_ENCORDING_SUCCESS)) {
				// pd is set only once an encode has been started from this screen, so the check
				// skips dismissing when no progress dialog was ever shown.
				if (pd != null){
					pd.dismiss();
				}
				showToast("编码完成,可以进行分享");
			}
		}
	};

}
