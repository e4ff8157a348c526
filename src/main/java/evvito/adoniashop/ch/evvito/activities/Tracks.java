/*
 * Shows a product's full audio tracks in a vertical list, seeded from the adapter's current
 * contents and then replaced by a network fetch. onCreate reads the product id, builds the list,
 * and shows the spinner only while the list starts empty. A row tap stores the track's file URL in
 * currentURL and checks external-storage write permission. The URL reaches download either
 * directly or, after the grant, through onRequestPermissionsResult.
 */
package evvito.adoniashop.ch.evvito.activities;

import evvito.adoniashop.ch.evvito.ClickListener;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.adapters.TracksAdapter;
import evvito.adoniashop.ch.evvito.api.APIRequest;
import evvito.adoniashop.ch.evvito.api.models.AudioTrack;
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

public class Tracks extends AppCompatActivity {
    private RecyclerView.LayoutManager layoutManager;
    public RecyclerView recyclerView;

    private String productId;
    private String currentURL;

    private AnimatedCircleLoadingView circleLoader;
    private AVLoadingIndicatorView loader;

    private TracksAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracks);
        // The anonymous callbacks below need this reference, because inside them this refers to
        // the callback object.
        final AppCompatActivity activity = this;

        // This is read before setupRecyclerView because the adapter is constructed with productId;
        // it is null if the intent has no such extra.
        productId = getIntent().getStringExtra("PRODUCT_ID");
        setTitle("Audio Tracks");

        loader = (AVLoadingIndicatorView) findViewById(R.id.tracks_loader);

        circleLoader = (AnimatedCircleLoadingView) findViewById(R.id.circle_loading_view);
        circleLoader.startDeterminate();

        // This must come before adapter.updateList, because the adapter does not exist until
        // setupRecyclerView creates it.
        setupRecyclerView();

        adapter.updateList();

        // The spinner appears only when no rows are available before the fetch completes.
        if (adapter.getTrackList().size() == 0) {
            loader.smoothToShow();
        } else {
            loader.smoothToHide();
        }

        // Either outcome hides the spinner. Success swaps in the fetched list, discarding earlier
        // rows. Failure leaves the rows as they were and shows the error text in a dialog.
        APIRequest.AudioTracks(productId, new APIRequest.AudioTracksAPIRequestCallBack() {
            @Override
            public void onSuccess(List<AudioTrack> audioTracks) {
                adapter.setTrackList(audioTracks);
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

        recyclerView = (RecyclerView) findViewById(R.id.tracks_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // set item animator to DefaultItemAnimator
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new TracksAdapter(productId, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                loader.setVisibility(View.VISIBLE);
                AudioTrack track = adapter.getTrackList().get(position);

                // The URL is held in a field so the permission callback, which gets no row
                // position, can still find it.
                currentURL = track.file;

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 here must equal the case handled in
                    // onRequestPermissionsResult.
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
                // grantResults is empty when the request is interrupted; on denial nothing starts,
                // though currentURL keeps the tapped URL.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    download(currentURL);
                }
            }
        }
    }

    public void download(String URL){}
}
