/*
 * configureAudio, configureVideo and setFilePath must come before startRecording: each Recording
 * copies the format when it is built, and later calls only affect the next recording.
 * startRecording publishes the new Recording in the volatile recording field and starts its
 * thread. addData and stopRecording reach that thread only through the Recording's queue, with END
 * as the last item it takes. The writer takes chunks in order, rolls over to a new AviFile near
 * the size limit and stops when free room runs low. AviFile writes placeholder header fields and
 * remembers their offsets, so close can patch them after idx1 is appended.
 */
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.util.Dbug;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Records JPEG frames and PCM audio into an AVI file (RIFF AVI 1.0: an MJPG video stream, a PCM
 * audio stream, an idx1 index; the header sizes are patched when the file is closed). addData only
 * queues a copy; a writing thread per recording writes the file, and the OnRecordListener
 * callbacks run on that thread.
 */
public class AVIStreamer {
    private static final String tag = AVIStreamer.class.getSimpleName();

    /**
     * Type codes accepted by addData; any other type is dropped.
     */
    private static final int TYPE_AUDIO = 1;
    private static final int TYPE_VIDEO = 2;

    private static final int ERROR_CREATE = -1;
    private static final int ERROR_WRITE = -2;
    private static final int ERROR_NO_SPACE = -4;

    /** Recording stops when the phone has less free room than this. */
    private static final long MIN_FREE_SPACE = 10L * 1024 * 1024;
    /** Free room is checked again after this many chunks. */
    private static final int SPACE_CHECK_CHUNKS = 25;
    /** An AVI 1.0 file stays under 1 GiB; past it the recording goes on in a new file. */
    private static final long MAX_FILE_SIZE = 1L << 30;

    /**
     * Every index entry carries AVIIF_KEYFRAME, audio included. Each MJPG frame is a whole JPEG
     * that decodes on its own, so any video entry can be a seek point.
     */
    private static final int AVIF_HASINDEX = 0x10;
    private static final int AVIF_ISINTERLEAVED = 0x100;
    private static final int AVIIF_KEYFRAME = 0x10;

    private int audioSampleRate;
    private int audioBitsPerSample;
    private int audioChannels;
    /**
     * Used when configureVideo is never called. Width and height still stay 0 then, so
     * startRecording refuses.
     */
    private int videoFrameRate = 30;
    private int videoWidth;
    private int videoHeight;
    private String filePath;
    /**
     * Volatile because the writing thread reads it in open, complete and notifyError, while any
     * thread may set it.
     */
    private volatile OnRecordListener onRecordListener;
    /**
     * Volatile because addData and isRecording read it without the lock. Each write to it happens
     * under the streamer's lock.
     */
    private volatile Recording recording;
    private boolean released;

    /**
     * If any of the three is 0 or less, the next recording has video only (hasAudio false). For
     * example, 8000 Hz, 16 bits and 1 channel give a 2-byte block and 16000 bytes per second.
     */
    public void configureAudio(int sampleRate, int bitsPerSample, int channels) {
        audioSampleRate = sampleRate;
        audioBitsPerSample = bitsPerSample;
        audioChannels = channels;
    }

    /**
     * frameRate must be above 0 because it is a divisor. At 30 fps the header gets 1000000 / 30 =
     * 33333 microseconds per frame.
     */
    public void configureVideo(int frameRate, int width, int height) {
        videoFrameRate = frameRate;
        videoWidth = width;
        videoHeight = height;
    }

    /**
     * The folder the AVI files are written into.
     */
    public void setFilePath(String dir) {
        filePath = dir;
    }

    public void setOnRecordListener(OnRecordListener listener) {
        onRecordListener = listener;
    }

    /**
     * Starts writing a new file, named REC_yyyyMMddHHmmssSSS.avi, in the folder given by
     * setFilePath; onStart reports its path. Refused with onError(-4) when the phone has no room.
     */
    public synchronized void startRecording() {
        // A second start while one is running is only logged, not reported to the listener. A
        // released streamer never starts again.
        if (recording != null || released) {
            Dbug.w(tag, "startRecording refused: recording=" + (recording != null) + ", released=" + released);
            return;
        }
        if (filePath == null || videoFrameRate <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            notifyError(ERROR_CREATE, "No folder or video format set");
            return;
        }
        File dir = new File(filePath);
        // A folder that already exists passes at once; otherwise mkdirs also creates missing
        // parents. If the path names an existing file, both calls fail.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            notifyError(ERROR_CREATE, "Cannot create " + dir);
            return;
        }
        // This is the same 10 MiB floor the writer checks during recording.
        if (dir.getUsableSpace() < MIN_FREE_SPACE) {
            notifyError(ERROR_NO_SPACE, "No room on the phone: " + dir.getUsableSpace() + " bytes free");
            return;
        }
        // The Recording and its queue exist before the field is published. Chunks queued before
        // the thread opens the file wait in the queue.
        final Recording r = new Recording(dir);
        recording = r;
        new Thread(new Runnable() {
            @Override
            public void run() {
                r.run();
            }
        }, "AVIStreamer-write").start();
    }

    /**
     * Closes the file once the data already queued is written; onCompletion follows.
     */
    public synchronized void stopRecording() {
        Recording r = recording;
        if (r == null) {
            return;
        }
        // Clearing the field first makes addData drop new data and isRecording turn false at once.
        // Chunks queued ahead of END are still written.
        recording = null;
        r.queue.add(END);
    }

    public boolean isRecording() {
        return recording != null;
    }

    /**
     * Queues data while recording. type 1: PCM audio (dropped when audio is not configured), 2: a
     * JPEG frame.
     */
    public void addData(int type, byte[] data, int length) {
        // The volatile field is read once, so the checks and the add use the same recording even
        // if stopRecording clears it meanwhile.
        Recording r = recording;
        // length must lie within data; any bytes past it are ignored.
        if (r == null || data == null || length <= 0 || length > data.length) {
            return;
        }
        if (type != TYPE_VIDEO && !(type == TYPE_AUDIO && r.hasAudio)) {
            return;
        }
        // The writer reads the bytes later on its own thread, so copying lets the caller reuse
        // data once addData returns.
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        r.queue.add(new Chunk(type, copy));
    }

    /**
     * Stops any recording; the streamer takes no new one.
     */
    public synchronized void release() {
        // Called under the same lock, so a file being written still finishes and onCompletion
        // follows.
        stopRecording();
        released = true;
    }

    /**
     * Runs on the caller's thread for startRecording's refusals, and on the writing thread
     * otherwise.
     */
    private void notifyError(int code, String message) {
        Dbug.e(tag, "onError " + code + ": " + message);
        OnRecordListener listener = onRecordListener;
        if (listener != null) {
            listener.onError(code, message);
        }
    }

    /** Queued by stopRecording: the writer closes the file when it reaches it. */
    private static final Chunk END = new Chunk(0, new byte[0]);

    private static final class Chunk {
        final int type;
        final byte[] data;

        Chunk(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * One recording: its queue, the format it started with, and its writing thread's files.
     */
    private final class Recording {
        /**
         * Unbounded, so add never blocks the producer.
         */
        final BlockingQueue<Chunk> queue = new LinkedBlockingQueue<>();
        final File dir;
        /**
         * These are copied while startRecording holds the lock, so configure calls during a
         * recording do not change its files.
         */
        final int frameRate = videoFrameRate;
        final int width = videoWidth;
        final int height = videoHeight;
        final boolean hasAudio = audioSampleRate > 0 && audioBitsPerSample > 0 && audioChannels > 0;
        final int sampleRate = audioSampleRate;
        final int bitsPerSample = audioBitsPerSample;
        final int channels = audioChannels;
        /**
         * After a rollover, later files get a _1, _2 suffix, so their names differ even within the
         * same millisecond.
         */
        int fileCount;

        Recording(File dir) {
            this.dir = dir;
        }

        void run() {
            AviFile file = null;
            try {
                // If this throws, file is still null, so the catch reports ERROR_CREATE and sends
                // no onCompletion.
                file = open();
                int chunks = 0;
                while (true) {
                    Chunk chunk = queue.take();
                    if (chunk == END) {
                        break;
                    }
                    // Free room is checked on chunks 25, 50, 75 and so on, not on every frame.
                    // When it is short, the file is still closed and indexed, then onError and a
                    // failed onCompletion follow, and the chunks still queued are not written.
                    if (++chunks % SPACE_CHECK_CHUNKS == 0 && dir.getUsableSpace() < MIN_FREE_SPACE) {
                        file.close();
                        notifyError(ERROR_NO_SPACE, "No room left on the phone");
                        complete(file, false, false);
                        file = null;
                        break;
                    }
                    // Projects the size after this chunk: the file so far, the chunk and its
                    // 8-byte header, the index written at close, and this chunk's 16-byte entry.
                    // Example: a 1,073,700,000-byte file, a 40,000-byte index and a 50,000-byte
                    // chunk give 1,073,790,024, which is above 1,073,741,824, so the file rolls
                    // over and the chunk goes into the new one.
                    if (file.size() + chunk.data.length + 8 + file.indexSize() + 16 > MAX_FILE_SIZE) {
                        file.close();
                        complete(file, true, true);
                        // Cleared before open, so if open throws, the catch reports ERROR_CREATE
                        // and does not close the finished file a second time.
                        file = null;
                        file = open();
                    }
                    file.write(chunk);
                }
                // file is null here only after the no-room break.
                if (file != null) {
                    file.close();
                    complete(file, true, false);
                }
            } catch (IOException e) {
                notifyError(file == null ? ERROR_CREATE : ERROR_WRITE, e.getMessage());
                if (file != null) {
                    file.closeQuietly();
                    complete(file, false, false);
                }
            } catch (InterruptedException e) {
                Dbug.w(tag, "writer interrupted");
                if (file != null) {
                    file.closeQuietly();
                    complete(file, false, false);
                }
            } finally {
                // The identity check keeps a writer that ends late from clearing a newer recording
                // started after stopRecording. When the writer stops on its own (no room, an
                // error), this also lets isRecording turn false and allows a new start.
                synchronized (AVIStreamer.this) {
                    if (recording == this) {
                        recording = null;
                    }
                }
            }
        }

        AviFile open() throws IOException {
            // The stamp includes milliseconds, and Locale.US keeps its digits ASCII.
            String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
            File f = new File(dir, "REC_" + stamp + (fileCount == 0 ? "" : "_" + fileCount) + ".avi");
            fileCount++;
            // The header is written before onStart is reported. If the file cannot be created,
            // onStart is never sent.
            AviFile file = new AviFile(f, this);
            Dbug.i(tag, "onStart " + f.getPath());
            OnRecordListener listener = onRecordListener;
            if (listener != null) {
                listener.onStart(f.getPath());
            }
            return file;
        }

        void complete(AviFile file, boolean isSuccess, boolean isContinue) {
            Dbug.i(tag, "onCompletion " + file.path + ", success=" + isSuccess + ", continue=" + isContinue);
            OnRecordListener listener = onRecordListener;
            if (listener != null) {
                listener.onCompletion(file.path, isSuccess, isContinue);
            }
        }
    }

    /**
     * One AVI file being written: header first, chunks in the movi list, then idx1 and the
     * patched sizes.
     */
    private static final class AviFile {
        final String path;
        final RandomAccessFile raf;
        /**
         * The owning Recording, read here for frame rate, size and audio format.
         */
        final Recording format;
        /** File offsets of the header fields patched at close. */
        int riffSizeAt;
        /**
         * These offsets all fall inside the first header buffer, so an int holds them.
         */
        int avihMaxBytesPerSecAt;
        int avihTotalFramesAt;
        int avihBufferSizeAt;
        int videoLengthAt;
        int videoBufferSizeAt;
        int audioLengthAt;
        int audioBufferSizeAt;
        int moviSizeAt;
        /**
         * Offset of the movi fourcc. idx1 entries and the movi size are counted from here, so a
         * chunk right after the fourcc has offset 4.
         */
        long moviStart;
        /**
         * Each entry takes 16 bytes, so 16 KiB holds 1024 entries before the first doubling.
         */
        ByteBuffer index = ByteBuffer.allocate(16 * 1024).order(ByteOrder.LITTLE_ENDIAN);
        int videoFrames;
        long audioBytes;
        int maxVideoChunk;
        int maxAudioChunk;

        AviFile(File file, Recording format) throws IOException {
            this.path = file.getPath();
            this.format = format;
            this.raf = new RandomAccessFile(file, "rw");
            // Truncates any existing file of the same name.
            raf.setLength(0);
            writeHeader();
        }

        long size() throws IOException {
            return raf.length();
        }

        int indexSize() {
            return index.position();
        }

        private void writeHeader() throws IOException {
            int streams = format.hasAudio ? 2 : 1;
            // A video strl is the fourcc, strh (8+56) and strf (8+40): 116 bytes. The audio one is
            // 4+64+26 = 94. hdrl then holds 192 bytes, or 294 with audio. The buffer adds 12 for
            // RIFF, 8 for the hdrl LIST head and 12 for the movi LIST head: 326 bytes with audio.
            int strlVideo = 4 + (8 + 56) + (8 + 40);
            int strlAudio = format.hasAudio ? 4 + (8 + 56) + (8 + 18) : 0;
            int hdrl = 4 + (8 + 56) + (8 + strlVideo) + (format.hasAudio ? 8 + strlAudio : 0);
            ByteBuffer b = ByteBuffer.allocate(12 + 8 + hdrl + 12).order(ByteOrder.LITTLE_ENDIAN);

            b.put(fourcc("RIFF"));
            riffSizeAt = b.position();
            b.putInt(0);
            b.put(fourcc("AVI "));

            b.put(fourcc("LIST")).putInt(hdrl).put(fourcc("hdrl"));
            b.put(fourcc("avih")).putInt(56);
            b.putInt(1000000 / format.frameRate);      // dwMicroSecPerFrame
            avihMaxBytesPerSecAt = b.position();
            b.putInt(0);                               // dwMaxBytesPerSec
            b.putInt(0);                               // dwPaddingGranularity
            b.putInt(AVIF_HASINDEX | AVIF_ISINTERLEAVED);
            avihTotalFramesAt = b.position();
            b.putInt(0);                               // dwTotalFrames
            b.putInt(0);                               // dwInitialFrames
            b.putInt(streams);
            avihBufferSizeAt = b.position();
            b.putInt(0);                               // dwSuggestedBufferSize
            b.putInt(format.width).putInt(format.height);
            b.putInt(0).putInt(0).putInt(0).putInt(0); // dwReserved

            b.put(fourcc("LIST")).putInt(strlVideo).put(fourcc("strl"));
            b.put(fourcc("strh")).putInt(56);
            b.put(fourcc("vids")).put(fourcc("MJPG"));
            b.putInt(0);                               // dwFlags
            b.putShort((short) 0).putShort((short) 0); // wPriority, wLanguage
            b.putInt(0);                               // dwInitialFrames
            // dwScale 1 and dwRate frameRate give frameRate frames per second.
            b.putInt(1).putInt(format.frameRate);      // dwScale, dwRate
            b.putInt(0);                               // dwStart
            videoLengthAt = b.position();
            b.putInt(0);                               // dwLength (frames)
            videoBufferSizeAt = b.position();
            b.putInt(0);                               // dwSuggestedBufferSize
            b.putInt(-1);                              // dwQuality
            b.putInt(0);                               // dwSampleSize
            // rcFrame: left and top 0, right and bottom the frame size.
            b.putShort((short) 0).putShort((short) 0)
                    .putShort((short) format.width).putShort((short) format.height);
            b.put(fourcc("strf")).putInt(40);          // BITMAPINFOHEADER
            b.putInt(40).putInt(format.width).putInt(format.height);
            b.putShort((short) 1).putShort((short) 24);
            b.put(fourcc("MJPG"));
            // biSizeImage is an uncompressed 24-bit size: 640x480 gives 921600.
            b.putInt(format.width * format.height * 3);
            b.putInt(0).putInt(0).putInt(0).putInt(0);

            if (format.hasAudio) {
                // One block is one sample for all channels: 16-bit stereo gives 4 bytes. dwScale
                // blockAlign with dwRate sampleRate*blockAlign yields sampleRate blocks per
                // second; 8000 Hz mono 16-bit gives 2 and 16000.
                int blockAlign = format.channels * format.bitsPerSample / 8;
                b.put(fourcc("LIST")).putInt(strlAudio).put(fourcc("strl"));
                b.put(fourcc("strh")).putInt(56);
                b.put(fourcc("auds")).putInt(0);
                b.putInt(0);
                b.putShort((short) 0).putShort((short) 0);
                b.putInt(0);
                b.putInt(blockAlign).putInt(format.sampleRate * blockAlign); // dwScale, dwRate
                b.putInt(0);
                audioLengthAt = b.position();
                b.putInt(0);                           // dwLength (blocks)
                audioBufferSizeAt = b.position();
                b.putInt(0);
                b.putInt(-1);
                b.putInt(blockAlign);                  // dwSampleSize
                b.putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0);
                // The 18 bytes are format tag 1 (PCM), channels, rate, bytes per second, block
                // align, bits per sample and a zero extra-size field.
                b.put(fourcc("strf")).putInt(18);      // WAVEFORMATEX, PCM
                b.putShort((short) 1).putShort((short) format.channels);
                b.putInt(format.sampleRate).putInt(format.sampleRate * blockAlign);
                b.putShort((short) blockAlign).putShort((short) format.bitsPerSample);
                b.putShort((short) 0);
            }

            // The movi size placeholder. moviStart sits right after it, on the movi fourcc.
            b.put(fourcc("LIST"));
            moviSizeAt = b.position();
            b.putInt(0);
            moviStart = b.position();
            b.put(fourcc("movi"));
            raf.write(b.array(), 0, b.position());
        }

        void write(Chunk chunk) throws IOException {
            boolean video = chunk.type == TYPE_VIDEO;
            int length = chunk.data.length;
            long at = raf.getFilePointer();
            ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            // 00dc marks stream 0 (video) data and 01wb stream 1 (audio) data.
            head.put(fourcc(video ? "00dc" : "01wb")).putInt(length);
            raf.write(head.array());
            raf.write(chunk.data);
            // RIFF chunks are 2-byte aligned: an odd length gets one pad byte, which is not
            // counted in the chunk's size or index length.
            if ((length & 1) != 0) {
                raf.write(0);
            }
            if (index.remaining() < 16) {
                ByteBuffer bigger = ByteBuffer.allocate(index.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN);
                index.flip();
                bigger.put(index);
                index = bigger;
            }
            index.put(fourcc(video ? "00dc" : "01wb"));
            index.putInt(AVIIF_KEYFRAME);
            // The offset points at the chunk header, measured from the movi fourcc.
            index.putInt((int) (at - moviStart));
            index.putInt(length);
            if (video) {
                videoFrames++;
                maxVideoChunk = Math.max(maxVideoChunk, length);
            } else {
                audioBytes += length;
                maxAudioChunk = Math.max(maxAudioChunk, length);
            }
        }

        void close() throws IOException {
            try {
                // Taken before idx1 is written, so the movi size ends at the last data chunk.
                long moviEnd = raf.getFilePointer();
                ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                head.put(fourcc("idx1")).putInt(index.position());
                raf.write(head.array());
                raf.write(index.array(), 0, index.position());
                long end = raf.getFilePointer();

                // The RIFF size excludes its own 8-byte fourcc and size field.
                patch(riffSizeAt, end - 8);
                patch(moviSizeAt, moviEnd - moviStart);
                patch(avihTotalFramesAt, videoFrames);
                // The largest chunk plus its 8-byte header.
                patch(avihBufferSizeAt, Math.max(maxVideoChunk, maxAudioChunk) + 8);
                patch(videoLengthAt, videoFrames);
                patch(videoBufferSizeAt, maxVideoChunk);
                // Whole seconds, rounded down, at least 1: 45 frames at 30 fps count as 1 second
                // and 300 as 10, so the byte rate is movi bytes over that.
                long seconds = Math.max(1, videoFrames / format.frameRate);
                patch(avihMaxBytesPerSecAt, (moviEnd - moviStart) / seconds);
                if (format.hasAudio) {
                    int blockAlign = format.channels * format.bitsPerSample / 8;
                    // Length in blocks: 16000 audio bytes with a 2-byte block give 8000.
                    patch(audioLengthAt, audioBytes / blockAlign);
                    patch(audioBufferSizeAt, maxAudioChunk);
                }
            } finally {
                // The file is released even if idx1 or a patch fails.
                raf.close();
            }
        }

        void closeQuietly() {
            try {
                close();
            } catch (IOException e) {
                Dbug.e(tag, "close " + path + ": " + e.getMessage());
            }
        }

        /**
         * Only the low 32 bits of value are kept. The file pointer is left after the field, which
         * is harmless because patching happens only at close.
         */
        private void patch(int at, long value) throws IOException {
            raf.seek(at);
            ByteBuffer b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt((int) value);
            raf.write(b.array());
        }

        /**
         * Each of the four characters is cast to one byte, so codes must be ASCII.
         */
        private static byte[] fourcc(String code) {
            return new byte[] {(byte) code.charAt(0), (byte) code.charAt(1),
                    (byte) code.charAt(2), (byte) code.charAt(3)};
        }
    }
}
