/*
 * Runs FTP uploads on a background looper. Each tryToUploadFile call posts one job to a handler
 * bound to this thread, so jobs run one at a time in the order they were queued. A job opens a
 * fresh FTPClient connection, logs in, sends the file in passive binary mode and logs out, and its
 * finally block closes the stream and the connection whatever happened. The result text then goes
 * to the UI handler that setUIHandler last stored, or nowhere if none is set. start() must run
 * before the first upload, since the work handler is built from getLooper().
 */
package com.pelberix.wifi.tool;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelberix.wifi.MainApplication;
import com.pelberix.wifi.R;
import com.pelberix.wifi.data.beans.FTPLoginInfo;
import com.pelberix.wifi.util.Dbug;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FTP 上传线程：uploads files one after another on its own looper and tells the UI handler the
 * result with what = MSG_UPLOAD_RESULT and obj = the text of R.string.upload_file_success or
 * R.string.upload_file_failed.
 */
public class FtpHandlerThread extends HandlerThread {
    public static final int MSG_UPLOAD_RESULT = 260;
    private final String tag = getClass().getSimpleName();
    private final Context mContext;
    private Handler mUIHandler;
    private Handler mWorkHandler;

    /**
     * @param application the app; the thread needs nothing from it beyond the context
     */
    public FtpHandlerThread(String name, Context context, MainApplication application) {
        super(name);
        mContext = context;
    }

    public void setUIHandler(Handler handler) {
        mUIHandler = handler;
    }

    /**
     * Queues the upload of localPath as remoteName into the login folder of the server. Call
     * after start().
     */
    public void tryToUploadFile(final String localPath, final String remoteName, final FTPLoginInfo loginInfo) {
        // Built lazily under the lock so concurrent first calls share one work handler;
        // getLooper() blocks until the started thread has its looper.
        synchronized (this) {
            if (mWorkHandler == null) {
                mWorkHandler = new Handler(getLooper());
            }
        }
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = uploadFile(localPath, remoteName, loginInfo);
                String status = mContext.getString(isSuccess ? R.string.upload_file_success : R.string.upload_file_failed);
                Dbug.i(tag, "upload " + localPath + " -> " + remoteName + ": " + status);
                // Read once into a local so the null check and the send use the same handler.
                Handler uiHandler = mUIHandler;
                if (uiHandler != null) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_UPLOAD_RESULT, status));
                }
            }
        });
    }

    private boolean uploadFile(String localPath, String remoteName, FTPLoginInfo loginInfo) {
        FTPClient ftpClient = new FTPClient();
        InputStream input = null;
        try {
            ftpClient.connect(loginInfo.getHost(), loginInfo.getPort());
            // connect() can succeed while the server's greeting is a refusal, so the reply code
            // must be a 2xx.
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                Dbug.e(tag, "FTP server refused the connection: " + ftpClient.getReplyCode());
                return false;
            }
            if (!ftpClient.login(loginInfo.getUser(), loginInfo.getPassword())) {
                Dbug.e(tag, "FTP login failed: " + ftpClient.getReplyString());
                return false;
            }
            // Passive mode makes the client open the data connection to the server.
            ftpClient.enterLocalPassiveMode();
            // Binary type keeps the file's bytes unchanged; FTP's default ASCII type may rewrite
            // line endings.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            input = new FileInputStream(localPath);
            boolean stored = ftpClient.storeFile(remoteName, input);
            if (!stored) {
                Dbug.e(tag, "FTP store failed: " + ftpClient.getReplyString());
            }
            ftpClient.logout();
            return stored;
        } catch (IOException e) {
            Dbug.e(tag, "FTP upload failed: " + e.getMessage());
            return false;
        } finally {
            // Runs on every exit, including the early returns after a refused connection or a
            // failed login.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ftpClient.isConnected()) {
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
