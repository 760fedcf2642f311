/*
 * A FrameLayout that inflates its own toolbar, seek bar, play/pause button, caption view and
 * surface, and drives one MediaPlayer whose listeners all point back at this view. A file goes
 * through setSource, then prepareAsync, then onPrepared. onPrepared marks the player prepared,
 * sizes the seek bar to the duration, starts a 100 ms updater for the seek bar and captions, and
 * plays if autoplay is set. start, pause, seeking and getCurrentPosition all check mPrepared, so
 * before preparation or after reset they do nothing or return 0. A GestureDetector turns taps into
 * control toggles, horizontal drags into seeks, and vertical drags into brightness (left half) or
 * music volume (right half). Detaching stops the updater and releases the player for good.
 */
package app.belsara.lastfm;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;

import app.belsara.R;
import app.belsara.lastfm.subtitle.Worldlab_CaptionsView;

import java.io.IOException;

public class Worldlab_BetterVideoPlayer extends FrameLayout implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Milliseconds between updater runs, and so the longest the seek bar and caption can lag
     * behind playback.
     */
    private static final int UPDATE_INTERVAL = 100;

    /**
     * Not private: the activity test reads these frames' visibility and alpha directly.
     */
    View mToolbarFrame, mControlsFrame;
    private final View mButtons;
    private final Toolbar mToolbar;
    private final SeekBar mSeeker;
    private final ImageButton mBtnPlayPause;
    private final Worldlab_CaptionsView mCaptions;
    private final GestureDetector mGestureDetector;
    /**
     * The no-argument Handler posts to the looper of the thread that built the view.
     */
    private final Handler mHandler = new Handler();
    /**
     * One MediaPlayer for the whole life of the view: reset between files and released only on
     * detach.
     */
    private final MediaPlayer mPlayer = new MediaPlayer();
    /**
     * Null before the surface exists and after it is destroyed; setSource attaches it if present,
     * otherwise surfaceCreated does.
     */
    private SurfaceHolder mSurface;
    private BetterVideoCallback mCallback;
    /**
     * mPrepared is set in onPrepared and cleared in reset, and it gates every MediaPlayer call
     * that needs a prepared player. mControlsDisabled makes onTouchEvent refuse all touch.
     */
    private boolean mPrepared, mAutoPlay, mHideControlsOnPlay, mControlsDisabled;

    // Swipes adjust this window's brightness; null until enableSwipeGestures.
    private Window mWindow;
    /**
     * Captured at onDown; scrolls add their deltas to these start values rather than to the
     * current ones, so one drag moves by its total distance.
     */
    private int mDownPosition, mDownVolume;
    private float mDownBrightness;

    /**
     * Reposts itself from onPrepared until reset or detach. Its setProgress reaches
     * onProgressChanged with fromUser false, so it never seeks.
     */
    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            int position = getCurrentPosition();
            mSeeker.setProgress(position);
            mCaptions.showAt(position);
            mHandler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    public Worldlab_BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates into this view itself, so every id looked up below must be in that layout.
        inflate(context, R.layout.worldlab_better_video_player, this);
        mToolbarFrame = findViewById(R.id.toolbarFrame);
        mControlsFrame = findViewById(R.id.controlsFrame);
        mButtons = findViewById(R.id.buttons);
        mToolbar = findViewById(R.id.toolbar);
        mSeeker = findViewById(R.id.seeker);
        mBtnPlayPause = findViewById(R.id.btnPlayPause);
        mCaptions = findViewById(R.id.captions);
        mSeeker.setOnSeekBarChangeListener(this);
        mBtnPlayPause.setOnClickListener(this);
        ((SurfaceView) findViewById(R.id.surface)).getHolder().addCallback(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Taken at every touch-down, so each drag is measured from where that finger went
                // down.
                mDownPosition = getCurrentPosition();
                mDownVolume = audio().getStreamVolume(AudioManager.STREAM_MUSIC);
                if (mWindow != null) {
                    float brightness = mWindow.getAttributes().screenBrightness;
                    // A negative screenBrightness means the window follows the system setting; the
                    // drag then starts from 0.5.
                    mDownBrightness = brightness < 0 ? 0.5f : brightness;
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The toggle is decided by the controls frame alone; the toolbar frame is set to
                // match.
                boolean show = mControlsFrame.getVisibility() != View.VISIBLE;
                if (show) {
                    showControls();
                } else {
                    hideControls();
                }
                if (mCallback != null) mCallback.onToggleControls(Worldlab_BetterVideoPlayer.this, show);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Without a window every swipe is refused, seeking included.
                if (mWindow == null || e1 == null) return false;
                // Both deltas are fractions of the view size, and dy is positive for an upward
                // drag because screen y grows downward. Example: a 500 px rightward drag on a 1000
                // px wide view gives dx 0.5.
                float dx = (e2.getX() - e1.getX()) / getWidth();
                float dy = (e1.getY() - e2.getY()) / getHeight();
                // The dominant direction picks the action; for vertical drags, the start point's
                // half of the view picks brightness or volume.
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (mPrepared) {
                        int duration = mPlayer.getDuration();
                        // The offset scales with the whole duration and is clamped to [0,
                        // duration]. Example: duration 10000, down at 2000, dx 0.5 seeks to 7000;
                        // dx -0.5 gives -3000, clamped to 0.
                        mPlayer.seekTo(Math.max(0, Math.min(duration, mDownPosition + (int) (dx * duration))));
                    }
                } else if (e1.getX() < getWidth() / 2f) {
                    WindowManager.LayoutParams lp = mWindow.getAttributes();
                    // Clamped to [0.01, 1]. Example: start 0.5 and a drag up 80% of the height
                    // give 1.3, clamped to 1.
                    lp.screenBrightness = Math.max(0.01f, Math.min(1f, mDownBrightness + dy));
                    mWindow.setAttributes(lp);
                } else {
                    int max = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // The full height maps to the full volume range. Example: max 15, start 3, dy
                    // 0.5 gives 3 + round(7.5) = 11.
                    int volume = Math.max(0, Math.min(max, mDownVolume + Math.round(dy * max)));
                    // Flags 0: no volume panel or sound comes with the change.
                    audio().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                }
                return true;
            }
        });
    }

    private AudioManager audio() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While controls are disabled, the && skips the detector, so taps can't toggle the
        // controls and swipes can't seek.
        return !mControlsDisabled && mGestureDetector.onTouchEvent(event);
    }

    public void setCallback(BetterVideoCallback callback) {
        mCallback = callback;
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public void setHideControlsOnPlay(boolean hide) {
        mHideControlsOnPlay = hide;
    }

    public void enableSwipeGestures(Window window) {
        mWindow = window;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * A loaded file needs reset first, since MediaPlayer accepts a data source only when idle.
     * Only IOException becomes onError; other exceptions reach the caller. After prepareAsync,
     * onPrepared or onError follows later.
     */
    public void setSource(Uri source) {
        try {
            mPlayer.setDataSource(getContext(), source);
            if (mSurface != null) mPlayer.setDisplay(mSurface);
            if (mCallback != null) mCallback.onPreparing(this);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            if (mCallback != null) mCallback.onError(this, e);
        }
    }

    // Drops the current file so that setSource can load the next one.
    public void reset() {
        // Cleared before the MediaPlayer reset so that position reads and seeks stop at once; the
        // updater restarts in the next onPrepared.
        mPrepared = false;
        mHandler.removeCallbacks(mUpdater);
        mPlayer.reset();
        mBtnPlayPause.setImageResource(android.R.drawable.ic_media_play);
    }

    public void start() {
        // Before preparation has ended there is nothing to play; autoplay starts it once prepared.
        if (!mPrepared) return;
        mPlayer.start();
        mBtnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
        // Locked controls stay as they are, so that the unlock button stays on screen.
        if (mHideControlsOnPlay && !mControlsDisabled) hideControls();
        if (mCallback != null) mCallback.onStarted(this);
    }

    public void pause() {
        // Also a no-op when already paused, so onPaused fires only on a real change.
        if (!mPrepared || !mPlayer.isPlaying()) return;
        mPlayer.pause();
        mBtnPlayPause.setImageResource(android.R.drawable.ic_media_play);
        if (mCallback != null) mCallback.onPaused(this);
    }

    public int getCurrentPosition() {
        // Reads 0 until prepared, which the gestures and the updater depend on.
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    public void showControls() {
        mToolbarFrame.setVisibility(View.VISIBLE);
        mControlsFrame.setVisibility(View.VISIBLE);
        // Also brings back the button row that showHalfControl set GONE.
        mButtons.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the layout's size. The button row's own visibility is left as it was.
     */
    private void hideControls() {
        mToolbarFrame.setVisibility(View.INVISIBLE);
        mControlsFrame.setVisibility(View.INVISIBLE);
    }

    // The toolbar frame and, of the controls, the seek bar alone.
    public void showHalfControl() {
        showControls();
        mButtons.setVisibility(View.GONE);
    }

    public void disableControls() {
        mControlsDisabled = true;
        // Disables the whole controls subtree but leaves its visibility unchanged.
        setEnabled(mControlsFrame, false);
    }

    public void enableControls() {
        mControlsDisabled = false;
        setEnabled(mControlsFrame, true);
        // Restores the button row in case showHalfControl had set it GONE.
        mButtons.setVisibility(View.VISIBLE);
    }

    /**
     * Depth-first walk that gives the view and all its descendants the same enabled flag.
     */
    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setEnabled(((ViewGroup) view).getChildAt(i), enabled);
            }
        }
    }

    public void setCaptionLoadListener(Worldlab_CaptionsView.CaptionsViewLoadListener listener) {
        mCaptions.setCaptionsViewLoadListener(listener);
    }

    public void setCaptions(Uri source, Worldlab_CaptionsView.CMime mime) {
        mCaptions.setCaptionsSource(source, mime);
    }

    @Override
    public void onClick(View view) {
        // Uses the MediaPlayer's playing state, so a click after completion calls start again.
        if (mPlayer.isPlaying()) {
            pause();
        } else {
            start();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Must come first: start returns early without it, and the updater reads the position
        // through it.
        mPrepared = true;
        // Seek bar units are milliseconds, the same scale as seekTo and the updater's progress.
        mSeeker.setMax(mediaPlayer.getDuration());
        mHandler.post(mUpdater);
        if (mCallback != null) mCallback.onPrepared(this);
        // The callback runs before this check, so it can still change the autoplay flag.
        if (mAutoPlay) start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Only the icon changes; mPrepared stays true and the updater keeps running, so play works
        // again.
        mBtnPlayPause.setImageResource(android.R.drawable.ic_media_play);
        if (mCallback != null) mCallback.onCompletion(this);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mCallback != null) {
            mCallback.onError(this, new Exception("Playback error: what " + what + ", extra " + extra));
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (mCallback != null) mCallback.onBuffering(percent);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; the updater's setProgress arrives with fromUser false.
        if (fromUser && mPrepared) mPlayer.seekTo(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurface = holder;
        // Attached again each time the surface is recreated.
        mPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurface = null;
        // The player is given null so that it keeps no destroyed surface.
        mPlayer.setDisplay(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mUpdater);
        // Released, not reset, so a view attached again has no usable player.
        mPlayer.release();
    }
}
