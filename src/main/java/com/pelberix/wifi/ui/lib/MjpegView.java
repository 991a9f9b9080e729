package com.pelberix.wifi.ui.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.AttributeSet;
import android.view.View;

import com.pelberix.wifi.util.Dbug;

/**
 * Shows the camera's picture: each JPEG frame (live stream, playback or thumbnail) is decoded and
 * drawn scaled to the view. It also plays the stream's sound: PCM, 8 kHz, 16-bit, mono, through an
 * AudioTrack made when the first audio arrives.
 *
 * drawBitmap, clearCanvas, setBitmapData and writeAudioData may be called from a worker thread
 * (the stream receivers call them from theirs).
 */
public class MjpegView extends View {
    private static final String tag = MjpegView.class.getSimpleName();

    private static final int AUDIO_SAMPLE_RATE = 8000;
    /** 100 ms of 8 kHz 16-bit mono sound, the size of one audio packet of the stream. */
    private static final int AUDIO_PACKET_SIZE = 1600;

    private final Object mFrameLock = new Object();
    private final Object mAudioLock = new Object();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mSrcRect = new Rect();
    private final RectF mDstRect = new RectF();

    /** The held frame: its JPEG bytes and the picture decoded from them. */
    private byte[] mBitmapData;
    private Bitmap mBitmap;
    /** true: the frame fills the whole view; false: it keeps its aspect ratio, centred. */
    private boolean mStretch = true;
    /** Set by setUpdateCanvas(true): the held frame is drawn again once the view's size changes. */
    private volatile boolean mUpdateCanvas = false;

    private AudioTrack mAudioTrack;
    /** true while the player buffers: the track is paused and sound that arrives is dropped. */
    private boolean mAudioPaused = false;

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Decodes one JPEG frame, keeps it as the held frame and redraws the view with it.
     * @param jpeg    the frame
     * @param stretch true to fill the view, false to keep the frame's aspect ratio
     */
    public void drawBitmap(byte[] jpeg, boolean stretch) {
        if (jpeg == null || jpeg.length == 0) {
            Dbug.w(tag, "drawBitmap: no data");
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            Dbug.w(tag, "drawBitmap: cannot decode " + jpeg.length + " bytes");
            return;
        }
        synchronized (mFrameLock) {
            mBitmapData = jpeg;
            mBitmap = bitmap;
            mStretch = stretch;
        }
        postInvalidate();
    }

    /**
     * Drops the held frame; the view shows black until the next frame.
     */
    public void clearCanvas() {
        synchronized (mFrameLock) {
            mBitmapData = null;
            mBitmap = null;
        }
        postInvalidate();
    }

    /**
     * @return the JPEG bytes of the frame on show, or null when there is none
     */
    public byte[] getBitmapData() {
        synchronized (mFrameLock) {
            return mBitmapData;
        }
    }

    /**
     * Replaces the held frame with the given JPEG bytes and shows it; null leaves the view black.
     */
    public void setBitmapData(byte[] data) {
        if (data == null) {
            clearCanvas();
            return;
        }
        boolean stretch;
        synchronized (mFrameLock) {
            stretch = mStretch;
        }
        drawBitmap(data, stretch);
    }

    /**
     * Asks for the held frame to be drawn again: now and after the next change of the view's size
     * (used while playback is paused, when no new frame would repaint a resized view).
     */
    public void setUpdateCanvas(boolean update) {
        mUpdateCanvas = update;
        if (update) {
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mUpdateCanvas) {
            mUpdateCanvas = false;
            Dbug.i(tag, "onSizeChanged: redraw the held frame at " + w + "x" + h);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        Bitmap bitmap;
        boolean stretch;
        synchronized (mFrameLock) {
            bitmap = mBitmap;
            stretch = mStretch;
        }
        int width = getWidth();
        int height = getHeight();
        if (bitmap == null || bitmap.isRecycled() || width <= 0 || height <= 0) {
            return;
        }
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        if (bw <= 0 || bh <= 0) {
            return;
        }
        mSrcRect.set(0, 0, bw, bh);
        if (stretch) {
            mDstRect.set(0, 0, width, height);
        } else {
            float scale = Math.min((float) width / bw, (float) height / bh);
            float dw = bw * scale;
            float dh = bh * scale;
            float left = (width - dw) / 2f;
            float top = (height - dh) / 2f;
            mDstRect.set(left, top, left + dw, top + dh);
        }
        canvas.drawBitmap(bitmap, mSrcRect, mDstRect, mPaint);
    }

    /**
     * Plays one piece of PCM sound (8 kHz, 16-bit, mono). The AudioTrack is made on the first call.
     * Sound that arrives while the player buffers is dropped.
     */
    public void writeAudioData(byte[] pcm) {
        if (pcm == null || pcm.length == 0) {
            return;
        }
        AudioTrack track;
        synchronized (mAudioLock) {
            if (mAudioTrack == null) {
                mAudioTrack = createAudioTrack();
                if (mAudioTrack == null) {
                    return;
                }
                if (!mAudioPaused) {
                    mAudioTrack.play();
                }
            }
            if (mAudioPaused) {
                return;
            }
            track = mAudioTrack;
        }
        // Written outside the lock: a streaming write blocks while the track's buffer is full,
        // and updateAudioTrackPlayState must still be able to run meanwhile.
        int written = track.write(pcm, 0, pcm.length);
        if (written < 0) {
            Dbug.w(tag, "writeAudioData: write failed, " + written);
        }
    }

    /**
     * Pauses the sound while the player buffers and plays it again when buffering ends.
     */
    public void updateAudioTrackPlayState(boolean buffering) {
        synchronized (mAudioLock) {
            mAudioPaused = buffering;
            if (mAudioTrack == null) {
                return;
            }
            if (buffering) {
                if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    mAudioTrack.pause();
                }
            } else if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.play();
            }
        }
    }

    private AudioTrack createAudioTrack() {
        int minSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        int bufferSize = Math.max(minSize, AUDIO_PACKET_SIZE * 2);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM);
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            Dbug.e(tag, "createAudioTrack: AudioTrack not initialized");
            track.release();
            return null;
        }
        Dbug.i(tag, "createAudioTrack: buffer " + bufferSize + " bytes");
        return track;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        synchronized (mAudioLock) {
            if (mAudioTrack != null) {
                mAudioTrack.release();
                mAudioTrack = null;
            }
        }
    }
}
