/*
 * Fills a menu list with one row per entry of FragType.SIYUM_MENU_ITEMS. A row shows the entry's
 * image when the device language is Hebrew or Yiddish and its title text otherwise. Rows are
 * recycled, with their child views cached in a ViewHolder kept as the row's tag.
 */
package com.quatatra.dafyomi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.R;

import java.util.Locale;

public class SiyumMenuAdapter extends ArrayAdapter<FragType> {

    public SiyumMenuAdapter(Context context, int resource, FragType[] types) {
        super(context, resource, types);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only new rows are inflated and searched for their views; recycled rows reuse the views
        // stored in their tag.
        if (null == convertView) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.siyum_menu_cell, null, false);
            ViewHolder vh = new ViewHolder();
            vh.menuItemIV = convertView.findViewById(R.id.siyum_cell_img);
            vh.emptySpace = convertView.findViewById(R.id.siyum_cell_empty_scpace);
            vh.menuItemTV = convertView.findViewById(R.id.siyum_cell_text);
            convertView.setTag(vh);
        }
        // The entry comes from the static FragType.SIYUM_MENU_ITEMS array by position, so position
        // must lie within that array.
        FragType fragType = FragType.SIYUM_MENU_ITEMS[position];
        ViewHolder vh = (ViewHolder)convertView.getTag();
        // Both codes go through Locale so they are compared in the same normalized form as the
        // default locale's language.
        boolean isRtl = (Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage())) ||
                (Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage()));
        if (isRtl) {
            // A zero or negative resource id leaves the row's views as they were before, including
            // any state from a recycled row.
            if (fragType.img > 0) {
                vh.menuItemTV.setVisibility(View.GONE);
                vh.emptySpace.setVisibility(View.VISIBLE);
                vh.menuItemIV.setVisibility(View.VISIBLE);
                vh.menuItemIV.setImageResource(fragType.img);
            }
        } else {
            if (fragType.title > 0) {
                vh.menuItemIV.setVisibility(View.GONE);
                vh.emptySpace.setVisibility(View.GONE);
                vh.menuItemTV.setVisibility(View.VISIBLE);
                vh.menuItemTV.setText(fragType.title);
            }
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView menuItemIV;
        TextView menuItemTV;
        View emptySpace;
    }
}
