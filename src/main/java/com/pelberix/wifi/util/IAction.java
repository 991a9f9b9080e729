/*
 * Defines the shared string constants that the app's parts use to name broadcast actions and the
 * keys that go with them. Most actions join ACTION_PREFIX to a suffix, and most keys repeat that
 * suffix without the prefix. So a key usually equals its action with the prefix removed:
 * ACTION_GET_VERSION_INFO is "com.jieli.stream.player_get_version_info", while
 * KEY_GET_VERSION_INFO is "get_version_info". Every field is a compile-time constant, so its value
 * is copied into each class that uses it, and changing a value means rebuilding those classes.
 */
package com.pelberix.wifi.util;

/**
 * Interface fields are implicitly public, static and final. There are no methods, so a class can
 * implement this interface just to use the names without qualifying them.
 */
public interface IAction {

	/**
	 * Action 前缀
	 */
    String ACTION_PREFIX = "com.jieli.stream.player_";
	/**
	 * 初始化CTPSocket的广播Action
	 */
    String ACTION_INIT_CTP_SOCKET = ACTION_PREFIX + "init_ctp_socket";
    /**
     * 初始化CTPSocket成功的广播Action
     */
    String ACTION_INIT_CTP_SOCKET_SUCCESS = ACTION_PREFIX + "init_ctp_socket_success";
    /**
     * 设备连接成功
     */
    String ACTION_DEVICE_CONNECTION_SUCCESS = ACTION_PREFIX + "device_connection_success";
    /**
     * 设备连接失败
     */
    String ACTION_DEVICE_CONNECTION_ERROR = ACTION_PREFIX + "device_connection_error";
    /**
     * 更新SDK
     */
    String ACTION_UPDATE_APK_SDK = ACTION_PREFIX + "update_apk_sdk";
    /**
     * 允许固件升级的Action
     */
    String ACTION_ALLOW_FIRMWARE_UPGRADE = ACTION_PREFIX + "allow_firmware_upgrade";
    /**
     * SD卡下线的Action
     */
    String ACTION_SD_CARD_OFFLINE = ACTION_PREFIX + "sd_card_offline";
    /**
     * 设备WIFI关闭、断开连接的Action
     */
    String ACTION_DEVICE_WIFI_DISABLED = ACTION_PREFIX + "device_wifi_disabled";
    /**
     * 切换Fragment的Action
     */
    String ACTION_CHANGE_FRAGMENT = ACTION_PREFIX + "change_fragment";
    /**
     * 修改SSID成功的Action
     */
    String ACTION_CHANGE_SSID_SUCCESS = ACTION_PREFIX + "change_ssid_success";
    /**
     * 修改SSID失败的Action
     */
    String ACTION_CHANGE_SSID_FAILED = ACTION_PREFIX + "change_ssid_failed";
    /**
     * 修改密码成功的Action
     */
    String ACTION_CHANGE_PWD_SUCCESS = ACTION_PREFIX + "change_pwd_success";
    /**
     * 修改密码失败的Action
     */
    String ACTION_CHANGE_PWD_FAILED = ACTION_PREFIX + "change_pwd_failed";
    /**
     * 离线模式的Action
     */
    String ACTION_ENTER_OFFLINE_MODE = ACTION_PREFIX + "enter_offline_mode";
    /**
     * 拒绝建立TCP连接的Action
     */
    String ACTION_REJECT_CONNECTION = ACTION_PREFIX + "reject_connection";

    /**
     * Holds the same text as the suffix of ACTION_REJECT_CONNECTION, so the action and its key
     * differ only by ACTION_PREFIX.
     */
    String KEY_REJECT_CONNECTION = "reject_connection";

    /**
     * 关闭设备Wi-Fi的Action
     */
    String CLOSE_DEV_WIFI = "close_dev_wifi";
    /**
     * 关闭设备Wi-Fi的Action
     */
    String ACTION_CLOSE_DEV_WIFI = ACTION_PREFIX + CLOSE_DEV_WIFI;
    /**
     * 重置设备的Action
     */
    String ACTION_RESET_DEVICE = ACTION_PREFIX + "reset_device";
    /**
     * 广播Action，发送给PlayBackFragment，致使收到此Action的PlayBackFragment能响应视频数据下行的服务端TCP请求
     */
    String ACTION_RESPONDING_VIDEO_DESC_REQUEST = ACTION_PREFIX + "responding_video_desc_request";
    /**
     * 广播Action，接收传递过来的 操作指令
     */
    String ACTION_BROWSE_MODE_OPERATION = ACTION_PREFIX + "browse_mode_operation";
    /**
     * 广播Action，接收传递过来的 视频文件信息
     */
    String ACTION_SELECT_BROWSE_MODE = ACTION_PREFIX + "select_browse_mode";
    /**
     * 请求UI描述信息
     */
    String ACTION_REQUEST_UI_DESCRIPTION = ACTION_PREFIX + "request_ui_description";
    /**
     * 请求UI描述信息的键
     */
    String KEY_REQUEST_UI_DESCRIPTION = "request_ui_description";
    /**
     * 收到视频文件播放结束的广播
     */
    String ACTION_VIDEO_FILE_END = ACTION_PREFIX + "video_file_end";
    /**
     * 获取到系统版本信息的广播
     */
    String ACTION_GET_VERSION_INFO = ACTION_PREFIX + "get_version_info";

    /**
     * Shares its text with the suffix of ACTION_GET_VERSION_INFO, so editing one literal without
     * the other breaks that pairing.
     */
    String KEY_GET_VERSION_INFO = "get_version_info";
    
    /**
     * 获取到视文件名
     */
    String ACTION_GET_ALL_VIDEO_FILE_NAME = ACTION_PREFIX + "get_all_video_file_name";

    /**
     * Key that goes with ACTION_GET_ALL_VIDEO_FILE_NAME; both use the text
     * "get_all_video_file_name".
     */
    String KEY_GET_ALL_VIDEO_FILE_NAME = "get_all_video_file_name";
    /**
     * 获取到拍照文件名
     */
    String ACTION_GET_CAPTURE_FILE_NAME = ACTION_PREFIX + "get_capture_file_name";

    /**
     * Key that goes with ACTION_GET_CAPTURE_FILE_NAME, with the same "get_capture_file_name" text.
     */
    String KEY_GET_CAPTURE_FILE_NAME = "get_capture_file_name";
    /**
     * 获取autoColse
     */
    String ACTION_GET_AUTOCLOSE_STATUS = ACTION_PREFIX + "get_autoclose_status";

    /**
     * The double underscore appears only in the field name; the value has a single one and matches
     * the suffix of ACTION_GET_AUTOCLOSE_STATUS.
     */
    String KEY_GET_AUTOCLOSE__STATUS = "get_autoclose_status";
    /**
     * 获取sunny
     */
    String ACTION_GET_SUNNY_STATUS = ACTION_PREFIX + "get_sunny_status";

    /**
     * Same naming pattern: the value matches the suffix of ACTION_GET_SUNNY_STATUS.
     */
    String KEY_GET_SUNNY__STATUS = "get_sunny_status";
    /**
     * 获取addsunny
     */
    String ACTION_GET_ADD_SUNNY_STATUS = ACTION_PREFIX + "get_addsunny_status";

    /**
     * The value reads "addsunny" without an underscore, matching the suffix of
     * ACTION_GET_ADD_SUNNY_STATUS.
     */
    String KEY_GET_ADD_SUNNY__STATUS = "get_addsunny_status";
    /**
     * 获取deepVoice
     */
    String ACTION_GET_DEEPVOICE_STATUS = ACTION_PREFIX + "get_deepvoice_status";

    /**
     * Key that goes with ACTION_GET_DEEPVOICE_STATUS, with the same "get_deepvoice_status" text.
     */
    String KEY_GET_DEEPVOICE__STATUS = "get_deepvoice_status";
    /**
     * 获取detectdv
     */
    String ACTION_GET_DETECTDV_STATUS = ACTION_PREFIX + "get_detectdv_status";

    /**
     * Key that goes with ACTION_GET_DETECTDV_STATUS, with the same "get_detectdv_status" text.
     */
    String KEY_GET_DETECTDV__STATUS = "get_detectdv_status";
    /**
     * 获取heavry
     */
    String ACTION_GET_HEAVRY_STATUS = ACTION_PREFIX + "get_heary_status";

    /**
     * The value is "get_heary_status", the same suffix used by ACTION_GET_HEAVRY_STATUS. The pair
     * therefore stays consistent even though both field names read "HEAVRY".
     */
    String KEY_GET_HEAVRY__STATUS = "get_heary_status";
    /**
     * 获取languneStatus
     */
    String ACTION_GET_LANGUNE_STATUS = ACTION_PREFIX + "get_langunesetting_status";

    /**
     * The value includes "setting", which the field name leaves out; it matches the suffix of
     * ACTION_GET_LANGUNE_STATUS.
     */
    String KEY_GET_LANGUNE__STATUS = "get_langunesetting_status";
    /**
     * 获取loopRecordStatus
     */
    String ACTION_GET_LOOPRECORD_STATUS = ACTION_PREFIX + "get_looprecord_status";

    /**
     * Key that goes with ACTION_GET_LOOPRECORD_STATUS, with the same "get_looprecord_status" text.
     */
    String KEY_GET_LOOPRECORD__STATUS = "get_looprecord_status";
    /**
     * 获取screenSaveStatus
     */
    String ACTION_GET_SCREENSAVE_STATUS = ACTION_PREFIX + "get_screensave_status";

    /**
     * Key that goes with ACTION_GET_SCREENSAVE_STATUS, with the same "get_screensave_status" text.
     */
    String KEY_GET_SCREENSAVE__STATUS = "get_screensave_status";
    /**
     * 获取sosShakeStatus
     */
    String ACTION_GET_SOS_SHAKE_STATUS = ACTION_PREFIX + "get_sos_shake_status";

    /**
     * Key that goes with ACTION_GET_SOS_SHAKE_STATUS, with the same "get_sos_shake_status" text.
     */
    String KEY_GET_SOS_SHAKE_STATUS = "get_sos_shake_status";
    /**
     * 获取videoSizeStatus
     */
    String ACTION_GET_VIDEO_SIZE_STATUS = ACTION_PREFIX + "get_video_size_status";

    /**
     * Key that goes with ACTION_GET_VIDEO_SIZE_STATUS, with the same "get_video_size_status" text.
     */
    String KEY_GET_VIDEO_SIZE_STATUS = "get_video_size_status";
    /**
     * 获取whiteBalanceStatus
     */
    String ACTION_GET_WHITE_BALANCE_STATUS = ACTION_PREFIX + "get_whitebalance_status";

    /**
     * The value reads "whitebalance" as one word, matching the suffix of
     * ACTION_GET_WHITE_BALANCE_STATUS.
     */
    String KEY_GET_WHITE_BALANCE__STATUS = "get_whitebalance_status";

    /**
     * 获取recordingVoiceStatus
     */
    String ACTION_GET_RECORDING_VOICE_STATUS = ACTION_PREFIX + "get_recording_voice_status";

    /**
     * Key that goes with ACTION_GET_RECORDING_VOICE_STATUS, with the same
     * "get_recording_voice_status" text.
     */
    String KEY_GET_RECORDING_VOICE_STATUS = "get_recording_voice_status";

    /**
     * 获取recordingStatus
     */
    String ACTION_GET_RECORDING_STATUS = ACTION_PREFIX + "get_recording_status";

    /**
     * Key that goes with ACTION_GET_RECORDING_STATUS, with the same "get_recording_status" text.
     */
    String KEY_GET_RECORDING_STATUS = "get_recording_status";


    /**
     * Unlike the status actions above it, this action has no companion KEY_ constant in this
     * interface.
     */
    String ACTION_GET_ENCRYPTION_ERROR = ACTION_PREFIX + "get_encryption_error";

    /**
     * 视频回放开始播放的广播
     */
    String ACTION_PLAYBACK_STATE_PLAY = ACTION_PREFIX + "playback_state_play";
    /**
     * 视频回放暂停的广播
     */
    String ACTION_PLAYBACK_STATE_PAUSE = ACTION_PREFIX + "playback_state_pause";
    /**
     * 视频回放停止的广播
     */
    String ACTION_PLAYBACK_STATE_STOP = ACTION_PREFIX + "playback_state_stop";
    /**
     * 获取设备信息的Action
     */
    String ACTION_GET_DEVICE_INFO = ACTION_PREFIX + "get_device_info";
    /**
     * 获取设备信息的键
     */
    String KEY_GETDEVICE_INFO = "get_device_info";
    /**
     * 连接设备失败的键
     */
    String KEY_DEVICE_CONNECTION_ERROR = "device_connection_error";
    /**
     * Wi-Fi的名字
     */
    String WIFI_NAME = "wifi_name";
    /**
     * Wi-Fi的密码
     */
    String WIFI_PASSWORD = "wifi_password";
    /**
     * 维测指令的广播Action
     */
    String ACTION_SPECIAL_DATA = ACTION_PREFIX + "special_data";
    /**
     * 开关状态指令的广播Action
     */
    String ACTION_GENERIC_DATA = ACTION_PREFIX + "generic_data";
    /**
     * 维测指令的键
     */
    String KEY_SPECIAL_STATE = "special_state";
    /**
     * 开关状态指令的键
     */
    String KEY_GENERIC_STATE = "generic_state";
    /**
     * 视频文件播放结束的键
     */
    String KEY_VIDEO_FILE_END = "video_file_end";
    /**
     * 退出应用程序
     */
    String ACTION_QUIT_APP="com.jieli.stream.player_quit_application";
    /**
     * 更新列表
     */
    String ACTION_UPDATE_LIST="com.jieli.stream.player_update_list";
    /**
     * 请求缩略图
     */
    String ACTION_REQUEST_THUMBNAIL="com.jieli.stream.player_request_thumbnail";
    /**
     * 开始存储格式化
     */
    String ACTION_FORMAT_SDCARD="com.jieli.stream.player_format_sdcard";
    /**
     * SD卡状态
     */
    String ACTION_SDCARD_STATE="com.jieli.stream.player_sdcard_state";
    /**
     * 设备接入USBModel
     */
    String ACTION_DEVICE_IN_USB_MODE="com.jieli.stream.player_device_in_usb_mode";
    /**
     * SD卡状态的键
     */
    String KEY_SDCARD_STATE="sdcard_state";

	/**
	 * 设备WIFI生成加密的编码
	 */
	String SOFT_ID_STARTNAME = "R168-5201N84-";

	/**
	 * Built from ACTION_PREFIX like the other actions, but it also has no companion key here.
	 */
	String ACTION_DEVICE_LANG_CHANGED = ACTION_PREFIX + "device_language_changed";

	/**
	 * Not built from ACTION_PREFIX, so its whole value is just "action_encording_success". It does
	 * not share the "com.jieli.stream.player_" start that the other actions have.
	 */
	String ACTION_ENCORDING_SUCCESS = "action_encording_success";

	/*营救模式*/
	String KEY_GETSOSSTORAGE_INFO = "get_sos_storege_info";
	/**
	 * Key for setting the SOS storage information; its text is the suffix of
	 * ACTION_SET_SOSSTORAGE_INFO on the next line.
	 */
	String KEY_SETSOSSTORAGE_INFO = "get_set_sos_storege_info";
	/**
	 * Action for setting the SOS storage information, formed as ACTION_PREFIX plus the same text
	 * as KEY_SETSOSSTORAGE_INFO.
	 */
	String ACTION_SET_SOSSTORAGE_INFO = ACTION_PREFIX + "get_set_sos_storege_info";
	/**
	 * Key for releasing the SOS storage information.
	 */
	String KEY_RELEASESOSSTORAGE_INFO = "get_release_sos_storege_info";
	/**
	 * Action for releasing the SOS storage information, formed from ACTION_PREFIX and its own
	 * suffix literal.
	 */
	String ACTION_RELEASE_SOSSTORAGE_INFO = ACTION_PREFIX + "get_relsese_sos_storege_info";
	/**
	 * Declared after the set and release pairs, but its suffix is the text of
	 * KEY_GETSOSSTORAGE_INFO declared above them.
	 */
	String ACTION_GET_SOSSTORAGE_INFO = ACTION_PREFIX + "get_sos_storege_info";

}
