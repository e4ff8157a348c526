/*
 * Saves each audio sample in the first list argument through the ORM on a background thread, then
 * passes the same list to callback.onSuccess on the main thread. callback must be set before
 * execute.
 */
package evvito.adoniashop.ch.evvito.api.async_tasks;

import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.AudioSample;

import android.os.AsyncTask;

import java.util.List;

/**
 * Only samples[0] is read; any further lists passed to execute are ignored.
 */
public class AudioSampleRequestAsyncTask extends AsyncTask<List<AudioSample>, Void, List<AudioSample>> {

    public APIRequest.AudioSamplesAPIRequestCallBack callback;

    @Override
    protected List<AudioSample> doInBackground(List<AudioSample>... samples) {

        for (AudioSample sample : samples[0]) {
            sample.save();
        }

        return samples[0];
    }

    @Override
    protected void onPostExecute(List<AudioSample> result) {
        callback.onSuccess(result);
    }
}
