package com.jieli.lib.stream.tools;

import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 命令通道: the TCP connection to the device at AP_MODE_DEVICE_IP:AP_MODE_DEVICE_PORT.
 * <p>
 * A frame, in both directions, is written with DataOutputStream: writeUTF(ctp), writeUTF(cmd),
 * writeShort(n), then n x writeUTF(param). Every frame the device sends becomes a StateInfo.
 * All listener callbacks run on the main thread. Connecting, reading and writing run on threads
 * of their own, so every public method may be called from the main thread.
 */
public class CommandHub {
    private static final String tag = CommandHub.class.getSimpleName();

    /** onError: the device could not be reached. */
    public static final int ERROR_CONNECT_FAILED = 1;
    /** onError: the connection dropped while it was open. */
    public static final int ERROR_CONNECTION_LOST = 2;

    private static final int CONNECT_TIMEOUT = 5000;

    private static CommandHub instance = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile OnDeviceListener mOnDeviceListener;
    /**
     * The connection being opened or open, null when there is none. Guarded by this.
     */
    private Connection mConnection;

    public interface OnDeviceListener {
        void onConnected();

        void onError(int errorType);

        void onReceive(StateInfo info);
    }

    private CommandHub() {
    }

    public static synchronized CommandHub getInstance() {
        if (instance == null) {
            instance = new CommandHub();
        }
        return instance;
    }

    /**
     * The listener is read when a callback is delivered, so one set right after createClient
     * still gets the connect result.
     */
    public void setOnDeviceListener(OnDeviceListener listener) {
        mOnDeviceListener = listener;
    }

    /**
     * Opens the connection in the background. onConnected or onError(ERROR_CONNECT_FAILED)
     * follows. Does nothing while a connection is being opened or is open.
     */
    public synchronized void createClient() {
        if (mConnection != null) {
            Dbug.w(tag, "createClient: client already exists");
            return;
        }
        mConnection = new Connection();
        mConnection.start();
    }

    /**
     * Commands already sent still go out, then the socket is closed. No callback of this
     * connection is delivered afterwards. Calling it again, or with no client, does nothing.
     */
    public synchronized void closeClient() {
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }

    /**
     * Sends cmd with its params. Does nothing unless the connection is open.
     */
    public void sendCommand(String ctpId, String cmdNumber, String... params) {
        send(ctpId, cmdNumber, params);
    }

    /**
     * Asks the device for the state of cmd: the frame carries no params. Does nothing unless the
     * connection is open.
     */
    public void requestStatus(String ctpId, String cmdNumber) {
        send(ctpId, cmdNumber, new String[0]);
    }

    private void send(String ctpId, String cmdNumber, String[] params) {
        Connection connection;
        synchronized (this) {
            connection = mConnection;
        }
        if (connection == null || !connection.send(ctpId, cmdNumber, params)) {
            Dbug.w(tag, "Not connected, drop command " + cmdNumber);
        }
    }

    /**
     * Forgets connection, if it is still the current one, so a new one may be created.
     */
    private synchronized void detach(Connection connection) {
        if (mConnection == connection) {
            mConnection = null;
        }
    }

    private interface Callback {
        void call(OnDeviceListener listener);
    }

    /**
     * One connection: this thread connects and then reads, a single-thread executor writes, in
     * the order the commands were given.
     */
    private class Connection extends Thread {
        private final Object lock = new Object();
        private final ExecutorService mSender = Executors.newSingleThreadExecutor();
        private final Socket mSocket = new Socket();
        /** Set once connected. Guarded by lock. */
        private DataOutputStream mOutput;
        /** Set by closeClient. Guarded by lock. */
        private boolean isClosed = false;
        /** Set when the link failed. Guarded by lock. */
        private boolean isBroken = false;

        Connection() {
            super("CommandHub");
        }

        @Override
        public void run() {
            DataInputStream input;
            try {
                mSocket.connect(new InetSocketAddress(ICommon.AP_MODE_DEVICE_IP, ICommon.AP_MODE_DEVICE_PORT),
                        CONNECT_TIMEOUT);
                input = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
                synchronized (lock) {
                    if (isClosed) {
                        return;
                    }
                    mOutput = new DataOutputStream(new BufferedOutputStream(mSocket.getOutputStream()));
                }
            } catch (IOException e) {
                Dbug.e(tag, "Connect to " + ICommon.AP_MODE_DEVICE_IP + ":" + ICommon.AP_MODE_DEVICE_PORT
                        + " failed: " + e.getMessage());
                fail(ERROR_CONNECT_FAILED);
                return;
            }
            Dbug.i(tag, "Connected to " + ICommon.AP_MODE_DEVICE_IP + ":" + ICommon.AP_MODE_DEVICE_PORT);
            deliver(new Callback() {
                @Override
                public void call(OnDeviceListener listener) {
                    listener.onConnected();
                }
            });

            try {
                while (true) {
                    final StateInfo info = readFrame(input);
                    deliver(new Callback() {
                        @Override
                        public void call(OnDeviceListener listener) {
                            listener.onReceive(info);
                        }
                    });
                }
            } catch (IOException e) {
                Dbug.w(tag, "Connection ended: " + e.getMessage());
                fail(ERROR_CONNECTION_LOST);
            }
        }

        private StateInfo readFrame(DataInputStream input) throws IOException {
            input.readUTF(); // ctp id: replies are told apart by their command number only
            String cmdNumber = input.readUTF();
            int count = input.readUnsignedShort();
            String[] params = new String[count];
            for (int i = 0; i < count; i++) {
                params[i] = input.readUTF();
            }
            StateInfo info = new StateInfo();
            info.setCmdNumber(cmdNumber);
            info.setParam(params);
            return info;
        }

        /**
         * Queues the frame for the sender. False if the connection is not open.
         */
        boolean send(final String ctpId, final String cmdNumber, final String[] params) {
            synchronized (lock) {
                if (isClosed || isBroken || mOutput == null) {
                    return false;
                }
                final DataOutputStream output = mOutput;
                mSender.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            output.writeUTF(ctpId);
                            output.writeUTF(cmdNumber);
                            output.writeShort(params.length);
                            for (String param : params) {
                                output.writeUTF(param);
                            }
                            output.flush();
                        } catch (IOException e) {
                            // Closing makes the reader see the failure and report it.
                            Dbug.e(tag, "Send " + cmdNumber + " failed: " + e.getMessage());
                            closeSocket();
                        }
                    }
                });
                return true;
            }
        }

        /**
         * Lets the queued frames go out, then closes the socket, which also ends a connect in
         * progress and the reader.
         */
        void close() {
            synchronized (lock) {
                if (isClosed) {
                    return;
                }
                isClosed = true;
                if (isBroken) {
                    return;
                }
                mSender.execute(new Runnable() {
                    @Override
                    public void run() {
                        closeSocket();
                    }
                });
                mSender.shutdown();
            }
        }

        private void fail(final int errorType) {
            synchronized (lock) {
                if (isClosed) {
                    return;
                }
                isBroken = true;
                mSender.shutdownNow();
            }
            closeSocket();
            detach(this);
            deliver(new Callback() {
                @Override
                public void call(OnDeviceListener listener) {
                    listener.onError(errorType);
                }
            });
        }

        private void closeSocket() {
            try {
                mSocket.close();
            } catch (IOException e) {
                Dbug.w(tag, "Close socket: " + e.getMessage());
            }
        }

        /**
         * Runs callback on the main thread, unless closeClient came first or no listener is set.
         */
        private void deliver(final Callback callback) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (isClosed) {
                            return;
                        }
                    }
                    OnDeviceListener listener = mOnDeviceListener;
                    if (listener != null) {
                        callback.call(listener);
                    }
                }
            });
        }
    }
}
