/*
 * Spinner adapter whose items are permission names but whose rows show display labels. The closed
 * view and the drop-down rows both go through showLabel, which overwrites the inflated text with
 * the label at the same position in SharingPermission.permissionList(). The list passed in must
 * therefore be in that list's order, and the selected item stays the name; for example, label Only
 * Me goes with item ONLY_ME.
 */
package com.soltenor.client.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltenor.client.model.SharingPermission;

import java.util.List;

/**
 * Holds the permission names in SharingPermission order and shows each by its display label.
 */
public class PermissionsAdapter extends ArrayAdapter<String> {

    public PermissionsAdapter(Context context, int resource, List<String> permissions) {
        super(context, resource, permissions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent inflates or reuses the row and sets the item's name, which showLabel then
        // replaces.
        return showLabel(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showLabel(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * The row resource must inflate to a TextView; position indexes the label list directly, so
     * both lists need the same length.
     */
    private View showLabel(int position, View view) {
        ((TextView) view).setText(SharingPermission.permissionList().get(position));
        return view;
    }
}
