/*
 * Robolectric tests of the fullscreen player screen. Each test launches it with a path and a
 * playlist whose files the MediaPlayer shadow treats as 10 s long, then drives it with clicks,
 * synthetic touches and simulated time. launch and click each idle 500 ms afterwards, so asserted
 * positions are in simulated milliseconds. Covered are the title, the recent preference, system UI
 * flags, list navigation, completion, locking, rotation, gestures, saved state and subtitle
 * loading. The subtitle file is deleted after every test.
 */
package app.belsara.lastfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.belsara.R;

import com.github.angads25.filepicker.model.FileListItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Worldlab_FullscreenActivityTest {

    /**
     * Never read from disk; only their registration with the shadow matters.
     */
    private static final String A = "/videos/a.mp4", B = "/videos/b.mp4";
    /**
     * A real file, which the picker must list and the captions view must read.
     */
    private static final File SRT = new File("/mnt/belsara-test.srt");

    private ActivityController<Worldlab_FullscreenActivity> controller;
    private Worldlab_FullscreenActivity activity;
    private Worldlab_BetterVideoPlayer player;

    private void launch(String path, String... list) {
        for (String file : list) {
            // 10000 ms long and prepared 50 ms after prepareAsync, so launch's 500 ms idle finds
            // playback running.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.fromFile(new File(file))), new ShadowMediaPlayer.MediaInfo(10000, 50));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Worldlab_FullscreenActivity.class)
                .putExtra("path", path).putStringArrayListExtra("list", new ArrayList<String>(Arrays.asList(list)));
        controller = Robolectric.buildActivity(Worldlab_FullscreenActivity.class, intent).setup();
        activity = controller.get();
        player = activity.findViewById(R.id.bvp);
        // Covers the 50 ms preparation, so every test begins with a playing player.
        idle(500);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String title() {
        return player.getToolbar().getTitle().toString();
    }

    private String recent() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("recent", null);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(500);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Sent straight to the player view, with one timestamp for every event, so the detector
        // sees no time pass and no long press.
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void swipe(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // The middle move makes the detector report a scroll; distances are measured from the down
        // event, so the end point alone sets them.
        touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private void tap() {
        // A zero-length swipe gives no scroll, and the up event counts as a single tap.
        swipe(player.getWidth() / 2f, player.getHeight() / 2f, player.getWidth() / 2f, player.getHeight() / 2f);
    }

    @After
    public void removeSubtitle() {
        // Also runs after tests that never wrote the file; delete then just returns false.
        SRT.delete();
    }

    @Test
    public void opensTheVideoFromTheStart() {
        launch(A, A, B);
        assertEquals("a.mp4", title());
        assertEquals(A, recent());
        int position = player.getCurrentPosition();
        // Playback has started but can have run at most the 500 ms idled in launch.
        assertTrue(position > 0 && position <= 500);
        idle(1000);
        // Exact, because the shadow advances the position with the simulated clock.
        assertEquals(position + 1000, player.getCurrentPosition());
    }

    @Test
    public void hidesTheSystemUiInTwoSteps() {
        launch(A, A);
        assertTrue((player.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        player.setSystemUiVisibility(0);
        activity.findViewById(R.id.ivmore).performClick();
        // The more button leaves the flags off at first; they are expected back within 300 ms.
        assertEquals(0, player.getSystemUiVisibility());
        idle(300);
        assertTrue((player.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        controller.pause().resume();
        // After pause and resume, only the two layout flags are expected, without immersive or
        // hiding flags.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION,
                player.getSystemUiVisibility());
    }

    @Test
    public void nextAndPreviousMoveThroughTheListAndStopAtItsEnds() {
        launch(A, A, B);
        // imageButton3 is next and imageButton2 is previous; past either end of the list, recent
        // stays where it was.
        click(R.id.imageButton3);
        assertEquals("b.mp4", title());
        assertEquals(B, recent());
        assertTrue(player.getCurrentPosition() > 0);
        click(R.id.imageButton3);
        assertEquals(B, recent());
        click(R.id.imageButton2);
        assertEquals("a.mp4", title());
        assertEquals(A, recent());
        click(R.id.imageButton2);
        assertEquals(A, recent());
    }

    @Test
    public void advancesFromTheSecondCompletionAndClosesAfterTheLast() {
        launch(A, A, B);
        // The first completion of a is expected to leave its title in place.
        idle(11000);
        assertEquals("a.mp4", title());
        // Play restarts a, and its second completion is expected to load b.
        click(R.id.btnPlayPause);
        idle(11000);
        assertEquals("b.mp4", title());
        assertEquals(B, recent());
        assertFalse(activity.isFinishing());
        idle(11000);
        // Completion of the last file is expected to finish the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockLeavesHalfTheControlsUntilUnlocked() {
        launch(A, A, B);
        // imageButton4 locks. It is expected to show toolbar1 instead of the toolbar, give fgh the
        // lock icon, hide the button row and disable the seek bar.
        click(R.id.imageButton4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        ImageButton rotate = activity.findViewById(R.id.fgh);
        assertEquals(android.R.drawable.ic_lock_lock, shadowOf(rotate.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.buttons).getVisibility());
        assertFalse(activity.findViewById(R.id.seeker).isEnabled());
        // The frame stays visible because onTouchEvent refuses touch while controls are disabled.
        tap();
        assertEquals(View.VISIBLE, player.mControlsFrame.getVisibility());

        // While locked, fgh unlocks instead of rotating. The controls are then expected opaque and
        // enabled, with full-sensor orientation.
        click(R.id.fgh);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttons).getVisibility());
        assertTrue(activity.findViewById(R.id.imageButton3).isEnabled());
        assertEquals(1f, player.mControlsFrame.getAlpha(), 0f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void rotateAlternatesPortraitAndLandscape() {
        launch(A, A);
        // From the launch state, the first click gives portrait and the second gives landscape.
        click(R.id.fgh);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        click(R.id.fgh);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void toolbarBackClosesTheScreen() {
        launch(A, A);
        Toolbar toolbar = player.getToolbar();
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation button is the ImageButton child that is not ivmore, and clicking it
            // should finish the activity.
            if (toolbar.getChildAt(i) instanceof ImageButton && toolbar.getChildAt(i).getId() != R.id.ivmore) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playPauseSeekAndTapToToggleControls() {
        launch(A, A);
        // Launch left the player running, so this click pauses it.
        click(R.id.btnPlayPause);
        int paused = player.getCurrentPosition();
        idle(1000);
        assertEquals(paused, player.getCurrentPosition());
        SeekBar seeker = activity.findViewById(R.id.seeker);
        // Calls the listener with fromUser true, as a user drag does, so the player seeks to 6000
        // ms.
        shadowOf(seeker).getOnSeekBarChangeListener().onProgressChanged(seeker, 6000, true);
        idle(100);
        assertEquals(6000, player.getCurrentPosition());
        click(R.id.btnPlayPause);
        // Play plus click's 500 ms idle moves the position past 6000.
        assertTrue(player.getCurrentPosition() > 6000);

        // Controls are expected hidden after play, which needs hide-on-play to be on.
        assertEquals(View.INVISIBLE, player.mControlsFrame.getVisibility());
        tap();
        assertEquals(View.VISIBLE, player.mControlsFrame.getVisibility());
        assertEquals(View.VISIBLE, player.mToolbarFrame.getVisibility());
        tap();
        assertEquals(View.INVISIBLE, player.mToolbarFrame.getVisibility());
    }

    @Test
    public void swipesSeekAndChangeBrightnessAndVolume() {
        launch(A, A);
        int before = player.getCurrentPosition();
        // Half the width on a 10 s file gives dx 0.5, so at least 0.5 × 10000 = 5000 ms forward.
        swipe(0, 100, player.getWidth() / 2f, 100);
        idle(100);
        assertTrue(player.getCurrentPosition() >= before + 5000);
        // A left-edge drag up nearly the full height gives dy near 1, so from 0.5 the brightness
        // clamps at or near 1.
        swipe(10, player.getHeight() - 10, 10, 10);
        assertTrue(activity.getWindow().getAttributes().screenBrightness > 0.9f);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Set to 0 first so that any rise shows the right-side swipe worked.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        swipe(player.getWidth() - 10, player.getHeight() - 10, player.getWidth() - 10, 10);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
    }

    @Test
    public void savesThePositionAsStarttime() {
        launch(A, A);
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state);
        assertEquals(player.getCurrentPosition(), state.getInt("starttime"));
        // Nonzero rules out a key that was never written, since getInt would return 0.
        assertNotEquals(0, state.getInt("starttime"));
    }

    private void pickSubtitle(String content) throws Exception {
        FileWriter writer = new FileWriter(SRT);
        writer.write(content);
        writer.close();
        // The picker needs read permission before it lists files.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.ivmore);
        View menu = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // The popup content is either the list itself or a container whose first child is the
        // list.
        ListView items = menu instanceof ListView ? (ListView) menu : (ListView) ((ViewGroup) menu).getChildAt(0);
        // Item 0 of the more menu is expected to open the file picker.
        items.performItemClick(null, 0, 0);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView files = picker.findViewById(com.github.angads25.filepicker.R.id.fileList);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Only the entry whose location is the subtitle file is clicked.
            if (((FileListItem) files.getAdapter().getItem(i)).getLocation().equals(SRT.getPath())) {
                files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
            }
        }
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
    }

    @Test
    public void loadsPickedSubtitlesThatFollowTheVideo() throws Exception {
        launch(A, A);
        // Captions span 2000–4000 ms and 6500–8000 ms.
        pickSubtitle("1\n00:00:02,000 --> 00:00:04,000\nHello\nthere\n\n2\n00:00:06,500 --> 00:00:08,000\nBye\n");
        TextView captions = activity.findViewById(R.id.captions);
        // Idles to position 3000, inside the first caption.
        idle(3000 - player.getCurrentPosition());
        assertEquals("Hello\nthere", captions.getText().toString());
        // At 5000 ms the position lies between the captions, so the view shows nothing.
        idle(2000);
        assertEquals("", captions.getText().toString());
    }

    @Test
    public void brokenSubtitlesResumePlaybackAndShowTheError() throws Exception {
        launch(A, A);
        // Without milliseconds the time line fails the pattern. The toast should quote the line
        // and end with the path.
        pickSubtitle("1\n00:00:02 --> 00:00:04\nHello\n");
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("00:00:02 --> 00:00:04") && toast.endsWith(" path:" + SRT.getPath()));
        int position = player.getCurrentPosition();
        idle(1000);
        // Playback is expected to run again after the failed load.
        assertEquals(position + 1000, player.getCurrentPosition());
    }
}
