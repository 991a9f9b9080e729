package com.pelberix.wifi.ui.fragment;

import com.pelberix.wifi.base.BaseFragment;

/**
 * The camera screen's fragment type; it carries the listener through which a camera screen opens
 * the device's file browser (IndexFragment implements it).
 */
public class CameraFragment extends BaseFragment {

    public interface OnFileBrowseListener {
        void onFileBrowse();
    }
}
