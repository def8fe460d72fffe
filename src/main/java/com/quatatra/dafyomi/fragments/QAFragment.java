/*
 * Shows the Q&A menu: a title chosen by device language above a list built from
 * FragType.QA_MENU_ITEMS. Tapping a row compares its item with known FragType constants and opens
 * the matching screen, four of which are the BaseQAListActivity subclasses that follow. Items that
 * match no constant go to onMenuItemClicked.
 */
package com.quatatra.dafyomi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.QAMenuAdapter;

import java.util.Locale;

public class QAFragment extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	initViews();        
    }

	private void initViews() {
		// Both sides go through Locale, so the default language is compared in the same code form
		// Locale reports; Hebrew (iw) or Yiddish (ji) gets the image title.
		boolean isHebrew = Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage()) 
							||
							Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage());
        
        ImageView title =  (ImageView) findViewById(R.id.azarim_list_title);
        if (isHebrew) {
        	title.setImageResource(R.drawable.shut_title);
        } else {
        	// Other languages hide the image title and show the text title in its place.
        	title.setVisibility(View.GONE);
        	TextView textViewTitle = (TextView) findViewById(R.id.azarim_list_title_text);
        	textViewTitle.setVisibility(View.VISIBLE);
        	textViewTitle.setText(R.string.qa_shut);

        }
        
        ListView list = (ListView) findViewById(R.id.azarim_list_options);
        // The adapter and the click handler both read FragType.QA_MENU_ITEMS, so row position pos
        // is the array index of that row's item.
        list.setAdapter(new QAMenuAdapter(this, -1, FragType.QA_MENU_ITEMS));
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Items are compared with ==, so only the exact FragType constants match; any
				// other item falls through to onMenuItemClicked at the end of the chain.
				if (FragType.QAAskQuestion == FragType.QA_MENU_ITEMS[pos]) {
					QAFragment.this.startActivity(new Intent(QAFragment.this, AskQuestionActivity.class));
				}  else if (FragType.QABookSiyum == FragType.QA_MENU_ITEMS[pos]) {
					QAFragment.this.startActivity(new Intent(QAFragment.this, SiyumBooksActivity.class));
				}else if (FragType.QAConsistentWithStudy == FragType.QA_MENU_ITEMS[pos]) {
					QAFragment.this.startActivity(new Intent(QAFragment.this, QARoutineStudyActivity.class));
				}
				else if (FragType.QAGeneralQuestions == FragType.QA_MENU_ITEMS[pos]) {
					QAFragment.this.startActivity(new Intent(QAFragment.this, QAGeneralActivity.class));
				}else if (FragType.QAGuideWithStudy == FragType.QA_MENU_ITEMS[pos]) {
					QAFragment.this.startActivity(new Intent(QAFragment.this, QAGuidanceStudyActivity.class));
				}else if (FragType.QASiyumMasechet == FragType.QA_MENU_ITEMS[pos]) {
					QAFragment.this.startActivity(new Intent(QAFragment.this, QASiyumActivity.class));
				}
				else {
					onMenuItemClicked(FragType.QA_MENU_ITEMS[pos]);
				}
			}	
		});
        
	}

	/* (non-Javadoc)
	 * @see com.quatatra.dafyomi.BaseActivity#getLayoutToInflate()
	 */
	@Override
	protected int getLayoutToInflate() {
		return R.layout.frag_assistant;
	}

}
