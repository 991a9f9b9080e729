/*
 * Fetches text files over HTTP from the device at ICommon.AP_MODE_DEVICE_IP, port 8080, using
 * Volley, parses them with org.json and keeps the results in static fields that the getters
 * return. A menu description is flattened into menuList, with each MenuInfo tagged by its mode key
 * and parent command number; the getMenuData, getMenuInfo and updateState methods search that list
 * and mark entries selected. A video list is parsed on a worker thread into a newest-first list
 * and a concatenated path text, which is then uploaded over FTP as vf_order.txt before the
 * listener hears the outcome. A capture list marks the videos whose span overlaps a time window
 * around each capture, so it needs the video list parsed first. The video parse and the capture
 * marking share the ParseHelper.class lock.
 */
package com.jieli.lib.stream.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.jieli.lib.stream.beans.CaptureInfo;
import com.jieli.lib.stream.beans.DeviceVersionInfo;
import com.jieli.lib.stream.beans.MenuInfo;
import com.jieli.lib.stream.beans.VideoInfo;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据解析类
 *
 */
@SuppressWarnings("unused")
public class ParseHelper {
    private final static String logTag = ParseHelper.class.getSimpleName();
    private volatile static ParseHelper instance = null;
    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each creating one. The volatile field
     * lets threads outside the lock see the fully built object.
     */
    public static ParseHelper getInstance() {
        if (instance == null) {
            synchronized (ParseHelper.class) {
                if (instance == null)
                    instance = new ParseHelper();
            }
        }
        return instance;
    }

    //////////////// Fields /////////////////////////////
    private static List<MenuInfo> menuList = new ArrayList<>();//菜单列表
    /**
     * Raw menu JSON from the last successful description request; parseDescriptionText reads it
     * from here rather than from a parameter.
     */
    private static String descriptionText = null;//菜单json文件
    private static String videoInfoText = null;//视频文件列表
    private static String captureInfoText = null;//capture列表
    /**
     * Raw body of the last successful version request, stored even when no listener was given.
     */
    private static String deviceVersionMsg = null;//设备版本信息
    private static DeviceVersionInfo deviceVersionInfo;//设备版本信息
    /**
     * Reused by getMenuData(String): each call clears and refills this one list, so a list
     * returned earlier changes with the next call.
     */
    private List<MenuInfo> menuData = new ArrayList<>();
    /**
     * Set while parsing an item that has "content" and given as the parent number to later items
     * that lack "cmd_num"; it is an instance field, so it persists across parses on the singleton.
     */
    private String currentParentNum = ICommon.CMD_NULL;//当前的父节点
    /**
     * Keyed by each entry's "t" text, so two entries with the same timestamp keep only the later
     * one.
     */
    private static Map<String, VideoInfo> videoInfoMap = new HashMap<>();//视频文件列表
    /**
     * Newest first; filled by parseVideoFileList and updated by applyCaptureTimes, both while
     * holding the ParseHelper.class lock.
     */
    private static List<VideoInfo> sortedVideoList = new ArrayList<>();//降序重排的视频文件列表
    /**
     * Cleared at the start of every successful capture response and refilled only when that
     * response has a listener.
     */
    private static List<CaptureInfo> captureInfoList = new ArrayList<>();//capture信息列表
    /**
     * File paths joined with no separator, oldest first; this is the text uploaded as vf_order.txt
     * and the text whose offsets getSelectVideoIndexInTxt counts.
     */
    private static StringBuilder sortedVideoBuilder = new StringBuilder();//按时间升序拼接的视频文件路径
    /**
     * Shared formatter, used only inside the synchronized video parse; the capture parse makes its
     * own instance for each entry instead.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    //////////////// Listener /////////////////////////////
    public interface ResponseListener {
        /**
         * True once a response has been stored and parsed, or, for the video list, once the FTP
         * upload succeeded; false on a request error or a failed upload.
         */
        void onResponse(boolean isSuccess);
    }


    //////////////// Public Method /////////////////////////////
    public List<MenuInfo> getMenuData(String modePath) {
        // Returns the items of the mode whose command number differs from ICommon.CMD_NULL, in
        // menuList order. The result is the shared menuData list, not a new one; null means an
        // empty mode.
        if (TextUtils.isEmpty(modePath)) {
            Log.e(logTag, "Mode is null");
            return null;
        }
        menuData.clear();
        List<MenuInfo> menuList = ParseHelper.menuList;
        if (menuList == null)
        {
            Log.e(logTag, "List is null");
            return null;
        }
        for (int i = 0; i < menuList.size(); i++) {
            if (modePath.equals(menuList.get(i).getMode())) {
                if (!ICommon.CMD_NULL.equals(menuList.get(i).getCmdNumber())) {
                    menuData.add(menuList.get(i));
                }
            }
        }
        return menuData;
    }


    /**
     * Collects into a fresh list the items of the mode whose parent number equals parentNum, that
     * is, the children of one menu entry. ICommon.CMD_NULL as parentNum returns null, and no match
     * gives an empty list.
     */
    public List<MenuInfo> getMenuData(String modePath, String parentNum) {
        if(TextUtils.isEmpty(modePath)) {
            Log.e(logTag, "Mode is null");
            return null;
        } else if(ICommon.CMD_NULL.equals(parentNum)) {
            Log.e(logTag, "parentNumber is null");
            return null;
        }
        List<MenuInfo> data = new ArrayList<>();
        List<MenuInfo> menuList = ParseHelper.menuList;
        for (int i = 0; i < menuList.size(); i++) {
            String pNum = menuList.get(i).getParentNum();
            if (modePath.equals(menuList.get(i).getMode()) && !ICommon.CMD_NULL.equals(pNum)) {
                if(pNum.equals(parentNum))
                    data.add(menuList.get(i));
            }
        }
        return data;
    }


    /**
     * Returns the first child of parentNum in the mode whose id equals id, marking it selected
     * without clearing its siblings, which updateState does. A non-numeric id throws
     * NumberFormatException from parseInt; no match gives null.
     */
    public MenuInfo getMenuInfo(String modePath, String parentNum, String id) {
        if (TextUtils.isEmpty(modePath)) {
            Dbug.e(logTag, "===getImageName: mode is null");
            return null;
        }
        List<MenuInfo> menuList = ParseHelper.menuList;
        int idInt = Integer.parseInt(id);
        for (int i = 0; i < menuList.size(); i++) {

            String pNum = menuList.get(i).getParentNum();
            int itemId = menuList.get(i).getId();
            if (modePath.equals(menuList.get(i).getMode()) && !ICommon.CMD_NULL.equals(pNum)) {
                if (pNum.equals(parentNum)) {
                    if (idInt == itemId) {
                        menuList.get(i).setSelected(true);
                        return menuList.get(i);
                    }
                }
            }
        }
        return null;
    }

    //Json请求
    public void requestDescriptionText(final Context context, String path, final ResponseListener listener) {
        // Each request gets its own queue, which both callbacks stop once the single request is
        // done. The address is ICommon.AP_MODE_DEVICE_IP on port 8080 followed by the given path.
        final RequestQueue queue = Volley.newRequestQueue(context);
        String url = "http://" + ICommon.AP_MODE_DEVICE_IP + ":8080/" + path;
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String string) {
                        descriptionText = string;
                        queue.stop();
                        queue.cancelAll(this);
                        // Menu parsing happens only when a listener is given; without one the text
                        // is stored but menuList stays as it was.
                        if (listener != null) {
                            parseDescriptionText(context);
                            listener.onResponse(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(logTag, "Request failed:" + volleyError);
                queue.stop();
                queue.cancelAll(this);
                if (listener != null) {
                    listener.onResponse(false);
                }
            }
        });
        queue.add(stringRequest);
    }

    //处理菜单描述文件
    private void parseDescriptionText(Context context) {
        //是否有内容
        //request下来的所有内容
        JSONObject jsonObject;
        // Empty text or malformed JSON returns here, before menuList is cleared, so the previous
        // menu stays in place.
        try {
            String dataString = descriptionText;//获取文件String
            if (TextUtils.isEmpty(dataString)) {
                Log.w(logTag, "parseDescriptionText: dataString is null");
                return;
            }
            jsonObject = new JSONObject(dataString);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        //下级list的键值，每个键值下面都是一个json数组，就是该页面的所有项
        Iterator<String> it = jsonObject.keys();


        // A successful parse rebuilds menuList from scratch, so entries from any earlier
        // description are dropped.
        if (menuList.size() > 0) {
            menuList.clear();
        }

        //对每一键值进行
        while (it.hasNext()) {
            String modePath = it.next();
            // "state_mode" is not parsed as a menu page. Any other key whose value is not an array
            // only logs, and the remaining keys are still parsed.
            if (modePath.equals("state_mode")) continue;
            try {
                JSONArray jsonArray = jsonObject.getJSONArray(modePath);
                parseMenuContent(context, modePath, jsonArray, menuList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    //对每个baseView处理，name list有name状态数节点
    private List<MenuInfo> parseMenuContent(final Context context, String modePath, JSONArray array, List<MenuInfo> dataList) {

        // Items are appended depth-first in post-order: an item with "content" has its children
        // parsed and added before itself. For {"cmd_num":"5","content":[{"id":1},{"id":2}]} the
        // list gets id 1 and id 2, both with parent "5", then the item "5". An item that has
        // "cmd_num" gets no parent number. A JSON error stops the rest of the current array but
        // not the arrays enclosing it.
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                final MenuInfo menuInfo = new MenuInfo();
                menuInfo.setMode(modePath);
                if (object.has("text")) menuInfo.setText(object.getString("text"));
                if (object.has("menu_type"))
                    menuInfo.setMenuType(object.optInt("menu_type"));
                if (object.has("cmd_num")) {
                    menuInfo.setCmdNumber(object.optString("cmd_num"));
                } else {
                    menuInfo.setParentNum(currentParentNum);
                }
                if (object.has("content")) {
                    // The nested array takes this item's command number as its parent;
                    // currentParentNum keeps that value after the nested call returns.
                    currentParentNum = menuInfo.getCmdNumber();
                    JSONArray jsonArray = object.optJSONArray("content");
                    parseMenuContent(context, modePath, jsonArray, dataList);
                }
                if (object.has("id")) menuInfo.setId(object.optInt("id"));
                if (object.has("android_img"))
                    menuInfo.setImage(object.optString("android_img"));
                if (object.has("url")) {
                    menuInfo.setUrl(object.getString("url"));
                }
                if (object.has("large_image_url")) menuInfo.setLargeImageUrl(object.getString("large_image_url"));
                // A separate queue fetches the middle image. The bitmap arrives after parsing has
                // returned, so getStateBitmap stays null until then, and for good if the request
                // fails. Zero maximum width and height ask Volley for no scaling, and RGB_565
                // stores two bytes per pixel.
                if (object.has("mid_image_url")) {
                    final RequestQueue queue = Volley.newRequestQueue(context);
                    String midUrl = "http://" + ICommon.AP_MODE_DEVICE_IP + ":8080/" + object.getString("mid_image_url");
                    ImageRequest request = new ImageRequest(midUrl, new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            Log.d(logTag, "---onResponse() returned: test.png");
                            menuInfo.setStateBitmap(response);
                            queue.stop();
                            queue.cancelAll(this);
                        }
                    }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Log.e(logTag, "onErrorResponse=" + error);
                            queue.stop();
                            queue.cancelAll(this);
                        }
                    });
                    queue.add(request);
                    menuInfo.setMiddleImageUrl(object.getString("mid_image_url"));

                }
                if (object.has("small_image_url"))
                    menuInfo.setSmallImageUrl(object.getString("small_image_url"));
                dataList.add(menuInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dataList;
    }


    public void requestVideoInfoText(final Context context, final String path, final ResponseListener listener) {
        final RequestQueue queue = Volley.newRequestQueue(context);
        String url = "http://" + ICommon.AP_MODE_DEVICE_IP + ":8080/" + path;
        Dbug.e(logTag, "======== request url : " + url);
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String string) {
                        queue.stop();
                        queue.cancelAll(this);
                        Dbug.e(logTag, "================== fileList : " + string);
                        videoInfoText = string;
                        // Needs a listener and a '/' in path: "DCIMA/a/list.txt" gives the remote
                        // directory "DCIMA/a". A path whose only slash is its first character
                        // gives an empty directory and throws from this callback. Parsing and
                        // upload both run on the worker thread, which reports to the listener.
                        if (listener != null && path.contains("/")) {
                            String remoteDir = path.substring(0, path.lastIndexOf("/"));
                            if (TextUtils.isEmpty(remoteDir)) {
                                throw new NullPointerException("Not found " + remoteDir);
                            }
                            new FtpUploadThread(listener, string, remoteDir).start();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Dbug.e(logTag, "Request failed:" + volleyError);
                queue.stop();
                queue.cancelAll(this);
                if (listener != null) {
                    listener.onResponse(false);
                }
            }
        });
        queue.add(stringRequest);
    }

    /**
     * 请求 capture 文件
     * @param context           上下文对象
     * @param captureBackTime   capture 文件截取视频的时长，单位为秒
     * @param listener          请求结果回调监听器
     */
    public void requestCaptureText(final Context context, final int captureBackTime, final ResponseListener listener) {
        // Unlike the other requests, the capture file location is fixed rather than passed in.
        final RequestQueue queue = Volley.newRequestQueue(context);
        String url = "http://" + ICommon.AP_MODE_DEVICE_IP + ":8080//DCIMA/CAPTURE.TXT";
        Dbug.e(logTag, "==========request url : " + url);
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String string) {
                        queue.stop();
                        queue.cancelAll(this);
                        // The response is cut at its last comma and "]}" is appended, so
                        // everything after that comma is dropped. For example,
                        // '{"file_list":[{..},{..},' becomes '{"file_list":[{..},{..}]}'. A
                        // response with no comma, such as an empty list '{"file_list":[', is kept
                        // whole.
                        String captureText = (string.contains(",") ? string.substring(0, string.lastIndexOf(",")) : string) + "]}";
                        Dbug.e(logTag, "=============Capture fileList : " + captureText);
                        captureInfoText = captureText;
                        // Cleared on each success before parsing, so captures from an earlier
                        // request never mix with new ones; without a listener the list stays
                        // empty.
                        if(captureInfoList.size() > 0) {
                            captureInfoList.clear();
                        }
                        if (listener != null) {
                            parseCaptureInfoText(captureText, captureBackTime);
                            listener.onResponse(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Dbug.e(logTag, "Request failed:" + volleyError);
                queue.stop();
                queue.cancelAll(this);
                if (listener != null) {
                    listener.onResponse(false);
                }
            }
        });
        queue.add(stringRequest);
    }

    /**
     * 解析 capture 文件
     * @param dataString       Capture 文件字符串内容
     * @param captureBackTime  capture 文件截取视频的时长，单位为秒
     */
    private void parseCaptureInfoText(String dataString, int captureBackTime) {
        //是否有内容
        JSONObject jsonObject;
        try {
            // Null or empty text leaves captureInfoList empty and skips the video marking below.
            if (dataString == null || TextUtils.isEmpty(dataString)) {
                Dbug.e(logTag, "parseVideoInfoText: dataString is null");
                return;
            }
            jsonObject = new JSONObject(dataString);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        //下级list的键值，每个键值下面都是一个json数组，就是该页面的所有项
        Iterator<String> it = jsonObject.keys();

        // Only "file_list" is read and the loop stops after it; a non-array value there leaves the
        // list empty.
        while (it.hasNext()) {
            String key = it.next();
            if (!key.equals("file_list")) {
                continue;
            }
            JSONArray jsonArray;
            try {
                jsonArray = jsonObject.getJSONArray("file_list");
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    CaptureInfo captureInfo = new CaptureInfo();
                    // Each entry's "p" is its file path and "t" its time in yyyyMMddHHmmss form.
                    if (object.has("p")) {
                        captureInfo.setFilePath(object.getString("p"));
                    }
                    if (object.has("t")) {
                        Date date = null;
                        try {
                            // A "t" that fails to parse yields a null time, so the entry is
                            // dropped below.
                            date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(object.getString("t"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        Calendar calendar = Calendar.getInstance();
                        if(date != null) {
                            calendar.setTime(date);
                        } else {
                            calendar = null;
                        }
                        captureInfo.setCaptureTime(calendar);
                    }
                    // Only entries with a capture time are kept, since applyCaptureTimes builds
                    // its window from that time.
                    if(captureInfo.getCaptureTime() != null) {
                        captureInfoList.add(captureInfo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            break;
        }

        // This marks entries in sortedVideoList, which only requestVideoInfoText fills. If the
        // video list has not been parsed first, no video gets a capture window.
        // The worker thread of a video list request rewrites the list under the same lock.
        synchronized (ParseHelper.class) {
            sortedVideoList = applyCaptureTimes(sortedVideoList, captureInfoList, captureBackTime);
        }
    }

    /**
     * Being static synchronized, this holds the ParseHelper.class lock, the same lock the capture
     * parse takes, so marking never runs on a half-built list. The map and list are cleared first,
     * so empty or malformed text leaves no videos.
     */
    private static synchronized void parseVideoInfoText(String dataString) {
        //是否有内容
        JSONObject jsonObject;
        try {
            if (videoInfoMap != null && videoInfoMap.size() > 0) {
                videoInfoMap.clear();
            }
            if(sortedVideoList.size() > 0) {
                sortedVideoList.clear();
            }

            if (dataString == null || TextUtils.isEmpty(dataString)) {
                Dbug.e(logTag, "parseVideoInfoText: dataString is null");
                return;
            }
            jsonObject = new JSONObject(dataString);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        //下级list的键值，每个键值下面都是一个json数组，就是该页面的所有项
        Iterator<String> it = jsonObject.keys();

        while (it.hasNext()) {
            String key = it.next();
            if (!key.equals("file_list")) {
                continue;
            }
            JSONArray jsonArray;
            try {
                jsonArray = jsonObject.getJSONArray("file_list");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            parseVideoFileList(jsonArray);
        }

    }

    /**
     * 对视频文件列表中的文件按照录制时间降序排列
     * @param jsonArray 视频文件列表
     */
    private static String[] parseVideoFileList(JSONArray jsonArray) {
        // Each slot starts as "" so the sort never compares a null; a slot keeps "" when its entry
        // lacks "t".
        String[] times = new String[jsonArray.length()];
        Arrays.fill(times, "");
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                // An entry without "t" can be neither keyed nor placed in time, so it is left out.
                if (!object.has("t")) continue;
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.setIsCapture(false);
                if (object.has("f")) {
                    // "f" holds the path; its part after the last '/' becomes the file name, which
                    // is null when there is no slash.
                    videoInfo.setFileName(extractFileName(object.getString("f")));
                }
                if (object.has("f")) {
                    videoInfo.setFilePath(object.getString("f"));
                }
                if (object.has("t")) {
                    videoInfo.setCreateDate(object.getString("t"));
                }
                // "d" is the duration in seconds, read as text and converted to int.
                if (object.has("d")) {
                    videoInfo.setDuration(Integer.valueOf(object.getString("d")));
                }

                Date startTime = null;
                try {
                    startTime = dateFormat.parse(object.getString("t"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Calendar start = Calendar.getInstance();
                if(startTime != null) {
                    start.setTime(startTime);
                    videoInfo.setStartTime(start);
                } else {
                    Dbug.e(logTag, "Parse start time string fail!");
                }
                Calendar end = Calendar.getInstance();
                if(startTime != null) {
                    end.setTime(startTime);
                    // End time is start plus duration in seconds; the default lenient Calendar
                    // carries the overflow, so second 50 plus 20 gives second 10 of the next
                    // minute.
                    end.set(Calendar.SECOND, end.get(Calendar.SECOND) + videoInfo.getDuration());
                    videoInfo.setEndTime(end);
                } else {
                    Dbug.e(logTag, "Parse end time string fail!");
                }
                // A "y" of 1 locks and 0 unlocks; any other value leaves VideoInfo's default.
                if (object.has("y")) {
                    if (object.getInt("y") == 0) {
                        videoInfo.setIsLocked(false);
                    } else if (object.getInt("y") == 1) {
                        videoInfo.setIsLocked(true);
                    }
                }
                if (videoInfoMap != null) {
                    videoInfoMap.put(object.getString("t"), videoInfo);
                }
                times[i] = object.getString("t");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Timestamps are fixed-width yyyyMMddHHmmss digit strings, so string order equals time
        // order and the result is newest first. The sort is done in place; slots of entries left
        // out, or not reached after a JSON error, stay empty and sort last.
        times = sortDescending(times);
        // Walking the sorted keys newest first and looking each one up builds sortedVideoList
        // newest first.
        for (int i = 0; i < times.length; i++) {
            String key = times[i];
            if (!TextUtils.isEmpty(key) && videoInfoMap != null && videoInfoMap.size() > 0) {
                VideoInfo videoInfo = videoInfoMap.get(key);
                // Duplicate timestamps map to one VideoInfo, and this check stops it from being
                // added once per copy of the key.
                if (videoInfo != null && !sortedVideoList.contains(videoInfo)) {
                    sortedVideoList.add(videoInfo);
                }
            }
        }
        sortedVideoBuilder = new StringBuilder();
        // Walking the list from its end joins paths oldest first: videos A (older) and B (newer)
        // give "AB". A path that already occurs as a substring of the text is skipped.
        for(int i = sortedVideoList.size() - 1; i >= 0; i--) {
            VideoInfo videoInfo = sortedVideoList.get(i);
            if (videoInfo != null) {
                String vPath = videoInfo.getFilePath();
                if (!TextUtils.isEmpty(vPath)) {
                    if (TextUtils.isEmpty(sortedVideoBuilder.toString())) {
                        sortedVideoBuilder.append(vPath);
                    } else {
                        if (!sortedVideoBuilder.toString().contains(vPath))
                            sortedVideoBuilder.append(vPath);
                    }
                }
            }
        }

        return times;
    }

    /**
     * Returns the live static list, which the next video or capture parse changes.
     */
    public List<VideoInfo> getSortedVideos() {
        return sortedVideoList;
    }

    /**
     * This is the text the worker thread uploads as vf_order.txt.
     */
    public String getSortedVideo() { return sortedVideoBuilder.toString(); }

    /**
     * Live list, cleared by each successful capture request.
     */
    public List<CaptureInfo> getCaptureInfoList() {
        return captureInfoList;
    }

    /**
     * Null until a version response with a listener is parsed, and null again after one that fails
     * to parse.
     */
    public DeviceVersionInfo getDeviceVersionInfo() {
        return deviceVersionInfo;
    }

    public String getDeviceVersionMsg() {
        return deviceVersionMsg;
    }

    private static String extractFileName(String path) {
        // "dir/x" gives "x"; a null or empty path, or one without a slash, gives null.
        if (path != null && !path.isEmpty()) {
            if (path.contains("/")) {
                return path.substring(path.lastIndexOf("/") + 1);
            }
        }
        return null;
    }

    public int getSelectVideoIndexInTxt(String vFilePath) {
        // Sums path lengths walking oldest first, the same order getSortedVideo's text is built
        // in, and stops after the path equal to vFilePath. For paths "ab" then "cde", "cde" gives
        // 5 and "ab" gives 2. No match gives the sum of all lengths, and empty input gives 0.
        int selectIndex = 0;
        if(!TextUtils.isEmpty(vFilePath) && (sortedVideoList != null) && (sortedVideoList.size() > 0)) {
            for(int i = sortedVideoList.size() - 1; i >= 0; i--) {
                VideoInfo videoInfo = sortedVideoList.get(i);
                if(videoInfo != null) {
                    String videoPath = videoInfo.getFilePath();
                    if(!TextUtils.isEmpty(videoPath)) {
                        selectIndex += videoPath.length();
                        if(vFilePath.equals(videoPath)) {
                            break;
                        }
                    }
                }
            }
        }
        return selectIndex;
    }

    /**
     * 使用冒泡排序进行降序排列
     * @param array 需要排序的数组
     * @return  已经排好序的数组
     */
    private static String[] sortDescending(String[] array) {
        // Bubble sort by String.compareTo, in place on the array passed in, which is also
        // returned. Order is by character, not number: ["9","10"] stays as is because "9" compares
        // greater than "10", and ["1","3","2"] becomes ["3","2","1"].
        if(array == null || array.length == 0) {
            return array;
        }
        for(int i = 0; i < array.length; i++) {
            for(int j = 0; j < array.length - i - 1; j++){
                //如果前一个数据小于后一个数据，交换位置
                if(array[j].compareTo(array[j+1]) < 0){
                    String temp = array[j];
                    array[j] = array[j+1];
                    array[j+1] = temp;
                }
            }
        }
        return array;
    }

    /**
     * 请求设备固件版本文件
     * @param context  上下文对象
     * @param path     版本文件路径
     * @param listener 获取请求结果的回调监听器
     */
    public void requestDeviceVersionText(final Context context, final String path, final ResponseListener listener) {
        final RequestQueue queue = Volley.newRequestQueue(context);
        String url = "http://" + ICommon.AP_MODE_DEVICE_IP + ":8080/" + path;
        Dbug.e(logTag, "======== request deviceVersion url : " + url);
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String string) {
                        queue.stop();
                        queue.cancelAll(this);
                        Dbug.e(logTag, "=============deviceVersion message : " + string);
                        deviceVersionMsg = string;
                        // The version is parsed only when there is a listener; a parse failure
                        // stores null in deviceVersionInfo yet still reports true.
                        if (listener != null) {
                            deviceVersionInfo = parseDeviceVersionText(string);
                            listener.onResponse(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Dbug.e(logTag, "Request deviceVersion failed:" + volleyError);
                queue.stop();
                queue.cancelAll(this);
                if (listener != null) {
                    listener.onResponse(false);
                }
            }
        });
        queue.add(stringRequest);
    }


    public static DeviceVersionInfo parseDeviceVersionText(String dataString) {
        // Empty text or malformed JSON gives null; a missing key leaves its field unset.
        DeviceVersionInfo deviceVersionInfo = new DeviceVersionInfo();
        if (TextUtils.isEmpty(dataString)) {
            Dbug.e(logTag, "parseVideoInfoText: dataString is null");
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(dataString);
            if (jsonObject.has("product_type")) {
                deviceVersionInfo.setProductType(jsonObject.getString("product_type"));
            }
            if (jsonObject.has("match_app_type")) {
                // getString turns an array value into its JSON text, such as ["b","a"], which
                // parseValueArray then breaks up.
                String[] appTypes = parseValueArray(jsonObject.getString("match_app_type"));
                if (appTypes != null) {
                    deviceVersionInfo.setAppTypes(appTypes);
                }
            }
            if (jsonObject.has("firmware_version")) {
                deviceVersionInfo.setFirmwareVersion(jsonObject.getString("firmware_version"));
            }
            if (jsonObject.has("match_android_version")) {
                String[] androidVersions = parseValueArray(jsonObject.getString("match_android_version"));
                if(androidVersions != null) {
                    deviceVersionInfo.setAndroidVersions(androidVersions);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Dbug.e(logTag, "String transform json failed! JSONException : " + e.getMessage());
            return null;
        }
        return deviceVersionInfo;
    }

    private static String[] parseValueArray(String values) {
        // Strips every '[', ']' and '"' and splits on commas: '["b","a","c"]' becomes "b,a,c",
        // then ["c","b","a"] after the descending sort. Spaces are kept. A single value with no
        // comma comes back as a one-element array, and empty input gives null.
        String[] valueArray;
        if (TextUtils.isEmpty(values)) {
            Dbug.e(logTag, "parseAndroidVersions Parameter is empty!");
            return null;
        }
        if (values.contains("[")) {
            values = values.replace("[", "");
        }
        if (values.contains("]")) {
            values = values.replace("]", "");
        }
        if (values.contains("\"")) {
            values = values.replace("\"", "");
        }
        if (values.contains(",")) {
            valueArray = values.split(",");
            valueArray = sortDescending(valueArray);
        } else {
            valueArray = new String[]{values};
        }
        return valueArray;
    }


    /**
     * 标记视频文件
     * @param videoList 视频文件列表
     * @param captureList 截图列表
     * @param captureBackTime 截图前后截取的时间长
     * @return 返回已经标记的视频文件列表
     */
    private List<VideoInfo> applyCaptureTimes(List<VideoInfo> videoList, List<CaptureInfo> captureList, int captureBackTime) {
        Dbug.w(logTag, "changeVideoInfo ===============001");
        // A null video list gives null, and a null capture list returns the videos unchanged; both
        // inputs are the live static lists.
        if(videoList == null) {
            return null;
        }
        if(captureList == null) {
            return videoList;
        }
        Dbug.w(logTag, "changeVideoInfo ===============002 cInfo size : " + captureList.size());
        // Each capture at time T gives a window from T minus captureBackTime to T plus
        // captureBackTime seconds. A video is hit when the window starts no later than its end and
        // ends no earlier than its start. With T at second 30 and captureBackTime 10 the window is
        // 20 to 40, and a video running from 35 to 95 is hit with its window clamped to 35 to 40.
        for (CaptureInfo cInfo : captureList) {
            Calendar captureTime = cInfo.getCaptureTime();
            Calendar leftTime = Calendar.getInstance();
            Calendar rightTime = Calendar.getInstance();
            if(captureTime != null) {
                leftTime.setTime(captureTime.getTime());
                leftTime.set(Calendar.SECOND, leftTime.get(Calendar.SECOND) - captureBackTime);
                rightTime.setTime(captureTime.getTime());
                rightTime.set(Calendar.SECOND, rightTime.get(Calendar.SECOND) + captureBackTime);
                Dbug.w(logTag, "changeVideoInfo ===============captureTime : " + captureTime.getTime().toString());
                Dbug.w(logTag, "changeVideoInfo ===============leftTime : " + leftTime.getTime().toString());
                Dbug.w(logTag, "changeVideoInfo ===============rightTime : " + rightTime.getTime().toString());
            } else {
                continue;
            }
            for (VideoInfo vInfo : videoList) {
                // A video whose time failed to parse has no span to overlap.
                if (vInfo.getStartTime() == null || vInfo.getEndTime() == null) continue;
                // The first unflagged video hit is flagged and given the window, and the search
                // stops for this capture. Already-flagged videos met before that only have their
                // stored bounds updated and do not stop the search. Flags reset only when the
                // video list is parsed again, since each new VideoInfo starts unflagged.
                if (leftTime.compareTo(vInfo.getEndTime()) <= 0
                        && rightTime.compareTo(vInfo.getStartTime()) >= 0) {
                    if (!vInfo.getIsCapture()) {
                        Dbug.w(logTag, "video info set is capture flag!");
                        vInfo.setIsCapture(true);
                        // The window is clamped to the video's own bounds. leftTime and rightTime may
                        // then refer to the video's Calendar objects rather than copies.
                        if (leftTime.compareTo(vInfo.getStartTime()) <= 0) {
                            leftTime = vInfo.getStartTime();
                        }
                        vInfo.setLeftCaptureTime(leftTime);
                        if (rightTime.compareTo(vInfo.getEndTime()) >= 0) {
                            rightTime = vInfo.getEndTime();
                        }
                        vInfo.setRightCaptureTime(rightTime);
                        break;
                    } else {
                        // For an already-flagged video, the clamped bound is passed to its setter
                        // only when its stored left or right value does not already contain it.
                        if (vInfo.getLeftCaptureTime() != null && !vInfo.getLeftCaptureTime().contains(leftTime)) {
                            if (leftTime.compareTo(vInfo.getStartTime()) <= 0) {
                                leftTime = vInfo.getStartTime();
                            }
                            vInfo.setLeftCaptureTime(leftTime);
                        }
                        if (vInfo.getRightCaptureTime() != null && !vInfo.getRightCaptureTime().contains(rightTime)) {
                            if (rightTime.compareTo(vInfo.getEndTime()) >= 0) {
                                rightTime = vInfo.getEndTime();
                            }
                            vInfo.setRightCaptureTime(rightTime);
                        }
                    }
                }
            }
        }

        return videoList;
    }

    //更新菜单选中状态
    public void updateState(String cmdNum, String nums) {
        //更新resume状态
        if (ICommon.CMD_NULL.equals(cmdNum)) {
            Dbug.w(logTag, "updateContent: cmdNumber is -404");
            return;
        }
        List<MenuInfo> menuList = ParseHelper.menuList;
        MenuInfo selectedItem = null;
        int id;
        try {
            // nums must be a decimal integer; anything else logs and leaves the menu unchanged.
            id = Integer.parseInt(nums);
        } catch (NumberFormatException e) {
            Dbug.e(logTag, "NumberFormatException=" + nums);
            e.printStackTrace();
            return;
        }
        //列表刷一遍，更新mSelected的状态
        for (MenuInfo item : menuList) {
            String parentNumber = item.getParentNum();
            //选到相应的leaves,对leaves所在的baseView进行处理
            if (!ICommon.CMD_NULL.equals(parentNumber) && item.getParentNum().equals(cmdNum)) {
                if (id == item.getId()) {
                    item.setSelected(true);
                    selectedItem = item;//假如匹配，将menuInfo赋值给selectedItem
                } else {
                    item.setSelected(false);
                }
            }
        }
        //继续遍历，直到把state check到
        if (selectedItem != null) {
            // The parent entry whose own command number is cmdNum then takes the selected child's
            // look: its image name, otherwise its downloaded bitmap, otherwise state image "0".
            // Only the first such parent is updated.
            for (MenuInfo item : menuList) {
                //当前的键值为相应的resume
                if (!ICommon.CMD_NULL.equals(item.getCmdNumber()) && item.getCmdNumber().equals(cmdNum)) {
                    //item是resume，selectedItem是temp.json中matched的项
                    if (TextUtils.isEmpty(selectedItem.getImage())) {
                        if (selectedItem.getStateBitmap() != null) {
                            item.setStateBitmap(selectedItem.getStateBitmap());
                        } else {
                            item.setStateImage("0");
                            return;
                        }
                    } else {
                        item.setStateImage(selectedItem.getImage());
                    }
                    return;
                }
            }
        } else {
            Dbug.e(logTag, "MenuInfo temp:null");
        }

    }


    /**
     * Runs off the main thread: it parses the video list text, uploads the resulting order text,
     * then reports the result to the listener on this same thread.
     */
    private static class FtpUploadThread extends Thread {
        private ResponseListener listener;
        private String videoListText;
        private String remoteDirectory;

        public FtpUploadThread(ResponseListener listener, String videoListText, String remoteDirectory) {
            this.listener = listener;
            this.videoListText = videoListText;
            this.remoteDirectory = remoteDirectory;
        }

        @Override
        public void run() {
            super.run();
            // Parsing has to come before the upload, because uploadOrderFile reads the path text
            // that this call rebuilds.
            ParseHelper.parseVideoInfoText(videoListText);
            if(!uploadOrderFile()) {
                Dbug.e(logTag, "Fail to store file to FTP server!");
                if (listener != null) {
                    // A looper is prepared so the Handler can post to this same worker thread. The
                    // callback therefore runs here, not on the main thread; the looper is then quit,
                    // so loop() returns and the thread ends.
                    Looper.prepare();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(false);
                            Looper.myLooper().quitSafely();
                        }
                    });
                    Looper.loop();
                }
            } else {
                Dbug.e(logTag, "success to store file to FTP server!");
                if (listener != null) {
                    Looper.prepare();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(true);
                            Looper.myLooper().quitSafely();
                        }
                    });
                    Looper.loop();
                }
            }
        }

        private boolean uploadOrderFile() {
            // Connects to the device on the standard FTP port, 21.
            FTPClient ftpClient = new FTPClient();
            ftpClient.setDefaultPort(FTP.DEFAULT_PORT);

            try {
                ftpClient.connect(ICommon.AP_MODE_DEVICE_IP);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // A refused login logs out, disconnects and returns false.
                if (!ftpClient.login("FTPX", "<FTP_PASSWORD>")) {
                    ftpClient.logout();
                    ftpClient.disconnect();
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only a 2xx reply, such as 230 after a successful login, lets the upload continue;
            // otherwise the client disconnects and false is returned.
            int reply = ftpClient.getReplyCode();
            Dbug.w(logTag, "reply=" + reply);

            if (!FTPReply.isPositiveCompletion(reply)) {
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Dbug.w(logTag, "Reply code is not a positive completion response.");
                return false;
            }

            // Passive mode makes the client open the data connection to the server for the
            // transfer.
            ftpClient.enterLocalPassiveMode();

            String remotePath = null;
            try {
                remotePath = ftpClient.printWorkingDirectory();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The device directory is appended to the login directory, e.g. "/" or "/home" plus
            // "DCIMA/a" gives "/DCIMA/a" or "/home/DCIMA/a"; an unknown one leaves it relative.
            remotePath = remotePath == null ? remoteDirectory
                    : (remotePath.endsWith("/") ? remotePath : remotePath + "/") + remoteDirectory;

            boolean changed = false;
            try {
                changed = ftpClient.changeWorkingDirectory(remotePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Read from the singleton after the parse above; String.getBytes uses the platform's
            // default charset.
            String vFilesPathText = getInstance().getSortedVideo();

            byte[] bytes = vFilesPathText.getBytes();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);

            try {
                // Binary type sends the bytes unchanged, with no line-ending conversion.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 5 * 1024 * 1024 is a transfer buffer of 5,242,880 bytes.
            ftpClient.setBufferSize(5 * 1024 * 1024);

            boolean ret = false;
            try {

                // The file is stored under this fixed name in the working directory set above, and
                // not at all when that directory could not be entered.
                String storeFileName = "vf_order.txt";
                if(!changed || !ftpClient.storeFile(storeFileName, byteArrayInputStream)) {
                    Dbug.e(logTag, "upload " + storeFileName + " failed!");
                } else {
                    ret = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each cleanup step has its own try, so a failure in one still runs the next; ret
                // stays true only if the store itself succeeded.
                try {
                    byteArrayInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    ftpClient.logout();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }
    }

}
