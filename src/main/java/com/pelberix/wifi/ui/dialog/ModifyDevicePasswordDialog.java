/*
 * Lets the user set a new hotspot password for the recorder. onClick validates it with
 * checkPassword, stores it through savePassword, and sets the application's modify-password flag.
 * It then sends the password command, dismisses, and reports to the end listener. checkPassword
 * and savePassword are static and package-visible and are reused by the combined name-and-password
 * dialog, so changing their rules changes both dialogs.
 */
package com.pelberix.wifi.ui.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.ICommon;
import com.pelberix.wifi.MainApplication;
import com.pelberix.wifi.R;
import com.pelberix.wifi.util.Dbug;
import com.pelberix.wifi.util.PreferencesHelper;

/**
 * 修改行车记录仪的 Wi-Fi 密码。确定后发送 0006，设置 isModifyPWD，让 CommunicationService 把设备的回复
 * 转成 change_pwd_success / change_pwd_failed 广播。新密码同时存为当前密码（cur_dev_pwd 和以当前 SSID
 * 为键的值），设备重启后手机用它重新连接。
 */
public class ModifyDevicePasswordDialog extends DialogFragment implements View.OnClickListener {
    private final String tag = getClass().getSimpleName();

    /** WPA2 密码 8 到 63 个字符 */
    static final int PWD_MIN_LENGTH = 8;
    static final int PWD_MAX_LENGTH = 63;

    private EditText mEtPwd;
    private mOnEndPwdListener mOnEndListener;

    /** 结束回调：is_reset 为 true 表示新密码已发给设备，设备将重启热点 */
    public interface mOnEndPwdListener {
        void OnEnd(boolean is_reset);
    }

    public static ModifyDevicePasswordDialog newInstance() {
        return new ModifyDevicePasswordDialog();
    }

    public void setOnEndListener(mOnEndPwdListener listener) {
        mOnEndListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("修改设备密码");
        View view = inflater.inflate(R.layout.dialog_modify_pwd, container, false);
        mEtPwd = view.findViewById(R.id.modify_pwd_et);
        view.findViewById(R.id.modify_pwd_btn_ok).setOnClickListener(this);
        view.findViewById(R.id.modify_pwd_btn_cancle).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.modify_pwd_btn_ok:
                // Not trimmed: checkPassword accepts spaces as ordinary password characters.
                String pwd = mEtPwd.getText().toString();
                String error = checkPassword(pwd);
                if (error != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    return;
                }
                Dbug.i(tag, "modify pwd");
                // The password is saved and the flag set before the command goes out, the same
                // order the combined dialog follows.
                savePassword(pwd);
                MainApplication.getApplication().setModifyPWD(true);
                CommandHub.getInstance().sendCommand(ICommon.CTP_ID_DEFAULT, ICommon.CMD_AP_PASSWORD, pwd);
                dismiss();
                if (mOnEndListener != null) {
                    mOnEndListener.OnEnd(true);
                }
                break;
            case R.id.modify_pwd_btn_cancle:
                dismiss();
                if (mOnEndListener != null) {
                    mOnEndListener.OnEnd(false);
                }
                break;
        }
    }

    /** 检查密码，合法时返回 null，否则返回提示文字 */
    static String checkPassword(String pwd) {
        // Length is checked before characters. So "abc" gets the length message, while a
        // 10-character string containing a tab gets the character message.
        if (pwd.length() < PWD_MIN_LENGTH || pwd.length() > PWD_MAX_LENGTH) {
            return "密码长度须为" + PWD_MIN_LENGTH + "到" + PWD_MAX_LENGTH + "位";
        }
        for (int i = 0; i < pwd.length(); i++) {
            char c = pwd.charAt(i);
            // Only printable ASCII from 0x20 to 0x7e passes. A space is allowed, while any control
            // character or non-ASCII letter is rejected.
            if (c < 0x20 || c > 0x7e) {
                return "密码只能包含英文字母、数字和符号";
            }
        }
        return null;
    }

    /** 存为当前设备的密码，重新连接时使用 */
    static void savePassword(String pwd) {
        MainApplication app = MainApplication.getApplication();
        // The SSID is read before any write, so the per-SSID key is the current device's name.
        String ssid = PreferencesHelper.getSharedPreferences(app).getString("cur_dev_ssid", null);
        PreferencesHelper.putStringValue(app, "cur_dev_pwd", pwd);
        // With no stored SSID only cur_dev_pwd is written. Otherwise the same password is also
        // stored under a key equal to the SSID string itself.
        if (!TextUtils.isEmpty(ssid)) {
            PreferencesHelper.putStringValue(app, ssid, pwd);
        }
    }
}
