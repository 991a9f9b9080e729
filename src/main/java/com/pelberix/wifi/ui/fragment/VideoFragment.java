/*
 * Lists video recordings from a fixed folder on external storage and shows each row with its time,
 * size, a day header and a thumbnail from a matching .JPG; users can select rows and delete them.
 * onResume calls initData, which reloads and filters allDataInfoList. FileAdapter then binds rows
 * and queues thumbnail jobs on SyncResourceLoader. The scroll listener pauses those jobs while the
 * list moves and resumes them when it stops. Selection lives in two structures that are always
 * changed together: state maps row positions to true and mSelectList holds titles. Deletion runs
 * from the delete button through a confirm dialog, deleteHandler message 1112, a worker thread in
 * deleFile, and message 1111, which reloads the list and leaves edit mode.
 */
package com.pelberix.wifi.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelberix.wifi.MainApplication;
import com.pelberix.wifi.R;
import com.pelberix.wifi.base.BaseFragment;
import com.pelberix.wifi.data.beans.FileInfo;
import com.pelberix.wifi.ui.activity.MainActivity;
import com.pelberix.wifi.ui.activity.VideoPlayerActivity;
import com.pelberix.wifi.ui.dialog.TwoDialog;
import com.pelberix.wifi.util.AppUtil;
import com.pelberix.wifi.util.BitmapCache;
import com.pelberix.wifi.util.ThreadPoolManager;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

//用于显示视频
public class VideoFragment extends BaseFragment implements View.OnClickListener {
    private View mView;
    private LinearLayout mLlNoVideo;
    private ListView mListView;
    private FileAdapter mAdapter;
    /**
     * Backing list for the adapter and for every position lookup. initData replaces it, and
     * deleFile's posted runnable shrinks it on the main thread.
     */
    private List<FileInfo> allDataInfoList = null;
    private List dataInfoList = null;
    private MainApplication mApplication;
    //底部全选
    private CheckBox mCbSelectAll;
    //编辑完成按钮
    private ImageView mImRight;
    //删除按钮
    private RelativeLayout mRlRight;
    //底部按钮布局
    private RelativeLayout mRlBottom;
    /**
     * True while edit mode is on. getView uses it to show row checkboxes, and the item click
     * handler uses it to choose between checking a row and playing a video.
     */
    private boolean isSelect = false;
    private BitmapCache mBitmapCache;
    private String defaultPath;
    //保存选中的对象
    private List mSelectList;
    private MainActivity mainAct;
    //判断是否点击全选
    HashMap<Integer, Boolean> state;
    private TwoDialog twoDialog;
    private ProgressDialog pd;
    /**
     * Handed to setLoadLimit by loadImage and set back to -1 right after. Nothing else in the
     * fragment writes start or end.
     */
    private int start = -1;
    private int end = -1;
    /**
     * Set to true only for a finger-driven scroll and set to false when scrolling goes idle. A
     * fling leaves it unchanged.
     */
    private boolean mIsTouchUpdate = false;
    private SyncResourceLoader syncResourceLoader = new SyncResourceLoader();

    /**
     * 关闭编辑
     */
    private void closeSelect() {
        mRlBottom.setVisibility(View.GONE);
        mainAct.selectAllT();
        mCbSelectAll.setChecked(false);
        isSelect = false;
    }

    /**
     * 打开编辑
     */
    private void openSelect() {
        mRlBottom.setVisibility(View.VISIBLE);
        mainAct.selectAllF();
        isSelect = true;
    }

    /**
     * Toggles edit mode. Entering it always starts with an empty selection. Both branches redraw
     * the list so checkboxes appear or hide.
     */
    public void selectAll() {
        if (isSelect) {
            closeSelect();
            mAdapter.notifyDataSetChanged();
        } else {
            openSelect();
            state.clear();
            mSelectList.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    public void initSelectAllCheckBox() {
        mCbSelectAll.setChecked(false);
    }


    public boolean getIsSelect() {
        return isSelect;
    }

    @Override
    protected void onVisible() {
        super.onVisible();
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
    }

    /**
     * Resets the edit flag and the title list when the fragment stops. The state map, the bottom
     * bar and the select-all box are not changed here.
     */
    @Override
    public void onStop() {
        super.onStop();
        isSelect = false;
        if (mSelectList != null)
            mSelectList.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_video, container, false);
        init();
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloads the file list from disk on every resume, so files added or removed while the
        // fragment was hidden show up.
        initData();
        // onDestroy nulls the shared cache, so it is fetched again here if the fragment resumes
        // after that.
        if(mBitmapCache == null) {
            mBitmapCache = BitmapCache.getInstance();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mBitmapCache != null) {
            mBitmapCache.clearCache();
            mBitmapCache = null;
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The old list is cleared before getLocalFileInfo replaces the reference.
        if (allDataInfoList != null) {
            allDataInfoList.clear();
        }
        allDataInfoList = AppUtil.getLocalFileInfo(defaultPath);
        // 只保留文件名长度为22且不是.JPG的文件
        for (Iterator<FileInfo> iter = allDataInfoList.iterator(); iter.hasNext(); ) {
            FileInfo info = iter.next();
            // Keeps only 22-character titles whose last four characters are not ".JPG". A
            // 22-character title ending ".mp4" stays, one ending ".JPG" is dropped, and one of 21
            // characters is dropped before substring could throw.
            if (info.getTitle().length() != 22 || info.getTitle().substring(18, 22).equals(".JPG")) {
                iter.remove();
            }
        }
        mAdapter.notifyDataSetChanged();
        // The empty-state view and the list are shown one at a time, depending on whether any
        // files passed the filter.
        mLlNoVideo.setVisibility(allDataInfoList.size() == 0 ? View.VISIBLE : View.GONE);
        mListView.setVisibility(allDataInfoList.size() == 0 ? View.GONE : View.VISIBLE);
        // Registered again on every initData call. setOnScrollListener replaces the earlier
        // listener, so only one is active.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {                switch (scrollState) {
                    // On idle, loadImage widens the limits and unlocks the loader, which wakes
                    // thumbnail jobs blocked in SyncResourceLoader.loadImage.
                    case SCROLL_STATE_IDLE:
                        mIsTouchUpdate = false;
                        loadImage();
                        break;      //停止滑动时恢复加载图片
                    // Locking sets mAllowLoad to false. Jobs that start after this wait on the
                    // monitor, and posted results that have not run yet are skipped.
                    case SCROLL_STATE_TOUCH_SCROLL:
                        mIsTouchUpdate = true;
                        syncResourceLoader.lock();
                        break;   //当滑动的时候停止获取图片
                    case SCROLL_STATE_FLING:
                        syncResourceLoader.lock();
                        break;  //当滑动的时候停止获取图片
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Must run on idle scroll. Without unlock, jobs queued during a scroll would wait on the
     * monitor until the next idle event.
     */
    protected void loadImage() {
        syncResourceLoader.setLoadLimit(start, end);
        syncResourceLoader.unlock();
        start = -1;
        end = -1;
    }

    /**
     * 初始化所有布局
     */
    private void init() {
        mSelectList = new ArrayList();
        mainAct = (MainActivity) getActivity();
        state = new HashMap<>();
        mApplication = (MainApplication) getActivity().getApplication();
        // Fixed folder the list is read from. deleFile builds its paths from the same
        // external-storage root.
        defaultPath = Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/video";

        // 底部布局
        mRlBottom = mView.findViewById(R.id.video_rl_bottom);
        // Returning true consumes every touch on the bottom bar, so taps on it do not fall through
        // to the list rows behind it.
        mRlBottom.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mLlNoVideo = mView.findViewById(R.id.video_ll_no_video);
        mListView = mView.findViewById(R.id.video_listview);
        // 删除选项
        mRlRight = mView.findViewById(R.id.video_rl_right);
        // 编辑完成选项
        mImRight = mView.findViewById(R.id.video_im_right);
        // 全选
        mCbSelectAll = mView.findViewById(R.id.video_cb_select);
        // 存放每组数据的集合
        dataInfoList = new ArrayList();
        mAdapter = new FileAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {

                // The checkbox is looked up in the tapped row, so only that row's visibility and
                // check state change.
                CheckBox cb = view.findViewById(R.id.item_video_cb);
                if (!isSelect) {
                    cb.setVisibility(View.GONE);
                    Intent intent = new Intent(getActivity().getApplicationContext(), VideoPlayerActivity.class);
                    if (allDataInfoList.get(position) != null) {
                        // The player gets the row position as a string extra, not a file path, so
                        // it depends on the same ordering as allDataInfoList.
                        intent.putExtra("video_file", "" + position);
                        getActivity().startActivity(intent);
                    }
                } else {
                    cb.setVisibility(View.VISIBLE);
                    // Checking the box fires the row listener set in getView, which adds the title
                    // and the position to the selection.
                    cb.setChecked(true);
                }
            }

        });
        mRlRight.setOnClickListener(this);
            mCbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Select-all rebuilds both structures from scratch over every row, so no stale
                // entries survive. Example: with 3 files, state gets keys 0, 1, 2 and mSelectList
                // gets the 3 titles.
                if (isChecked) {
                    state.clear();
                    mSelectList.clear();
                    for (int i = 0; i < allDataInfoList.size(); i++) {
                        mSelectList.add(allDataInfoList.get(i).getTitle());
                        state.put(i, isChecked);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    state.clear();
                    mSelectList.clear();
                    mAdapter.notifyDataSetChanged();
                }

            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.video_rl_right:
                // Deletion needs edit mode and at least one selected title. Anything else shows a
                // long toast.
                if (isSelect && mSelectList.size() != 0) {
                    showDele();
                } else {
                    showToastLong("您还未选择文件");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 截取视频
     */
    private Bitmap cutVideo(String path, long time) {
        // Frames are read from the file at path, and time is in milliseconds, multiplied by 1000
        // into the microseconds that getFrameAtTime takes.
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(path);
        media.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        return media.getFrameAtTime();
    }

    /**
     * Gates thumbnail jobs with the lock monitor and mAllowLoad. Jobs run on ThreadPoolManager's
     * long pool, and their results go to the UI through a Handler created with the fragment.
     */
    public class SyncResourceLoader {
        private Object lock = new Object();
        /**
         * Read by pool threads and by main-thread runnables, and written by lock and unlock from
         * the scroll listener.
         */
        private boolean mAllowLoad = true;
        private boolean firstLoad = true;
        private int mStartLoadLimit = 0;
        private int mStopLoadLimit = 0;

        final Handler handler = new Handler();
        private HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<>();

        public void setLoadLimit(int startLoadLimit, int stopLoadLimit) {
            // A start greater than stop is ignored, which leaves the old limits in place. Equal
            // values such as -1 and -1 are accepted.
            if (startLoadLimit > stopLoadLimit) {
                return;
            }
            mStartLoadLimit = startLoadLimit;
            mStopLoadLimit = stopLoadLimit;
        }

        public void restore() {
            mAllowLoad = true;
            firstLoad = true;
        }

        public void lock() {
            mAllowLoad = false;
            firstLoad = false;
        }

        public void unlock() {
            mAllowLoad = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        public void loadImage(final ViewHolder holder, final FileInfo fileInfo, final Integer position, final List<FileInfo> allDataInfoList) {
            ThreadPoolManager.getLongPool().execute(new Runnable() {
                @Override
                public void run() {
                    // A job that finds loading paused blocks until unlock calls notifyAll. After
                    // waking it checks mAllowLoad once more and drops itself if loading was paused
                    // again.
                    synchronized (lock) {
                        if (!mAllowLoad) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (mAllowLoad) {
                        loadImage(holder, fileInfo, allDataInfoList);
                    }
                }
            });
        }

        private void loadImage(final ViewHolder holder, final FileInfo fileInfo, final List<FileInfo> allDataInfoList) {
            // onDestroy drops the cache while queued jobs may still run: they use the one taken here.
            final BitmapCache bitmapCache = mBitmapCache;
            if (bitmapCache == null) return;
            bitmapCache.getBitmap(fileInfo.getPath());

            // The cache lookup runs on the pool thread. The ImageView is changed only inside this
            // runnable, on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skipped when the row view was bound to another file since the job was queued.
                    if (mAllowLoad && holder.fileInfo == fileInfo) {
                        // The thumbnail is the .JPG with the video's base name. If no such file
                        // exists on disk, the row shows the pic0 placeholder instead.
                        if (isExist(cutPath(fileInfo.getPath()))){
                            holder.imPhoto.setImageBitmap(bitmapCache.getBitmap(cutPath(fileInfo.getPath())));
                        } else {
                            holder.imPhoto.setImageResource(R.mipmap.pic0);
                        }
                    }
                }
            });
        }
    }

    /**
     * 删除对话框按钮监听
     */
    private View.OnClickListener deleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.dialog_btn2_rl_canale:
                    twoDialog.dismiss();
                    break;
                case R.id.dialog_btn2_rl_ok:
                    //加载框
                    twoDialog.dismiss();
                    // The confirm dialog is dismissed first. Message 1112 arrives 10 ms later and
                    // opens the progress dialog and the delete thread.
                    deleteHandler.sendEmptyMessageDelayed(1112, 10);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 更换日期
     */
    public static String changeData(String str) {
        String year = str.substring(0, 4);
        String month = str.substring(4, 6);
        String day = str.substring(6, 8);
        return year + "年" + month + "月" + day + "日";
    }

    private class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return allDataInfoList == null ? 0 : allDataInfoList.size();
        }

        @Override
        public Object getItem(int i) {
            return allDataInfoList == null ? null : allDataInfoList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is simply the row position.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder holder;
            // A row view is inflated only once. Later the recycled view's ViewHolder comes back
            // from its tag.
            if (view == null) {
                holder = new ViewHolder();

                view = View.inflate(getActivity().getApplication(), R.layout.item_video, null);
                holder.tvData = view.findViewById(R.id.item_video_tv_data);
                holder.tvTime = view.findViewById(R.id.item_video_tv_time);
                holder.tvChang = view.findViewById(R.id.item_video_tv_chang);
                holder.tvSize = view.findViewById(R.id.item_video_tv_size);
                holder.imPhoto = view.findViewById(R.id.item_video_im);
                holder.ckSelect = view.findViewById(R.id.item_video_cb);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The listener is replaced before setChecked below, so the check change made while
            // rebinding a recycled view updates this position and not the one the view showed
            // before.
            holder.ckSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        if (!mSelectList.contains(allDataInfoList.get(position).getTitle())) {
                            mSelectList.add(allDataInfoList.get(position).getTitle());
                        }
                        state.put(position, isChecked);
                    } else {
                        // Every matching title is removed from mSelectList, and the position key
                        // is dropped from state so getView renders the row unchecked.
                        if (mSelectList.contains(allDataInfoList.get(position).getTitle())) {
                            for (int i = 0; i < mSelectList.size(); i++) {
                                if (allDataInfoList.get(position).getTitle().equals(mSelectList.get(i))) {
                                    mSelectList.remove(i);
                                }
                            }
                        }
                        state.remove(position);
                    }
                }
            });
            if (isSelect) {
                holder.ckSelect.setVisibility(View.VISIBLE);
                // A row counts as checked only if state holds its position.
                holder.ckSelect.setChecked(state.get(position) != null);
            } else {
                holder.ckSelect.setVisibility(View.GONE);
            }
            // The time column shows the last 8 characters of the create date.
            holder.tvTime.setText(allDataInfoList.get(position).getCreateDate().substring(allDataInfoList.get(position).getCreateDate().length() - 8));
            holder.tvSize.setText(getPrintSize(allDataInfoList.get(position).getSize()));
            // The holder records the file it now shows, so a thumbnail job queued for an earlier
            // file can tell the view has moved on.
            holder.fileInfo = allDataInfoList.get(position);
            syncResourceLoader.loadImage(holder, allDataInfoList.get(position), position, allDataInfoList);//异步加载图片

                // A day header appears on the first row and on any row whose first 8 date
                // characters differ from the row above. This groups rows only when the list is
                // ordered by date.
                if (position == 0) {
                    holder.tvData.setVisibility(View.VISIBLE);
                    holder.tvData.setText(changeData(allDataInfoList.get(position).getCreateDate().substring(0, 8)));
                } else {
                    if (allDataInfoList.get(position).getCreateDate().substring(0, 8).equals(allDataInfoList.get(position - 1).getCreateDate().substring(0, 8))) {
                        holder.tvData.setVisibility(View.GONE);
                    } else {
                        holder.tvData.setVisibility(View.VISIBLE);
                        holder.tvData.setText(changeData(allDataInfoList.get(position).getCreateDate().substring(0, 8)));
                    }
                }
            return view;
        }
    }

    /**
     * 将路径的扩展名替换为.JPG
     */
    private String cutPath(String path) {
        // Replaces everything after the last dot, so "/v/A.mp4" becomes "/v/A.JPG". A path with no
        // dot gives index -1, and substring then throws StringIndexOutOfBoundsException.
        int index = path.lastIndexOf(".");
        return path.substring(0, index) + ".JPG";
    }

    /**
     * 判断路径下文件是否存在
     */
    private boolean isExist(String url) {
        return new File(url).exists();
    }

    /**
     * 计算裁剪偏移，返回整幅图片的副本
     */
    public static Bitmap ImageCrop(Bitmap bitmap) {
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();
        int retX = 0;
        int retY = 0;
        if (w > h) {
            retX = (w - h) / 2;
        }
        if (w <= h) {
            retY = (h - w) / 2;
        }
        // The region starts at 0,0 and covers the full width and height with no matrix, so the
        // result holds the whole source image.
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, null, false);
    }


    /**
     * 显示删除对话框
     */
    private void showDele() {
        // The message shows the count of selected titles, and deleListener handles both buttons.
        twoDialog = new TwoDialog(getActivity(), "提示", "确认删除选中的" + mSelectList.size() + "个视频", deleListener);
        twoDialog.show();
    }

    /**
     * 自定义删除对话框
     */
    private void showTwoDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = View.inflate(getActivity(), R.layout.dialog_btn2, null);
        TextView tvInfo = view.findViewById(R.id.dialog_btn2_tv_info);
        RelativeLayout rlClose = view.findViewById(R.id.dialog_btn2_rl_canale);
        RelativeLayout rlOk = view.findViewById(R.id.dialog_btn2_rl_ok);
        tvInfo.setText("确认删除选中的" + mSelectList.size() + "个视频");
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // 点击删除,加载对话框,并启动子线程
        rlOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // This runs the same 1112 delete path as deleListener.
                deleteHandler.sendEmptyMessageDelayed(1112, 10);
            }
        });
        rlClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();
        builder.setCancelable(false);
    }

    /**
     * 删除文件
     */
    private void deleFile() {
        // 根据选中的文件名删除对应的mp4和jpg文件

        for (int i = 0; i < mSelectList.size(); i++) {
            // Each title's base name, cut at its last dot, yields three paths: the .mp4 under the
            // mp4 folder, the title itself under the video folder, and the .JPG under the video
            // folder.
            deleteFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/chainway/168cardev/mp4/" + mSelectList.get(i).toString().substring(0,mSelectList.get(i).toString().lastIndexOf(".")) + ".mp4");
            deleteFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/chainway/168cardev/video/" + mSelectList.get(i));
            deleteFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/chainway/168cardev/video/" + mSelectList.get(i).toString().substring(0,mSelectList.get(i).toString().lastIndexOf(".")) + ".JPG");
        }
        // The adapter's list and the selection change on the main thread, which draws the list.
        deleteHandler.post(new Runnable() {
            public void run() {
                // Every list entry whose title equals a selected title is removed. The selection
                // is then emptied, so the adapter and the checkboxes agree.
                for (int i = 0; i < mSelectList.size(); i++) {
                    for (int j = 0; j < allDataInfoList.size(); j++) {
                        if (mSelectList.get(i).equals(allDataInfoList.get(j).getTitle())) {
                            allDataInfoList.remove(j);
                        }
                    }
                }
                mSelectList.clear();
                state.clear();
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Created with the fragment, so its messages run on that thread's looper. deleFile posts its
     * list update before message 1111 is sent from the same thread, so the update runs first.
     */
    private Handler deleteHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1111:
                    // Message 1111 is sent only after deleFile returns. It closes the progress
                    // dialog opened by 1112, then reloads from disk and leaves edit mode.
                    pd.dismiss();
                    initData();
                    closeSelect();
                    mAdapter.notifyDataSetChanged();
                    break;
                case 1112:
                    // The dialog goes up on the handler's thread before the worker starts, and pd
                    // keeps it so message 1111 can close it.
                    pd = ProgressDialog.show(getActivity(), "标题", "加载中，请稍后……");
                    new Thread(new Runnable() {
                        public void run() {
                            deleFile();
                            deleteHandler.sendEmptyMessage(1111);
                        }
                    }).start();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 将文件大小更换为MB，GB等格式
     */
    public static String getPrintSize(long size) {
        // 如果字节数少于1024，则直接以B为单位，否则先除于1024，后3位因太少无意义
        if (size < 1024) {
            // Example: 1536 bytes is not below 1024, becomes 1 after the division, and returns
            // "1KB".
            return String.valueOf(size) + "B";
        } else {
            size = size / 1024;
        }
        // 如果原字节数除于1024之后，少于1024，则可以直接以KB作为单位
        // 因为还没有到达要使用另一个单位的时候
        // 接下去以此类推
        if (size < 1024) {
            return String.valueOf(size) + "KB";
        } else {
            // Keeps two decimal places by working in hundredths. Example: 5,000,000 bytes becomes
            // 4882 KB, then 476, and returns "4.76MB".
            size = size * 100 / 1024;
        }
        if (size < 1024 * 100) {
            // 因为如果以MB为单位的话，要保留最后2位小数，
            // 因此，把此数乘以100之后再取余
            return String.valueOf((size / 100)) + "."
                    + String.format("%02d", size % 100) + "MB";
        } else {
            // 否则如果要以GB为单位的，先除于1024再作同样的处理
            size = size / 1024;
            // Example: 2,147,483,648 bytes becomes 2097152 KB, then 204800, which is at least
            // 102400, so it becomes 200 and returns "2.00GB".
            return String.valueOf((size / 100)) + "."
                    + String.format("%02d", size % 100) + "GB";
        }
    }

    /**
     * Caches a row's child views. fileInfo is compared by identity in SyncResourceLoader to skip
     * results meant for an earlier binding.
     */
    private class ViewHolder {
        TextView tvData, tvTime, tvChang, tvSize;
        ImageView imPhoto;
        CheckBox ckSelect;
        FileInfo fileInfo;
    }
}
