/*
 * Plays a device's recorded stream over TCP with two threads per connection. The reader thread
 * connects, splits the byte stream into packets and puts them on a bounded queue. The delivery
 * thread takes them in order, waits out a pause, optionally paces play-mode media by timestamp,
 * and dispatches each one. State shared across threads (connection, playState, released) is
 * guarded by lock, which is also the monitor that pause and resume wait and notify on. A stale
 * Connection is recognised by connection != c, so late work from a replaced or released connection
 * reports nothing. Thumbnails use their own short-lived socket per request, apart from the stream.
 */
package com.jieli.lib.stream.tools;

import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.stream.beans.VideoInfo;
import com.jieli.lib.stream.interfaces.OnBufferingListener;
import com.jieli.lib.stream.interfaces.OnConnectionListener;
import com.jieli.lib.stream.interfaces.OnDownloadListener;
import com.jieli.lib.stream.interfaces.OnPlayStateListener;
import com.jieli.lib.stream.interfaces.OnPlaybackListener;
import com.jieli.lib.stream.util.Dbug;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Player of the device's playback stream (TCP, port 2223). Once connected, the device pushes the
 * stream that a 0043 command asks for, in play mode or in download mode. Each packet is: type
 * (byte), mode (byte, 0 play / 1 download), epoch ms of the frame (long), length (int), payload.
 * Types: 3 span header (startMs, stopMs), 2 JPEG frame, 1 PCM audio, 0 end of stream.
 * Thumbnails come one request per connection from the thumbnail port (2225).
 *
 * Threads: onVideo/onAudio run on the player's delivery thread, as the live AVPlayer's frames run
 * on the native receiver's thread; every other callback (connection, state, buffering, download,
 * onThumbnail, onPlayFile) is posted to the main thread.
 */
public class StreamPlayer {
    private static final String tag = StreamPlayer.class.getSimpleName();

    private static final int TYPE_END = 0;
    private static final int TYPE_AUDIO = 1;
    private static final int TYPE_VIDEO = 2;
    private static final int TYPE_SPAN = 3;
    /**
     * Any mode other than 0 is handled as download mode.
     */
    private static final int MODE_PLAY = 0;

    /** States reported to OnPlayStateListener. */
    private static final int STATE_START = 0;
    private static final int STATE_STOP = 1;
    private static final int STATE_PLAY = 2;
    private static final int STATE_PAUSE = 3;
    private static final int STATE_COMPLETION = 4;

    /** Play states of the stream. */
    private static final int IDLE = 0;
    private static final int PLAYING = 1;
    private static final int PAUSED = 2;

    /**
     * Used when connect is given 0 or less, and always for the thumbnail port.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 5000;
    /**
     * A thumbnail read that stalls this long throws a SocketTimeoutException, an IOException, so
     * the request ends with an empty finished thumbnail.
     */
    private static final int THUMBNAIL_READ_TIMEOUT = 10000;
    /** Kept small so that a paused player soon holds the device back (TCP flow control). */
    private static final int RECEIVE_BUFFER_SIZE = 64 * 1024;
    /**
     * When the queue is full the reader blocks in put, and a full queue also counts as a ready
     * buffer. At most 32 packets of up to MAX_PACKET_SIZE are held per connection.
     */
    private static final int QUEUE_SIZE = 32;
    /**
     * A length above this or below zero is taken as broken framing and rejected before any array
     * is allocated.
     */
    private static final int MAX_PACKET_SIZE = 4 * 1024 * 1024;
    /** Media an open buffer gathers before it plays on. */
    private static final long PREBUFFER_MS = 1000;

    /**
     * release removes everything still pending on this handler, so callbacks posted earlier never
     * run afterwards.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    /** The current connection, connecting or connected; null when none. Guarded by lock. */
    private Connection connection;
    /** IDLE, PLAYING or PAUSED. Guarded by lock. */
    private int playState = IDLE;
    /** Guarded by lock. */
    private boolean released;
    /**
     * Read by the delivery thread for each packet, so a change takes effect from the next packet.
     */
    private volatile boolean bufferOpen;
    /**
     * Written only by the delivery thread, for frames of either mode; it stays 0 until the first
     * frame.
     */
    private volatile long currentPosition;

    /**
     * Volatile because the delivery thread and posted callbacks read them while the app sets them;
     * release nulls all five.
     */
    private volatile OnPlaybackListener playbackListener;
    private volatile OnPlayStateListener playStateListener;
    private volatile OnConnectionListener connectionListener;
    private volatile OnBufferingListener bufferingListener;
    private volatile OnDownloadListener downloadListener;

    /**
     * Immutable once queued, so the reader and delivery threads share it without locking.
     */
    private static final class Packet {
        final int type;
        final int mode;
        final long millisecond;
        final byte[] payload;
        /** Set on the packet that ends a lost connection; null for end of file. */
        final IOException error;

        Packet(int type, int mode, long millisecond, byte[] payload, IOException error) {
            this.type = type;
            this.mode = mode;
            this.millisecond = millisecond;
            this.payload = payload;
            this.error = error;
        }
    }

    /**
     * Negative, so it cannot collide with any type read by readUnsignedByte (0..255). The reader
     * queues it as the last packet of a connection.
     */
    private static final int TYPE_LOST = -1;

    /**
     * One per connect call, owning its socket, queue and both threads; nothing is reused after
     * close.
     */
    private final class Connection {
        final String ip;
        final int port;
        final int timeout;
        /**
         * Created unconnected up front so close, from another thread, can abort a connect still in
         * progress.
         */
        final Socket socket = new Socket();
        final BlockingQueue<Packet> queue = new ArrayBlockingQueue<>(QUEUE_SIZE);
        Thread reader;
        Thread deliverer;
        /**
         * Set before the socket is closed and threads interrupted, so the reader knows its failed
         * read was a deliberate close.
         */
        volatile boolean closed;
        /**
         * Written by the delivery thread but read by drop under lock on another thread, hence
         * volatile.
         */
        volatile boolean buffering;
        /** Used by the delivery thread only. */
        long spanStart;
        long spanStop;
        /**
         * -1 lets the first frame of a span always post progress.
         */
        int lastPercent = -1;
        /**
         * -1 means the pacing clock is unanchored, and the next paced packet anchors it.
         */
        long clockWall = -1;
        long clockMedia;

        Connection(String ip, int port, int timeout) {
            this.ip = ip;
            this.port = port;
            this.timeout = timeout;
        }

        /**
         * Setting closed comes first so the reader, whose read then fails, queues no TYPE_LOST.
         * Closing the socket unblocks a blocked read or connect. The interrupts unblock put, take,
         * sleep and wait. Either thread may still be null if the connection never got that far.
         */
        void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
                Dbug.w(tag, "close: " + e.getMessage());
            }
            if (reader != null) {
                reader.interrupt();
            }
            if (deliverer != null) {
                deliverer.interrupt();
            }
        }
    }

    /**
     * Starts connecting to the playback port; onConnected or onError follows on the main thread.
     * @param timeout connect timeout in ms; 0 or less uses the default (5 s)
     * @return false when the player is released or already connecting or connected
     */
    public boolean connect(int timeout, String ip, int port) {
        // A null ip is refused before any state changes.
        if (ip == null) {
            return false;
        }
        synchronized (lock) {
            if (released || connection != null) {
                Dbug.w(tag, "connect refused: released=" + released + ", connection=" + connection);
                return false;
            }
            final Connection c = new Connection(ip, port, timeout > 0 ? timeout : DEFAULT_CONNECT_TIMEOUT);
            // Stored before the thread starts, so a second connect is refused and disconnect can
            // cancel one still connecting.
            connection = c;
            c.reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read(c);
                }
            }, "StreamPlayer-read");
            c.reader.start();
        }
        return true;
    }

    /**
     * Closes the connection. A playing or paused stream reports stop (1), then onDisconnected.
     */
    public void disconnect() {
        Connection c;
        synchronized (lock) {
            // The socket close and interrupts run after leaving the lock. drop has already marked
            // the connection closed and woken a paused deliverer.
            c = connection;
            if (c == null) {
                return;
            }
            drop(c);
            // onDisconnected is posted even when the socket never finished connecting.
            postConnection(false);
        }
        c.close();
    }

    /**
     * Disconnects without callbacks and refuses any later connect.
     */
    public void release() {
        Connection c;
        synchronized (lock) {
            released = true;
            c = connection;
            connection = null;
            if (c != null) {
                // closed is set directly rather than through drop, so no stop or buffering
                // callbacks are posted.
                c.closed = true;
            }
            playState = IDLE;
            // Wakes a delivery thread blocked in waitWhilePaused; playState is no longer PAUSED,
            // so it leaves the wait.
            lock.notifyAll();
        }
        playbackListener = null;
        playStateListener = null;
        connectionListener = null;
        bufferingListener = null;
        downloadListener = null;
        // A null token removes every pending runnable; anything posted later reads the listeners
        // when it runs and finds them null.
        mainHandler.removeCallbacksAndMessages(null);
        if (c != null) {
            c.close();
        }
    }

    /**
     * Resumes a paused stream (state 2); otherwise reports onPlayFail.
     */
    public void play() {
        synchronized (lock) {
            // Only PAUSED resumes; a stream reaches PLAYING from IDLE only through a play-mode
            // span header in handle.
            if (playState == PAUSED) {
                playState = PLAYING;
                // Wakes the delivery thread waiting in waitWhilePaused.
                lock.notifyAll();
                postState(STATE_PLAY);
                return;
            }
        }
        // Posted outside the lock; IDLE or already PLAYING both count as nothing paused.
        postPlayFail("Nothing paused to play");
    }

    /**
     * Holds a playing stream (state 3). Frames stop being read, so the device is held back too.
     */
    public void pause() {
        synchronized (lock) {
            // Only the play state changes here. The deliverer then blocks before its next
            // play-mode media packet, the reader fills the queue and blocks, and the small receive
            // buffer then fills. Span, end and download packets are still handled while paused.
            if (playState == PLAYING) {
                playState = PAUSED;
                postState(STATE_PAUSE);
            }
        }
    }

    public boolean isPlaying() {
        synchronized (lock) {
            return playState == PLAYING;
        }
    }

    public boolean isPaused() {
        synchronized (lock) {
            return playState == PAUSED;
        }
    }

    /**
     * Epoch ms of the last video frame delivered.
     */
    public long getCurrentPosition() {
        return currentPosition;
    }

    /**
     * true: play-mode frames are gathered (PREBUFFER_MS) and handed on at the pace of their
     * timestamps, reporting onBuffering while the buffer refills; false: they are handed on as
     * they arrive.
     */
    public void openBuffer(boolean open) {
        bufferOpen = open;
    }

    /**
     * Asks the thumbnail port for count thumbnails of videoInfo from its start time plus its time
     * offset (mode 0: from that time; mode 1: one per second). Each arrives through onThumbnail on
     * the main thread, the last with isFinished; a failed request ends with an empty one.
     */
    public void tryToGetVideoThumbnail(final String ip, final int port, final VideoInfo videoInfo,
                                       final int count, final int mode) {
        if (videoInfo == null || videoInfo.getStartTime() == null || count <= 0) {
            Dbug.e(tag, "tryToGetVideoThumbnail: nothing to ask for");
            postThumbnail(new byte[0], 0, true);
            return;
        }
        // writeUTF throws NullPointerException on null, so a missing path is sent as an empty
        // string.
        final String path = videoInfo.getFilePath() == null ? "" : videoInfo.getFilePath();
        // With a start time of 1,000,000 ms and an offset of 5000, thumbnails are asked for from
        // 1,005,000 ms.
        final long fromMs = videoInfo.getStartTime().getTimeInMillis() + videoInfo.getTimeOffset();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int received = 0;
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(ip, port), DEFAULT_CONNECT_TIMEOUT);
                    socket.setSoTimeout(THUMBNAIL_READ_TIMEOUT);
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    // Request layout: writeUTF's 2-byte length and modified UTF-8 path, then the
                    // 8-byte start time, the 4-byte count and the 4-byte mode.
                    out.writeUTF(path);
                    out.writeLong(fromMs);
                    out.writeInt(count);
                    out.writeInt(mode);
                    out.flush();
                    DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                    // Each reply is an 8-byte time, a 4-byte length and that many JPEG bytes;
                    // reading stops after count replies.
                    while (received < count) {
                        long millisecond = in.readLong();
                        int length = in.readInt();
                        if (length < 0 || length > MAX_PACKET_SIZE) {
                            throw new IOException("Bad thumbnail length " + length);
                        }
                        byte[] jpeg = new byte[length];
                        in.readFully(jpeg);
                        received++;
                        // With count 3 the flags go false, false, true. Nothing in the try follows
                        // the last post, so each request ends with exactly one isFinished.
                        postThumbnail(jpeg, millisecond, received == count);
                    }
                } catch (IOException e) {
                    Dbug.e(tag, "thumbnail " + path + " failed after " + received + ": " + e.getMessage());
                    // Sent even after some thumbnails have arrived, stamped with the requested
                    // start time.
                    postThumbnail(new byte[0], fromMs, true);
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Dbug.w(tag, "close thumbnail socket: " + e.getMessage());
                    }
                }
            }
        }, "StreamPlayer-thumbnail").start();
    }

    /**
     * Listeners can be changed at any time; each callback uses whichever is set when it runs.
     */
    public void setOnPlaybackListener(OnPlaybackListener listener) {
        playbackListener = listener;
    }

    public void setOnPlayStateListener(OnPlayStateListener listener) {
        playStateListener = listener;
    }

    public void setOnConnectionListener(OnConnectionListener listener) {
        connectionListener = listener;
    }

    public void setOnBufferListener(OnBufferingListener listener) {
        bufferingListener = listener;
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        downloadListener = listener;
    }

    // ---- reader thread: connects, then queues packets ----

    private void read(final Connection c) {
        try {
            // Set before connect so the small size applies from the start of the connection.
            c.socket.setReceiveBufferSize(RECEIVE_BUFFER_SIZE);
            c.socket.connect(new InetSocketAddress(c.ip, c.port), c.timeout);
        } catch (IOException e) {
            Dbug.e(tag, "connect " + c.ip + ":" + c.port + " failed: " + e.getMessage());
            synchronized (lock) {
                // Only the current connection reports failure; one already dropped by disconnect
                // or release fails silently.
                if (connection == c) {
                    connection = null;
                    postConnectionError();
                }
            }
            // Also marks it closed; no delivery thread exists yet.
            c.close();
            return;
        }
        synchronized (lock) {
            // disconnect or release may have dropped this connection while its connect was
            // finishing.
            if (connection != c) {
                c.close();
                return;
            }
            // Posted under lock, so onConnected is queued before any onDisconnected a later
            // disconnect posts.
            postConnection(true);
            c.deliverer = new Thread(new Runnable() {
                @Override
                public void run() {
                    deliver(c);
                }
            }, "StreamPlayer-deliver");
            c.deliverer.start();
        }
        Packet last;
        try {
            // Every header is 14 bytes, big-endian: type 1, mode 1, time 8, length 4.
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()));
            while (true) {
                int type = in.readUnsignedByte();
                int mode = in.readUnsignedByte();
                long millisecond = in.readLong();
                int length = in.readInt();
                if (length < 0 || length > MAX_PACKET_SIZE) {
                    throw new IOException("Bad packet length " + length);
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                // Blocks while the queue is full, which is how a slow or paused deliverer holds
                // back the socket.
                c.queue.put(new Packet(type, mode, millisecond, payload, null));
            }
        } catch (EOFException e) {
            // A clean close by the device, or a truncated packet (readFully throws EOFException
            // too), is reported as a disconnect rather than an error.
            last = new Packet(TYPE_LOST, 0, 0, null, null);
        } catch (IOException e) {
            // This includes the SocketException from close(); closed is then already true and
            // nothing is queued below.
            last = new Packet(TYPE_LOST, 0, 0, null, e);
        } catch (InterruptedException e) {
            // Only close() interrupts this thread, and it has already stopped the deliverer.
            return;
        }
        if (!c.closed) {
            try {
                // May block until the deliverer makes room, so TYPE_LOST always arrives after
                // every earlier packet.
                c.queue.put(last);
            } catch (InterruptedException e) {
                Dbug.w(tag, "reader interrupted");
            }
        }
    }

    // ---- delivery thread: hands packets on ----

    private void deliver(Connection c) {
        try {
            while (!c.closed) {
                Packet p = take(c);
                // The last packet of the connection; lost reports it and the thread ends.
                if (p.type == TYPE_LOST) {
                    lost(c, p.error);
                    return;
                }
                // Only play-mode media waits for a pause and is paced; headers and download
                // packets pass at once.
                if (isPlayMedia(p)) {
                    waitWhilePaused(c);
                    if (bufferOpen) {
                        pace(c, p);
                    }
                }
                // A disconnect or release during the waits above must not hand this packet on.
                if (c.closed) {
                    return;
                }
                handle(c, p);
            }
        } catch (InterruptedException e) {
            Dbug.i(tag, "delivery stopped");
        }
    }

    private static boolean isPlayMedia(Packet p) {
        return p.mode == MODE_PLAY && (p.type == TYPE_VIDEO || p.type == TYPE_AUDIO);
    }

    private Packet take(Connection c) throws InterruptedException {
        // poll first so an empty queue is noticed: with the buffer open and playing, buffering
        // starts before blocking in take.
        Packet p = c.queue.poll();
        if (p == null) {
            if (bufferOpen && isPlaying()) {
                setBuffering(c, true);
            }
            p = c.queue.take();
        }
        if (c.buffering) {
            // Polls every 20 ms because the reader adds packets without notifying; the loop also
            // ends when the buffer is turned off or the connection closes.
            while (bufferOpen && !c.closed && !isBufferReady(c, p)) {
                Thread.sleep(20);
            }
            setBuffering(c, false);
            // Time spent buffering would otherwise make the next packets look overdue and pass
            // back to back.
            c.clockWall = -1;
        }
        return p;
    }

    /** Enough gathered: PREBUFFER_MS of media, a full queue, or the stream ends in it. */
    private static boolean isBufferReady(Connection c, Packet head) {
        // A full queue means the reader cannot add more, so waiting longer could never finish.
        if (!isPlayMedia(head) || c.queue.remainingCapacity() == 0) {
            return true;
        }
        // The queue's iterator is weakly consistent, so it may be walked while the reader adds.
        // With the head at 10,000 ms and queued packets at 10,040 to 10,960, it is not ready; one
        // at 11,000 or later makes it ready.
        for (Packet p : c.queue) {
            if (!isPlayMedia(p) || p.millisecond - head.millisecond >= PREBUFFER_MS) {
                return true;
            }
        }
        return false;
    }

    private void setBuffering(Connection c, boolean buffering) {
        // Posts only on a change, so repeated calls never repeat onBuffering.
        if (c.buffering != buffering) {
            c.buffering = buffering;
            postBuffering(buffering);
        }
    }

    private void waitWhilePaused(Connection c) throws InterruptedException {
        synchronized (lock) {
            if (playState != PAUSED) {
                return;
            }
            // A loop, since wait can wake spuriously. drop and release set IDLE and notify, so a
            // dropped connection leaves too.
            while (playState == PAUSED && !c.closed) {
                lock.wait();
            }
        }
        // Reached only after actually pausing, so the paused time is not caught up at full speed.
        c.clockWall = -1;
    }

    /** Waits until the packet's time is due on a clock anchored at the first paced packet. */
    private static void pace(Connection c, Packet p) throws InterruptedException {
        // nanoTime is monotonic, so changes to the wall clock do not upset the pacing.
        long now = System.nanoTime() / 1000000;
        // With an anchor of media 10,000 and wall 500, a packet at 10,400 seen at wall 700 waits
        // 400 - 200 = 200 ms.
        long wait = (p.millisecond - c.clockMedia) - (now - c.clockWall);
        // A jump in the timestamps (a gap between recordings, a new stream) re-anchors the clock.
        if (c.clockWall < 0 || p.millisecond < c.clockMedia || wait > 1000) {
            c.clockWall = now;
            c.clockMedia = p.millisecond;
            return;
        }
        // A late packet (wait 0 or less) goes out at once; nothing is dropped.
        if (wait > 0) {
            Thread.sleep(wait);
        }
    }

    private void handle(Connection c, Packet p) {
        boolean isPlayMode = p.mode == MODE_PLAY;
        OnPlaybackListener listener = playbackListener;
        switch (p.type) {
            case TYPE_SPAN:
                try {
                    // Two 8-byte longs; a shorter payload throws EOFException and the header is
                    // ignored.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.payload));
                    c.spanStart = in.readLong();
                    c.spanStop = in.readLong();
                } catch (IOException e) {
                    Dbug.e(tag, "Bad span header: " + e.getMessage());
                    return;
                }
                // Progress and pacing restart with each span.
                c.lastPercent = -1;
                c.clockWall = -1;
                if (isPlayMode) {
                    synchronized (lock) {
                        // A stale connection's span changes no state.
                        if (connection != c) {
                            return;
                        }
                        playState = PLAYING;
                        postState(STATE_START);
                    }
                    // Runs outside the lock; a start time that no recording's [start, end) covers
                    // posts no onPlayFile.
                    VideoInfo videoInfo = VideoManager.getInstance().findCovering(c.spanStart);
                    if (videoInfo != null) {
                        postPlayFile(videoInfo.getFilePath());
                    }
                }
                break;
            case TYPE_VIDEO:
                // Set before the listener runs, so getCurrentPosition inside onVideo already
                // returns this frame.
                currentPosition = p.millisecond;
                if (listener != null) {
                    // Runs on the delivery thread, so a slow listener slows delivery and, through
                    // the full queue, the device.
                    listener.onVideo(p.payload, isPlayMode);
                }
                if (!isPlayMode) {
                    // Download progress comes from video frames only.
                    progress(c, p.millisecond);
                }
                break;
            case TYPE_AUDIO:
                if (listener != null) {
                    listener.onAudio(p.payload, isPlayMode);
                }
                break;
            case TYPE_END:
                if (isPlayMode) {
                    synchronized (lock) {
                        if (connection != c) {
                            return;
                        }
                        // The connection stays open; play returns to IDLE, so a later pause or
                        // play does nothing until a new span arrives.
                        playState = IDLE;
                        postState(STATE_COMPLETION);
                    }
                } else {
                    // Posts 1f even if the last frame already showed 100%, so progress always ends
                    // full.
                    postProgress(1f);
                    postDownloadCompletion();
                }
                break;
            default:
                // The payload was already read, so framing stays in step and the stream goes on.
                Dbug.w(tag, "Unknown packet type=" + p.type);
                break;
        }
    }

    private void progress(Connection c, long millisecond) {
        long span = c.spanStop - c.spanStart;
        // No span header yet leaves both bounds 0, and nothing is posted.
        if (span <= 0) {
            return;
        }
        // Clamped to 0..1. For a span of 1,000 to 61,000, a frame at 31,000 gives 0.5, or 50%, and
        // is posted only when that whole percent changes.
        float progress = Math.max(0f, Math.min(1f, (millisecond - c.spanStart) / (float) span));
        int percent = (int) (progress * 100);
        if (percent != c.lastPercent) {
            c.lastPercent = percent;
            postProgress(progress);
        }
    }

    /** Forgets the connection (lock held): a playing or paused stream reports stop, buffering ends. */
    private void drop(Connection c) {
        // Called with lock held from disconnect and lost.
        connection = null;
        c.closed = true;
        if (playState != IDLE) {
            playState = IDLE;
            postState(STATE_STOP);
        }
        // Wakes a deliverer paused in waitWhilePaused; it sees closed and exits.
        lock.notifyAll();
        // A buffering indicator shown to the listener is ended along with the connection.
        if (c.buffering) {
            postBuffering(false);
        }
    }

    /** The connection broke (error) or the device closed it (error null). */
    private void lost(Connection c, IOException error) {
        synchronized (lock) {
            // A connection already dropped by disconnect or release has already been reported.
            if (connection != c) {
                return;
            }
            drop(c);
            if (error == null) {
                Dbug.w(tag, "The device closed the playback connection");
                // Posted after drop's stop state, so listeners see stop before onDisconnected or
                // onError.
                postConnection(false);
            } else {
                Dbug.e(tag, "Playback connection broke: " + error.getMessage());
                postConnectionError();
            }
        }
        // Outside the lock, as in disconnect; closed is already set, so neither thread reports
        // again.
        c.close();
    }

    // ---- callbacks posted to the main thread; each reads its listener when it runs ----

    private void postConnection(final boolean connected) {
        // Each post captures its value now but reads the listener when it runs on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnConnectionListener listener = connectionListener;
                if (listener != null) {
                    if (connected) {
                        listener.onConnected();
                    } else {
                        listener.onDisconnected();
                    }
                }
            }
        });
    }

    private void postConnectionError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnConnectionListener listener = connectionListener;
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    private void postState(final int state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnPlayStateListener listener = playStateListener;
                if (listener != null) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    /**
     * Used only by play; the message is fixed there.
     */
    private void postPlayFail(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnPlayStateListener listener = playStateListener;
                if (listener != null) {
                    listener.onPlayFail(message);
                }
            }
        });
    }

    private void postBuffering(final boolean buffering) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnBufferingListener listener = bufferingListener;
                if (listener != null) {
                    listener.onBuffering(buffering);
                }
            }
        });
    }

    private void postProgress(final float progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnDownloadListener listener = downloadListener;
                if (listener != null) {
                    listener.onProgress(progress);
                }
            }
        });
    }

    private void postDownloadCompletion() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnDownloadListener listener = downloadListener;
                if (listener != null) {
                    listener.onCompletion();
                }
            }
        });
    }

    /**
     * Posted from the thumbnail thread; each request's thumbnails keep the order they were read
     * in, since one handler runs them.
     */
    private void postThumbnail(final byte[] thumbnail, final long millisecond, final boolean isFinished) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnPlaybackListener listener = playbackListener;
                if (listener != null) {
                    listener.onThumbnail(thumbnail, millisecond, isFinished);
                }
            }
        });
    }

    /**
     * The path is the one stored on the recording that findCovering matched.
     */
    private void postPlayFile(final String path) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnPlaybackListener listener = playbackListener;
                if (listener != null) {
                    listener.onPlayFile(path);
                }
            }
        });
    }
}
