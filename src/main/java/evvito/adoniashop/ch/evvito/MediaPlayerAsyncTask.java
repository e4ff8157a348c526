package evvito.adoniashop.ch.evvito;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays the file: URL given to execute. The player is prepared in the background; it is then
 * started on the main thread at Global's stored position and kept in Global.mediaPlayer until
 * stopMediaPlayer. context and callBack must be set before execute.
 */
public class MediaPlayerAsyncTask extends AsyncTask<String, Void, MediaPlayer> {

    public Context context;
    public MediaPlayerTaskCallback callBack;
    private MediaPlayer player;
    private String error;
    private Handler handler = new Handler(Looper.getMainLooper());

    // Reports the position once a second while the player exists.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            callBack.onUpdateProgress(player.getCurrentPosition() / 1000, player.getDuration() / 1000);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected MediaPlayer doInBackground(String... fileURLs) {
        // This thread has no looper, so the player's listeners are called on the main thread.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, Uri.parse(fileURLs[0]));
            mediaPlayer.prepare();
            return mediaPlayer;
        } catch (Exception e) {
            mediaPlayer.release();
            error = e.toString();
            return null;
        }
    }

    /**
     * Not called once stopMediaPlayer has run, since that cancels the task.
     */
    @Override
    protected void onPostExecute(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) {
            callBack.onError("playback_error", error);
            return;
        }
        player = mediaPlayer;
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressRunnable);
                callBack.onComplete();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopMediaPlayer();
                callBack.onError("playback_error", what + "/" + extra);
                // Handled, so onCompletion does not follow.
                return true;
            }
        });
        player.seekTo(Global.sharedInstance().getCurrentTrackTimeInSeconds() * 1000);
        Global.sharedInstance().mediaPlayer = player;
        player.start();
        // A local file is fully there at once.
        callBack.onBufferUpdate(100);
        handler.post(progressRunnable);
    }

    @Override
    protected void onCancelled(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * Stops and releases the player and clears Global.mediaPlayer. No callback follows. Call it on
     * the main thread.
     */
    public void stopMediaPlayer() {
        cancel(false);
        handler.removeCallbacks(progressRunnable);
        if (player == null) return;
        if (Global.sharedInstance().mediaPlayer == player) {
            Global.sharedInstance().mediaPlayer = null;
        }
        player.release();
        player = null;
    }

    /**
     * All four methods are called on the main thread, never from within execute. Times are in
     * seconds.
     */
    public interface MediaPlayerTaskCallback {
        void onBufferUpdate(int percent);
        void onError(String what, String extra);
        void onUpdateProgress(int current, int duration);
        void onComplete();
    }
}
