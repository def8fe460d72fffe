/*
 * Fills the home menu grid with one button cell per FragType, each with a title and an icon.
 * getView inflates a cell with a fixed height and a tag holding its views, then binds the title
 * and image of the entry at that position. A title containing a fixed Hebrew phrase is split so
 * the phrase sits on its own second line. The calendar entry's icon is redrawn on each bind, with
 * today's Hebrew day of the month written over the calendar drawable.
 */
package com.quatatra.dafyomi.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.R;

import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishDate;

public class HomeMenuGridAdapter extends ArrayAdapter<FragType> {

    public HomeMenuGridAdapter(Context context, final int resource, FragType[] fragTypes) {
        super(context, resource, fragTypes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            // Inflated without a parent, then given AbsListView params so every cell takes the
            // homeBtnHeight dimension as its height.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.home_menu_button_cell, null, false);
            int cellHeight = getContext().getResources().getDimensionPixelSize(R.dimen.homeBtnHeight);
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellHeight);
            convertView.setLayoutParams(layoutParams);

            viewHolder = new ViewHolder();
            viewHolder.titleTV = convertView.findViewById(R.id.home_menu_button_cell_title);
            viewHolder.fragIconIV = convertView.findViewById(R.id.home_menu_button_cell_img);
            convertView.setTag(viewHolder);
        }

        // The entry comes from FragType.homeButtonsByLocale(), while getCount comes from the
        // constructor's array, so that array must not be longer than this one.
        FragType fragType = FragType.homeButtonsByLocale()[position];

        viewHolder = (ViewHolder) convertView.getTag();

        // A title of 0 means no string resource; INVISIBLE keeps the cell's layout space.
        if (fragType.title > 0) {
            viewHolder.titleTV.setVisibility(View.VISIBLE);
            String mainTitle = getContext().getString(fragType.title);
            String searchFor = "הדף היומי";
            // A title of the form 'A phrase B' becomes 'A  B' on the first line and the phrase on
            // the second.
            if (mainTitle.contains(searchFor)) {
                String tempString = mainTitle.replace(searchFor, "");
                viewHolder.titleTV.setText(tempString);
                viewHolder.titleTV.append("\n");
                viewHolder.titleTV.append(searchFor);
            } else {
                viewHolder.titleTV.setText(mainTitle);
            }
        } else {
            viewHolder.titleTV.setVisibility(View.INVISIBLE);
        }
        if (fragType.img > 0) {
            // The calendar entry is recognised by its title resource and gets a freshly drawn
            // bitmap, so the day shown follows the current date.
            if (fragType.title == R.string.calendar) {
                viewHolder.fragIconIV.setImageBitmap(calendarIconWithCurrentDay());
            } else {
                viewHolder.fragIconIV.setImageResource(fragType.img);
            }
        }
        return convertView;
    }

    private Bitmap calendarIconWithCurrentDay() {
        Resources resources = getContext().getResources();
        // Screen density turns dp into pixels: at density 2 the text is 28 px and the upward shift
        // is 18 px.
        float scaley = resources.getDisplayMetrics().density;

        Bitmap calIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_calender);
        Bitmap.Config bitmapConfig = calIconBitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        Bitmap newCalIconBitmap = calIconBitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(newCalIconBitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color
        paint.setColor(-331043);
        // text size in pixels
        paint.setTextSize((int) (14.0F * scaley));
        // text shadow
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        JewishDate jewishDate = new JewishDate();

        HebrewDateFormatter hdf = new HebrewDateFormatter();
        // Today's Jewish day of the month as a Hebrew numeral string.
        String dow= hdf.formatHebrewNumber(jewishDate.getJewishDayOfMonth());

        // draw text to the Canvas center
        Rect bounds = new Rect();
        paint.getTextBounds(dow, 0, dow.length(), bounds);
        // x centres the text horizontally, and y centres its baseline and lifts it by 9 dp: for a
        // 96 by 96 bitmap, text bounds of 30 by 20 and density 2, x is 33 and y is 58 - 18 = 40.
        int x = (newCalIconBitmap.getWidth() - bounds.width()) / 2;
        int y = (newCalIconBitmap.getHeight() + bounds.height()) / 2 - (int)(9 * scaley);

        canvas.drawText(dow, x, y, paint);

        return newCalIconBitmap;
    }

    /**
     * Cached views of one cell, stored as the cell's tag so recycled cells skip the findViewById
     * calls.
     */
    private class ViewHolder {
        TextView titleTV;
        ImageView fragIconIV;
    }
}
