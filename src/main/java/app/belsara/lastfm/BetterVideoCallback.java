/*
 * Callback through which Worldlab_BetterVideoPlayer reports preparation, start, pause, buffering
 * percent, errors, completion and control toggles. The player checks for null before each call, so
 * setting no callback is allowed.
 */
package app.belsara.lastfm;

public interface BetterVideoCallback {

    void onStarted(Worldlab_BetterVideoPlayer player);

    void onPaused(Worldlab_BetterVideoPlayer player);

    void onPreparing(Worldlab_BetterVideoPlayer player);

    void onPrepared(Worldlab_BetterVideoPlayer player);

    void onBuffering(int percent);

    void onError(Worldlab_BetterVideoPlayer player, Exception e);

    void onCompletion(Worldlab_BetterVideoPlayer player);

    void onToggleControls(Worldlab_BetterVideoPlayer player, boolean isShowing);
}
