/*
 * Turns the "photo_file" extra into an index, lists the JPG files of a fixed folder under external
 * storage newest first, and shows the chosen one with its file name. An index outside the list or
 * a file that cannot be decoded shows a toast and leaves the image empty.
 */
package com.pelberix.wifi.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelberix.wifi.R;
import com.pelberix.wifi.util.Dbug;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * @desc 查看手机上保存的截图
 *
 * Shows one of the snapshots saved on the phone. The String extra "photo_file" is an index into the
 * photo folder's JPG files, newest first, so "0" is the latest snapshot. Snapshots are named
 * JPG_<time stamp>.JPG, so name order is time order.
 */
public class PhotoActivity extends Activity implements View.OnClickListener {
    private static final String tag = PhotoActivity.class.getSimpleName();
    private static final String EXTRA_PHOTO_FILE = "photo_file";

    private RelativeLayout mBack;
    private ImageView mImPhoto;
    private TextView mTvName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        mBack = findViewById(R.id.photo_rl_back);
        mImPhoto = findViewById(R.id.photo_iv_show);
        mTvName = findViewById(R.id.photo_tv_name);
        mBack.setOnClickListener(this);

        showPhoto(getIntent().getStringExtra(EXTRA_PHOTO_FILE));
    }

    private void showPhoto(String photoIndex) {
        // A missing or unparsable extra falls back to 0, the newest photo: " 2 " trims to 2, while
        // "abc" is logged and stays 0.
        int index = 0;
        if (photoIndex != null) {
            try {
                index = Integer.parseInt(photoIndex.trim());
            } catch (NumberFormatException e) {
                Dbug.e(tag, "showPhoto: bad index " + photoIndex);
            }
        }
        File[] photos = listPhotos();
        // Also covers a missing or unreadable folder, since listPhotos then returns an empty array
        // and every index fails this check.
        if (index < 0 || index >= photos.length) {
            Dbug.w(tag, "showPhoto: no photo at " + index + ", " + photos.length + " photos");
            Toast.makeText(this, "没有照片", Toast.LENGTH_SHORT).show();
            return;
        }
        File photo = photos[index];
        // Decodes the whole image at full size, with no sampling; decodeFile returns null for a
        // file it cannot decode.
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        if (bitmap == null) {
            Dbug.e(tag, "showPhoto: cannot decode " + photo.getPath());
            Toast.makeText(this, "无法打开照片", Toast.LENGTH_SHORT).show();
            return;
        }
        mTvName.setText(photo.getName());
        mImPhoto.setImageBitmap(bitmap);
        Dbug.i(tag, "showPhoto: " + photo.getPath());
    }

    /**
     * The JPG files of the phone's photo folder, newest first.
     */
    private File[] listPhotos() {
        // Fixed folder under the external storage root, not configurable.
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev/photo");
        File[] photos = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // The match ignores case through Locale.US, so ".jpg" and ".JPG" both pass, and
                // folders are left out.
                return file.isFile() && file.getName().toUpperCase(Locale.US).endsWith(".JPG");
            }
        });
        // listFiles returns null when the folder is missing or cannot be read; an empty array
        // keeps the caller's length check simple.
        if (photos == null) {
            return new File[0];
        }
        Arrays.sort(photos, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Comparing rhs to lhs reverses string order, so "JPG_2.JPG" sorts before
                // "JPG_1.JPG" and a later time stamp of the same length comes first.
                return rhs.getName().compareTo(lhs.getName());
            }
        });
        return photos;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_rl_back:
                finish();
                break;
            default:
                break;
        }
    }
}
