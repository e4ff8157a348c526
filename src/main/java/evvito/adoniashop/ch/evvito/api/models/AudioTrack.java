/*
 * Audio track records built from the API JSON, stored through Sugar ORM and grouped by productId.
 * fetchTracks serves cached rows at once, or else waits for APIRequest.AudioTracks.
 * fetchWithNextAndPreviousProductInSeries chains three such fetches: this product, then the next
 * product in its series, then the previous one. Each fetch starts only after the one before it has
 * reported back. getDuration converts runtime to seconds, and getMP3FileName names the track's
 * file after its unique code.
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

public class AudioTrack extends Model {

    public String title;
    public int    number;
    public String album;
    public String artist;
    public String runtime;
    public String file;

    public String productId;
    /**
     * productId followed by the track number, set in initWithAudioTrackJSONObject.
     */
    @Unique
    public String code;
    @Ignore
    public JSONObject jsonObject;

    public interface AudioTrackRequestCallBack {
        void onComplete(List<AudioTrack> tracks, String error);
    }

    public static AudioTrack initWithAudioTrackJSONObject(JSONObject jsonObject, String productId, int index) {
        AudioTrack audioTrack = new AudioTrack();
        audioTrack.title = jsonObject.optString("title");
        // optString returns "" for a missing key, which passes this test, and optInt then yields
        // 0. Only an explicit "0" falls back to index. For example, number "0" at index 4 gives
        // number 4 and code productId+"4".
        if (jsonObject.optString("number") != null && !jsonObject.optString("number").equalsIgnoreCase("0")) {
            audioTrack.number = jsonObject.optInt("number");
        } else {
            audioTrack.number = index;
        }
        audioTrack.album = jsonObject.optString("album");
        audioTrack.artist = jsonObject.optString("artist");
        audioTrack.runtime = jsonObject.optString("runtime");
        audioTrack.file  = jsonObject.optString("file");
        audioTrack.productId = productId;
        audioTrack.code = productId + audioTrack.number;
        return audioTrack;
    }

    /**
     * Same parsing as AudioSample: "3:10" gives 190 seconds and "1:00:30" gives 3630 seconds.
     * Non-numeric parts throw NumberFormatException.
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

    /**
     * Reads only the local table, with no network request; the result is empty when nothing is
     * stored for the product.
     */
    public static List<AudioTrack> fetchSavedTracks(String productId) {
        return Select.from(AudioTrack.class).where(Condition.prop("product_id").eq(productId)).list();
    }

    /**
     * Same cache-first pattern as AudioSample.fetchSamples. A cache hit reports at once, and the
     * background refresh that follows has empty callbacks.
     */
    public static void fetchTracks(String productId, final AudioTrackRequestCallBack callBack) {
        List<AudioTrack> cachedTracks = Select.from(AudioTrack.class).where(Condition.prop("product_id").eq(productId)).list();
        if (cachedTracks.size() == 0) {
            APIRequest.AudioTracks(productId, new APIRequest.AudioTracksAPIRequestCallBack() {
                @Override
                public void onSuccess(List<AudioTrack> newAudioTracks) {
                    if (newAudioTracks.size() == 0) {
                        callBack.onComplete(newAudioTracks, "Es sind keine Tracks verf\u00fcgbar!");
                    } else {
                        callBack.onComplete(newAudioTracks, null);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    callBack.onComplete(null, errorMessage);
                }
            });
        } else {
            callBack.onComplete(cachedTracks, null);
            APIRequest.AudioTracks(productId, new APIRequest.AudioTracksAPIRequestCallBack() {
                @Override
                public void onSuccess(List<AudioTrack> newAudioTracks) {}

                @Override
                public void onError(String errorMessage) {}
            });
        }
    }

    public interface AudioTrackWithNextAndPreviousProductsRequestCallBack {
        void onComplete(List<AudioTrack> finalTracks, List<AudioTrack> nextProductInSeriesTracks, List<AudioTrack> previousProductInSeriesTracks, String error);
    }

    /**
     * The three fetches run one after another through nested callbacks. The first error stops the
     * chain and reports null for the lists not yet fetched. A product with no next or previous
     * entry yields an empty list and no error, so the chain goes on. For example, own tracks
     * found, next lookup returns "no tracks", and the call ends with (tracks, null, null,
     * message).
     */
    public static void fetchWithNextAndPreviousProductInSeries(final String productId, final AudioTrackWithNextAndPreviousProductsRequestCallBack callBack) {
        AudioTrack.fetchTracks(productId, new AudioTrackRequestCallBack() {
            @Override
            public void onComplete(final List<AudioTrack> finalTracks, String error) {
                if (error == null) {
                    //Next
                    AudioTrack.fetchForNextProductInSeries(productId, new AudioTrackRequestCallBack() {
                        @Override
                        public void onComplete(final List<AudioTrack> nextProductInSeriesTracks, String error) {
                            if (error == null) {
                                //Previous
                                AudioTrack.fetchForPreviousProductInSeries(productId, new AudioTrackRequestCallBack() {
                                    @Override
                                    public void onComplete(List<AudioTrack> previousInSeriesTracks, String error) {
                                        if (error == null) {
                                            callBack.onComplete(finalTracks, nextProductInSeriesTracks, previousInSeriesTracks, error);
                                        } else {
                                            callBack.onComplete(finalTracks, nextProductInSeriesTracks, null ,error);
                                        }
                                    }
                                });

                            } else {
                                callBack.onComplete(finalTracks, null, null ,error);
                            }
                        }
                    });

                } else {
                    // finalTracks is null here when the network call failed, and an empty list
                    // when the API returned no tracks.
                    callBack.onComplete(finalTracks, null, null ,error);
                }
            }
        });
    }

    private static void fetchForNextProductInSeries(String productId, AudioTrackRequestCallBack callback) {
        Product nextProductInSeries = null;

        // The product is looked up by its number matching productId, so product ids here are
        // product numbers.
        Product product = Select.from(Product.class).where(Condition.prop("number").eq(productId)).first();
        if (product != null) {
            nextProductInSeries = product.getNextProductInSeries();
        }

        if (nextProductInSeries != null) {
            AudioTrack.fetchTracks(nextProductInSeries.number, callback);
        } else {
            // An empty list with a null error lets the chain in
            // fetchWithNextAndPreviousProductInSeries carry on.
            callback.onComplete(new ArrayList<AudioTrack>(), null);
        }
    }

    private static void fetchForPreviousProductInSeries(String productId, AudioTrackRequestCallBack callback) {
        Product previousProductInSeries = null;

        Product product = Select.from(Product.class).where(Condition.prop("number").eq(productId)).first();
        if (product != null) {
            previousProductInSeries = product.getPreviousProductInSeries();
        }

        if (previousProductInSeries != null) {
            AudioTrack.fetchTracks(previousProductInSeries.number, callback);
        } else {
            callback.onComplete(new ArrayList<AudioTrack>(), null);
        }
    }

    public String getMP3FileName() {
        // The code is used unchanged, so any characters it holds end up in the file name.
        return code + ".mp3";
    }
}
