package com.jieli.lib.stream.util;

/**
 * 通用接口类
 *
 */
@SuppressWarnings("unused")
public interface ICommon {

    /**
     * 普通命令包
     */
    String CMD_DEVICE_MODE = "0001";   // 获取设备工作模式
    /**
     * Command IDs are four-digit, zero-padded strings, and they are listed out of numeric order.
     * Match them by exact string equality: "0004" and "4" are different values.
     */
    String CMD_RESET_DEVICE = "0004";   // 恢复出厂设置
    String CMD_AP_SSID = "0005";   // 获取设备AP SSID
    String CMD_AP_PASSWORD = "0006";   // 获取设备AP 密码
    String CMD_SP_SSID = "0007";   // 获取设备SP SSID
    String CMD_SP_PASSWORD = "0008";   // 获取设备SP密码
    String CMD_PHOTO_STATE = "0009";   // 获取是否在拍照
    String CMD_FORMAT_SDCARD = "0010";   // 格式化SDCARD
    String CMD_SDCARD_STATE = "0011";   // 获取SDCARD在线状态
    String CMD_BATTERY_STATE = "0012";   // 获取Battery状态
    String CMD_TAKE_PHOTO = "0013";   // 拍照
    String CMD_START_RECORD = "0014";   // 开始录像
    String CMD_STOP_RECORD = "0015";   // 停止录像
    /**
     * "0027" sits next to start and stop record, even though "0024" to "0026" come later in the
     * list.
     */
    String CMD_GET_RECORDING_STATUS = "0027"; // 获取是否在录像
    String CMD_DELETE_FILE = "0018";   // 删除文件
    String CMD_DELETE_ALL = "0019";   // 删除所有文件
    String CMD_VIDEO_PICTURE_QUALITY = "0024";   // 获取视频和图片质量
    String CMD_METERING = "0025";   // 获取当前测光方式
    String CMD_DEVICE_UUID = "0026";   // 获取设备UUID传输协议版本信息,设备型号编码
    String CMD_APP_REQUEST_CONNECTION = "0029";   // APP反馈是否建立TCP连接
    String CMD_TIMER_PICTURE_STATUS = "0028"; // 获取设备当前定时拍照的状态
    String CMD_DEVICE_WIFI_DISABLED = "0030";   // 设备wifi是否被禁用
    String CMD_ENTER_BROWSING_MODE = "0031";   // 进入浏览模式
    String CMD_EXIT_BROWSING_MODE = "0032";   // 退出浏览模式
    String CMD_FIRMWARE_UPGRADE = "0033";   // 升级固件
    String CMD_DISABLE_DEVICE_WIFI = "0034";   // 开关设备wifi
    String CMD_RESTART_DEVICE = "0035";   // 重启设备
    String CMD_SHUTDOWN_DEVICE = "0036";   // 关机
    String CMD_RT_STREAM_OPEN = "0050";   // 打开图传
    String CMD_RT_STREAM_CLOSE = "0051";   // 关闭图传
    String CMD_SNAPSHOT = "0052";   // 截屏
    String CMD_CONTROL_RTS_VOICE = "0054";   // 打开/关闭图传声音
    String CMD_DIGITAL_ZOOM = "0056";   // 数码变焦
    String CMD_ENV_LIGHT_LEVEL = "0057";   // 环境光亮度
    String CMD_PLAYBACK_SPEED = "0058";   // 回放模式播放速度
    String CMD_VIDEO_REMAINING_TIME = "0059";  // 录像模式，当前剩余的录像时间
    String CMD_PHOTO_REMAINING_NUMBER = "0060";   // 拍照模式，当前剩余的可拍摄的图片张数

    /**
     * 回放包
     */
    String CMD_VIDEO_START_PLAYBACK = "0043";   // 开始回放
    /**
     * "0042" is listed after "0043". Do not rely on file order when scanning IDs.
     */
    String CMD_GET_VIDEO_THUMBNAIL = "0042";   // 获取缩略图

    /**
     * 恢复出厂包
     */
    String CMD_DEVICE_SSID_PREFIX = "0039";   // 获取设备SSID 前缀
    String CMD_DEVICE_LANGUAGE = "0037";   // 获取设备语言
    String CMD_DEVICE_DATE = "0040"; // 设备日期
    String CMD_ALL_VIDEO_DESC_NAME = "0041"; // 获取视频文件名集合

    /**
     * 状态包
     */
    String CMD_CONTINUOUS_SHOOTING = "1004"; // 连拍状态是否打开
    String CMD_TIMER_PICTURE = "1005"; // 定时拍照的状态是否开启
    String CMD_PHOTO_SIZE = "1000"; // 拍照分辨率
    String CMD_WHITE_BALANCE = "1003";  // 白平衡模式
    String CMD_VIDEO_SIZE = "2000";   // 录像分辨率

    /**
     * 取消视频播放/停止下载包
     */
    String CMD_VIDEO_STOP = "0046";   // 取消视频播放/停止下载

    /**
     * CMD 默认值
     */
    String CMD_NULL = "-404";

    /**
     * ARGS 默认值
     */
    String ARGS_NULL = "-403";

    /**
     * 通用返回值
     */
    String ARGS_CMD_NOT_REALIZE = "-3"; // 命令未实现
    /**
     * "-1" also means mode switch failure, SD card error, and failure of the file list or
     * thumbnail. Which meaning applies depends on the command the reply answers.
     */
    String ARGS_DEVICE_HAS_TAKEN = "-1"; // 设备已被占用
    String ARGS_DEVICE_IN_USB_MODE = "-2"; // 设备处于USB模式


    /**
     * 根据消息ID对应的数据返回值
     */
    // 0. 消息ID：0001,CMD_DEVICE_MODE,获取当前模式
    String ARGS_LANG_ZH_CN = "0"; // 简体中文
    /**
     * These language values "0" to "2" share digits with the mode values below. Decode a reply
     * only when you know which command it answers.
     */
    String ARGS_LANG_ZH_TW = "1"; // 繁体中文
    String ARGS_LANG_EN_US = "2"; // 英文
    String ARGS_LANG_DE_DE = "3"; // 德语
    String ARGS_LANG_JA_JP = "4"; // 日语
    String ARGS_VIDEO_MODE = "0";   // 录影模式
    String ARGS_PHOTO_MODE = "1";   // 拍照模式
    String ARGS_PLAY_MODE = "2";   // 回放模式
    String ARGS_USB_MODE = "10";    // USB模式
    String ARGS_DEVICE_MODE_FAILURE = "-1"; // Mode切换失败

    // 1. 消息ID： 0002 ~ 0003,保留

    // 2. 消息ID：0004 , CMD_RESET_DEVICE,：恢复出厂设置
    String ARGS_RESET_DEVICE = "1";  // 恢复出厂设置
    /**
     * This is the same "1" as the reset request value. Reset, format and start record report
     * success as "1", but most other commands report it as "0", so check success against the
     * constant for that command.
     */
    String ARGS_RESET_DEVICE_SUCCESS = "1"; // 恢复出厂设置成功 (与上面的成功不一致)

    // 3. 消息ID：0005, CMD_AP_SSID：获取设备AP SSID
    // 4. 消息ID：0006, CMD_AP_PASSWORD:获取设备AP 密码
    String ARGS_AP_PWD_NONE = "0";

    // 5. 消息ID：0007, CMD_SP_SSID：获取设备SP SSID
    // 6. 消息ID：0008，CMD_SP_PASSWORD:获取设备SP密码
    String ARGS_SP_PWD_NONE = "0"; // 没有密码

    // 7. 消息ID：0009, CMD_PHOTO_STATE
    String ARGS_TAKING_PHOTO = "1"; // 正在拍照
    String ARGS_NO_TAKING_PHOTO = "0"; // 没有拍照

    // 8. 消息ID：0010, CMD_FORMAT_SDCARD
    String ARGS_FORMAT_SDCARD = "1";   // 格式化SD卡
    String ARGS_FORMAT_SDCARD_SUCCESS = "1"; // format 成功

    // 9. 消息ID：0011, CMD_SDCARD_STATE
    String ARGS_SDCARD_ONLINE = "1";
    String ARGS_SDCARD_OFFLINE = "0";
    String ARGS_SDCARD_ERROR = "-1";

    // 10. 消息ID：0012, CMD_BATTERY_STATE
    String ARGS_BATTERY_CHARGING = "4";  // 充电中
    /**
     * Values "0" to "3" count battery grids. "4" means charging and is not a fourth level, so it
     * must not be read as more charge than "3".
     */
    String ARGS_BATTERY_THREE_GRID = "3"; // 三格电
    String ARGS_BATTERY_TWO_GRID = "2";   // 两格电
    String ARGS_BATTERY_ONE_GRID = "1";   // 一格电
    String ARGS_BATTERY_NONE_GRID = "0";  // 没电

    // 11. 消息ID：0013, CMD_TAKE_PHOTO
    String ARGS_TAKE_PHOTO = "1"; // 拍照
    String ARGS_TAKE_PHOTO_SUCCESS = "0"; // 拍照成功

    // 12. 消息ID：0014, CMD_START_RECORD
    String ARGS_START_RECORD = "1"; // 开启录制
    String ARGS_START_RECORD_SUCCESS = "1"; // 录制成功

    // 13. 消息ID：0015, CMD_STOP_RECORD
    String ARGS_STOP_RECORD = "1";  // 停止录制
    String ARGS_STOP_RECORD_SUCCESS = "0"; // Stop Record 成功

    // 14. 消息ID：0016 ~ 0017，保留

    // 15. 消息ID：0018, CMD_DELETE_FILE
    String ARGS_DELETE_FILE = "1"; // 删除文件
    String ARGS_DELETE_FILE_SUCCESS = "0"; // 删除文件成功

    // 16. 消息ID：0019, CMD_DELETE_ALL
    String ARGS_DELETE_ALL = "1"; // 删除所有文件

    // 17. 消息ID：0020 ~ 0023，保留

    // 18. 消息ID：0024, CMD_VIDEO_PICTURE_QUALITY
    String ARGS_QUALITY_SUPERB = "0"; // 高质量
    /**
     * Lower numbers mean higher quality here: "0" is the best and "2" the lowest.
     */
    String ARGS_QUALITY_GOOD = "1"; // 正常质量
    String ARGS_QUALITY_GENERAL = "2"; // 普通质量

    // 19. 消息ID：0025, CMD_METERING
    String ARGS_METERING_ON = "1"; // 测光打开
    String ARGS_METERING_OFF = "0"; // 测光关闭

    // 20. 消息ID：0026, CMD_DEVICE_UUID
    String ARGS_DEVICE_UUID_SUCCESS = "0"; // 获取成功
    // args1: uuid
    // args2: 协议版本号

    // 21. 消息ID：0027，CMD_GET_RECORDING_STATUS
    String ARGS_IN_RECORDING = "1"; // 在录像
    String ARGS_NO_RECORDING = "0"; // 没有录像

    // 22. 消息ID：0028，CMD_TIMER_PICTURE_STATUS

    // 23. 消息ID：0029，CMD_APP_REQUEST_CONNECTION
    String ARGS_ACCEPT_CONNECTION = "0";

    // 24.  消息ID：0030，CMD_DEVICE_WIFI_DISABLED

    // 25. 消息ID：0031，CMD_ENTER_BROWSING_MODE
    String ARGS_ENTER_BROWSING_MODE = "1";

    // 26. 消息ID：0032，CMD_EXIT_BROWSING_MODE
    String ARGS_EXIT_BROWSING_MODE = "1";

    // 27. 消息ID：0033，CMD_FIRMWARE_UPGRADE
    String ARGS_FIRMWARE_UPGRADE = "1"; // 固件升级
    String ARGS_FIRMWARE_UPGRADE_SUCCESS = "0"; // 固件升级成功

    // 28. 消息ID：0034，CMD_DISABLE_DEVICE_WIFI
    String ARGS_DISABLE_DEVICE_WIFI = "1"; // 禁用设备WIFI
    String ARGS_DISABLE_DEVICE_WIFI_SUCCESS = "0"; // 禁用设备WIFI成功

    // 29. 消息ID：0035，CMD_RESTART_DEVICE
    String ARGS_RESTART_DEVICE = "1"; // 重启设备
    String ARGS_RESTART_DEVICE_SUCCESS = "0"; // 重启设备成功

    // 30. 消息ID：0036，CMD_SHUTDOWN_DEVICE
    String ARGS_SHUTDOWN_DEVICE = "1"; // 关闭设备
    String ARGS_SHUTDOWN_DEVICE_SUCCESS = "0"; // 关闭设备成功

    // 31. 消息ID：0037，CMD_DEVICE_LANGUAGE

    // 32. 消息ID：0039，CMD_DEVICE_SSID_PREFIX

    // 33. 消息ID：0040，CMD_DEVICE_DATE

    // 34. 消息ID：0041，CMD_ALL_VIDEO_DESC_NAME
    String ARGS_ALL_VIDEO_DESC_NAME_SUCCESS = "0"; // 0成功，成功后需要挂载参数
    String ARGS_ALL_VIDEO_DESC_NAME_FAIL = "-1"; // -1失败

    // 35. 消息ID：0042，CMD_GET_VIDEO_THUMBNAIL
    String ARGS_GET_VIDEO_THUMBNAIL_SUCCESS = "0"; // 获取缩略图成功
    String ARGS_GET_VIDEO_THUMBNAIL_FAIL = "-1"; // 获取缩略图失败

    // 36. 消息ID：0043，CMD_VIDEO_START_PLAYBACK
    String ARGS_VIDEO_START_PLAYBACK = "0"; // 回放视频
    String ARGS_VIDEO_START_DOWNLOAD = "1"; // 下载视频
    String ARGS_VIDEO_START_PLAYBACK_SUCCESS = "0"; // 回放视频成功
    // 37. 消息ID：0044 ~ 0045,保留

    // 38. 消息ID: 0046，CMD_VIDEO_STOP
    String ARGS_VIDEO_STOP = "1"; // 停止回放
    String ARGS_VIDEO_STOP_SUCCESS = "0";   // 停止回放成功

    // 39. 消息ID: 0047 ~ 0049

    // 40. 消息ID：0050，CMD_RT_STREAM_OPEN
    String ARGS_RT_STREAM_OPEN_HD = "9";
    /**
     * These stream quality values are 9, 5 and 1, not consecutive. Send them as written and never
     * derive them from a list index. "1" also equals ARGS_RT_STREAM_OPENED.
     */
    String ARGS_RT_STREAM_OPEN_SD = "5";
    String ARGS_RT_STREAM_OPEN_FLUENCY = "1";

    /**
     * The success reply is "0", but an opened stream state is "1". Do not mix up the two.
     */
    String ARGS_RT_STREAM_OPEN_SUCCESS = "0";

    /**
     * This reports the stream's current state, not a request. It reuses "1" and "0", so read it
     * only in a state reply.
     */
    String ARGS_RT_STREAM_OPENED = "1";
    String ARGS_RT_STREAM_CLOSED = "0";

    // 41. 消息ID：0051， CMD_RT_STREAM_CLOSE
    String ARGS_RT_STREAM_CLOSE = "1";
    String ARGS_RT_STREAM_CLOSE_SUCCESS = "0";

    // 42. 消息ID：0052, CMD_SNAPSHOT
    // 43. 消息ID：0053，保留

    // 44. 消息ID：0054, CMD_CONTROL_RTS_VOICE
    String ARGS_OPEN_RTS_VOICE = "1"; // 打开手机端图传声音
    String ARGS_CLOSE_RTS_VOICE = "0"; // 关闭手机端图传声音
    String ARGS_CONTROL_RTS_VOICE_SUCCESS = "0";  // 手机端设置图传声音成功
    String ARGS_OPEN_RTS_VOICE_STATE = "1"; // 图传声音已打开
    String ARGS_CLOSE_RTS_VOICE_STATE = "0"; // 图传声音已关闭

    // 45. 消息ID：0055，保留

    // 46. 消息ID：0056, CMD_DIGITAL_ZOOM
    String ARGS_NARROW_FOCAL_LENGTH = "0"; // 焦距变小
    String ARGS_ZOOM_FOCAL_LENGTH = "1"; // 焦距变大

    // 47. 消息ID：0057, CMD_ENV_LIGHT_LEVEL

    // 48. 消息ID：0058, CMD_PLAYBACK_SPEED
    String ARGS_PLAYBACK_SPEED_X1 = "0";
    /**
     * By these names, value n selects 2^n times speed. For example "3" gives x8 and "6" gives x64.
     */
    String ARGS_PLAYBACK_SPEED_X2 = "1";
    String ARGS_PLAYBACK_SPEED_X4 = "2";
    String ARGS_PLAYBACK_SPEED_X8 = "3";
    String ARGS_PLAYBACK_SPEED_X16 = "4";
    String ARGS_PLAYBACK_SPEED_X32 = "5";
    String ARGS_PLAYBACK_SPEED_X64 = "6";

    // 49. 消息ID： 0059，CMD_VIDEO_REMAINING_TIME

    // 50. 消息ID：0060，CMD_PHOTO_REMAINING_NUMBER

    // 51. 消息ID：1000，CMD_PHOTO_SIZE
    String ARGS_PHOTO_SIZE_LEVEL_ONE = "0";
    String ARGS_PHOTO_SIZE_LEVEL_TWO = "1";
    String ARGS_PHOTO_SIZE_LEVEL_THREE = "2";

    // 52. 消息ID：1001 ~ 1002

    // 53. 消息ID: 1003, CMD_WHITE_BALANCE
    String ARGS_WHITE_BALANCE_AUTO = "0";
    String ARGS_WHITE_BALANCE_SUNLIGHT = "1";
    String ARGS_WHITE_BALANCE_CLOUDY = "2";
    String ARGS_WHITE_BALANCE_TUNGSTEN = "3";
    String ARGS_WHITE_BALANCE_FLUORESCENT = "4";

    // 54. 消息ID: 1004, CMD_CONTINUOUS_SHOOTING
    String ARGS_CONTINUOUS_SHOOTING_OFF = "0";
    String ARGS_CONTINUOUS_SHOOTING_LEVEL_ONE = "1";
    String ARGS_CONTINUOUS_SHOOTING_LEVEL_TWO = "2";
    String ARGS_CONTINUOUS_SHOOTING_LEVEL_THREE = "3";

    // 55. 消息ID:1005, CMD_TIMER_PICTURE
    String ARGS_TIMER_PICTURE_OFF = "0";    // 关闭
    String ARGS_TIMER_PICTURE_LEVEL_ONE = "1";
    String ARGS_TIMER_PICTURE_LEVEL_TWO = "2";

    // 56. 消息ID：1006 ~ 1999，保留

    // 57. 消息ID：2000，CMD_VIDEO_SIZE
    String ARGS_NO_SUPPORT_720P = "0"; // 不支持720p
    String ARGS_VIDEO_SIZE_NOT_SUPPORT_1080P = "0"; // 不支持
    /**
     * "0" stands for no 720p, no 1080p and the VGA stream alike, and "1" likewise means 720P or
     * 1080P support. The meaning comes from which reply field holds it.
     */
    String ARGS_RT_STREAM_VGA = "0";

    String ARGS_RT_STREAM_720P = "1";
    String ARGS_VIDEO_SIZE_SUPPORT_1080P = "1"; // 支持

    /**
     * Video size levels start at "0". LEVEL_FIVE is "4".
     */
    String ARGS_VIDEO_SIZE_LEVEL_ONE = "0";
    String ARGS_VIDEO_SIZE_LEVEL_TWO = "1";
    String ARGS_VIDEO_SIZE_LEVEL_THREE = "2";
    String ARGS_VIDEO_SIZE_LEVEL_FOUR = "3";
    String ARGS_VIDEO_SIZE_LEVEL_FIVE = "4";

    // 58. 消息ID：2001 ~ 2003 保留

    /**
     * Socket
     */
    String AP_MODE_DEVICE_IP = System.getProperty("device.ip", "192.168.1.1");
    /**
     * All four ports, 2222 to 2225, are on AP_MODE_DEVICE_IP. Each is fixed on its own, so
     * changing one does not move the others.
     */
    int AP_MODE_DEVICE_PORT = 2222;
    int AP_VIDEO_PORT = 2223;               //视频端口

    int AP_RT_STREAM_PORT = 2224;           // 视频流数据端口
    int AP_THUMBNAIL_PORT = 2225;           // 缩略图端口

    /**
     * CTP & VLC
     */
    String CTP_ID_DEFAULT = "1";
    /**
     * This is an int, while CTP_ID_DEFAULT is a String. Convert one of them before comparing.
     */
    int CTP_ID_ALIVE = 9999;

    /**
     * The only operating system value defined here is "0".
     */
    String ARGS_APP_OPERATING_SYSTEM = "0"; // APP 为Android 系统
}
