/*
 * Shows a product's sample tracks in a vertical list, starting from whatever the adapter already
 * holds and then replacing it with the result of a network fetch. onCreate reads the product id,
 * builds the list, and shows the spinner only while the list starts empty. Tapping a row stores
 * that sample's file URL in currentURL and asks for external-storage write permission if it is
 * missing. The URL then goes to download either at once or, after the grant, from
 * onRequestPermissionsResult.
 */
package evvito.adoniashop.ch.evvito.activities;

import evvito.adoniashop.ch.evvito.ClickListener;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.adapters.SampleTracksAdapter;
import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.AudioSample;
import evvito.adoniashop.ch.evvito.utils.DialogueHelper;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.github.jlmd.animatedcircleloadingview.AnimatedCircleLoadingView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.List;

public class SampleTracks extends AppCompatActivity {
    private RecyclerView.LayoutManager layoutManager;
    public RecyclerView recyclerView;

    private String productId;
    private String currentURL;

    private AnimatedCircleLoadingView circleLoader;
    private AVLoadingIndicatorView loader;

    private SampleTracksAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_tracks);
        // The anonymous callbacks below need the activity itself, because inside them this names
        // the callback object.
        final AppCompatActivity activity = this;

        // This must be read before setupRecyclerView, which passes productId to the adapter
        // constructor; it is null when the intent carries no such extra.
        productId = getIntent().getStringExtra("PRODUCT_ID");
        setTitle("Sample Tracks");

        loader = (AVLoadingIndicatorView) findViewById(R.id.sample_tracks_loader);

        circleLoader = (AnimatedCircleLoadingView) findViewById(R.id.sample_track_circle_loading_view);
        circleLoader.startDeterminate();

        // This must run before adapter.updateList, because the adapter is only created inside
        // setupRecyclerView.
        setupRecyclerView();

        adapter.updateList();

        // An empty starting list shows the spinner until the fetch answers; a non-empty one is
        // shown without it.
        if (adapter.getTrackList().size() == 0) {
            loader.smoothToShow();
        } else {
            loader.smoothToHide();
        }

        // Both callbacks hide the spinner. Success replaces the whole list, so earlier rows are
        // dropped. Failure keeps the current rows and shows the error text in a dialog.
        APIRequest.AudioSamples(productId, new APIRequest.AudioSamplesAPIRequestCallBack() {
            @Override
            public void onSuccess(List<AudioSample> audioSamples) {
                adapter.setTrackList(audioSamples);
                loader.smoothToHide();
            }

            @Override
            public void onError(String error) {
                loader.smoothToHide();
                DialogueHelper.showError(activity, error, true);
            }
        });
    }

    public void setupRecyclerView() {
        final AppCompatActivity activity = this;

        recyclerView = (RecyclerView) findViewById(R.id.sample_tracks_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // set item animator to DefaultItemAnimator
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new SampleTracksAdapter(productId, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                loader.setVisibility(View.VISIBLE);
                AudioSample sample = adapter.getTrackList().get(position);

                // The URL is kept in a field because the permission result arrives later, in a
                // separate callback that has no row position.
                currentURL = sample.file;

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 is the value that onRequestPermissionsResult matches.
                    ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                } else {
                    download(currentURL);
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // grantResults can be empty when the request is cancelled; a denial leaves
                // currentURL set but starts nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    download(currentURL);
                }
            }
        }
    }

    public void download(String URL){}
}
