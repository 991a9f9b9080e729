package com.pelberix.wifi.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jieli.lib.stream.beans.VideoInfo;
import com.pelberix.wifi.util.Dbug;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The timeline under the video. The camera's recordings are drawn as bars along a time axis (locked
 * ones in red), and a line in the middle marks the current time. Dragging moves the time, a pinch
 * zooms; "now" is the right end and the start of the earliest recording the left end. When the
 * finger is lifted after a drag, the listener gets the time under the middle line.
 *
 * A locked timeline (or one without an SD card) ignores touches and reports them through
 * OnValueChangeListener.onLock; with zoom and drag disabled (setCanZoomOrDrag(false)) touches are
 * reported through onCannotMoving.
 */
public class TLView extends View {
    private static final String tag = TLView.class.getSimpleName();

    /** Time shown across the whole width: at start, and the zoom limits. */
    private static final long DEFAULT_SPAN = 60 * 60 * 1000L;
    private static final long MIN_SPAN = 60 * 1000L;
    private static final long MAX_SPAN = 24 * 60 * 60 * 1000L;
    /** Candidate distances between two labelled ticks; the smallest that leaves room is used. */
    private static final long[] TICK_STEPS = {
            10 * 1000L, 30 * 1000L, 60 * 1000L, 5 * 60 * 1000L, 10 * 60 * 1000L, 30 * 60 * 1000L,
            60 * 60 * 1000L, 2 * 60 * 60 * 1000L, 3 * 60 * 60 * 1000L, 6 * 60 * 60 * 1000L,
            12 * 60 * 60 * 1000L};
    /** Fingers closer than this (px) are not used for zooming. */
    private static final float MIN_PINCH_DISTANCE = 10f;

    private final SimpleDateFormat mYmdFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat mTickFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private final List<VideoInfo> mVideos = new ArrayList<>();
    private final Paint mBackgroundPaint = new Paint();
    private final Paint mVideoPaint = new Paint();
    private final Paint mLockedPaint = new Paint();
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterPaint = new Paint();
    private final float mDensity;

    private OnValueChangeListener mOnValueChangeListener;
    /** The time under the middle line, epoch ms. */
    private volatile long mCurrentTime;
    /** The time shown across the whole width, ms. */
    private long mSpan = DEFAULT_SPAN;
    private volatile boolean mLock = false;
    private volatile boolean mCanZoomOrDrag = true;
    private volatile boolean mExistSdcard = true;

    // The touch gesture in progress.
    private boolean mTouching = false;
    private boolean mZooming = false;
    private boolean mMoved = false;
    private boolean mArrivedRight = false;
    private boolean mArrivedLeft = false;
    private float mLastX;
    private float mLastDistance;

    /**
     * Told about the user's moves on the timeline.
     */
    public interface OnValueChangeListener {
        /** The finger was lifted after a drag; calendar is the time under the middle line. */
        void onValueChangeEnd(Calendar calendar);

        /** The time under the middle line at a touch and as a drag moves it: date (yyyy-MM-dd), time (HH:mm:ss). */
        void onMiddleTime(String ymd, String time);

        /** A drag reached "now", the right end (once per drag). */
        void onArrivedRight();

        /** A drag reached the start of the earliest recording, the left end (once per drag). */
        void onArrivedLeft();

        /** A drag or pinch starts. */
        void onTouchDown();

        /** The drag or pinch ends. */
        void onTouchUp();

        /** Touched while zoom and drag are disabled (setCanZoomOrDrag(false)). */
        void onCannotMoving();

        /**
         * Touched while locked or without an SD card; the touch is ignored.
         * @param exist  whether the camera has an SD card
         * @param isLock whether the timeline is locked
         * @param info   why the touch is refused
         */
        void onLock(boolean exist, boolean isLock, String info);
    }

    public TLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mCurrentTime = System.currentTimeMillis();

        mBackgroundPaint.setColor(Color.rgb(0x22, 0x22, 0x22));
        mVideoPaint.setColor(Color.rgb(0x2E, 0x8B, 0xE6));
        mLockedPaint.setColor(Color.rgb(0xE6, 0x3B, 0x2E));
        mTickPaint.setColor(Color.LTGRAY);
        mTickPaint.setStrokeWidth(1 * mDensity);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mCenterPaint.setColor(Color.rgb(0xFF, 0xA5, 0x00));
        mCenterPaint.setStrokeWidth(2 * mDensity);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        mOnValueChangeListener = listener;
    }

    /**
     * Sets the recordings to draw; null (or an empty list) draws none. A list means the camera's
     * SD card is there again.
     */
    public void SetCalStuff(List<VideoInfo> videos) {
        synchronized (mVideos) {
            mVideos.clear();
            if (videos != null) {
                for (VideoInfo info : new ArrayList<>(videos)) {
                    if (info != null && info.getStartTime() != null && info.getEndTime() != null) {
                        mVideos.add(info);
                    }
                }
            }
        }
        if (videos != null) {
            mExistSdcard = true;
        }
        Dbug.i(tag, "SetCalStuff: " + mVideos.size() + " recordings");
        postInvalidate();
    }

    /**
     * Moves the middle line to the given time (epoch ms). Ignored while the user drags.
     */
    public void setTimeOffset(long millisecond) {
        if (mTouching) {
            return;
        }
        mCurrentTime = millisecond;
        postInvalidate();
    }

    /**
     * @return the time under the middle line, epoch ms
     */
    public long getCurrentTime() {
        return mCurrentTime;
    }

    /**
     * Finds the recording nearest to a time, for a time no recording covers (a covering one is
     * returned as it is). Its time offset is set to the point to start from: 0 for a recording that
     * starts after the time, its last second for one that ended before it.
     * @param millisecond the time, epoch ms
     * @param isAfter     true: only a recording that covers or starts after the time; false: the
     *                    nearest on either side
     * @return the recording, or null when there is none
     */
    public VideoInfo getNearestVideoInfo(long millisecond, boolean isAfter) {
        VideoInfo nearest = null;
        long nearestGap = Long.MAX_VALUE;
        long offset = 0;
        synchronized (mVideos) {
            for (VideoInfo info : mVideos) {
                long start = info.getStartTime().getTimeInMillis();
                long end = info.getEndTime().getTimeInMillis();
                long gap;
                long pointOffset;
                if (millisecond >= start && millisecond < end) {
                    gap = 0;
                    pointOffset = millisecond - start;
                } else if (start > millisecond) {
                    gap = start - millisecond;
                    pointOffset = 0;
                } else {
                    if (isAfter) {
                        continue;
                    }
                    gap = millisecond - end;
                    pointOffset = Math.max(0, end - start - 1000);
                }
                if (gap < nearestGap) {
                    nearestGap = gap;
                    nearest = info;
                    offset = pointOffset;
                }
            }
        }
        if (nearest != null) {
            nearest.setTimeOffset(offset);
        }
        return nearest;
    }

    /** Locks the timeline: touches are then ignored and reported through onLock. */
    public void setLock(boolean lock) {
        mLock = lock;
    }

    public boolean getLock() {
        return mLock;
    }

    /** Whether the camera has an SD card; without one touches are refused through onLock. */
    public void setExistSdcard(boolean exist) {
        mExistSdcard = exist;
    }

    /** Enables or disables drag and zoom; while disabled touches are reported through onCannotMoving. */
    public void setCanZoomOrDrag(boolean can) {
        mCanZoomOrDrag = can;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouching = false;
                if (mLock || !mExistSdcard) {
                    if (mOnValueChangeListener != null) {
                        mOnValueChangeListener.onLock(mExistSdcard, mLock,
                                mExistSdcard ? "timeline locked" : "no sdcard");
                    }
                    return true;
                }
                if (!mCanZoomOrDrag) {
                    if (mOnValueChangeListener != null) {
                        mOnValueChangeListener.onCannotMoving();
                    }
                    return true;
                }
                mTouching = true;
                mZooming = false;
                mMoved = false;
                mArrivedRight = false;
                mArrivedLeft = false;
                mLastX = event.getX();
                if (mOnValueChangeListener != null) {
                    mOnValueChangeListener.onTouchDown();
                    long time = mCurrentTime;
                    mOnValueChangeListener.onMiddleTime(mYmdFormat.format(time), mTimeFormat.format(time));
                }
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (mTouching && event.getPointerCount() >= 2) {
                    mZooming = true;
                    mLastDistance = distance(event);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                // A lock set during the gesture (e.g. on arriving at "now") stops it.
                if (!mTouching || mLock) {
                    return true;
                }
                if (mZooming) {
                    if (event.getPointerCount() >= 2) {
                        float d = distance(event);
                        if (d > MIN_PINCH_DISTANCE && mLastDistance > MIN_PINCH_DISTANCE) {
                            zoom(mLastDistance / d);
                        }
                        mLastDistance = d;
                    }
                } else {
                    float x = event.getX();
                    moveBy(x - mLastX);
                    mLastX = x;
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                if (mTouching && mZooming && event.getPointerCount() - 1 < 2) {
                    // Back to dragging with the finger that stays.
                    mZooming = false;
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    mLastX = event.getX(remaining);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mTouching) {
                    return true;
                }
                mTouching = false;
                mZooming = false;
                if (mOnValueChangeListener != null) {
                    mOnValueChangeListener.onTouchUp();
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && mMoved && !mLock) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(mCurrentTime);
                        mOnValueChangeListener.onValueChangeEnd(calendar);
                    }
                }
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    private float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Spreading fingers (factor below 1) shows less time across the width. */
    private void zoom(float factor) {
        long span = (long) (mSpan * factor);
        mSpan = Math.max(MIN_SPAN, Math.min(MAX_SPAN, span));
        invalidate();
    }

    /**
     * Moves the time by a finger's move of dx pixels: the axis follows the finger, so a move to the
     * right goes back in time. The time stays between the earliest recording's start and now.
     */
    private void moveBy(float dx) {
        long delta = (long) (-dx * msPerPixel());
        if (delta == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        long target = mCurrentTime + delta;
        if (delta > 0 && target >= now) {
            target = Math.max(mCurrentTime, now);
            if (!mArrivedRight) {
                mArrivedRight = true;
                Dbug.i(tag, "moveBy: arrived at now");
                if (mOnValueChangeListener != null) {
                    mOnValueChangeListener.onArrivedRight();
                }
            }
        } else if (delta < 0) {
            long earliest = earliestStart(now);
            if (target <= earliest) {
                target = Math.min(mCurrentTime, earliest);
                if (!mArrivedLeft) {
                    mArrivedLeft = true;
                    Dbug.i(tag, "moveBy: arrived at the earliest recording");
                    if (mOnValueChangeListener != null) {
                        mOnValueChangeListener.onArrivedLeft();
                    }
                }
            }
        }
        if (target != mCurrentTime) {
            mCurrentTime = target;
            mMoved = true;
            if (mOnValueChangeListener != null) {
                mOnValueChangeListener.onMiddleTime(mYmdFormat.format(target), mTimeFormat.format(target));
            }
            invalidate();
        }
    }

    /** The start of the earliest recording, or the given default when there is none. */
    private long earliestStart(long defaultValue) {
        long earliest = defaultValue;
        synchronized (mVideos) {
            for (VideoInfo info : mVideos) {
                earliest = Math.min(earliest, info.getStartTime().getTimeInMillis());
            }
        }
        return earliest;
    }

    private double msPerPixel() {
        int width = getWidth();
        return width > 0 ? (double) mSpan / width : 1d;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        canvas.drawRect(0, 0, width, height, mBackgroundPaint);

        long center = mCurrentTime;
        float centerX = width / 2f;
        double msPerPx = msPerPixel();
        long leftTime = center - (long) (centerX * msPerPx);
        long rightTime = leftTime + mSpan;

        // Recordings: a band in the upper half.
        float barTop = height * 0.15f;
        float barBottom = height * 0.5f;
        synchronized (mVideos) {
            for (VideoInfo info : mVideos) {
                long start = info.getStartTime().getTimeInMillis();
                long end = info.getEndTime().getTimeInMillis();
                if (end < leftTime || start > rightTime) {
                    continue;
                }
                float x1 = Math.max(0f, (float) (centerX + (start - center) / msPerPx));
                float x2 = Math.min(width, (float) (centerX + (end - center) / msPerPx));
                // At least one pixel, so a short recording stays visible when zoomed out.
                if (x2 - x1 < 1f) {
                    x2 = x1 + 1f;
                }
                canvas.drawRect(x1, barTop, x2, barBottom, info.getIsLocked() ? mLockedPaint : mVideoPaint);
            }
        }

        // Ticks along the bottom edge with their clock time, at local-time multiples of the step.
        long step = TICK_STEPS[TICK_STEPS.length - 1];
        float minTickSpacing = 70 * mDensity;
        for (long candidate : TICK_STEPS) {
            if (candidate / msPerPx >= minTickSpacing) {
                step = candidate;
                break;
            }
        }
        mTickFormat.applyPattern(step < 60 * 1000L ? "HH:mm:ss" : "HH:mm");
        long zoneOffset = TimeZone.getDefault().getOffset(leftTime);
        long tick = Math.floorDiv(leftTime + zoneOffset, step) * step - zoneOffset;
        float tickTop = height * 0.82f;
        float textY = height * 0.78f;
        for (; tick <= rightTime + step; tick += step) {
            float x = (float) (centerX + (tick - center) / msPerPx);
            canvas.drawLine(x, tickTop, x, height, mTickPaint);
            canvas.drawText(mTickFormat.format(tick), x, textY, mTextPaint);
        }
        canvas.drawLine(0, height - mTickPaint.getStrokeWidth() / 2, width,
                height - mTickPaint.getStrokeWidth() / 2, mTickPaint);

        // The middle line: the current time.
        canvas.drawLine(centerX, 0, centerX, height, mCenterPaint);
    }
}
