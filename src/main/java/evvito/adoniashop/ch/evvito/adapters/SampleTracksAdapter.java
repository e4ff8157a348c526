/*
 * Lists the audio samples stored for a single product as text rows. Data comes either from
 * setTrackList or from updateList, which queries the AudioSample rows whose product_id equals the
 * id given to the constructor. Each row shows the sample's title and runtime, and a tap on a row
 * is passed to a weakly held ClickListener together with the adapter position.
 */
package evvito.adoniashop.ch.evvito.adapters;

import evvito.adoniashop.ch.evvito.ClickListener;
import evvito.adoniashop.ch.evvito.R;
import evvito.adoniashop.ch.evvito.api.models.AudioSample;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orm.query.Condition;
import com.orm.query.Select;

import java.lang.ref.WeakReference;
import java.util.List;

public class SampleTracksAdapter extends RecyclerView.Adapter<SampleTracksAdapter.SampleTracksViewHolder> {
    private List<AudioSample> trackList;
    /**
     * Fixed when the adapter is built; used only as the filter value in updateList.
     */
    private String productId;
    private ClickListener clickListener;

    public List<AudioSample> getTrackList() {
        return trackList;
    }

    public void setTrackList(List<AudioSample> trackList) {
        this.trackList = trackList;
        this.notifyDataSetChanged();
    }

    public SampleTracksAdapter(String productId, ClickListener clickListener) {
        this.productId = productId;
        this.clickListener = clickListener;
    }

    /**
     * Replaces the list with every AudioSample whose product_id column equals productId, then
     * redraws all rows.
     */
    public void updateList() {
        this.trackList = Select.from(AudioSample.class).where(Condition.prop("product_id").eq(productId)).list();
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SampleTracksViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sample_tracks_row, parent, false);
        return new SampleTracksViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull SampleTracksViewHolder holder, int position) {
        AudioSample audioSample = trackList.get(position);
        // Produces two lines, for example "Title: Intro" followed by "Runtime: 3:20".
        holder.textView.setText("Title: " + audioSample.title + "\nRuntime: " + audioSample.runtime);
    }

    @Override
    public int getItemCount() {
        // A null list, before either setter or query has run, gives zero rows.
        if (trackList == null) {
            return 0;
        }

        return trackList.size();
    }

    public static class SampleTracksViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView textView;
        private WeakReference<ClickListener> listenerRef;

        public SampleTracksViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.sample_track_row_textview);
            // A weak reference, so the holder does not keep the listener alive; get() returns null
            // once the listener has been collected.
            listenerRef = new WeakReference<>(listener);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the adapter position, which can be NO_POSITION while the layout is changing.
            listenerRef.get().onClick(v, getAdapterPosition());
        }
    }
}
