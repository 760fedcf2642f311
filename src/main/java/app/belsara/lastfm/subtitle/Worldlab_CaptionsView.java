/*
 * A TextView that loads a SubRip file into parallel lists of spans and texts, and shows the
 * caption that matches a playback position. setCaptionsSource parses the whole file, replaces the
 * lists only on success, and then tells the load listener of success or failure. After that,
 * showAt is called over and over with the current position. The listener must be set before
 * loading, since both outcomes call it without a null check.
 */
package app.belsara.lastfm.subtitle;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Worldlab_CaptionsView extends TextView {

    public interface CaptionsViewLoadListener {
        void onCaptionLoadSuccess(String path, int duration);

        void onCaptionLoadFailed(Throwable e, String path, int duration);
    }

    public enum CMime {
        SUBRIP
    }

    /**
     * Matches h:mm:ss,mmm --> h:mm:ss,mmm with a comma or period before the milliseconds. Hours
     * take any number of digits, and text after the end time is ignored.
     */
    private static final Pattern TIMES = Pattern.compile(
            "\\s*(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{3})\\s*-->\\s*(\\d+):(\\d\\d):(\\d\\d)[,.](\\d{3}).*");

    // Each caption as {start ms, end ms}, with its text at the same index of mTexts.
    private ArrayList<int[]> mTimes = new ArrayList<int[]>();
    private ArrayList<String> mTexts = new ArrayList<String>();
    private CaptionsViewLoadListener mLoadListener;

    public Worldlab_CaptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCaptionsViewLoadListener(CaptionsViewLoadListener listener) {
        mLoadListener = listener;
    }

    public void setCaptionsSource(Uri source, CMime mime) {
        // The URI's path is opened directly as a local file.
        String path = source.getPath();
        // New lists, so a failed parse keeps the captions already loaded.
        ArrayList<int[]> times = new ArrayList<int[]>();
        ArrayList<String> texts = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Skips the blank lines between blocks; the first line of a block is its number.
                    if (line.trim().isEmpty()) continue;
                    String timeLine = reader.readLine();
                    // A block number on the last line leaves a null time line; it is matched as
                    // empty, which fails.
                    Matcher m = TIMES.matcher(timeLine == null ? "" : timeLine);
                    if (!m.matches()) {
                        // One bad block fails the whole file, and none of its captions are kept.
                        throw new IOException("Bad time line after block " + line.trim() + ": " + timeLine);
                    }
                    StringBuilder text = new StringBuilder();
                    // Text runs to the next blank line or the end of the file, joined with
                    // newlines, so "Hello" and "there" become "Hello\nthere". A block with no text
                    // gets an empty caption.
                    while ((line = reader.readLine()) != null && !line.trim().isEmpty()) {
                        text.append(text.length() > 0 ? "\n" : "").append(line);
                    }
                    times.add(new int[]{millis(m, 1), millis(m, 5)});
                    texts.add(text.toString());
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // Failures, including a bad time line, report duration 0.
            mLoadListener.onCaptionLoadFailed(e, path, 0);
            return;
        }
        mTimes = times;
        mTexts = texts;
        // Reports the end of the last block, not the largest end, and 0 when there are no blocks.
        mLoadListener.onCaptionLoadSuccess(path, times.isEmpty() ? 0 : times.get(times.size() - 1)[1]);
    }

    private static int millis(Matcher m, int group) {
        // Groups from the given index are hours, minutes, seconds and milliseconds. Example:
        // 00:00:06,500 gives ((0*60+0)*60+6)*1000+500 = 6500.
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3));
    }

    // Shows the caption whose span holds the position, or nothing between captions.
    public void showAt(int positionMs) {
        String text = "";
        // Linear scan where the first match wins. Spans are half-open, so at exactly an end time
        // the caption is already gone.
        for (int i = 0; i < mTimes.size(); i++) {
            if (positionMs >= mTimes.get(i)[0] && positionMs < mTimes.get(i)[1]) {
                text = mTexts.get(i);
                break;
            }
        }
        setText(text);
    }
}
