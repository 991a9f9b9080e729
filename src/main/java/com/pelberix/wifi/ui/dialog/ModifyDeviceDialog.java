/*
 * Lets the user change the recorder hotspot's name, its password, or both from one form.
 * onCreateView reads the stored current SSID to pick the fixed prefix. onClick then checks
 * whichever fields were filled, using the static checks shared with the single-field dialogs. On
 * success it reports both flags to the listener, stores the new password, and sets the
 * application's modify flags. It then sends the SSID command before the password command. Any
 * failed check shows a toast and sends nothing.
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
 * 同时修改行车记录仪的名称和密码：填了哪项就改哪项。确定后先通过 OnChangeListener 报告要改哪几项（调用者
 * 据此等待对应的成功广播），再发送 0005 / 0006。名称和密码的规则与单项修改对话框相同。
 */
public class ModifyDeviceDialog extends DialogFragment implements View.OnClickListener {
    private final String tag = getClass().getSimpleName();

    private EditText mEtName, mEtPwd;
    private String mPrefix;
    private OnChangeListener mOnChangeListener;

    /** 报告用户要求修改的项目 */
    public interface OnChangeListener {
        void ChangePwd(boolean is_pwd);

        void ChangeSsid(boolean is_ssid);
    }

    public static ModifyDeviceDialog newInstance() {
        return new ModifyDeviceDialog();
    }

    public void setOnEndListener(OnChangeListener listener) {
        mOnChangeListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("修改设备名称和密码");
        View view = inflater.inflate(R.layout.dialog_modify_device, container, false);
        // The prefix comes from the stored SSID. A null or unrecognised SSID falls back to the
        // first entry of SSID_PREFIXES, so the prefix shown and later prepended is always one of
        // those entries.
        mPrefix = ModifyDeviceNameDialog.ssidPrefix(PreferencesHelper.getSharedPreferences(MainApplication.getApplication())
                .getString("cur_dev_ssid", null));
        ((TextView) view.findViewById(R.id.modify_device_tv_prefix)).setText(mPrefix);
        mEtName = view.findViewById(R.id.modify_device_et_name);
        mEtPwd = view.findViewById(R.id.modify_device_et_pwd);
        view.findViewById(R.id.modify_device_btn_ok).setOnClickListener(this);
        view.findViewById(R.id.modify_device_btn_cancle).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.modify_device_btn_ok:
                // The name is trimmed but the password is not. Spaces around a password therefore
                // count as password characters, and an all-space name counts as empty, which means
                // the name stays unchanged.
                String name = mEtName.getText().toString().trim();
                String pwd = mEtPwd.getText().toString();
                boolean changeSsid = !name.isEmpty();
                boolean changePwd = !pwd.isEmpty();
                String error = null;
                // Example: a blank name with password "abc" gives changeSsid false and changePwd
                // true. The name check is skipped, and checkPassword then rejects the password for
                // being shorter than 8 characters.
                if (!changeSsid && !changePwd) {
                    error = "请输入新的设备名称或密码";
                } else if (changeSsid) {
                    error = ModifyDeviceNameDialog.checkName(mPrefix, name);
                }
                // The password is checked only when the name passed, so at most one toast appears
                // and name errors take priority.
                if (error == null && changePwd) {
                    error = ModifyDevicePasswordDialog.checkPassword(pwd);
                }
                if (error != null) {
                    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // 先报告要改哪几项，调用者在收到全部对应的成功广播后才重启设备
                if (mOnChangeListener != null) {
                    // Both callbacks fire on every accepted OK, each with false for a field left
                    // empty, so the listener learns the full set even when only one item changes.
                    mOnChangeListener.ChangePwd(changePwd);
                    mOnChangeListener.ChangeSsid(changeSsid);
                }
                MainApplication app = MainApplication.getApplication();
                if (changePwd) {
                    // 先存新密码：改名成功时 CommunicationService 把 cur_dev_pwd 复制到新名称下
                    ModifyDevicePasswordDialog.savePassword(pwd);
                    app.setModifyPWD(true);
                }
                if (changeSsid) {
                    // The full SSID is prefix plus name, and checkName has already kept that total
                    // at 32 characters or fewer.
                    String ssid = mPrefix + name;
                    app.setModifySSID(true);
                    Dbug.i(tag, "modify ssid:" + ssid);
                    CommandHub.getInstance().sendCommand(ICommon.CTP_ID_DEFAULT, ICommon.CMD_AP_SSID, ssid);
                }
                if (changePwd) {
                    Dbug.i(tag, "modify pwd");
                    // When both items change, this goes out after the SSID command.
                    CommandHub.getInstance().sendCommand(ICommon.CTP_ID_DEFAULT, ICommon.CMD_AP_PASSWORD, pwd);
                }
                dismiss();
                break;
            case R.id.modify_device_btn_cancle:
                dismiss();
                break;
        }
    }
}
