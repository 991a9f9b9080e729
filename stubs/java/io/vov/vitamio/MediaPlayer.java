/*
 * Stand-in for the outside library Vitamio (io.vov.vitamio.MediaPlayer), which no package
 * registry serves. It carries the listener types the app's player screen implements. widget.VideoView
 * plays with the platform android.media.MediaPlayer and hands the listeners its one instance of
 * this class, which stands for that player (the app never calls into it).
 */
package io.vov.vitamio;

public class MediaPlayer {

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }
}
