/*
 * Lets the user rename the recorder's hotspot while keeping its recognised prefix. onCreateView
 * derives the prefix from the stored current SSID through ssidPrefix. onClick validates the typed
 * suffix with checkName, sets the application's modify-SSID flag and sends the full SSID. It then
 * dismisses and tells the end listener whether anything was sent. ssidPrefix and checkName are
 * static and package-visible, so the combined name-and-password dialog applies exactly the same
 * rules.
 */
package com.pelberix.wifi.ui.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.ICommon;
import com.pelberix.wifi.MainApplication;
import com.pelberix.wifi.R;
import com.pelberix.wifi.util.Dbug;
import com.pelberix.wifi.util.PreferencesHelper;

/**
 * 修改行车记录仪的 Wi-Fi 名称（SSID）。名称由固定前缀加用户输入组成：应用只把这两个前缀开头的热点认作
 * 行车记录仪，所以前缀保持当前设备的前缀不变。确定后发送 0005，设置 isModifySSID，让
 * CommunicationService 把设备的回复转成 change_ssid_success / change_ssid_failed 广播。
 */
public class ModifyDeviceNameDialog extends DialogFragment implements View.OnClickListener {
    private final String tag = getClass().getSimpleName();

    /** 行车记录仪热点的名称前缀，第一个是默认前缀 */
    public static final String[] SSID_PREFIXES = {"168CarDVR-", "wifi_camera_"};
    /** SSID 最长 32 字节 */
    static final int SSID_MAX_LENGTH = 32;

    private EditText mEtName;
    private String mPrefix;
    private OnEndListener mOnEndListener;

    /** 结束回调：is_reset 为 true 表示新名称已发给设备，设备将重启热点 */
    public interface OnEndListener {
        void OnEnd(boolean is_reset);
    }

    public static ModifyDeviceNameDialog newInstance() {
        return new ModifyDeviceNameDialog();
    }

    public void setOnEndListener(OnEndListener listener) {
        mOnEndListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("修改设备名称");
        View view = inflater.inflate(R.layout.dialog_modify_name, container, false);
        mPrefix = ssidPrefix(PreferencesHelper.getSharedPreferences(MainApplication.getApplication())
                .getString("cur_dev_ssid", null));
        ((TextView) view.findViewById(R.id.modify_name_tv_prefix)).setText(mPrefix);
        mEtName = view.findViewById(R.id.modify_name_et);
        view.findViewById(R.id.modify_name_btn_ok).setOnClickListener(this);
        view.findViewById(R.id.modify_name_btn_cancle).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.modify_name_btn_ok:
                // Trimmed so that surrounding spaces neither fail the character check nor count
                // toward the length limit.
                String name = mEtName.getText().toString().trim();
                String error = checkName(mPrefix, name);
                if (error != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    return;
                }
                String ssid = mPrefix + name;
                Dbug.i(tag, "modify ssid:" + ssid);
                // 标记必须在发送前设置，设备的回复由 CommunicationService 按它判断
                MainApplication.getApplication().setModifySSID(true);
                CommandHub.getInstance().sendCommand(ICommon.CTP_ID_DEFAULT, ICommon.CMD_AP_SSID, ssid);
                // The listener runs after dismiss and receives true only on this path; the cancel
                // branch reports false.
                dismiss();
                if (mOnEndListener != null) {
                    mOnEndListener.OnEnd(true);
                }
                break;
            case R.id.modify_name_btn_cancle:
                dismiss();
                if (mOnEndListener != null) {
                    mOnEndListener.OnEnd(false);
                }
                break;
        }
    }

    /** 当前 SSID 的前缀；当前 SSID 未知或不以已知前缀开头时用默认前缀 */
    static String ssidPrefix(String currentSsid) {
        // Prefixes are tried in array order and the first match wins. A null SSID skips the loop
        // and gets the default prefix.
        if (currentSsid != null) {
            for (String prefix : SSID_PREFIXES) {
                // Example: an SSID of "wifi_camera_abc" returns "wifi_camera_". An SSID such as
                // "MyHotspot" matches neither prefix and falls through to the first entry.
                if (currentSsid.startsWith(prefix)) {
                    return prefix;
                }
            }
        }
        return SSID_PREFIXES[0];
    }

    /** 检查前缀后的名称，合法时返回 null，否则返回提示文字 */
    static String checkName(String prefix, String name) {
        // Emptiness is checked first, so an empty name always gets this message rather than a
        // character or length error.
        if (name.isEmpty()) {
            return "请输入新的设备名称";
        }
        // Only ASCII letters, digits, '-' and '_' pass. Every accepted character is therefore one
        // byte, and the character count equals the SSID's byte length.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_';
            if (!ok) {
                return "设备名称只能包含字母、数字、-和_";
            }
        }
        // The limit covers prefix and name together. With the 12-character prefix the name may
        // have up to 20 characters, and with the 10-character prefix up to 22, which is the figure
        // the message reports.
        if (prefix.length() + name.length() > SSID_MAX_LENGTH) {
            return "设备名称过长，最多" + (SSID_MAX_LENGTH - prefix.length()) + "个字符";
        }
        return null;
    }
}
