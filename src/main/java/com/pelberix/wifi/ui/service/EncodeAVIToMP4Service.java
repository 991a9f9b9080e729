package com.pelberix.wifi.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.pelberix.wifi.util.Dbug;
import com.pelberix.wifi.util.IAction;

import org.jcodec.api.transcode.PixelStore;
import org.jcodec.api.transcode.SinkImpl;
import org.jcodec.api.transcode.VideoFrameWithPacket;
import org.jcodec.codecs.mjpeg.JpegDecoder;
import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * AVI 转 MP4 编码服务
 * <p>
 * addEncodeAVI queues a recording (a RIFF AVI: an MJPEG video stream, chunks "NNdc", and PCM
 * audio, chunks "NNwb"); starting the service converts every queued file, one after another on a
 * worker thread, to an H.264 MP4 at
 * &lt;external storage&gt;/chainway/168cardev/mp4/&lt;AVI name without extension&gt;.mp4, at the
 * AVI's frame rate, and broadcasts "action_encording_success" (IAction.ACTION_ENCORDING_SUCCESS)
 * after each one, with the AVI's PCM audio (if any) as an uncompressed audio track. The MP4 is
 * written in .../avi2mp4/ first and moved to mp4/ when complete, so a file in mp4/ is always whole.
 * A file that fails is logged and skipped (no broadcast, no MP4). The service stops itself when the
 * queue is empty.
 */
public class EncodeAVIToMP4Service extends Service {
    private static final String tag = "EncodeAVIToMP4Service";
    /** Frame rate used when the AVI header gives none. */
    private static final int DEFAULT_FPS = 10;

    private static final LinkedList<String> sEncodeQueue = new LinkedList<>();
    private static boolean sIsEncoding = false;
    /** The latest start (guarded by sEncodeQueue): the worker stops the service only if no later start came in. */
    private int mLastStartId;

    /** 加入待编码的 AVI 文件 */
    public static void addEncodeAVI(String aviPath) {
        synchronized (sEncodeQueue) {
            if (aviPath != null && !sEncodeQueue.contains(aviPath)) {
                sEncodeQueue.add(aviPath);
                Dbug.i(tag, "addEncodeAVI : " + aviPath);
            }
        }
    }

    /** @return true while a queued file waits or is being converted */
    public static boolean getIsEncoding() {
        synchronized (sEncodeQueue) {
            return sIsEncoding || !sEncodeQueue.isEmpty();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (sEncodeQueue) {
            mLastStartId = startId;
            if (sIsEncoding) {
                // The running worker takes the newly queued files as well.
                return START_NOT_STICKY;
            }
            sIsEncoding = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String root = Environment.getExternalStorageDirectory().getPath() + "/chainway/168cardev";
                int lastStartId;
                while (true) {
                    String aviPath;
                    synchronized (sEncodeQueue) {
                        aviPath = sEncodeQueue.poll();
                        if (aviPath == null) {
                            sIsEncoding = false;
                            lastStartId = mLastStartId;
                            break;
                        }
                    }
                    if (encodeOne(aviPath, root)) {
                        sendBroadcast(new Intent(IAction.ACTION_ENCORDING_SUCCESS));
                    }
                }
                stopSelf(lastStartId);
            }
        }, "encode_avi_to_mp4").start();
        return START_NOT_STICKY;
    }

    /** Converts one AVI into root/mp4/&lt;base&gt;.mp4 through root/avi2mp4/. */
    private static boolean encodeOne(String aviPath, String root) {
        File avi = new File(aviPath);
        String name = avi.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        File workDir = new File(root + "/avi2mp4");
        File mp4Dir = new File(root + "/mp4");
        if ((!workDir.exists() && !workDir.mkdirs()) || (!mp4Dir.exists() && !mp4Dir.mkdirs())) {
            Dbug.e(tag, "can not create " + workDir + " or " + mp4Dir);
            return false;
        }
        File work = new File(workDir, base + ".mp4");
        File target = new File(mp4Dir, base + ".mp4");
        long start = System.currentTimeMillis();
        try {
            int frames = encode(avi, work);
            if (target.exists() && !target.delete()) {
                Dbug.e(tag, "can not replace " + target);
            }
            if (!work.renameTo(target)) {
                Dbug.e(tag, "can not move " + work + " to " + target);
                work.delete();
                return false;
            }
            Dbug.i(tag, "encoded " + aviPath + " -> " + target + ", " + frames + " frames in "
                    + (System.currentTimeMillis() - start) + " ms");
            return true;
        } catch (IOException | RuntimeException e) {
            Dbug.e(tag, "encode " + aviPath + " failed : " + e);
            work.delete();
            return false;
        }
    }

    /**
     * Re-encodes the MJPEG video of an AVI as an H.264 MP4 and copies its PCM audio.
     *
     * @return the number of frames written
     * @throws IOException when the AVI can not be read, is no AVI, holds no MJPEG frame, or the
     *                     MP4 can not be written
     */
    static int encode(File avi, File mp4) throws IOException {
        RandomAccessFile in = new RandomAccessFile(avi, "r");
        try {
            AviInfo info = readHeaders(in);
            Dbug.i(tag, avi.getName() + " : video stream " + info.videoStream + ", "
                    + info.fps.getNum() + "/" + info.fps.getDen() + " fps, movi " + info.moviStart + ".." + info.moviEnd);
            SeekableByteChannel out = NIOUtils.writableChannel(mp4);
            try {
                SinkImpl sink = SinkImpl.createWithStream(out, Format.MOV, Codec.H264,
                        info.audio != null ? Codec.PCM : null);
                sink.init();
                int frames = encodeFrames(in, info, sink);
                if (frames == 0) {
                    throw new IOException("no MJPEG frame in " + avi);
                }
                sink.finish();
                return frames;
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** What the AVI headers say: the streams' chunk ids, the frame rate, the audio format, where 'movi' is. */
    private static class AviInfo {
        String videoChunkId;
        int videoStream = -1;
        String audioChunkId;
        /** The PCM audio stream's format, null when the AVI has none. */
        AudioFormat audio;
        Rational fps;
        long moviStart = -1;
        long moviEnd;
    }

    private static AviInfo readHeaders(RandomAccessFile in) throws IOException {
        long fileLength = in.length();
        if (fileLength < 12) {
            throw new IOException("not a RIFF AVI");
        }
        String riff = readFourCC(in);
        readInt(in); // RIFF size: not trusted, the chunks are walked to the file's end
        if (!"RIFF".equals(riff) || !"AVI ".equals(readFourCC(in))) {
            throw new IOException("not a RIFF AVI");
        }
        AviInfo info = new AviInfo();
        long microSecPerFrame = 0;
        int streamIndex = 0;
        int rate = 0;
        int scale = 0;
        boolean audioHeader = false;
        long pos = 12;
        while (pos + 8 <= fileLength && info.moviStart < 0) {
            in.seek(pos);
            String id = readFourCC(in);
            long size = readInt(in) & 0xFFFFFFFFL;
            if ("LIST".equals(id)) {
                String listType = readFourCC(in);
                if ("movi".equals(listType)) {
                    info.moviStart = pos + 12;
                    // A recording that was not closed properly may carry a wrong size: then the
                    // frames run to the end of the file.
                    info.moviEnd = (size < 4 || pos + 8 + size > fileLength) ? fileLength : pos + 8 + size;
                    break;
                }
                if ("hdrl".equals(listType) || "strl".equals(listType)) {
                    // Walk into the list: its chunks follow its 12-byte header.
                    pos += 12;
                    continue;
                }
            } else if ("avih".equals(id)) {
                microSecPerFrame = readInt(in) & 0xFFFFFFFFL;
            } else if ("strh".equals(id)) {
                String type = readFourCC(in);
                if ("vids".equals(type) && info.videoStream < 0) {
                    info.videoStream = streamIndex;
                    in.skipBytes(4 + 4 + 2 + 2 + 4); // fccHandler, dwFlags, wPriority, wLanguage, dwInitialFrames
                    scale = readInt(in);
                    rate = readInt(in);
                }
                audioHeader = "auds".equals(type) && info.audio == null;
                if (audioHeader) {
                    info.audioChunkId = String.format("%02d", streamIndex);
                }
                streamIndex++;
            } else if ("strf".equals(id) && audioHeader && size >= 16) {
                // WAVEFORMATEX: only PCM (format tag 1) is carried over.
                int tagAndChannels = readInt(in);
                int sampleRate = readInt(in);
                readInt(in); // nAvgBytesPerSec
                int bits = readInt(in) >>> 16;
                int channels = tagAndChannels >>> 16;
                if ((tagAndChannels & 0xFFFF) == 1 && channels > 0 && sampleRate > 0 && (bits == 8 || bits == 16)) {
                    info.audio = new AudioFormat(sampleRate, bits, channels, bits > 8, false);
                }
            }
            pos += 8 + size + (size & 1);
        }
        if (info.moviStart < 0) {
            throw new IOException("no 'movi' list");
        }
        if (info.videoStream < 0) {
            // No stream header: take the first stream as the video, as recorders write it.
            info.videoStream = 0;
        }
        info.videoChunkId = String.format("%02d", info.videoStream);
        if (rate > 0 && scale > 0) {
            info.fps = reduce(rate, scale);
        } else if (microSecPerFrame > 0) {
            info.fps = reduce(1000000, (int) microSecPerFrame);
        } else {
            info.fps = new Rational(DEFAULT_FPS, 1);
        }
        return info;
    }

    private static Rational reduce(int num, int den) {
        int a = num;
        int b = den;
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return new Rational(num / a, den / a);
    }

    /**
     * Walks the 'movi' list (also into 'rec ' lists) and encodes each video chunk ("NNdc" or
     * "NNdb") of the video stream. An empty video chunk repeats the previous frame, as AVI
     * players show it; the PCM audio stream's chunks ("NNwb") go to the audio track as they are.
     */
    private static int encodeFrames(RandomAccessFile in, AviInfo info, SinkImpl sink) throws IOException {
        JpegDecoder decoder = new JpegDecoder();
        Picture yuv = null;
        Picture fullRgb = null;
        Picture rgb = null;
        Transform toRgb = null;
        Transform toSink = ColorUtil.getTransform(ColorSpace.RGB, sink.getInputColor());
        Picture frame = null;
        long samples = 0;
        int frames = 0;
        long pos = info.moviStart;
        while (pos + 8 <= info.moviEnd) {
            in.seek(pos);
            String id = readFourCC(in);
            long size = readInt(in) & 0xFFFFFFFFL;
            if ("LIST".equals(id)) {
                pos += 12;
                continue;
            }
            if (pos + 8 + size > info.moviEnd) {
                Dbug.w(tag, "chunk " + id + " at " + pos + " runs past the end, stop");
                break;
            }
            if (info.audio != null && id.equals(info.audioChunkId + "wb")) {
                int sampleCount = info.audio.bytesToFrames((int) size);
                if (sampleCount > 0) {
                    byte[] pcm = new byte[info.audio.framesToBytes(sampleCount)];
                    in.readFully(pcm);
                    sink.outputAudioPacket(Packet.createPacket(ByteBuffer.wrap(pcm), samples,
                            info.audio.getSampleRate(), sampleCount, samples, Packet.FrameType.KEY, null),
                            AudioCodecMeta.fromAudioFormat(info.audio));
                    samples += sampleCount;
                }
            } else if (id.startsWith(info.videoChunkId) && (id.endsWith("dc") || id.endsWith("db"))) {
                if (size > 0) {
                    byte[] jpeg = new byte[(int) size];
                    in.readFully(jpeg);
                    ByteBuffer data = ByteBuffer.wrap(jpeg);
                    VideoCodecMeta meta = decoder.getCodecMeta(data.duplicate());
                    if (meta == null) {
                        Dbug.w(tag, "frame at " + pos + " is no JPEG, skipped");
                    } else {
                        Size picSize = meta.getSize();
                        int width = (picSize.getWidth() + 15) & ~15;
                        int height = (picSize.getHeight() + 15) & ~15;
                        if (yuv == null || yuv.getWidth() != width || yuv.getHeight() != height
                                || yuv.getColor() != meta.getColor()) {
                            if (rgb != null) {
                                Dbug.w(tag, "frame size changes at " + pos + ", stop");
                                break;
                            }
                            yuv = Picture.create(width, height, meta.getColor());
                        }
                        Picture decoded = decoder.decodeFrame(data, yuv.getData());
                        if (rgb == null) {
                            toRgb = ColorUtil.getTransform(decoded.getColor(), ColorSpace.RGB);
                            if (toRgb == null) {
                                throw new IOException("no conversion from " + decoded.getColor() + " to RGB");
                            }
                            fullRgb = Picture.create(decoded.getWidth(), decoded.getHeight(), ColorSpace.RGB);
                            rgb = Picture.create(picSize.getWidth(), picSize.getHeight(), ColorSpace.RGB);
                            frame = Picture.create(rgb.getWidth(), rgb.getHeight(), sink.getInputColor());
                        }
                        toRgb.transform(decoded, fullRgb);
                        // The decoder works in whole 16x16 blocks: keep the picture's own size.
                        copyTopLeft(fullRgb, rgb);
                        toSink.transform(rgb, frame);
                        encodeFrame(sink, frame, frames++, info.fps);
                    }
                } else if (rgb != null) {
                    encodeFrame(sink, frame, frames++, info.fps);
                }
            }
            pos += 8 + size + (size & 1);
        }
        return frames;
    }

    /** Hands frame number n, shown at n / fps, to the H.264 encoder. */
    private static void encodeFrame(SinkImpl sink, Picture frame, int n, Rational fps) throws IOException {
        Packet packet = Packet.createPacket(null, (long) n * fps.getDen(), fps.getNum(), fps.getDen(), n,
                Packet.FrameType.KEY, null);
        sink.outputVideoFrame(new VideoFrameWithPacket(packet, new PixelStore.LoanerPicture(frame, 0)));
    }

    /** Copies the top left part of a packed RGB picture into a smaller one. */
    private static void copyTopLeft(Picture from, Picture to) {
        byte[] src = from.getPlaneData(0);
        byte[] dst = to.getPlaneData(0);
        int srcStride = from.getWidth() * 3;
        int dstStride = to.getWidth() * 3;
        for (int y = 0; y < to.getHeight(); y++) {
            System.arraycopy(src, y * srcStride, dst, y * dstStride, dstStride);
        }
    }

    private static String readFourCC(RandomAccessFile in) throws IOException {
        byte[] b = new byte[4];
        in.readFully(b);
        return new String(b, "US-ASCII");
    }

    /** A little-endian 32-bit value. */
    private static int readInt(RandomAccessFile in) throws IOException {
        int b0 = in.read();
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        if ((b0 | b1 | b2 | b3) < 0) {
            throw new IOException("unexpected end of file");
        }
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }
}
