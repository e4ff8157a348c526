/*
 * Audio sample records built from the API JSON, stored through Sugar ORM and grouped by productId.
 * fetchSamples answers from the local table when it has rows for the product, and otherwise waits
 * for APIRequest.AudioSamples. getDuration turns the runtime text into seconds. getMP3FileName
 * derives a file name from the unique code.
 */
package evvito.adoniashop.ch.evvito.api.models;

import evvito.adoniashop.ch.evvito.api.APIRequest;

import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class AudioSample extends Model {

    public String title;
    public String number;
    public String runtime;
    public String file;

    public String productId;
    /**
     * Set to productId followed by number in initWithAudioSampleJSONObject, which gives each
     * sample of a product its own key.
     */
    @Unique
    public String code;
    @Ignore
    public JSONObject jsonObject;

    public interface AudioSamplesRequestCallBack {
        void onComplete(List<AudioSample> samples, String error);
    }

    public static void fetchSamples(String productId, final AudioSamplesRequestCallBack callBack) {

        // "product_id" is the column Sugar ORM derives from the productId field.
        List<AudioSample> cachedSamples = Select.from(AudioSample.class).where(Condition.prop("product_id").eq(productId)).list();
        // With nothing cached, the caller waits for the network. An empty result still returns the
        // empty list, together with a message.
        if (cachedSamples.size() == 0) {
            APIRequest.AudioSamples(productId, new APIRequest.AudioSamplesAPIRequestCallBack() {
                @Override
                public void onSuccess(List<AudioSample> newAudiosamples) {
                    if (newAudiosamples.size() == 0) {
                        callBack.onComplete(newAudiosamples, "Es sind keine Tracks verf\u00fcgbar!");
                    } else {
                        callBack.onComplete(newAudiosamples, null);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    callBack.onComplete(null, errorMessage);
                }
            });
        } else {
            // A cache hit is reported once, immediately, and then a background request is still
            // sent. Its callbacks do nothing, so the caller never sees that refresh here.
            callBack.onComplete(cachedSamples, null);
            APIRequest.AudioSamples(productId, new APIRequest.AudioSamplesAPIRequestCallBack() {
                @Override
                public void onSuccess(List<AudioSample> newSamples) {}

                @Override
                public void onError(String errorMessage) {}
            });
        }

    }

    public static AudioSample initWithAudioSampleJSONObject(JSONObject jsonObject, String productId) {
        AudioSample audioSample = new AudioSample();
        audioSample.title = jsonObject.optString("title");
        audioSample.number = jsonObject.optString("number");
        audioSample.runtime = jsonObject.optString("runtime");
        audioSample.file = jsonObject.optString("file");
        audioSample.productId = productId;
        // No separator is used, so productId "P7" with number "3" gives code "P73".
        audioSample.code = productId + audioSample.number;
        return audioSample;
    }

    /**
     * Splits runtime on ":" and returns seconds: "2:05" gives 120+5=125, "1:02:03" gives
     * 3600+120+3=3723, and "45" gives 45. A non-numeric part throws NumberFormatException.
     */
    public int getDuration() {
        List<String> parts = new ArrayList<>();
        StringTokenizer stringTokenizer = new StringTokenizer(this.runtime, ":");
        while (stringTokenizer.hasMoreTokens()) {
            parts.add(stringTokenizer.nextToken());
        }
        int index = 0;
        int duration = 0;
        for (String part  : parts) {
            int partialDuration = Integer.parseInt(part);

            if (index == 0) {
                if (parts.size() == 2) {
                    partialDuration = partialDuration * 60;
                } else if (parts.size() == 3) {
                    partialDuration = (partialDuration * 60)*60;
                }
            }
            else if (index == 1) {
                if (parts.size() == 3) {
                    partialDuration = partialDuration * 60;
                }
            }

            duration += partialDuration;
            index += 1;
        }

        return duration;
    }

    public String getMP3FileName() {
        // Slashes are removed so the code can serve as a file name: code "A/12" gives "A12.mp3".
        return code.replace("/", "") + ".mp3";
    }
}
