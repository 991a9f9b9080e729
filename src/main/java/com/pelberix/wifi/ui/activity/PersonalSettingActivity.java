/*
 * Shows the general-settings list for a Wi-Fi camera and carries out each row's action: rename,
 * password change, SD format, factory reset, app or firmware upgrade, cache clearing and browsing
 * mode. An upgrade runs as a chain. Confirming disconnects from the camera, and after 8 s
 * connectRunnalbe runs on its own thread. It logs into the update FTP server, picks the newest
 * release folder through getTryUpgradeVersion, downloads the package and its release notes,
 * reconnects to the saved camera network and posts UPLOAD_FTP_FILE. mHandler then shows the notes
 * and either opens the APK installer or sends the firmware-upgrade command. For firmware, the
 * receiver's ACTION_ALLOW_FIRMWARE_UPGRADE branch uploads outFilePath to the camera's own FTP
 * through mWorkHandlerThread, and the string result arrives as message 260. The fields updateType,
 * rootPath, outFilePath and the upgrade flags are written on the download thread and read on the
 * main thread.
 */
package com.pelberix.wifi.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.pelberix.wifi.MainApplication;
import com.pelberix.wifi.R;
import com.pelberix.wifi.base.BaseActivity;
import com.pelberix.wifi.data.beans.FTPLoginInfo;
import com.pelberix.wifi.data.beans.SystemInfo;
import com.pelberix.wifi.tool.FtpHandlerThread;
import com.pelberix.wifi.tool.WifiHelper;
import com.pelberix.wifi.ui.dialog.ModifyDeviceNameDialog;
import com.pelberix.wifi.ui.dialog.ModifyDevicePasswordDialog;
import com.pelberix.wifi.ui.dialog.NotifyDialog;
import com.pelberix.wifi.util.AppUtil;
import com.pelberix.wifi.util.DataCleanManager;
import com.pelberix.wifi.util.Dbug;
import com.pelberix.wifi.util.IAction;
import com.pelberix.wifi.util.PreferencesHelper;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.ICommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class PersonalSettingActivity extends BaseActivity {
	private final String tag = this.getClass().getSimpleName();
	/**
	 * Remote update server: the host comes from the system property "update.host" with a fixed
	 * fallback, and is used only by connectRunnalbe together with FTP_USER_NAME and FTP_PASSWORD.
	 */
	private final static String FTP_HOST_NAME = System.getProperty("update.host", "ftp.updates.example");
	private final static String FTP_USER_NAME = "YOUR_FTP_USER_NAME";
	private final static String FTP_PASSWORD = "YOUR_FTP_PASSWORD";

	/**
	 * The camera's own FTP endpoint, at the AP-mode device address; it is the target of the upload
	 * in the ACTION_ALLOW_FIRMWARE_UPGRADE branch.
	 */
	private static final String INSIDE_FTP_HOST_NAME = ICommon.AP_MODE_DEVICE_IP;
	private static final String INSIDE_FTP_USER_NAME = "FTPX";
	private static final String INSIDE_FTP_PASSWORD = "YOUR_DEVICE_FTP_PASSWORD";

	/**
	 * Names expected inside a release folder on the server, reused unchanged as the local file
	 * names under SportCamera/upload.
	 */
	private static String DEFAULT_UPGRADE_APK_NAME = "DVRunning.apk";
	private static final String DEFAULT_UPGRADE_FILE_NAME = "JL_AC51.bfu";
	private static final String DEFAULT_UPGRADE_TXT_NAME = "Release Notes.txt";
	/**
	 * SSID prefix that the network-state branch of mReceiver treats as a camera hotspot, alongside
	 * "168CarDVR-".
	 */
	private static final String WIFI_PREFIX = "wifi_camera_";
	/**
	 * Created in onCreate; connectFTP, the download code and disconnect use it only from the
	 * thread started for connectRunnalbe.
	 */
	private FTPClient mFTPClient;
	/**
	 * Folder name of the release being fetched; set from getTryUpgradeVersion and reset to null in
	 * the download's finally block.
	 */
	private String updateFileName;
	private NotifyDialog upgradingDialog;
	private NotifyDialog upgradeFirmwareDialog;
	/**
	 * Maps each parsed release version to its folder name; getTryUpgradeVersion clears and refills
	 * it on every call.
	 */
	private Map<Double, String> downVersionMap;
	private ImageView backBtn;

	private ListView mListView;
	private WifiHelper mWifiHelper;
	private AlertView notifyDialog;
	private AlertView mAlertView;
	private NotifyDialog mFormatDialog, mResetDialog;
	private FtpHandlerThread mWorkHandlerThread;

	private String tryUpgradeVersion = null;
	/**
	 * Set by connectFTP to the server's working directory plus the device firmware path;
	 * connectRunnalbe reports failure when it is still empty.
	 */
	private String rootPath = "";
	/**
	 * Local path of the last downloaded package; the receiver takes the upload file name from its
	 * last path segment.
	 */
	private String outFilePath = "";

	/**
	 * True from the moment the user confirms an upgrade until the phone rejoins a camera hotspot
	 * or the release notes are shown.
	 */
	private boolean upgradeBtnIsClicked = false;
	/**
	 * Becomes true only when retrieveFile succeeds for the package; the finally block posts
	 * UPLOAD_FTP_FILE only in that case.
	 */
	private boolean upgradeFileExist = false;
	private AlertView upgradeTxtDialog;

	private static final int UPLOAD_FTP_FILE = 0xA1;

	// 0 : apk update , 1 : firmware update
	private int updateType = -1;

	/**
	 * Rebuilds every row from the system_changes_list string array and replaces the adapter;
	 * onCreate, a language change and cleanCache call it so the labels and the cache size stay
	 * current.
	 */
	private void updateTextView() {
		mListView = findViewById(android.R.id.list);
		((TextView) findViewById(R.id.top_title)).setText(R.string.general_settings);
		backBtn = findViewById(R.id.back);
		backBtn.setOnClickListener(controlBtnClick);
		// The cache size is measured first so the clear-cache row, which is a format string, can
		// receive it through DataCleanManager.getFormatSize.
		long cacheSize = getCacheSize();
		List<SystemInfo> mList = new ArrayList<SystemInfo>();
		String[] info = getResources().getStringArray(R.array.system_changes_list);
		for (String name : info) {
			SystemInfo systemInfo = new SystemInfo();
			if (name.equals(getString(R.string.clear_cache))) {
				name = String.format(name, DataCleanManager.getFormatSize(cacheSize));

			}
			systemInfo.setInfoName(name);
			mList.add(systemInfo);
		}
		// A new adapter is set on each call, so no stale rows from the previous call remain.
		SystemAdapter mSystemAdapter = new SystemAdapter(this);
		mSystemAdapter.addAll(mList);
		mListView.setAdapter(mSystemAdapter);
		mSystemAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_setting);

		// The worker thread gets mHandler so it can report results back to the main thread; case
		// 260 of mHandler handles the upload status strings.
		mWorkHandlerThread = new FtpHandlerThread("personal_setting_thread", this, mApplication);
		mWorkHandlerThread.start();
		mWorkHandlerThread.setUIHandler(mHandler);

		updateTextView();
		// The map must exist before getTryUpgradeVersion runs, because that method calls put
		// without a null check.
		if (downVersionMap == null) {
			downVersionMap = new HashMap<>();
		}
		mListView.setOnItemClickListener(mOnItemClickListener);
		mFTPClient = new FTPClient();
		mWifiHelper = WifiHelper.getInstance(getApplicationContext());

		// The receiver is registered on the application context, so onDestroy has to unregister it
		// from that same context.
		IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(IAction.ACTION_ALLOW_FIRMWARE_UPGRADE);
		intentFilter.addAction(IAction.ACTION_DEVICE_LANG_CHANGED);
		intentFilter.addAction(IAction.ACTION_CHANGE_SSID_SUCCESS);
		intentFilter.addAction(IAction.ACTION_CHANGE_PWD_SUCCESS);
		intentFilter.addAction(IAction.ACTION_SPECIAL_DATA);
		getApplicationContext().registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * @return String
	 * @Title: showNetWorkType
	 * @Description: show network type
	 */

	private String showNetWorkType(WifiHelper.NetState netType) {
		// Maps a network state to its label; any state not listed leaves the result null, and
		// string concatenation in the upgrade prompt then shows it as "null".
		String result = null;
		if (netType == WifiHelper.NetState.NET_NO) {
			result = getString(R.string.net_type_no);
		} else if (netType == WifiHelper.NetState.NET_2G) {
			result = getString(R.string.net_type_2G);
		} else if (netType == WifiHelper.NetState.NET_3G) {
			result = getString(R.string.net_type_3G);
		} else if (netType == WifiHelper.NetState.NET_4G) {
			result = getString(R.string.net_type_4G);
		} else if (netType == WifiHelper.NetState.NET_WIFI) {
			result = getString(R.string.net_type_wifi);
		}
		return result;
	}

	@Override
	protected void onResume() {
		// Both progress dialogs are created once and reused on later resumes, so the upgrade flow
		// can show and dismiss the same instances.
		if (upgradeFirmwareDialog == null) {
			upgradeFirmwareDialog = new NotifyDialog(true, R.string.checking_updating);
		}
		if (upgradingDialog == null) {
			upgradingDialog = new NotifyDialog(true, R.string.updating_tip);
		}
		super.onResume();
	}

	/**
	 * 读取TXT文件内容
	 * 
	 * @param filePath
	 *            文件路径
	 */
	public static String readTxtFile(String filePath) {
		// Returns "" for a null or empty path, for a path that is not a regular file, and after
		// any read error. Otherwise it decodes the file as GBK and appends "\n" after every line,
		// so lines "a" and "b" give "a\nb\n".
		String textStr = "";
		try {
			if (filePath != null && !filePath.isEmpty()) {
				String encoding = "GBK";
				File file = new File(filePath);
				if (file.isFile() && file.exists()) { // 判断文件是否存在
					InputStreamReader read = new InputStreamReader(new FileInputStream(file), encoding);
					BufferedReader bufferedReader = new BufferedReader(read);
					String lineTxt;
					while ((lineTxt = bufferedReader.readLine()) != null) {
						textStr += lineTxt + "\n";
					}
					read.close();
				} else {
					Dbug.e("PersonalSettingActivity", "Cannot find the specified file");
				}
			}
		} catch (Exception e) {
			Dbug.e("PersonalSettingActivity", "Error reading file contents");
			e.printStackTrace();
		}
		return textStr;
	}

	@Override
	protected void onDestroy() {
		// Unregistering, dropping pending messages such as the delayed UPLOAD_FTP_FILE or
		// release() runnables, and quitting the worker keep callbacks from reaching a destroyed
		// activity; quitSafely lets work already queued finish.
		if (mReceiver != null)
			getApplicationContext().unregisterReceiver(mReceiver);
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
		if (mWorkHandlerThread != null)
			mWorkHandlerThread.quitSafely();

		Dbug.e(tag, "===== onDestroy ====");
		super.onDestroy();
	}

	/**
	 * Reacts to system Wi-Fi changes and to device events that the app broadcasts through IAction.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case WifiManager.NETWORK_STATE_CHANGED_ACTION:
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null && wifiInfo.getSSID() != null) {
					// The system reports the SSID wrapped in double quotes, so they are stripped
					// before the prefix test.
					String prefixSSID = wifiInfo.getSSID().replace("\"", "");
					Dbug.i(tag, "Current prefixSSID=====" + prefixSSID);

					NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					Dbug.e(tag, "Is WIFi connected: " + info.isConnected());
					// Clears the pending-upgrade flag once the phone is connected again to a
					// network whose name matches a camera prefix.
					if (info.isConnected() && (prefixSSID.startsWith(WIFI_PREFIX) || prefixSSID.startsWith("168CarDVR-"))
							&& upgradeBtnIsClicked) {
						upgradeBtnIsClicked = false;
					}
				} else {
					Dbug.e(tag, "wifiInfo is null or  wifiInfo.getSSID() is null");
				}

				break;
			// The first parameter of sdcard_state decides the branch: "0" uploads the downloaded
			// file to the camera, and any other value only closes the progress dialogs.
			case IAction.ACTION_ALLOW_FIRMWARE_UPGRADE:
				StateInfo mStateInfo = (StateInfo) intent.getSerializableExtra("sdcard_state");
				Dbug.e(tag, "mStateInfo ==> " + mStateInfo.getParam()[0]);
				if ("0".equals(mStateInfo.getParam()[0])) {
					// Takes the text after the last "/" as the file name. For example
					// ".../SportCamera/upload/JL_AC51.bfu" gives "JL_AC51.bfu", while an empty
					// outFilePath gives "" because lastIndexOf returns -1.
					String filename = outFilePath.substring(outFilePath.lastIndexOf("/") + 1);
					Dbug.e(tag, "filename ==> " + filename);
					FTPLoginInfo ftpLoginInfo = new FTPLoginInfo(INSIDE_FTP_HOST_NAME, FTP.DEFAULT_PORT, INSIDE_FTP_USER_NAME,
							INSIDE_FTP_PASSWORD);
					// An empty file name means no download has recorded a path yet, so no upload
					// is queued.
					if (mWorkHandlerThread != null && !filename.isEmpty()) {
						Dbug.e(tag, "mWorkHandlerThread ==> tryToUploadFile");
						mWorkHandlerThread.tryToUploadFile(outFilePath, filename, ftpLoginInfo);
					}
				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (upgradeFirmwareDialog != null && upgradeFirmwareDialog.isVisible())
								upgradeFirmwareDialog.dismiss();
							if (upgradingDialog != null) {
								upgradingDialog.dismiss();
							}
						}
					});
				}
				break;
			// Rebuilding the rows reloads the labels from resources in the new language.
			case IAction.ACTION_DEVICE_LANG_CHANGED:
				updateTextView();
				break;
			// After a successful SSID or password change, this calls removeCurrentNetwork, closes
			// the screen and opens MainActivity.
			case IAction.ACTION_CHANGE_SSID_SUCCESS:
			case IAction.ACTION_CHANGE_PWD_SUCCESS:
				removeCurrentNetwork();
				finish();
				startActivity(new Intent(PersonalSettingActivity.this, MainActivity.class));
				break;
			// Only the reply to CMD_ENTER_BROWSING_MODE is acted on: parameter "1" closes this
			// screen, and any other value shows a please-wait toast.
			case IAction.ACTION_SPECIAL_DATA:
				StateInfo stateInfo = (StateInfo) intent.getSerializableExtra(IAction.KEY_SPECIAL_STATE);
				String param1 = stateInfo.getParam()[0];
				Dbug.w(tag, " param1 : " + param1);
				String cmdResult = stateInfo.getCmdNumber();
				// TextUtils.isEmpty also catches null, which would throw in a string switch;
				// "-403" matches no case and falls to default.
				if (TextUtils.isEmpty(cmdResult)) {
					cmdResult = "-403";
				}
				switch (cmdResult) {
				case ICommon.CMD_ENTER_BROWSING_MODE:
					if (param1.equals("1")) {
						finish();
					} else {
						showToast(getString(R.string.please_wait));
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Positions follow the order of the system_changes_list array built in updateTextView, so the
	 * cases below must change together with that array.
	 */
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
			switch (position) {
			case 0:
				ModifyDeviceNameDialog modifyWifiDialog = ModifyDeviceNameDialog.newInstance();
				modifyWifiDialog.show(getFragmentManager(), "ModifyDeviceNameDialog");
				break;
			case 1:
				ModifyDevicePasswordDialog modifyDevicePasswordDialog = ModifyDevicePasswordDialog.newInstance();
				modifyDevicePasswordDialog.show(getFragmentManager(), "ModifyDevicePasswordDialog");
				break;
			case 2:
				// SD format
				mFormatDialog = new NotifyDialog(R.string.dialog_tip, R.string.ask_if_format, R.string.cancel,
						R.string.confirm, new NotifyDialog.OnNegativeClickListener() {
							@Override
							public void onClick() {
								mFormatDialog.dismiss();
							}
						}, new NotifyDialog.OnPositiveClickListener() {
							@Override
							public void onClick() {
								Dbug.d(tag, "onClick formatDialog:");
								mFormatDialog.dismiss();
								// Formatting only sends the command to the camera; nothing on this
								// screen waits for a reply.
								CommandHub.getInstance().sendCommand(ICommon.CTP_ID_DEFAULT, ICommon.CMD_FORMAT_SDCARD, ICommon.ARGS_FORMAT_SDCARD);

							}
						});

				mFormatDialog.show(getFragmentManager(), "formatDialog");
				break;
			case 3:
				// factory reset
				mResetDialog = new NotifyDialog(R.string.dialog_tip, R.string.ask_if_reset, R.string.cancel,
						R.string.confirm, new NotifyDialog.OnNegativeClickListener() {
							@Override
							public void onClick() {
								mResetDialog.dismiss();
							}
						}, new NotifyDialog.OnPositiveClickListener() {
							@Override
							public void onClick() {
								Dbug.d(tag, "onClick resetDialog:");
								mResetDialog.dismiss();
								// Reset also only sends the command; no reply is handled here.
								CommandHub.getInstance().sendCommand(ICommon.CTP_ID_DEFAULT, ICommon.CMD_RESET_DEVICE, ICommon.ARGS_RESET_DEVICE);
							}
						});

				mResetDialog.show(getFragmentManager(), "resetDialog");
				break;
			// Row 4 checks for a newer app package and row 5 for newer camera firmware; both share
			// notifyDialog and notifyListener, and updateType tells them apart later.
			case 4:
				updateType = 0;
				// A dialog that is still showing is kept; otherwise a new one is built so the text
				// shows the current network type.
				if (notifyDialog == null || !notifyDialog.isShowing()) {
					notifyDialog = new AlertView(getString(R.string.dialog_tip), getString(R.string.upgrade_firmware_tip) + "\n" + getString(R.string.current_network) + showNetWorkType(
							WifiHelper.getConnectedType(PersonalSettingActivity.this)), null, null, new String[] { getString(R.string.operation_cancel), getString(R.string.operation_ok) }, PersonalSettingActivity.this, AlertView.Style.Alert, notifyListener);
				}
				if (!notifyDialog.isShowing()) {
					notifyDialog.setCancelable(true).show();
				}
				break;
			case 5:
				// Firmware checks need the camera's SD card; without it the method breaks before
				// updateType changes.
				if (!mApplication.isSdcardState()) {
					showToastLong(getString(R.string.sdcard_error));
					break;
				}
				updateType = 1;
				if (notifyDialog == null || !notifyDialog.isShowing()) {
					notifyDialog = new AlertView(getString(R.string.dialog_tip), getString(R.string.upgrade_firmware_tip) + "\n" + getString(R.string.current_network) + showNetWorkType(
							WifiHelper.getConnectedType(PersonalSettingActivity.this)), null, null, new String[] { getString(R.string.operation_cancel), getString(R.string.operation_ok) }, PersonalSettingActivity.this, AlertView.Style.Alert, notifyListener);
				}
				if (!notifyDialog.isShowing()) {
					notifyDialog.setCancelable(true).show();
				}
				break;
			// Clearing the cache also refreshes the size shown in the row label.
			case 6:
				cleanCache();
				break;
			// The camera's answer comes back as ACTION_SPECIAL_DATA and is handled in mReceiver.
			case 7:
				CommandHub.getInstance().sendCommand(ICommon.CTP_ID_DEFAULT, ICommon.CMD_ENTER_BROWSING_MODE, ICommon.ARGS_ENTER_BROWSING_MODE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs on the main thread and receives work from the download thread, the receiver and the FTP
	 * worker; it returns false for every message.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Messages that arrive while the activity is finishing are dropped, so no dialogs are
			// shown on a closing screen.
			if (isFinishing()) {
				Dbug.e(tag, " Activity is finishing, so handler can not to do any thing.");
				return false;
			}
			switch (msg.what) {
			// Sent about 8 s after a successful download. The bundle holds the local package path
			// and the release-notes path.
			case UPLOAD_FTP_FILE:
				final String localPath = msg.getData().getString("UPGRADE_FILE");
				final String txtPath = msg.getData().getString("UPGRADE_TXT");
				if (localPath != null && !localPath.isEmpty()) {
					Dbug.e(tag, "localPath ==>  " + localPath);
						// Resets the upgrade flags, calls sendCommandToService(1), leaves offline
						// mode and dismisses any open dialogs before showing the notes.
						upgradeFileExist = false;
						if (upgradeBtnIsClicked)
							upgradeBtnIsClicked = false;
						sendCommandToService(1);
						mApplication.setIsOffLineMode(false);
						if (getNotifyDialog() != null) {
							getNotifyDialog().dismiss();
						}
						if (upgradeFirmwareDialog != null)
							upgradeFirmwareDialog.dismiss();
						// Shows the downloaded release notes with "later" and "immediately"
						// buttons; the dialog cannot be cancelled, so the user must choose one.
						upgradeTxtDialog = new AlertView(getString(R.string.update_content), readTxtFile(txtPath), null,
								null, new String[]{getString(R.string.update_later),getString(R.string.update_immediately)}, PersonalSettingActivity.this,
								AlertView.Style.Alert, new OnItemClickListener() {
							@Override
							public void onItemClick(Object obj,
											 int position) {
								switch (position) {
									case 0:
										upgradeTxtDialog.dismiss();
										break;
									case 1:
										// The chosen action starts 2000 ms after the tap.
										mHandler.postDelayed(new Runnable() {
											@Override
											public void run() {
												switch (updateType) {
													case 0:     //APK
														File apkfile = new File(localPath);
														if (!apkfile.exists()) {
															showToast(getString(R.string.update_failed));
														} else {
															Intent update = new Intent(Intent.ACTION_VIEW);
															update.setDataAndType(Uri.parse("file://" + apkfile.getPath()),
																	"application/vnd.android.package-archive");
															startActivity(update);
														}
														break;
													// Only the upgrade command is sent here; the file
													// upload happens in the receiver's
													// ACTION_ALLOW_FIRMWARE_UPGRADE branch.
													case 1:     //Firmware
														CommandHub.getInstance().sendCommand(ICommon.CTP_ID_DEFAULT, ICommon.CMD_FIRMWARE_UPGRADE, ICommon.ARGS_FIRMWARE_UPGRADE);
														if (upgradeFirmwareDialog != null && !upgradeFirmwareDialog.isShowing()) {
															PersonalSettingActivity.this.upgradingDialog.show(PersonalSettingActivity.this.getFragmentManager(),
																	"firmware_upgrading");
														}
														break;
													default:
														break;
												}
											}
										},2000);
										break;
								}
							}
						});
						upgradeTxtDialog.setCancelable(false).show();
						Dbug.e(tag, "===UPLOAD_FTP_FILE===");
				} else {
					Dbug.e(tag, "localPath ==> null ! ");
				}

				break;
			// The upload status arrives as a localized string in msg.obj and is compared against
			// the success and failure resources; any other string is ignored.
			case 260:
				String status = (String) msg.obj;
				if (status != null) {
					// On success the camera is told to restart, the dialogs close, and release()
					// runs 2000 ms later.
					if (status.equals(getString(R.string.upload_file_success))) {
						Dbug.e(tag, "upload_file_success == 2333333");
						CommandHub.getInstance().sendCommand(ICommon.CTP_ID_DEFAULT, ICommon.CMD_RESTART_DEVICE, ICommon.ARGS_RESTART_DEVICE);
						if (upgradeFirmwareDialog != null && upgradeFirmwareDialog.isVisible())
							upgradeFirmwareDialog.dismiss();
						if (upgradingDialog != null) {
							upgradingDialog.dismiss();
						}
						showToastLong(getString(R.string.update_finish));
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								release();
							}
						}, 2000);
					} else if (status.equals(getString(R.string.upload_file_failed))) {
						// On failure only the dialogs close and a failure toast appears; the
						// camera is not restarted.
						Dbug.e(tag, "upload_file_failed == 555555");
						if (upgradeFirmwareDialog != null && upgradeFirmwareDialog.isVisible())
							upgradeFirmwareDialog.dismiss();
						if (upgradingDialog != null) {
							upgradingDialog.dismiss();
						}
						showToastLong(getString(R.string.update_failed));
					}
				}
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * Runs on a plain thread started from notifyListener, because FTP network calls may not run on
	 * the main thread. Every UI change is posted to mHandler. Most paths that end the attempt
	 * reconnect to the camera using the saved preferences "cur_dev_ssid" and "cur_dev_pwd".
	 */
	private Runnable connectRunnalbe = new Runnable() {
		@Override
		public void run() {
			// If Wi-Fi is off, the whole branch below is skipped; the else branch shows the Wi-Fi
			// alert instead.
			if (mWifiHelper.isWiFiActive(getApplicationContext())) {
				Dbug.e(tag, "current wifi name = " + mWifiHelper.getWifiConnectionInfo().getSSID());
				if (connectFTP(FTP_HOST_NAME, FTP.DEFAULT_PORT, FTP_USER_NAME, FTP_PASSWORD)) {
					try {
						// Reads the application again if the base-class field is null.
						if (mApplication == null)
							mApplication = (MainApplication) getApplication();
						// Lists the names in rootPath, which connectFTP has just made the working
						// directory.
						String[] ftpFilesName = mFTPClient.listNames();
						for (int i = 0; ftpFilesName != null && i < ftpFilesName.length; i++) {
							Dbug.d(tag, " name --> " + ftpFilesName[i]);
						}
						// An empty listing counts as a failed check: failure toast, FTP
						// disconnect, then reconnect to the camera.
						if (ftpFilesName == null || ftpFilesName.length == 0) {
							mHandler.post(downloadFiled);
							disconnect();
							SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
							String currentSSID = sharedPreferences.getString("cur_dev_ssid", null);
							String currentPWD = sharedPreferences.getString("cur_dev_pwd", null);
							connectDevice(currentSSID, currentPWD);
							return;
						}
						// Null means no release is newer than the installed app or the saved
						// device version, which leads to the latest-version toast and a reconnect.
						updateFileName = getTryUpgradeVersion(ftpFilesName);
						Dbug.d(tag, " updateFileName --> " + updateFileName);
						if (updateFileName == null || updateFileName.equals("")) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (upgradeFirmwareDialog != null && upgradeFirmwareDialog.isVisible())
										upgradeFirmwareDialog.dismiss();
									if (ftpFilesName.length > 0) {
										PersonalSettingActivity.this.showToastLong(R.string.latest_version);
									} else {
										PersonalSettingActivity.this.showToastLong(R.string.update_failed);
									}
									SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
									String currentSSID = sharedPreferences.getString("cur_dev_ssid", null);
									String currentPWD = sharedPreferences.getString("cur_dev_pwd", null);
									connectDevice(currentSSID, currentPWD);
								}
							});
							Dbug.e(tag, "updateFileName is null, this is the latest version!");
							return;
						} else {
							Dbug.e(tag, "updateFileName ==>" + updateFileName);
						}
						// Only an empty rootPath can reach this point, and it ends the attempt
						// with a failure toast.
						if (updateFileName.equals("") || rootPath.equals("")) {
							mHandler.post(downloadFiled);
							return;
						}
						// Builds the release folder path; for example rootPath "/fw/dev" and
						// folder "FW_V1.0.2" give "/fw/dev/FW_V1.0.2".
						String workPath = rootPath + File.separator + updateFileName;
						Dbug.e(tag, "workPath ==>" + workPath);
						if (mFTPClient.changeWorkingDirectory(workPath)) {
							Dbug.e(tag, "changeWorkingDirectory => true");
							boolean fileExist = false;
							// Each returned name is compared with the full expected path, such as
							// workPath + "/JL_AC51.bfu", so a match requires the server to list
							// full paths.
							String[] subs = mFTPClient.listNames(workPath);
							for (int i = 0; subs != null && i < subs.length; i++) {
								String sub = subs[i];
								Dbug.e(tag, "workPath sub => " + sub);
								if (updateType == 0) {// APK
									if (sub.equals(workPath + File.separator + DEFAULT_UPGRADE_APK_NAME)) {
										fileExist = true;
										break;
									}
								} else if (updateType == 1) {// FIRMWARE
									if (sub.equals(workPath + File.separator + DEFAULT_UPGRADE_FILE_NAME)) {
										fileExist = true;
										break;
									}
								}
							}
							if (!fileExist) {
								Dbug.e(tag, "file is not exist!");
								mHandler.post(downloadFiled);
								disconnect();
								SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
								connectDevice(sharedPreferences.getString("cur_dev_ssid", null), sharedPreferences.getString("cur_dev_pwd", null));
								return;
							} else {
								// 从服务器上下载升级文件到本地
								String downloadPath = "";
								// Both files go to SportCamera/upload on external storage;
								// updateType picks the package name, and the release notes always
								// use DEFAULT_UPGRADE_TXT_NAME.
								String downTxtPath = "";
								String localPath = Environment.getExternalStorageDirectory().getPath() + "/SportCamera/upload";
								String outfilePath = "";
								String upgradeTxtPath = "";

								if (updateType == 0) {
									downloadPath = workPath + File.separator + DEFAULT_UPGRADE_APK_NAME;
									downTxtPath = workPath + File.separator + DEFAULT_UPGRADE_TXT_NAME;
									outfilePath = localPath + File.separator + DEFAULT_UPGRADE_APK_NAME;
									upgradeTxtPath = localPath + File.separator + DEFAULT_UPGRADE_TXT_NAME;
								} else if (updateType == 1) {
									downloadPath = workPath + File.separator + DEFAULT_UPGRADE_FILE_NAME;
									downTxtPath = workPath + File.separator + DEFAULT_UPGRADE_TXT_NAME;
									outfilePath = localPath + File.separator + DEFAULT_UPGRADE_FILE_NAME;
									upgradeTxtPath = localPath + File.separator + DEFAULT_UPGRADE_TXT_NAME;
								}

								// Creates the folder if it is missing and deletes any earlier
								// package and notes before the new download.
								File uploadfile = new File(localPath);
								if (!uploadfile.exists()) {
									if (uploadfile.mkdirs()) {
										Dbug.d(tag, " SportCamera/upload folder mkdir success!");
									}
								}
								File outFile = new File(outfilePath);
								if (outFile.exists()) {
									if (outFile.delete())
										Dbug.d(tag, " firmware file delete success!");
								}
								File upgradeTxt = new File(upgradeTxtPath);
								if (upgradeTxt.exists()) {
									if (upgradeTxt.delete())
										Dbug.d(tag, " firmware description document delete success!");

								}

								// Both streams are opened before the try so finally can close
								// them; if opening fails, the outer IOException handler reports
								// failure and reconnects.
								OutputStream outFileStream = new FileOutputStream(upgradeTxt);
								OutputStream outputStream = new FileOutputStream(outFile);
								try {
									// Passive mode, binary transfer and a buffer of 1024 * 1024 *
									// 5 = 5,242,880 bytes are set before the transfer.
									mFTPClient.enterLocalPassiveMode();
									mFTPClient.setFileType(FTPClient.BINARY_FILE_TYPE);
									mFTPClient.setBufferSize(1024 * 1024 * 5);
									Dbug.e(tag, "download file start!");
									// Firmware also stores its software id and local path in
									// preferences under "downLoad_soft_id" and
									// "downLoad_soft_path".
									if (mFTPClient.retrieveFile(downloadPath, outputStream)) {
										Dbug.e(tag, "download file success!");
										upgradeFileExist = true;
										if (updateType == 1) { // its software id, as the camera reports it (0550): FW_V1.0.1 -> R168-5201N84-1.0.1
											PreferencesHelper.putStringValue(getApplicationContext(), "downLoad_soft_id", updateFileName.replace("FW_V", IAction.SOFT_ID_STARTNAME));
											PreferencesHelper.putStringValue(getApplicationContext(), "downLoad_soft_path", outfilePath);
										}
										// The notes are fetched only after the package succeeds,
										// and the result is not checked; a missing notes file
										// leaves an empty file, and readTxtFile then returns "".
										mFTPClient.retrieveFile(downTxtPath, outFileStream);
									} else {
										Dbug.e(tag, "download file failed!");
										mHandler.post(downloadFiled);
									}

								} catch (IOException e) {
									Dbug.e(tag, "IOException => " + e.getMessage());
									e.printStackTrace();
									mHandler.post(downloadFiled);
								} finally {
									// Runs after success and after failure alike: closes both
									// streams, disconnects, clears updateFileName and reconnects
									// to the camera.
									try {
										outputStream.close();
										outFileStream.close();
										disconnect();
										updateFileName = null;
										SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
										String currentSSID = sharedPreferences.getString("cur_dev_ssid",
												null);
										String currentPWD = sharedPreferences.getString("cur_dev_pwd",
												null);
										connectDevice(currentSSID, currentPWD);
										// outFilePath is recorded even when the download failed,
										// but UPLOAD_FTP_FILE is posted only when upgradeFileExist
										// is true.
										outFilePath = outfilePath;
										if (upgradeFileExist) {
											Message message = Message.obtain();
											Bundle bundle = new Bundle();
											bundle.putString("UPGRADE_TXT", upgradeTxtPath);
											bundle.putString("UPGRADE_FILE", outFilePath);
											message.what = UPLOAD_FTP_FILE;
											message.setData(bundle);
											// Posted 8000 ms later; mHandler reads the two paths
											// from the bundle.
											mHandler.sendMessageDelayed(message, 8000);
										}
									} catch (Exception e1) {
										e1.printStackTrace();
									}

								}

							}

						} else {
							// A missing release folder is treated like a missing file: failure
							// toast, disconnect and reconnect.
							Dbug.e(tag, "changeWorkingDirectory => failed");
							mHandler.post(downloadFiled);
							disconnect();
							SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
							connectDevice(sharedPreferences.getString("cur_dev_ssid", null), sharedPreferences.getString("cur_dev_pwd", null));
						}
					} catch (IOException e) {
						// Any other FTP I/O error ends the attempt the same way.
						Dbug.e(tag, "IOException => err | " + e.getMessage());
						e.printStackTrace();
						mHandler.post(downloadFiled);
						disconnect();
						SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
						connectDevice(sharedPreferences.getString("cur_dev_ssid", null), sharedPreferences.getString("cur_dev_pwd", null));
					}
				} else {
					// connectFTP has already closed the connection itself, so only the toast and
					// the reconnect remain.
					Dbug.e(tag, "connectFTP failed");
					mHandler.post(downloadFiled);
					SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
					String currentSSID = sharedPreferences.getString("cur_dev_ssid", null);
					String currentPWD = sharedPreferences.getString("cur_dev_pwd", null);
					connectDevice(currentSSID, currentPWD);
				}

			} else {
				// When Wi-Fi is inactive, this closes the checking dialog, shows a non-cancellable
				// alert that links to the Wi-Fi settings, and toasts a failure; the alert is built
				// once and reused.
				Dbug.e(tag, getString(R.string.wifi_is_disable));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (upgradeFirmwareDialog != null)
							upgradeFirmwareDialog.dismiss();
						if (mAlertView == null) {
							mAlertView = new AlertView(getString(R.string.dialog_tip), getString(R.string.wifi_is_disable), null,
									new String[] { getString(R.string.confirm) }, null, PersonalSettingActivity.this,
									AlertView.Style.Alert, wificonnectErr);
							mAlertView.setCancelable(false);
						}

						if (mAlertView != null) {
							if (!mAlertView.isShowing()) {
								mAlertView.show();
							}
						}
						showToastLong(R.string.update_failed);
					}
				});
			}

		}
	};

	/**
	 * The title-bar back button behaves like the system Back key.
	 */
	private View.OnClickListener controlBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			PersonalSettingActivity.this.onBackPressed();
		}
	};

	/**
	 * Handles the two upgrade-prompt buttons: position 0 closes the prompt, and position 1 starts
	 * the check.
	 */
	private OnItemClickListener notifyListener = new OnItemClickListener() {

		@Override
		public void onItemClick(Object o, int position) {
			Dbug.e(tag, " position = " + position);
			switch (position) {
			case 0:
				if (notifyDialog.isShowing()) {
					notifyDialog.dismiss();
				}
				break;
			case 1:
				// On Wi-Fi, this sets the upgrade flags, calls disconnectDevice and shows the
				// checking dialog before the download thread is scheduled.
				if (WifiHelper.isWifi(getApplicationContext())) {
					upgradeBtnIsClicked = true;
					upgradeFileExist = false;
					disconnectDevice();

					if (upgradeFirmwareDialog != null) {
						upgradeFirmwareDialog.show(PersonalSettingActivity.this.getFragmentManager(), "firmware_upgrade");
					}
					// The download thread starts 8000 ms later rather than at once.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							new Thread(connectRunnalbe).start();
						}
					}, 8000);
				} else {
					// Without Wi-Fi, a new non-cancellable alert offers the system Wi-Fi picker.
					mAlertView = new AlertView(getString(R.string.dialog_tip), getString(R.string.wifi_is_disable), null,
							new String[] { getString(R.string.confirm) }, null, PersonalSettingActivity.this,
							AlertView.Style.Alert, wificonnectErr);

					mAlertView.setCancelable(false).show();
				}
				break;
			}
		}
	};

	/**
	 * Any button of the Wi-Fi alert opens the system network picker through the
	 * "android.net.wifi.PICK_WIFI_NETWORK" action.
	 */
	private OnItemClickListener wificonnectErr = new OnItemClickListener() {
		@Override
		public void onItemClick(Object o, int position) {
			Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
			PersonalSettingActivity.this.startActivity(intent);
		}
	};

	/**
	 * Shared failure path posted from the download thread: it closes the checking dialog only if
	 * it is visible, then shows the failure toast.
	 */
	private Runnable downloadFiled = new Runnable() {
		@Override
		public void run() {
			if (upgradeFirmwareDialog != null && upgradeFirmwareDialog.isVisible())
				upgradeFirmwareDialog.dismiss();
			showToastLong(R.string.update_failed);
		}
	};

	/**
	 * Array adapter with resource id 0, so getView must inflate system_info_item itself; recycled
	 * rows keep their TextView in a ViewHolder stored as the view tag.
	 */
	private class SystemAdapter extends ArrayAdapter<SystemInfo> {

		private LayoutInflater mLayoutInflater;
		private ViewHolder mViewHolder;

		public SystemAdapter(Context context) {
			super(context, 0);
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row gets a new holder; a recycled row reuses the holder stored in its tag.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.system_info_item, parent, false);
				mViewHolder = new ViewHolder();
				mViewHolder.infoName = convertView.findViewById(R.id.info_name);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}

			SystemInfo systemInfo = getItem(position);
			mViewHolder.infoName.setText(systemInfo.getInfoName());
			return convertView;
		}

		private class ViewHolder {
			private TextView infoName;
		}
	}

	/**
	 * Sorts in place in descending order by swapping each later larger value forward; for example
	 * [1.0, 3.0, 2.0] becomes [3.0, 2.0, 1.0]. Null or empty input is returned as given, and the
	 * result is the same array.
	 */
	private static double[] sort(double[] a) {
		if (a == null || a.length == 0) {
			return a;
		}
		double temp;
		for (int i = 0; i < a.length - 1; i++) {
			for (int j = i + 1; j < a.length; j++) {
				if (a[j] > a[i]) {
					temp = a[j];
					a[j] = a[i];
					a[i] = temp;
				}
			}
		}
		return a;
	}

	/**
	 * Returns the release folder with the highest parsed version that beats the current one, or
	 * null. The app version comes from the raw version_info resource when updateType is 0, and the
	 * saved "device_version_msg" when it is 1.
	 */
	private String getTryUpgradeVersion(String[] releaseNames) {
		String result = null;
		int j = 0;
		if (releaseNames != null && releaseNames.length != 0) {
			double[] newerVersions = new double[releaseNames.length];
			// The previous call's entries are cleared so only this listing's versions can be
			// chosen.
			if (downVersionMap != null && downVersionMap.size() > 0) {
				downVersionMap.clear();
			}
			SharedPreferences shared = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
			String saveVersionInfo = shared.getString("device_version_msg", null);
			String appVersionInfo = AppUtil.getFromRaw(PersonalSettingActivity.this, R.raw.version_info);
			// Each newer version goes into both the map and the next free array slot; the other
			// slots stay 0.0.
			for (String releaseName : releaseNames) {
				switch (updateType) {
				case 0:
					if (AppUtil.getDeviceVersionInfo(releaseName, updateType, true) > AppUtil
							.getDeviceVersionInfo(appVersionInfo, 0, true)) {
						downVersionMap.put(AppUtil.getDeviceVersionInfo(releaseName, 0, true),
								releaseName);
						newerVersions[j] = AppUtil.getDeviceVersionInfo(releaseName, 0, true);
						j++;
					}
					break;
				case 1:
					if (AppUtil.getDeviceVersionInfo(releaseName, updateType, true) > AppUtil
							.getDeviceVersionInfo(saveVersionInfo, 1, true)) {
						downVersionMap.put(AppUtil.getDeviceVersionInfo(releaseName, 1, true),
								releaseName);
						newerVersions[j] = AppUtil.getDeviceVersionInfo(releaseName, 1, true);
						j++;
					}
					break;
				}
			}

			// For example, parsed versions 3.0 and 5.0 against a current 4.0 give [5.0, 0.0],
			// which sorts to [5.0, 0.0], so map.get(5.0) returns that folder name. When none is
			// newer, the lookup of 0.0 finds nothing and the result stays null. If two folders
			// parse to the same version, the one listed last wins.
			sort(newerVersions);
			if (downVersionMap != null && downVersionMap.size() > 0 && newerVersions.length > 0
					&& downVersionMap.get(newerVersions[0]) != null)
				result = downVersionMap.get(newerVersions[0]);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Adds the sizes of the image and video folders under external storage, app name and device
	 * UUID. It returns 0 when there is no UUID, when either folder is missing, or on any error.
	 */
	private long getCacheSize() {
		long cacheSize = 0;
		if (mApplication.getDeviceUUID() != null) {
			String cacheImagePath = Environment.getExternalStorageDirectory().getPath() + "/" + mApplication.getAppName()
					+ "/" + mApplication.getDeviceUUID() + "/image";
			String cacheVideoPath = Environment.getExternalStorageDirectory().getPath() + "/" + mApplication.getAppName()
					+ "/" + mApplication.getDeviceUUID() + "/video";
			File cacheImage = new File(cacheImagePath);
			File cacheVideo = new File(cacheVideoPath);
			try {
				if (cacheImage.exists() && cacheVideo.exists()) {
					cacheSize = DataCleanManager.getFolderSize(cacheImage) + DataCleanManager.getFolderSize(cacheVideo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cacheSize;
	}

	/**
	 * Deletes whichever of the two cache folders exist and shows the success toast even if neither
	 * existed; the rows are always rebuilt so the new size appears.
	 */
	private void cleanCache() {
		if (mApplication.getDeviceUUID() != null) {
			String cacheImagePath = Environment.getExternalStorageDirectory().getPath() + "/" + mApplication.getAppName()
					+ "/" + mApplication.getDeviceUUID() + "/image";
			String cacheVideoPath = Environment.getExternalStorageDirectory().getPath() + "/" + mApplication.getAppName()
					+ "/" + mApplication.getDeviceUUID() + "/video";
			File cacheImage = new File(cacheImagePath);
			File cacheVideo = new File(cacheVideoPath);
			try {
				if (cacheImage.exists()) {
					AppUtil.deleteFile(cacheImage);
				}
				if (cacheVideo.exists()) {
					AppUtil.deleteFile(cacheVideo);
				}
				showToast(getString(R.string.clear_cache_success));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		updateTextView();
	}

	/**
	 * Connects with GBK control encoding on the given port and logs in. It then sets rootPath to
	 * the server's working directory plus the firmware path derived from the saved device version.
	 * It succeeds only if changing into rootPath works, and returns true at once in that case.
	 * Other failures after connecting disconnect; socket and I/O exceptions are logged and return
	 * false.
	 */
	private boolean connectFTP(String host, int port, String name, String password) {
		boolean isSuccess = false;
		try {
			SharedPreferences shared = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
			String saveVersionInfo = shared.getString("device_version_msg", null);
			String workPath = AppUtil.getDeviceFirmwarePath(saveVersionInfo);
			if (mFTPClient != null) {
				mFTPClient.setControlEncoding("GBK");
				mFTPClient.setDefaultPort(port);
				mFTPClient.connect(host);
				if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
					if (mFTPClient.login(name, password)) {
						// rootPath is assigned before the directory change, so it keeps this value
						// even when the change fails.
						rootPath = mFTPClient.printWorkingDirectory();
						rootPath += workPath;
						if (mFTPClient.changeWorkingDirectory(rootPath)) {
							isSuccess = true;
							Dbug.e(tag, "connect Ftp server success!  rootPath : " + rootPath);
							return true;
						}
					}
				}
			}
			disconnect();
			Dbug.e(tag, "connect Ftp server failed! ");
		} catch (SocketException e) {
			Dbug.e(tag, "connectFTP SocketException ===> " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Dbug.e(tag, "connectFTP IOException ===> " + e.getMessage());
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Does nothing when there is no client or it is not connected; an I/O error while closing is
	 * only logged.
	 */
	private void disconnect() {
		if (mFTPClient != null) {
			if (mFTPClient.isConnected()) {
				try {
					mFTPClient.disconnect();
				} catch (IOException e) {
					Dbug.e(tag, "disconnect IOException --> " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

}
