/*
 * Plays local video files full screen in a Worldlab_BetterVideoPlayer and steps through an
 * optional list of paths passed in the intent extras. onCreate takes the starting path, records it
 * under the "recent" preference key and wires the player's buttons, and each later track change
 * repeats that pattern: save "recent", reset the player, set the new source and retitle the
 * toolbar. The fields index and lock are shared by the button listeners and the completion
 * callback, and a single Handler schedules the delayed system-bar hide and show steps. A popup
 * menu opens a file picker that loads an .srt subtitle file into the player.
 */
package app.belsara.lastfm;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import app.belsara.R;
import app.belsara.lastfm.subtitle.Worldlab_CaptionsView;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import java.io.File;
import java.util.ArrayList;

public class Worldlab_FullscreenActivity extends AppCompatActivity  implements SurfaceHolder.Callback {

    /**
     * Paths the player can step through, filled from the "list" extra or left empty; elements are
     * turned into paths with toString().
     */
    ArrayList mAlbumFiles;
    /**
     * Completions seen before auto-advance starts; onCompletion only moves to the next file once
     * this has reached 1.
     */
    int count = 0;
    /**
     * Position in mAlbumFiles of the file now loaded; the forward, backward and completion
     * handlers keep it within 0 to size - 1.
     */
    int index = 0;
    /**
     * True while the controls are locked; the lock and rotate buttons both read and flip it, so
     * they must change it together with the toolbar visibility.
     */
    boolean lock = false;
    ImageButton imbackward, imforward, imrot, imlock;
    Toolbar lockedToolbar, toolbar;

    private Worldlab_BetterVideoPlayer mWorldlabBetterVideoPlayer;
    private String mVideoName;

    private static final boolean AUTO_HIDE = true;

    /**
     * Delay used by the touch listener to push back the next automatic hide.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    /**
     * Gap between hiding or showing the bars and running the second step posted on mHideHandler.
     */
    private static final int UI_ANIMATION_DELAY = 300;
    private final Handler mHideHandler = new Handler();
    /**
     * Second hide step: immersive-sticky flags hide the status and navigation bars, which come
     * back only for a short time after a swipe.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @Override
        public void run() {
            mWorldlabBetterVideoPlayer.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    /**
     * Second show step, posted by show(); it shows the framework ActionBar only when
     * getActionBar() returns one.
     */
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    SharedPreferences sp;
    /**
     * Whether the system UI is meant to be visible; hide() clears it and show() sets it.
     */
    private boolean mVisible;
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    /**
     * Each touch pushes the automatic hide back by AUTO_HIDE_DELAY_MILLIS; returning false leaves
     * the event for the view's own handling.
     */
    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
            return false;
        }
    };

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {

    }

    /**
     * Playback pauses before the superclass handles the pause, so the player is stopped while the
     * activity leaves the foreground.
     */
    @Override
    public void onPause() {
        mWorldlabBetterVideoPlayer.pause();
        super.onPause();
    }

    /**
     * Restarts playback on each return to the foreground and hides the system bars again.
     */
    @Override
    public void onResume() {
        super.onResume();
        mWorldlabBetterVideoPlayer.start();
        hide();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.worldlab_activity_fullscreen);
        Bundle b = getIntent().getExtras();
        // The extras must carry "path"; the substring for mVideoName and the File built from it
        // need a non-null value.
        String path = b.getString("path");
        // Records the starting file as "recent"; commit() writes synchronously before setup
        // continues.
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
        ed.putString("recent", path);
        ed.commit();
        if(b.getParcelableArrayList("list") !=null)
            mAlbumFiles =  b.getParcelableArrayList("list");
        else
            mAlbumFiles = new ArrayList();

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Keeps the text after the last slash as the title, e.g. "/sdcard/Movies/a.mp4" gives
        // lastIndexOf 14, so the name is "a.mp4"; with no slash, -1 + 1 is 0 and the whole path is
        // kept.
        mVideoName = path.substring(path.lastIndexOf("/") + 1);

        mActivePointers = new SparseArray<PointF>();
        mVisible = true;

        mWorldlabBetterVideoPlayer = findViewById(R.id.bvp);
        mWorldlabBetterVideoPlayer.setSource(Uri.fromFile(new File(path)));
        mWorldlabBetterVideoPlayer.getToolbar().setTitle(mVideoName);

        // Finds the start position; if several entries match, the last one wins, and if none
        // match, index stays 0.
        for (int i = 0; i < mAlbumFiles.size(); i++) {
            if (mAlbumFiles.get(i).equals(path)) {
                index = i;
            }
        }

        imforward = mWorldlabBetterVideoPlayer.mControlsFrame.findViewById(R.id.imageButton3);
        imforward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing on the last entry; an empty list gives size - 1 = -1, so the check
                // fails and nothing is loaded.
                if (index < mAlbumFiles.size() - 1) {
                    index = index + 1;
                    String newpath = mAlbumFiles.get(index).toString();


                    // Save recently played
                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(Worldlab_FullscreenActivity.this).edit();
                    ed.putString("recent", newpath);
                    ed.commit();




                    // The player is reset before the new source is set, so the previous file is
                    // released first.
                    mWorldlabBetterVideoPlayer.reset();
                    mWorldlabBetterVideoPlayer.setSource(Uri.fromFile(new File(newpath)));

                    mWorldlabBetterVideoPlayer.getToolbar().setTitle(newpath.substring(newpath.lastIndexOf("/") + 1));


                }
            }
        });

        imlock = mWorldlabBetterVideoPlayer.mControlsFrame.findViewById(R.id.imageButton4);
        imlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Locking shows lockedToolbar and hides toolbar, gives imrot the lock icon and leaves
                // only half the controls, disabled. Unlocking reverses each of these.
                if (lock) {
                    toolbar.setVisibility(View.VISIBLE);
                    lockedToolbar.setVisibility(View.INVISIBLE);
                    lock = false;
                    imrot.setImageResource(android.R.drawable.ic_menu_always_landscape_portrait);
                    mWorldlabBetterVideoPlayer.showControls();
                } else {
                    toolbar.setVisibility(View.INVISIBLE);
                    lockedToolbar.setVisibility(View.VISIBLE);
                    lock = true;
                    imrot.setImageResource(android.R.drawable.ic_lock_lock);
                    mWorldlabBetterVideoPlayer.showHalfControl();
                    mWorldlabBetterVideoPlayer.disableControls();
                }

            }
        });

        // Mirrors the forward button: it steps back one entry and stops at index 0.
        imbackward = mWorldlabBetterVideoPlayer.mControlsFrame.findViewById(R.id.imageButton2);
        imbackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (index > 0) {
                    index = index - 1;
                    String newpath = mAlbumFiles.get(index).toString();


                    // Save recently played
                    SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(Worldlab_FullscreenActivity.this).edit();
                    ed.putString("recent", newpath);
                    ed.commit();




                    mWorldlabBetterVideoPlayer.reset();
                    mWorldlabBetterVideoPlayer.setSource(Uri.fromFile(new File(newpath)));
                    mWorldlabBetterVideoPlayer.getToolbar().setTitle(newpath.substring(newpath.lastIndexOf("/") + 1));
                }
            }
        });
        imrot = mWorldlabBetterVideoPlayer.mToolbarFrame.findViewById(R.id.fgh);
        imrot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While locked, this button acts as the unlock: it resets the lock state and fades
                // the controls frame from alpha 0 to 1, then enables the controls again.
                if (lock) {
                    toolbar.setVisibility(View.VISIBLE);
                    lockedToolbar.setVisibility(View.INVISIBLE);
                    lock = false;
                    imrot.setImageResource(android.R.drawable.ic_menu_always_landscape_portrait);
                    // Cancelling any running animation first stops an earlier fade from overriding
                    // the new alpha and visibility.
                    mWorldlabBetterVideoPlayer.mControlsFrame.animate().cancel();
                    mWorldlabBetterVideoPlayer.mControlsFrame.setAlpha(0.f);
                    mWorldlabBetterVideoPlayer.mControlsFrame.setVisibility(View.VISIBLE);
                    mWorldlabBetterVideoPlayer.mControlsFrame.animate().alpha(1.f).translationY(0.f).setListener(null)
                            .setInterpolator(new DecelerateInterpolator()).start();
                    mWorldlabBetterVideoPlayer.enableControls();
                } else {

                    // landscape starts true, so the first rotate press requests portrait and the next
                    // requests landscape. Either press replaces the FULL_SENSOR orientation set in
                    // onCreate with a fixed one.
                    if (landscape) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        landscape = false;
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        landscape = true;
                    }
                }
            }
        });
        // The player is set to hide its controls once playback starts, to start on its own when
        // prepared, and to take swipe gestures on this window.
        mWorldlabBetterVideoPlayer.setHideControlsOnPlay(true);
        mWorldlabBetterVideoPlayer.setAutoPlay(true);
        mWorldlabBetterVideoPlayer.enableSwipeGestures(getWindow());
        mWorldlabBetterVideoPlayer.setCallback(new BetterVideoCallback() {
            @Override
            public void onStarted(Worldlab_BetterVideoPlayer player) {
                Log.i("yes", "Started");

            }

            @Override
            public void onPaused(Worldlab_BetterVideoPlayer player) {

            }

            @Override
            public void onPreparing(Worldlab_BetterVideoPlayer player) {

            }

            @Override
            public void onPrepared(Worldlab_BetterVideoPlayer player) {

            }

            @Override
            public void onBuffering(int percent) {

            }

            @Override
            public void onError(Worldlab_BetterVideoPlayer player, Exception e) {

            }

            @Override
            public void onCompletion(Worldlab_BetterVideoPlayer player) {
                // The first completion only raises count from 0 to 1. From the second completion
                // on, the next entry is loaded, or the activity closes after the last one. For
                // example, with count 0 the first call sets it to 1 and loads nothing.
                if (count < 1) {
                    count = count + 1;
                } else {
                    if (index < mAlbumFiles.size() - 1) {
                        index = index + 1;
                        String newpath = mAlbumFiles.get(index).toString();

                        // Save recently played
                        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(Worldlab_FullscreenActivity.this).edit();
                        ed.putString("recent", newpath);
                        ed.commit();


                        mWorldlabBetterVideoPlayer.reset();
                        mWorldlabBetterVideoPlayer.setSource(Uri.fromFile(new File(newpath)));
                        mWorldlabBetterVideoPlayer.getToolbar().setTitle(newpath.substring(newpath.lastIndexOf("/") + 1));
                    } else {
                        // With no next entry, playback ends by finishing the activity through
                        // onBackPressed.
                        onBackPressed();
                    }
                }
            }

            @Override
            public void onToggleControls(Worldlab_BetterVideoPlayer player, boolean isShowing) {

            }
        });

        // Lets the sensor pick any orientation until the rotate button fixes one.
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        // Both toolbars live in the player's toolbar frame; the lock handlers swap their
        // visibility, so these lookups must finish before any lock press.
        lockedToolbar = mWorldlabBetterVideoPlayer.mToolbarFrame.findViewById(R.id.toolbar1);
        toolbar = mWorldlabBetterVideoPlayer.mToolbarFrame.findViewById(R.id.toolbar);
        // The back arrow on the player's toolbar finishes the activity, the same as the system
        // back button.
        mWorldlabBetterVideoPlayer.getToolbar().setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        mWorldlabBetterVideoPlayer.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The activity starts unlocked: toolbar is shown and lockedToolbar is hidden, matching
        // lock == false.
        lockedToolbar.setVisibility(View.INVISIBLE);

        // The overflow button opens the subtitle menu and then posts the immersive-hide step,
        // because showing the popup can bring the system bars back.
        final ImageButton moreButton = toolbar.findViewById(R.id.ivmore);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(view);
                mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
            }


        });

    }

    /**
     * Builds the popup from R.menu.setso. The settings item returns true after starting the
     * subtitle picker, and any other item returns false so it is not marked as handled.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.setso, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.menu_main_setting:
                        try {
                            // Playback pauses while the picker is open; it restarts only from the
                            // caption load callbacks, so if no file is chosen the video stays
                            // paused.
                            mWorldlabBetterVideoPlayer.pause();
                            DialogProperties properties = new DialogProperties();
                            // Only one file can be picked, starting at /mnt, and only names ending
                            // in .srt are listed.
                            properties.selection_mode = DialogConfigs.SINGLE_MODE;
                            properties.selection_type = DialogConfigs.FILE_SELECT;
                            properties.root = new File("/mnt");
                            properties.error_dir = new File("/mnt");
                            properties.offset = new File("/mnt");
                            properties.extensions = new String[]{".srt"};
                            FilePickerDialog dialog = new FilePickerDialog(Worldlab_FullscreenActivity.this, properties);
                            dialog.setTitle("Select a Subtitle");
                            dialog.setDialogSelectionListener(new DialogSelectionListener() {
                                @Override
                                public void onSelectedFilePaths(String[] files) {
                                    // The caption listener is set before setCaptions so the load
                                    // result reaches it; success and failure both restart
                                    // playback, and failure also shows the error message with the
                                    // path.
                                    if (files != null) {
                                        mWorldlabBetterVideoPlayer.setCaptionLoadListener(new Worldlab_CaptionsView.CaptionsViewLoadListener() {
                                            @Override
                                            public void onCaptionLoadSuccess(String path, int duration) {
                                                mWorldlabBetterVideoPlayer.start();
                                            }

                                            @Override
                                            public void onCaptionLoadFailed(Throwable e, String path, int duration) {
                                                mWorldlabBetterVideoPlayer.start();
                                                Toast.makeText(Worldlab_FullscreenActivity.this, e.getMessage() + " path:" + path, Toast.LENGTH_SHORT).show();

                                            }
                                        });
                                        // Only the first selected path is used, parsed as a SubRip
                                        // caption source.
                                        mWorldlabBetterVideoPlayer.setCaptions(Uri.parse(files[0]), Worldlab_CaptionsView.CMime.SUBRIP);
                                    }
                                }
                            });
                            dialog.show();
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Worldlab_FullscreenActivity.this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
                        }
                        return true;

                }


                return false;
            }
        });
        popup.show();

    }


    /**
     * Schedules the first hide 100 ms after creation so the activity opens with the system bars
     * hidden.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        delayedHide(100);
    }

    private void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * First step of hiding: sets layout flags so content can sit under the bars, cancels a pending
     * show step, then posts mHidePart2Runnable for UI_ANIMATION_DELAY ms, which does the actual
     * hiding.
     */
    private void hide() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mVisible = false;

        mWorldlabBetterVideoPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Sets the same layout flags as hide() but leaves out the hiding flags, so the bars can
     * return; it then swaps a pending hide step for the action-bar show step.
     */
    @SuppressLint("InlinedApi")
    private void show() {

        mWorldlabBetterVideoPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        mVisible = true;

        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);
    }

    /**
     * Removing the pending mHideRunnable first means only the latest request counts, so repeated
     * touches keep pushing the hide back.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Stores the current playback position under "starttime" before the superclass saves its
     * state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("starttime", mWorldlabBetterVideoPlayer.getCurrentPosition());
        super.onSaveInstanceState(outState);
    }

    /**
     * Back finishes the activity at once without calling the superclass, and the completion
     * callback and toolbar back arrow use the same path.
     */
    @Override
    public void onBackPressed() {

        finish();
    }

    /**
     * Orientation the rotate button last requested; it starts true, even though onCreate first
     * asks for FULL_SENSOR.
     */
    boolean landscape = true;


    private SparseArray<PointF> mActivePointers;
    float mVideoHeight, mVideoWidth;
}
