/*
 * Shared base of the temperature and time pickers. It binds a list of PickerItem to single-label
 * rows and reports each tap to a PickerItemListener. It declares nothing abstract; the subclasses
 * only give each picker its own type.
 */
package com.ralmefen.homecenter.wear.heatingZones;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmefen.homecenter.R;

import java.util.List;

/**
 * Rows of a picker: each shows its item's label and hands the item to the listener on a tap.
 */
abstract class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Held as passed and never replaced, so the rows are always those given at construction.
     */
    private final List<PickerItem> items;
    private final PickerItemListener listener;

    PickerAdapter(LayoutInflater inflater, List<PickerItem> items, PickerItemListener listener) {
        this.inflater = inflater;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.picker_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final PickerItem item = items.get(position);
        holder.label.setText(item.getLabel());
        // Set on every bind, because a recycled holder must report the item it now shows.
        holder.itemView.setOnClickListener(v -> listener.onItemSelected(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the label once for each inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        ViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.label);
        }
    }
}
