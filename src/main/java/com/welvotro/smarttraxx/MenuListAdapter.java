/*
 * Adapts parallel arrays of titles and icon resource ids to navigation drawer rows, one row per
 * title.
 */
package com.welvotro.smarttraxx;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MenuListAdapter extends BaseAdapter {

    Context context;
    String[] mTitle;
    int[] mIcon;

    /**
     * The icon array needs at least as many entries as the title array, since getView indexes both
     * by the same position.
     */
    public MenuListAdapter(Context context, String[] title, String[] subtitle, int[] icon) {
        this.context = context;
        this.mTitle = title;
        this.mIcon = icon;
    }

    @Override
    public int getCount() {
        return mTitle.length;
    }

    @Override
    public Object getItem(int position) {
        return mTitle[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is given; a recycled row is overwritten
        // with this position's icon and title.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);

        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(mIcon[position]);
        ((TextView) convertView.findViewById(R.id.title)).setText(mTitle[position]);
        return convertView;
    }
}
