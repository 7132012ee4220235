/*
 * Binds each Realm Event to an event_row view: the place name, datainfo rendered from HTML, an
 * HH:mm time in the device locale, and the formatted distance. Each row's click listener builds a
 * full-screen DialogFragmentView from the event's id and gid. getItemCount and binding read the
 * RealmResults directly, so counts and positions follow that result set.
 */
package pl.brimevik.adapters;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.brimevik.R;
import pl.brimevik.dialog_fragment.DialogFragmentView;
import pl.brimevik.fragments.SingleListFragment;
import pl.brimevik.models.Event;
import pl.brimevik.utils.Utils;

/**
 * A row for each event of the live results. A tap opens the event dialog as a child of the list
 * fragment, so that the fragment hears the dialog's dismiss.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    private final RealmResults<Event> events;
    private final SingleListFragment fragment;

    public RecyclerViewAdapter(RealmResults<Event> events, SingleListFragment fragment) {
        this.events = events;
        this.fragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.event_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The event is final because the click listener captures it. The listener is set again on
        // every bind, so a recycled holder opens the event it now shows, not the one it showed
        // before.
        final Event event = events.get(position);
        holder.place.setText(event.getName());
        holder.title.setText(Utils.fromHtml(event.getDatainfo()));
        // As in the dialog, a non-zero faketstamp takes precedence over datetstamp.
        long seconds = event.getFaketstamp() == 0 ? event.getDatetstamp() : event.getFaketstamp();
        // Timestamps are in seconds, hence the multiplication: 3600 s becomes 3600000 ms before
        // formatting in the device's time zone. A new formatter is built on each bind.
        holder.time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(seconds * 1000L)));
        holder.distance.setText(Utils.convertDistanceToString(event.getDistance()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment dialog = DialogFragmentView.newInstance(event.getId(), event.getGid());
                dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
                // The dialog is added through the list fragment's child FragmentManager under the
                // tag "dialog", which is where the tests look it up.
                dialog.show(fragment.getChildFragmentManager().beginTransaction(), "dialog");
            }
        });
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * ButterKnife fills the four TextViews from the event_row ids when the holder is built.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.place) TextView place;
        @BindView(R.id.title) TextView title;
        @BindView(R.id.time) TextView time;
        @BindView(R.id.distance) TextView distance;

        ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
