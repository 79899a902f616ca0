/*
 * Binds each HeatingZoneViewModel to a list row and sends taps back through
 * HeatingZoneClickListener. setZones swaps in a whole new list.
 */
package com.ralmefen.homecenter.wear.heatingZones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmefen.homecenter.R;
import com.ralmefen.homecenter.wearcommons.model.HeatingZoneViewModel;

import java.util.List;

/**
 * Rows of the heating zone list: name, temperature and mode; a tap goes to the click listener.
 */
public class HeatingZoneAdapter extends RecyclerView.Adapter<HeatingZoneAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Not final, because setZones replaces it; the list is used as given, not copied.
     */
    private List<HeatingZoneViewModel> zones;
    private final HeatingZoneClickListener clickListener;
    /**
     * Needed only to turn a zone's mode into its label.
     */
    private final Context context;

    public HeatingZoneAdapter(LayoutInflater inflater, List<HeatingZoneViewModel> zones, HeatingZoneClickListener clickListener, Context context) {
        this.inflater = inflater;
        this.zones = zones;
        this.clickListener = clickListener;
        this.context = context;
    }

    public void setZones(List<HeatingZoneViewModel> zones) {
        this.zones = zones;
        // Redraws every row, because no per-item change is worked out.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.heating_zone_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HeatingZoneViewModel zone = zones.get(position);
        holder.name.setText(zone.getName());
        // Shows the temperature followed by a degree sign.
        holder.temperature.setText(zone.getTemperature() + "°");
        // Uses the same mode-label lookup as HeatingZoneExtendedViewActivity.
        holder.mode.setText(HeatingZoneExtendedViewActivity.modeLabel(context, zone.getMode()));
        // Set on every bind, because a recycled holder would otherwise keep the listener for the
        // zone it showed before.
        holder.itemView.setOnClickListener(v -> clickListener.onZoneClicked(zone));
    }

    @Override
    public int getItemCount() {
        return zones.size();
    }

    /**
     * Looks up the three views once for each inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView temperature;
        final TextView mode;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            temperature = itemView.findViewById(R.id.temperature);
            mode = itemView.findViewById(R.id.mode);
        }
    }
}
