/*
 * Backs a list of lessons that can be narrowed by a city prefix. allLessons keeps the full array
 * given to the constructor, while shownLessons holds new MapLesson objects built from whichever
 * array was last passed to setLessons. The list reads counts, items and rows only from
 * shownLessons. The filter builds its result on a worker thread from allLessons, then
 * publishResults hands it to setLessons and calls notifyDataSetChanged so the list redraws. Each
 * row shows the city, the location and a distance label chosen from the lesson's distance value.
 */
package com.quatatra.dafyomi.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.MapLesson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LessonMapAdapter extends BaseAdapter implements Filterable {

    private final Context mContext;
    /**
     * Never reassigned after construction, so each filter pass starts from the complete set rather
     * than from the last filtered result.
     */
    private MapLesson[] allLessons;
    private MapLesson[] shownLessons;

    Filter lessonFilter = new Filter() {
        @Override
        protected void publishResults(CharSequence filterText, FilterResults results) {
            //Phase 2: Update UI with results
            MapLesson[] filteredLessons = (MapLesson[]) results.values;
            // setLessons builds new objects again from the filtered ones, so shownLessons never
            // holds the same instances as the results array.
            setLessons(filteredLessons);
            notifyDataSetChanged();
        }

        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence filterText) {
            //Phase 1: Filter request
            FilterResults results = new FilterResults();
            // A null or empty constraint restores every lesson. Otherwise only lessons whose city
            // begins with the text are kept. startsWith is case-sensitive and matches only at the
            // start, so for "Ha" a city "Haifa" passes but "haifa" does not.
            if (!TextUtils.isEmpty(filterText)) {
                List<MapLesson> filterList = new ArrayList<>();
                for (MapLesson lesson : allLessons) {
                    if (lesson.city.startsWith(filterText.toString())) {
                        MapLesson lessonToAdd = new MapLesson(lesson);
                        filterList.add(lessonToAdd);
                    }
                }
                MapLesson[] filteredList = filterList.toArray(new MapLesson[filterList.size()]);
                results.count = filteredList.length;
                results.values = filteredList;
            } else {
                results.count = allLessons.length;
                MapLesson[] lessonsList = new MapLesson[allLessons.length];
                for (int res = 0; res < results.count; res++) {
                    lessonsList[res] = new MapLesson(allLessons[res]);
                }
                results.values = lessonsList;
            }
            return results;
        }
    };

    public LessonMapAdapter(Context context, MapLesson[] lessons) {
        mContext = context;
        allLessons = lessons;
        setLessons(allLessons);
    }

    /**
     * Builds a fresh array of the same length and fills it with new MapLesson objects made from
     * the given ones, so replacing entries in the caller's array does not change what is shown. A
     * null array throws at lessons.length.
     */
    public void setLessons(MapLesson[] lessons) {
        shownLessons = new MapLesson[lessons.length];
        for (int lesson = 0; lesson < lessons.length; lesson++) {
            shownLessons[lesson] = new MapLesson(lessons[lesson]);
        }
    }

    public MapLesson[] getLessons() {
        return shownLessons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Only a new row is inflated and has its three text views cached in a ViewHolder. A
        // recycled row reuses the holder stored in its tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_maplessons, null);

            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
            holder.addressText = (TextView) convertView.findViewById(R.id.addressText);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MapLesson lesson = (MapLesson) getItem(position);
        if (lesson != null) {

            // An empty field is set to "" explicitly because a recycled row would otherwise keep
            // the previous lesson's text.
            if (!TextUtils.isEmpty(lesson.city)) {
                holder.titleText.setText(lesson.city);
            } else {
                holder.titleText.setText("");
            }
            if (!TextUtils.isEmpty(lesson.location)) {
                holder.addressText.setText(lesson.location);
            } else {
                holder.addressText.setText("");
            }
            // -1 means there is no distance, and the label is cleared. Values of 1000 and up are
            // divided by 1000 and shown with one decimal and the km label, so 1530 becomes 1.5.
            // Smaller values keep the whole number with the meter label, for example 850.
            if (lesson.distance != -1) {
                String meterStr = String.format(Locale.getDefault(), "%s: %d %s", mContext.getString(R.string.distance),
                        lesson.distance, mContext.getString(R.string.meter));
                if (lesson.distance >= 1000) {
                    float floatDistance = (float) lesson.distance / 1000;
                    String distanceStr = String.format(Locale.getDefault(), "%s: %.1f %s", mContext.getString(R.string.distance),
                            floatDistance, mContext.getString(R.string.km));
                    holder.distance.setText(distanceStr);
                } else {
                    holder.distance.setText(meterStr);
                }
            } else {
                holder.distance.setText("");
            }
        }

        return convertView;
    }

    public static class ViewHolder {
        public TextView titleText;
        public TextView addressText;
        public TextView distance;
    }

    @Override
    public int getCount() {
        return shownLessons.length;
    }

    @Override
    public Object getItem(int position) {
        // position indexes shownLessons, so it must be below getCount, or an
        // ArrayIndexOutOfBoundsException is thrown.
        return shownLessons[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        return lessonFilter;
    }
}
