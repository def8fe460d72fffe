/*
 * Draws menu cells for an ArrayAdapter of FragType items, taking each cell's content by position
 * from FragType.MIFAL_MENU_ITEMS rather than from the constructor's array, so position must be
 * within that static array. When the default language is Hebrew or Yiddish a cell shows only the
 * item's image; otherwise it shows only its title text.
 */
package com.quatatra.dafyomi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolio.amilib.utils.DisplayUtils;
import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.R;

import java.util.Locale;

/**
 * Customization for Mifal HaDaf Hayomi.
 */

public class MifalDafYomiMenuAdapter extends ArrayAdapter<FragType> {

    public MifalDafYomiMenuAdapter(Context context, int textViewResourceId, FragType[] objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only new cells are inflated and given a ViewHolder. Recycled cells get their holder
            // back from the tag below.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.assistant_menu_cell, null, false);

            ViewHolder holder = new ViewHolder();
            holder.menuItemIV = (ImageView) convertView.findViewById(R.id.assistant_cell_img);
            holder.menuItemTV = (TextView) convertView.findViewById(R.id.assistant_cell_text);
            convertView.setTag(holder);
        }
        FragType menuItem = FragType.MIFAL_MENU_ITEMS[position];
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Both sides go through Locale's own language-code handling, so the check does not depend
        // on which code form for Hebrew or Yiddish the platform returns.
        boolean itemPortrait = Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage())
                || Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage());
        if (itemPortrait) {
            // A zero or negative resource id leaves the cell's views as they were. The image is
            // set and shown only when the id is positive.
            if (menuItem.img > 0) {
                holder.menuItemTV.setVisibility(View.GONE);
                holder.menuItemIV.setVisibility(View.VISIBLE);
                holder.menuItemIV.setImageResource(menuItem.img);
            }
        } else {
            if (menuItem.title > 0) {
                holder.menuItemIV.setVisibility(View.GONE);
                holder.menuItemTV.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.menuItemTV.getLayoutParams();
                // dpToPx turns 8dp into pixels for this screen. The margins are changed on the
                // view's existing layout params object, in place.
                params.leftMargin = DisplayUtils.dpToPx(8);
                params.rightMargin = DisplayUtils.dpToPx(8);
                holder.menuItemTV.setText(menuItem.title);
            }
        }

        return convertView;
    }

    private class ViewHolder {
        TextView menuItemTV;
        ImageView menuItemIV;
    }

}
