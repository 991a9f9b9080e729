/* Stand-in for the dash camera's stream side (part of a device, not rebuilt): see the class comment below. */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Stand-in for the dash camera's stream side. The camera is a device and is not rebuilt: this plain
 * stand-in makes its frames at run time so the app's own player code has something to receive.
 * <ul>
 * <li>TCP 2223, playback and download: after 0043 the chosen recording (and the ones after it) is
 * pushed as packets: type byte, mode byte (0 play / 1 download), epoch ms (long), length (int),
 * payload. Type 3 span header (startMs, stopMs) first, then 2 JPEG frames and 1 PCM audio, and 0
 * at the end. Play mode runs at 30 fps (PLAY_FPS) times the speed, with audio at 1x only; download runs as
 * fast as the socket takes, with audio.</li>
 * <li>TCP 2225, thumbnails: one request per connection (path, fromMs, count, mode); count answers
 * of (ms, length, JPEG); mode 0 frames 100 ms apart from fromMs, mode 1 one per second.</li>
 * <li>UDP to the phone's port 2224 while live is open, 10 times a second: [rtType byte][payload],
 * rtType 2 a JPEG with the clock drawn on it, rtType 1 100 ms of PCM audio.</li>
 * </ul>
 * Frames are 640x360 JPEGs drawn with java.awt (headless) and segment digits, so no font is
 * needed: a recording's frames show its name's digits and the frame's time.
 */
public class Streams {
    public static final int PLAYBACK_PORT = 2223;
    public static final int LIVE_PORT = 2224;
    public static final int THUMBNAIL_PORT = 2225;

    static final int TYPE_END = 0;
    static final int TYPE_AUDIO = 1;
    static final int TYPE_VIDEO = 2;
    static final int TYPE_SPAN = 3;

    static final int WIDTH = 640;
    static final int HEIGHT = 360;
    static final int FRAME_MS = 100;
    /** Playback and download frame rate: the rate the phone's recorder writes its AVI at. */
    static final int PLAY_FPS = 30;
    static final int AUDIO_RATE = 8000;
    /** 100 ms of 8 kHz 16-bit mono. */
    static final int AUDIO_BYTES = AUDIO_RATE * 2 * FRAME_MS / 1000;
    /**
     * Time the camera takes to find the offset before it streams. The phone handles the 0043 reply
     * (which starts its recorder for a download) meanwhile, so no download frame comes before it.
     */
    static final long SEEK_MS = 500;
    static final int MAX_THUMBNAILS = 1000;

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private final SdCard sd;
    private final InetAddress bind;
    private ServerSocket playbackServer;
    private ServerSocket thumbnailServer;
    private volatile boolean running;
    /** The phone's latest playback connection. */
    private volatile Socket playbackClient;
    private volatile int speedLevel;
    /** The playback run in progress; stopPlay marks it stopped. */
    private volatile Run currentRun;
    private volatile Thread liveThread;
    private volatile DatagramSocket liveSocket;

    private static final class Run {
        volatile boolean stopped;
    }

    public Streams(SdCard sd, InetAddress bind) {
        this.sd = sd;
        this.bind = bind;
    }

    /**
     * Binds TCP 2223 (playback) and 2225 (thumbnails) and starts accepting.
     */
    public void start() throws IOException {
        playbackServer = new ServerSocket();
        playbackServer.setReuseAddress(true);
        playbackServer.bind(new InetSocketAddress(bind, PLAYBACK_PORT));
        thumbnailServer = new ServerSocket();
        thumbnailServer.setReuseAddress(true);
        thumbnailServer.bind(new InetSocketAddress(bind, THUMBNAIL_PORT));
        running = true;
        daemon("streams-playback-accept", new Runnable() {
            @Override
            public void run() {
                acceptPlayback();
            }
        });
        daemon("streams-thumbnail-accept", new Runnable() {
            @Override
            public void run() {
                acceptThumbnails();
            }
        });
        log("playback on " + bind.getHostAddress() + ":" + PLAYBACK_PORT + ", thumbnails on " + THUMBNAIL_PORT);
    }

    public void stop() {
        running = false;
        closeLive();
        stopPlay();
        close(playbackServer);
        close(thumbnailServer);
        close(playbackClient);
    }

    /**
     * Starts sending live frames and audio to phone:2224 (UDP), about 10 times a second.
     */
    public synchronized void openLive(final InetAddress phone) {
        if (liveThread != null) {
            return;
        }
        final DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress(bind, 0));
        } catch (IOException e) {
            log("live: no socket: " + e);
            return;
        }
        liveSocket = socket;
        liveThread = daemon("streams-live", new Runnable() {
            @Override
            public void run() {
                sendLive(socket, phone);
            }
        });
        log("live open to " + phone.getHostAddress() + ":" + LIVE_PORT);
    }

    public synchronized void closeLive() {
        Thread thread = liveThread;
        liveThread = null;
        if (liveSocket != null) {
            liveSocket.close();
            liveSocket = null;
        }
        if (thread != null) {
            thread.interrupt();
            log("live closed");
        }
    }

    /**
     * Streams rec from offsetMs to the phone's playback connection: in play mode through the
     * recordings after it to the last one; in download mode spanMs long.
     */
    public synchronized void play(final File rec, final long offsetMs, final boolean download, final long spanMs) {
        stopPlay();
        final Run run = new Run();
        currentRun = run;
        daemon("streams-play", new Runnable() {
            @Override
            public void run() {
                try {
                    push(run, rec, offsetMs, download, spanMs);
                } catch (IOException e) {
                    log("playback ended: " + e.getMessage());
                } catch (InterruptedException e) {
                    log("playback interrupted");
                }
            }
        });
        log((download ? "download " : "play ") + rec.getName() + " from " + offsetMs + " ms"
                + (download ? ", " + spanMs + " ms" : ""));
    }

    /**
     * Ends the current playback run; no end packet is sent.
     */
    public synchronized void stopPlay() {
        Run run = currentRun;
        if (run != null) {
            run.stopped = true;
            currentRun = null;
        }
    }

    /**
     * 0..3 = 1x, 2x, 4x, 8x.
     */
    public void setSpeed(int level) {
        speedLevel = Math.max(0, Math.min(3, level));
    }

    // ---- playback ----

    private void acceptPlayback() {
        while (running) {
            try {
                Socket socket = playbackServer.accept();
                socket.setTcpNoDelay(true);
                Socket old = playbackClient;
                playbackClient = socket;
                close(old);
                log("playback connection from " + socket.getRemoteSocketAddress());
            } catch (IOException e) {
                if (running) {
                    log("playback accept: " + e.getMessage());
                }
            }
        }
    }

    private void push(Run run, File rec, long offsetMs, boolean download, long spanMs)
            throws IOException, InterruptedException {
        Thread.sleep(SEEK_MS);
        Socket client = playbackClient;
        if (run.stopped || client == null || client.isClosed()) {
            log("playback: no phone connection");
            return;
        }
        List<File> recordings = sd.recordings();
        int first = indexOf(recordings, rec);
        if (first < 0) {
            recordings = Collections.singletonList(rec);
            first = 0;
        }
        File last = recordings.get(recordings.size() - 1);
        long startMs = SdCard.startMs(rec) + offsetMs;
        long stopMs = download ? startMs + spanMs : SdCard.startMs(last) + SdCard.durationSec(last) * 1000L;
        int mode = download ? 1 : 0;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream(), 64 * 1024));
        // One writer at a time on the connection: a run that starts while an old one finishes its
        // packet waits for it.
        synchronized (client) {
            ByteArrayOutputStream span = new ByteArrayOutputStream();
            DataOutputStream spanOut = new DataOutputStream(span);
            spanOut.writeLong(startMs);
            spanOut.writeLong(stopMs);
            packet(out, TYPE_SPAN, mode, startMs, span.toByteArray());
        }
        Tone tone = new Tone(download ? 440 : 660);
        long t = startMs;
        long due = System.nanoTime();
        for (int i = first; i < recordings.size() && t < stopMs; i++) {
            File r = recordings.get(i);
            long recStart = SdCard.startMs(r);
            long recEnd = recStart + SdCard.durationSec(r) * 1000L;
            t = Math.max(t, recStart);
            long base = t; // frame n of this recording is at base + n / PLAY_FPS s
            for (long n = 0; t < recEnd && t < stopMs; t = base + ++n * 1000 / PLAY_FPS) {
                if (run.stopped) {
                    return;
                }
                byte[] jpeg = frame(digitsOf(r), t);
                synchronized (client) {
                    if (download || speedLevel == 0) {
                        long samples = AUDIO_RATE * (n + 1) / PLAY_FPS - AUDIO_RATE * n / PLAY_FPS;
                        packet(out, TYPE_AUDIO, mode, t, tone.next((int) samples * 2));
                    }
                    packet(out, TYPE_VIDEO, mode, t, jpeg);
                }
                if (!download) {
                    due += 1000000000L / PLAY_FPS >> speedLevel;
                    long wait = (due - System.nanoTime()) / 1000000L;
                    if (wait > 0) {
                        Thread.sleep(wait);
                    } else if (wait < -1000) {
                        due = System.nanoTime();
                    }
                }
            }
        }
        if (!run.stopped) {
            synchronized (client) {
                packet(out, TYPE_END, mode, Math.min(t, stopMs), new byte[0]);
            }
            log("playback end at " + Math.min(t, stopMs));
        }
    }

    private static int indexOf(List<File> recordings, File rec) {
        File wanted = rec.getAbsoluteFile().toPath().normalize().toFile();
        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).getAbsoluteFile().toPath().normalize().toFile().equals(wanted)) {
                return i;
            }
        }
        return -1;
    }

    private static void packet(DataOutputStream out, int type, int mode, long ms, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeByte(mode);
        out.writeLong(ms);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    // ---- thumbnails ----

    private void acceptThumbnails() {
        while (running) {
            try {
                final Socket socket = thumbnailServer.accept();
                daemon("streams-thumbnail", new Runnable() {
                    @Override
                    public void run() {
                        answerThumbnails(socket);
                    }
                });
            } catch (IOException e) {
                if (running) {
                    log("thumbnail accept: " + e.getMessage());
                }
            }
        }
    }

    private void answerThumbnails(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            String path = in.readUTF();
            long fromMs = in.readLong();
            int count = Math.min(in.readInt(), MAX_THUMBNAILS);
            int mode = in.readInt();
            log("thumbnails " + path + " from " + fromMs + " x" + count + " mode " + mode);
            File requested = sd.resolve(path);
            List<File> recordings = sd.recordings();
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            for (int i = 0; i < count; i++) {
                long ms = fromMs + (long) i * (mode == 1 ? 1000 : FRAME_MS);
                File covering = covering(recordings, ms);
                byte[] jpeg = frame(digitsOf(covering != null ? covering : requested), ms);
                out.writeLong(ms);
                out.writeInt(jpeg.length);
                out.write(jpeg);
            }
            out.flush();
        } catch (IOException e) {
            log("thumbnails: " + e.getMessage());
        } finally {
            close(socket);
        }
    }

    private static File covering(List<File> recordings, long ms) {
        for (File r : recordings) {
            long start = SdCard.startMs(r);
            if (start <= ms && ms < start + SdCard.durationSec(r) * 1000L) {
                return r;
            }
        }
        return null;
    }

    // ---- live ----

    private void sendLive(DatagramSocket socket, InetAddress phone) {
        Tone tone = new Tone(440);
        long due = System.nanoTime();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                long now = System.currentTimeMillis();
                send(socket, phone, TYPE_VIDEO, frame(null, now));
                send(socket, phone, TYPE_AUDIO, tone.next(AUDIO_BYTES));
                due += FRAME_MS * 1000000L;
                long wait = (due - System.nanoTime()) / 1000000L;
                if (wait > 0) {
                    Thread.sleep(wait);
                } else {
                    due = System.nanoTime();
                }
            }
        } catch (IOException e) {
            if (liveSocket == socket) {
                log("live: " + e.getMessage());
            }
        } catch (InterruptedException e) {
            // closed
        } finally {
            socket.close();
        }
    }

    private static void send(DatagramSocket socket, InetAddress phone, int rtType, byte[] payload) throws IOException {
        byte[] datagram = new byte[payload.length + 1];
        datagram[0] = (byte) rtType;
        System.arraycopy(payload, 0, datagram, 1, payload.length);
        socket.send(new DatagramPacket(datagram, datagram.length, phone, LIVE_PORT));
    }

    // ---- frames and audio ----

    private static String digitsOf(File rec) {
        if (rec == null) {
            return null;
        }
        String name = rec.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * A 640x360 JPEG: the time (yyyy-MM-dd, HH:mm:ss.S) and, for a recording, its name's digits,
     * with a bar that moves with the tenths of a second. Live frames (name null) are blue-grey,
     * recordings dark green.
     */
    static byte[] frame(String name, long ms) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(name == null ? new Color(40, 52, 70) : new Color(24, 64, 40));
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.setColor(new Color(230, 180, 40));
            g.fillRect((int) ((ms / FRAME_MS) % 10) * (WIDTH / 10), HEIGHT - 24, WIDTH / 10, 16);
            g.setColor(Color.WHITE);
            Date date = new Date(ms);
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
            String clock = new SimpleDateFormat("HH:mm:ss", Locale.US).format(date) + "." + (ms % 1000) / 100;
            SegmentText.draw(g, day, 40, 30, 30);
            SegmentText.draw(g, clock, 40, 110, 80);
            if (name != null) {
                SegmentText.draw(g, name, 40, 240, 24);
            }
        } finally {
            g.dispose();
        }
        return jpeg(image);
    }

    private static byte[] jpeg(BufferedImage image) {
        try {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0.7f);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            writer.dispose();
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("JPEG encoding failed", e);
        }
    }

    /**
     * A sine tone as 16-bit little-endian mono PCM at 8 kHz, continuous across calls.
     */
    static final class Tone {
        private final double step;
        private double phase;

        Tone(int hz) {
            step = 2 * Math.PI * hz / AUDIO_RATE;
        }

        byte[] next(int bytes) {
            byte[] pcm = new byte[bytes];
            for (int i = 0; i + 1 < bytes; i += 2) {
                int sample = (int) (Math.sin(phase) * 3000);
                phase += step;
                pcm[i] = (byte) sample;
                pcm[i + 1] = (byte) (sample >> 8);
            }
            phase %= 2 * Math.PI;
            return pcm;
        }
    }

    /**
     * Seven-segment digits (and ':', '.', '-') drawn with rectangles.
     */
    static final class SegmentText {
        // Segments a b c d e f g, as bits 0..6.
        private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

        /** Draws text with its top-left at (x, y); h is the digit height. */
        static void draw(Graphics2D g, String text, int x, int y, int h) {
            int w = h / 2;
            int t = Math.max(2, h / 8);
            for (char c : text.toCharArray()) {
                if (c >= '0' && c <= '9') {
                    digit(g, DIGITS[c - '0'], x, y, w, h, t);
                    x += w + t * 2;
                } else if (c == ':') {
                    g.fillRect(x, y + h / 4, t, t);
                    g.fillRect(x, y + 3 * h / 4 - t, t, t);
                    x += t * 3;
                } else if (c == '.') {
                    g.fillRect(x, y + h - t, t, t);
                    x += t * 3;
                } else if (c == '-') {
                    g.fillRect(x, y + h / 2 - t / 2, w, t);
                    x += w + t * 2;
                } else {
                    x += w;
                }
            }
        }

        private static void digit(Graphics2D g, int bits, int x, int y, int w, int h, int t) {
            int half = h / 2;
            if ((bits & 0x01) != 0) g.fillRect(x, y, w, t);                        // a
            if ((bits & 0x02) != 0) g.fillRect(x + w - t, y, t, half);             // b
            if ((bits & 0x04) != 0) g.fillRect(x + w - t, y + half, t, half);      // c
            if ((bits & 0x08) != 0) g.fillRect(x, y + h - t, w, t);                // d
            if ((bits & 0x10) != 0) g.fillRect(x, y + half, t, half);              // e
            if ((bits & 0x20) != 0) g.fillRect(x, y, t, half);                     // f
            if ((bits & 0x40) != 0) g.fillRect(x, y + half - t / 2, w, t);         // g
        }
    }

    // ---- helpers ----

    private static Thread daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void log(String message) {
        System.out.println("[streams] " + message);
    }
}
