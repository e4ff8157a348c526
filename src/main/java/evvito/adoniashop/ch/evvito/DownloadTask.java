/*
 * Background download of one AudioTrack's or AudioSample's file into the app's cache directory,
 * saved under the model's getMP3FileName. doInBackground decodes the link, rebuilds it, and
 * requires HTTP 200. It then streams the body into a ".part" file and renames that file to the
 * final name once the whole body is read. It returns null on success or error text; onPostExecute
 * maps that to onError or to onComplete with a file: URL. downloadTaskCallBack must be set before
 * execute, and only models[0] is read.
 */
package evvito.adoniashop.ch.evvito;

import evvito.adoniashop.ch.evvito.api.models.AudioSample;
import evvito.adoniashop.ch.evvito.api.models.AudioTrack;
import evvito.adoniashop.ch.evvito.api.models.Model;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DownloadTask extends AsyncTask<Model, Integer, String> {

    public DownloadTaskCallBack downloadTaskCallBack;
    private Context context;
    private AudioTrack currentTrack;
    private AudioSample currentSample;
    private Toast toast;


    public DownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Model... models) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            String link = null;
            // Any other model type leaves link null, so decode throws and the exception text
            // becomes the error result.
            if (models[0] instanceof AudioTrack) {
                currentTrack = (AudioTrack) models[0];
                link = currentTrack.file;
            } else if (models[0] instanceof AudioSample){
                currentSample = (AudioSample) models[0];
                link = currentSample.file;
            }

            String decodedURI = URLDecoder.decode(link, "UTF-8");

            List<String> parts = new ArrayList<String>();
            StringTokenizer st = new StringTokenizer(decodedURI, "/");
            while (st.hasMoreTokens()) {
                parts.add(st.nextToken());
            }

            String mURL = "";

            // samples get their last path segment re-encoded
            if (models[0] instanceof AudioSample) {
                int index = 0;
                for (String s : parts) {
                    if (index == parts.size() - 1) {
                        mURL += Uri.encode(s);
                    } else {
                        mURL += s + "/" + (index == 0 ? "/" : "");
                    }
                    index++;
                }
            } else {
                // Track links are requested exactly as decoded.
                mURL = decodedURI;
            }

            URL url = new URL(mURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            String filePath = "";
            if (models[0] instanceof AudioTrack) {
                filePath = currentTrack.getMP3FileName();
            } else if (models[0] instanceof AudioSample) {
                filePath = currentSample.getMP3FileName();
            }

            // download the file under a temporary name, so that a cancelled download never
            // leaves a partial file under the name that is played
            input = connection.getInputStream();
            // Files in the cache directory may be deleted by the system when storage runs low.
            File partFile = new File(context.getCacheDir() , filePath + ".part");
            output = new FileOutputStream(partFile);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // stop if the task was cancelled
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                // total*100 is computed in long, so large files do not overflow; 1000 of 4000
                // bytes gives 25.
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);

            }
            // Only after the loop completes does the file take the name that onPostExecute looks
            // up.
            partFile.renameTo(new File(context.getCacheDir() , filePath));
        } catch (final Exception e) {
            // onPostExecute reports the exception text once, with the "Download error: " prefix.
            return e.toString();
        } finally {
            // Errors while closing the streams are ignored and leave the returned result
            // unchanged.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Updates that are still queued after cancel are not forwarded.
        if (!isCancelled()) {
            downloadTaskCallBack.onProgress(progress[0]);

        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            downloadTaskCallBack.onError("Download error: " + result);
        } else {
            // The path is rebuilt as in doInBackground, with the track checked before the sample.
            String filePath = null;
            try {
                if (currentTrack != null) {
                    filePath = currentTrack.getMP3FileName();
                } else if (currentSample != null) {
                    filePath = currentSample.getMP3FileName();
                }
                File file = new File(context.getCacheDir(), filePath);

                downloadTaskCallBack.onComplete( file.toURI().toURL().toString());
            } catch (MalformedURLException e) {
                // If no URL can be formed, neither onComplete nor onError is called.
                e.toString();
            }

        }
    }

    /**
     * These methods are called on the UI thread from onProgressUpdate and onPostExecute.
     */
    public interface DownloadTaskCallBack {
        void onProgress(Integer progress);
        void onError(String error);
        void onComplete(String file);

    }
}
