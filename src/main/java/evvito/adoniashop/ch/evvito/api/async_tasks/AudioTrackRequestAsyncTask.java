/*
 * Saves each audio track in the first list argument on a background thread, then passes the same
 * list to callback.onSuccess on the main thread. callback must be set before execute.
 */
package evvito.adoniashop.ch.evvito.api.async_tasks;

import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.AudioTrack;

import android.os.AsyncTask;

import java.util.List;

public class AudioTrackRequestAsyncTask extends AsyncTask<List<AudioTrack>, Void, List<AudioTrack>> {

    public APIRequest.AudioTracksAPIRequestCallBack callback;

    @Override
    protected List<AudioTrack> doInBackground(List<AudioTrack>... tracks) {

        // Only the first varargs list is persisted and returned.
        for (AudioTrack track : tracks[0]) {
            track.save();
        }

        return tracks[0];
    }

    @Override
    protected void onPostExecute(List<AudioTrack> result) {
        callback.onSuccess(result);
    }
}
