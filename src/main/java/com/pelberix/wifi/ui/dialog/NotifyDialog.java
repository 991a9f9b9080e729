/*
 * Shows either a waiting indicator or a confirmation dialog with title, message and two buttons,
 * chosen by the progress flag in its arguments. The constructors only fill the arguments Bundle
 * with resource ids and, for the confirmation form, keep the two listeners in fields.
 * onCreateDialog builds an untitled plain dialog for the progress form and an AlertDialog
 * otherwise. onCreateView supplies spinner-and-text content only for the progress form. dismiss is
 * guarded, so calling it on a dialog that was never added does nothing.
 */
package com.pelberix.wifi.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 提示对话框，两种形式：
 * (boolean, msg)：等待提示，为 true 时带转圈进度条；
 * (title, msg, neg, pos, 两个监听)：确认对话框，点击按钮后对话框关闭并回调对应监听。
 * 文字都是字符串资源 id，存在 arguments 里，系统重建时（无参构造）仍能显示；监听不会随重建保留。
 * 等待提示是 Fragment 自己的 view，所以调用者关闭前查看的 isVisible() 反映它是否正在显示。
 */
public class NotifyDialog extends DialogFragment {
    /**
     * A missing int key reads back as 0, and every getInt check below treats 0 as "not set".
     */
    private static final String KEY_PROGRESS = "progress";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MSG = "msg";
    private static final String KEY_NEGATIVE = "negative";
    private static final String KEY_POSITIVE = "positive";

    /**
     * Either listener may be null; both button handlers check before calling.
     */
    private OnNegativeClickListener mOnNegativeClickListener;
    private OnPositiveClickListener mOnPositiveClickListener;

    public interface OnNegativeClickListener {
        void onClick();
    }

    public interface OnPositiveClickListener {
        void onClick();
    }

    /** 系统重建 Fragment 时使用 */
    public NotifyDialog() {
    }

    /**
     * The progress form leaves title and button ids unset. With isProgress false it would
     * therefore show only the message in an AlertDialog with no buttons.
     */
    public NotifyDialog(boolean isProgress, int msg) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_PROGRESS, isProgress);
        args.putInt(KEY_MSG, msg);
        setArguments(args);
    }

    public NotifyDialog(int title, int msg, int negative, int positive,
                        OnNegativeClickListener negativeListener, OnPositiveClickListener positiveListener) {
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, title);
        args.putInt(KEY_MSG, msg);
        args.putInt(KEY_NEGATIVE, negative);
        args.putInt(KEY_POSITIVE, positive);
        setArguments(args);
        mOnNegativeClickListener = negativeListener;
        mOnPositiveClickListener = positiveListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null arguments Bundle, as after the no-argument constructor, is treated as empty:
        // progress is false and every id is 0.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        if (!args.getBoolean(KEY_PROGRESS)) {
            // Returning null keeps the AlertDialog's own content; a non-null view here would be
            // installed as the dialog's content and replace it.
            return null;
        }
        LinearLayout layout = new LinearLayout(getActivity());
        // 16dp converted to pixels, so a density of 2.0 gives 32 px of padding on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(getActivity()));
        TextView message = new TextView(getActivity());
        message.setPadding(padding, 0, 0, 0);
        // A message id of 0 leaves the text empty instead of passing 0 to setText.
        if (args.getInt(KEY_MSG) != 0) {
            message.setText(args.getInt(KEY_MSG));
        }
        layout.addView(message);
        return layout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int msg = args.getInt(KEY_MSG);
        if (args.getBoolean(KEY_PROGRESS)) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // The title feature must be requested before content is set, and content is only
            // attached later, when the fragment supplies its view.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.getInt(KEY_TITLE) != 0) {
            builder.setTitle(args.getInt(KEY_TITLE));
        }
        if (msg != 0) {
            builder.setMessage(msg);
        }
        if (args.getInt(KEY_NEGATIVE) != 0) {
            // The AlertDialog closes itself when a button is pressed, so the listener does not
            // need to dismiss it.
            builder.setNegativeButton(args.getInt(KEY_NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mOnNegativeClickListener != null) {
                        mOnNegativeClickListener.onClick();
                    }
                }
            });
        }
        if (args.getInt(KEY_POSITIVE) != 0) {
            builder.setPositiveButton(args.getInt(KEY_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mOnPositiveClickListener != null) {
                        mOnPositiveClickListener.onClick();
                    }
                }
            });
        }
        return builder.create();
    }

    /** 对话框是否正在显示 */
    public boolean isShowing() {
        // False before onCreateDialog has run and after the dialog is gone, since getDialog() is
        // then null.
        return getDialog() != null && getDialog().isShowing();
    }

    /** 调用者在未显示时也会调用 dismiss()，此时没有可关闭的对话框，也没有 FragmentManager */
    @Override
    public void dismiss() {
        // isAdded is false before the fragment is shown and again after removal, so early or
        // repeated calls are ignored.
        if (isAdded()) {
            super.dismiss();
        }
    }
}
