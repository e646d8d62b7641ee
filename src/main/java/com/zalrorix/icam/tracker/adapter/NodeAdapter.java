/*
 * Fills the rows of an ArrayAdapter of NodeClass items from one row layout given at construction,
 * which must contain item_id and item_caption text views.
 */
package com.zalrorix.icam.tracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrorix.icam.tracker.R;
import com.zalrorix.icam.tracker.classes.NodeClass;

/**
 * One row per node: its id in item_id and its caption in item_caption.
 */
public class NodeAdapter extends ArrayAdapter<NodeClass> {

    private final int resource;

    public NodeAdapter(Context context, int resource) {
        super(context, resource);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its two texts are replaced, so each row shows the node
        // at its current position.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        NodeClass node = getItem(position);
        ((TextView) row.findViewById(R.id.item_id)).setText(node.ID);
        ((TextView) row.findViewById(R.id.item_caption)).setText(node.CAPTION);
        return row;
    }
}
