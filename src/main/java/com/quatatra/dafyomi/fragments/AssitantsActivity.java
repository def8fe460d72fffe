/*
 * Shows the Assistant menu as a list of FragType items and sends each tap either to a
 * reference-list screen or to the shared menu handling in BaseActivity. initViews fills the list
 * from FragType.ASSISTANTS_MENU_ITEMS, and the click listener indexes that same array by position.
 * onMenuItemClicked asks dictFileNameOf for an asset name. A non-null name opens BaseDictActivity
 * with that name, and null falls back to the superclass. AssistantMenuAdapter chooses, cell by
 * cell, between an image and a text title by the device language.
 */
package com.quatatra.dafyomi.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.R;

import java.util.Locale;

/**
 * Menu screen of the Assistant items. The items without a screen class are reference lists kept as
 * spreadsheet assets, shown by {@link BaseDictActivity}.
 */
public class AssitantsActivity extends BaseActivity {

    private static final String TAG = AssitantsActivity.class.getSimpleName();

    @Override
    protected int getLayoutToInflate() {
        return R.layout.frag_assistant;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    private void initViews() {
        // There is no title image for this menu, so the text title is shown in every language
        findViewById(R.id.azarim_list_title).setVisibility(View.GONE);
        TextView titleTV = findViewById(R.id.azarim_list_title_text);
        titleTV.setVisibility(View.VISIBLE);
        titleTV.setText(R.string.assistant);

        ListView optionsLV = findViewById(R.id.azarim_list_options);
        // The adapter and the click listener both read FragType.ASSISTANTS_MENU_ITEMS, so list
        // position pos is the same item in the array; giving the adapter a different array would
        // make taps open the wrong item.
        optionsLV.setAdapter(new AssistantMenuAdapter(this, FragType.ASSISTANTS_MENU_ITEMS));
        optionsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                onMenuItemClicked(FragType.ASSISTANTS_MENU_ITEMS[pos]);
            }
        });
    }

    @Override
    public void onMenuItemClicked(FragType item) {
        // An item that dictFileNameOf maps to an asset opens BaseDictActivity with that file name
        // as EXTRA_FILE_NAME; any item without a case there goes to BaseActivity's handling.
        String dictFileName = dictFileNameOf(item);
        if (dictFileName != null) {
            Log.d(TAG, "Launching reference list " + item);
            Intent intent = new Intent(this, BaseDictActivity.class);
            intent.putExtra(BaseDictActivity.EXTRA_FILE_NAME, dictFileName);
            startActivity(intent);
        } else {
            super.onMenuItemClicked(item);
        }
    }

    /**
     * The spreadsheet asset of a reference list item, or null for an item with a screen of its own.
     */
    private static String dictFileNameOf(FragType item) {
        // Six items map to reference lists. The default branch returns null, which
        // onMenuItemClicked reads as an item with its own screen, so a reference list is opened
        // only if it has a case here.
        switch (item) {
            case SagesHistory:
                return "sages.xls";
            case HalachicConcepts:
                return "halachic_concepts.xls";
            case TalmudicTerms:
                return "talmudic_terms.xls";
            case RashiDictionary:
                return "rashi_dictionary.xls";
            case SeferAruch:
                return "sefer_aruch.xls";
            case RasheyTevot:
                return "rashey_tevot.xls";
            default:
                return null;
        }
    }

    /**
     * Cells of the Assistant menu: the item's image in Hebrew or Yiddish, its title otherwise.
     */
    private static class AssistantMenuAdapter extends ArrayAdapter<FragType> {

        AssistantMenuAdapter(Context context, FragType[] items) {
            // The resource id -1 is never inflated, because the overridden getView always builds
            // its cells from assistant_menu_cell.
            super(context, -1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, but each call sets the visibility of both the image and
            // the title, so a reused cell never keeps a stale one.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.assistant_menu_cell, null, false);
            }
            FragType menuItem = getItem(position);
            ImageView menuItemIV = convertView.findViewById(R.id.assistant_cell_img);
            TextView menuItemTV = convertView.findViewById(R.id.assistant_cell_text);
            // Comparing against new Locale("iw").getLanguage() and new Locale("ji").getLanguage(),
            // rather than against literal codes, keeps the check matching however the platform
            // normalizes the Hebrew and Yiddish codes.
            boolean isHebrew = Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage())
                    || Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage());
            if (isHebrew) {
                menuItemTV.setVisibility(View.GONE);
                menuItemIV.setVisibility(View.VISIBLE);
                menuItemIV.setImageResource(menuItem.img);
            } else {
                menuItemIV.setVisibility(View.GONE);
                menuItemTV.setVisibility(View.VISIBLE);
                menuItemTV.setText(menuItem.title);
            }
            return convertView;
        }
    }
}
