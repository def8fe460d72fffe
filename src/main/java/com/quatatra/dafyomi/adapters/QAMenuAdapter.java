/*
 * Builds the cells of the Q&A menu list, one per FragType, and keeps each cell's image and text
 * views in a holder stored in the view's tag. Two types get their own backgrounds and all other
 * types share a third. In a Hebrew or Yiddish locale a cell shows only its image. Otherwise it
 * shows the title text; the two special types also show a text-free version of their image, pinned
 * to the left edge.
 */
package com.quatatra.dafyomi.adapters;

import android.content.Context;
import android.content.res.Resources;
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

public class QAMenuAdapter extends ArrayAdapter<FragType> {

    public QAMenuAdapter(Context context, int resource, FragType[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // New cells are inflated once and their views cached in the tag; recycled cells skip the
        // lookups.
        if ( convertView == null ) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.assistant_menu_cell,null,false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.menuItemIV = convertView.findViewById(R.id.assistant_cell_img);
            viewHolder.menuItemTV = convertView.findViewById(R.id.assistant_cell_text);

            convertView.setTag(viewHolder);
        }

        // The type is read from FragType.QA_MENU_ITEMS by position, not from the array given to
        // the constructor, so position has to be a valid index in that static array.
        FragType menuItemType = FragType.QA_MENU_ITEMS[position];
        ViewHolder viewHolder = (ViewHolder)convertView.getTag();

        Locale curr = Locale.getDefault();
        Locale he = new Locale("iw");
        Locale ji = new Locale("ji");
        // True when the default locale's language matches that of the "iw" or "ji" locales, the
        // legacy codes for Hebrew and Yiddish.
        boolean isHe = curr.getLanguage().equals(he.getLanguage()) || curr.getLanguage().equals(ji.getLanguage());

        // Types without a positive image id get no styling here, and the cell is returned as
        // inflated or as last recycled.
        if ( menuItemType.img > 0 ) {

            if ( FragType.QAAskQuestion == menuItemType ) {
                // Special handling for Ask question
                // Background
                convertView.setBackgroundResource(R.drawable.menu_yellow_btn_selector);
                if ( isHe ) {
                    viewHolder.menuItemTV.setVisibility(View.GONE);
                    viewHolder.menuItemIV.setVisibility(View.VISIBLE);
                    viewHolder.menuItemIV.setImageResource(menuItemType.img);
                }
                else if ( menuItemType.title > 0 ) {
                    viewHolder.menuItemTV.setVisibility(View.VISIBLE);
                    viewHolder.menuItemTV.setText(menuItemType.title);
                    Resources res = getContext().getResources();

                    // getResourceName gives the full "package:type/entry" name, so appending
                    // "_no_text" and looking it up with null type and package finds the sibling
                    // resource, e.g. "pkg:drawable/foo" becomes "pkg:drawable/foo_no_text";
                    // getIdentifier returns 0 if no such resource exists.
                    int textlessImgId = res.getIdentifier(String.format(Locale.ENGLISH,"%s_no_text", res.getResourceName(menuItemType.img)),null,null);

                    // The LEFT_OF rule is dropped and the image is pinned to the parent's left
                    // edge with a 16 dp margin; these layout changes stay on the view when the
                    // cell is later recycled.
                    RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) viewHolder.menuItemIV.getLayoutParams());
                    layoutParams.removeRule(RelativeLayout.LEFT_OF);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.leftMargin = DisplayUtils.dpToPx(16);

                    viewHolder.menuItemIV.setImageResource(textlessImgId);
                }
            }
            else if ( FragType.QABookSiyum == menuItemType ) {
                // Special handling for BookSiyum
                // Background
                convertView.setBackgroundResource(R.drawable.menu_orange_btn_selector);
                if ( isHe ) {
                    viewHolder.menuItemTV.setVisibility(View.GONE);
                    viewHolder.menuItemIV.setVisibility(View.VISIBLE);
                    viewHolder.menuItemIV.setImageResource(menuItemType.img);
                }
                else if ( menuItemType.title > 0 ) {
                    viewHolder.menuItemTV.setVisibility(View.VISIBLE);
                    viewHolder.menuItemTV.setText(menuItemType.title);
                    Resources res = getContext().getResources();

                    int textlessImgId = res.getIdentifier(String.format(Locale.ENGLISH,"%s_no_text", res.getResourceName(menuItemType.img)),null,null);

                    RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) viewHolder.menuItemIV.getLayoutParams());
                    layoutParams.removeRule(RelativeLayout.LEFT_OF);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.leftMargin = DisplayUtils.dpToPx(16);

                    viewHolder.menuItemIV.setImageResource(textlessImgId);
                }
            }
            else {
                // Background
                convertView.setBackgroundResource(R.drawable.menu_red_btn_selector);

                if (isHe) {
                    viewHolder.menuItemTV.setVisibility(View.GONE);
                    viewHolder.menuItemIV.setVisibility(View.VISIBLE);
                    viewHolder.menuItemIV.setImageResource(menuItemType.img);
                } else if (menuItemType.title > 0) {
                    viewHolder.menuItemTV.setVisibility(View.VISIBLE);
                    viewHolder.menuItemTV.setText(menuItemType.title);
                    viewHolder.menuItemIV.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    /**
     * Holds the cell's two views so getView finds them through the tag instead of searching again.
     */
    private class ViewHolder {
        ImageView menuItemIV;
        TextView menuItemTV;
    }
}
