/*
 * Supplies each sort-menu row from a PowerMenuItem's icon drawable and title.
 */
package com.dorraro.photovideoeditor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorraro.photovideoeditor.PowerMenu.CustomPowerMenu;
import com.dorraro.photovideoeditor.models.PowerMenuItem;
import com.makvidmaker.photovideoeditor.R;

/**
 * The rows of the sort menu: the item's icon and title.
 */
public class PowerMenuAdapter extends CustomPowerMenu.MenuAdapter<PowerMenuItem> {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // CustomPowerMenu passes null here, so every one of its rows is inflated; a view that is
        // passed in is reused and only refilled.
        if (convertView == null) {
            // attachToRoot is false because the caller adds the row to parent itself.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_power_menu, parent, false);
        }
        PowerMenuItem item = getItem(position);
        ImageView icon = convertView.findViewById(R.id.item_power_menu_icon);
        TextView title = convertView.findViewById(R.id.item_power_menu_title);
        icon.setImageDrawable(item.getIcon());
        title.setText(item.getTitle());
        return convertView;
    }
}
