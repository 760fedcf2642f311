/*
 * Launches the fullscreen activity with a path and a playlist taken from system properties, runs
 * simulated time, and prints the player position, toolbar title and stored recent preference
 * twice: once just after start and once past the first file's length.
 */
package app.belsara.lastfm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.belsara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

// The start: Robolectric stands in for the Android host, and its MediaPlayer shadow for the
// decoder (it plays each given file for 5 s without reading it).
// mvn -q test -Dtest=PlayExample -Dpath=/videos/a.mp4 -Dlist=/videos/a.mp4,/videos/b.mp4
@RunWith(RobolectricTestRunner.class)
public class PlayExample {

    @Test
    public void play() {
        String path = System.getProperty("path");
        // The list defaults to the single path; it is split on commas, so a path containing a
        // comma can't be listed.
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(System.getProperty("list", path).split(",")));
        for (String file : list) {
            // Each file is registered as 5000 ms long, ready 100 ms after prepareAsync.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.fromFile(new File(file))), new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Worldlab_FullscreenActivity.class)
                .putExtra("path", path).putStringArrayListExtra("list", list);
        // setup runs create, start and resume, so the player is already loading when the clock
        // moves.
        Worldlab_FullscreenActivity activity = Robolectric.buildActivity(Worldlab_FullscreenActivity.class, intent)
                .setup().get();
        Worldlab_BetterVideoPlayer player = activity.findViewById(R.id.bvp);
        // Advances the main looper's clock; the shadow plays in this simulated time, not in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        report("started", activity, player);
        // Another 5000 ms, 6000 in all, passes the 5 s length, so the second report comes after
        // the first file completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        report("ended", activity, player);
    }

    private static void report(String moment, Worldlab_FullscreenActivity activity, Worldlab_BetterVideoPlayer player) {
        // recent prints as null if the preference was never written.
        System.out.println(moment + " at " + player.getCurrentPosition() + " ms: title \"" + player.getToolbar().getTitle()
                + "\", recent \"" + PreferenceManager.getDefaultSharedPreferences(activity).getString("recent", null) + "\"");
    }
}
