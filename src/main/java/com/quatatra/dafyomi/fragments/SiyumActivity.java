/*
 * Siyum menu screen: it shows a title and a list built from FragType.SIYUM_MENU_ITEMS, and starts
 * the screen for whichever item is tapped. Hebrew or Yiddish locales get an image title, and all
 * others get a text title. Law and per-masechet items start their activity with a "shouldshare"
 * flag, and prayer items pass their title resource. Any other item is handed to
 * BaseActivity.onMenuItemClicked.
 */
package com.quatatra.dafyomi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.SiyumMenuAdapter;

import java.util.Locale;

/**
 * activity used for the siyum menu
 */
public class SiyumActivity extends BaseActivity {
    
    private static final String TAG = SiyumActivity.class.getSimpleName();
    
    public SiyumActivity() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    private void initViews(){
        // Both sides go through Locale, so the comparison matches whichever language code the
        // runtime uses for Hebrew and Yiddish.
        final boolean isHebrew = Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage())
            || Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage());

        // These views come from the frag_assistant layout named in getLayoutToInflate.
        ImageView titleIV = (ImageView)findViewById(R.id.azarim_list_title);
        
        //show image if hebrew
        if (isHebrew) {
            titleIV.setImageResource(R.drawable.siyum_title);
        }else {
            //show text instead 
            titleIV.setVisibility(View.GONE);
            TextView titleTV = (TextView)findViewById(R.id.azarim_list_title_text);
            titleTV.setVisibility(View.VISIBLE);
            titleTV.setText(R.string.siyum);
        }
        
        //options
        ListView lv = (ListView)findViewById(R.id.azarim_list_options);
        // The adapter and the click handler both use FragType.SIYUM_MENU_ITEMS, which keeps list
        // positions and array indexes in step.
        ListAdapter adapter = new SiyumMenuAdapter(this, -1, FragType.SIYUM_MENU_ITEMS);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the array directly, so the adapter must show exactly one row
                // per array entry, in array order.
                FragType ft = FragType.SIYUM_MENU_ITEMS[i];

                switch (ft){
                    case SiyumLaws:
                    case SiyumPerMasechet:{
                        Log.d(TAG, "Launching item " + ft);

                        Intent intent = new Intent(SiyumActivity.this, ft.activityClass);
                        // The receiving activity must read this extra under the same literal key
                        // "shouldshare".
                        intent.putExtra("shouldshare", true);
                        startActivity(intent);
                    }break;

                    case SiyumKadishGadol:
                    case SiyumHadran:
                    case SiyumNechuniaPrayer:{
                        Log.d(TAG, "Launching item " + ft);

                        Intent intent = new Intent(SiyumActivity.this, ft.activityClass);
                        // Passes the item's title value under "titleId" so the opened screen can
                        // show it.
                        intent.putExtra("titleId", ft.title);
                        startActivity(intent);
                    }break;

                    default:{
                        // Items without a case here are logged, then handled by the base
                        // activity's menu logic.
                        Log.w(TAG, "Asked to show unknown screen: " + ft);
                        SiyumActivity.this.onMenuItemClicked(ft);
                    }break;
                }
            }
        });
    }

    @Override
    protected int getLayoutToInflate() {
        return R.layout.frag_assistant;
    }
}
