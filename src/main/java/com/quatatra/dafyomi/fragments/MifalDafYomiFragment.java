/*
 * Shows the Mifal Daf Yomi menu as a list, with an image header on Hebrew or Yiddish devices and a
 * text header otherwise. Each row maps by position to FragType.MIFAL_MENU_ITEMS. The listed Mifal
 * items open their own activity with sharing turned on, and any other item is handed to
 * onMenuItemClicked.
 */
package com.quatatra.dafyomi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.MifalDafYomiMenuAdapter;

import java.util.Locale;

/**
 * Shows the menu of Mifal Daf Yomi options.
 */
public class MifalDafYomiFragment extends BaseActivity {

	private static final String TAG = MifalDafYomiFragment.class.getSimpleName();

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
		final Locale defaultLocale = Locale.getDefault();
		// Both codes go through Locale, as does the default, so all three are compared under the
		// same language-code mapping.
		final Locale hebrewLocale = new Locale("iw");
		final Locale yiddishLocale = new Locale("ji");

		boolean showMifalTitle = (defaultLocale.getLanguage().equals(hebrewLocale.getLanguage()) || defaultLocale
				.getLanguage().equals(yiddishLocale.getLanguage()));

		/* Hebrew or Yiddish get the image title, other languages a text title */
		final ImageView list_title = (ImageView) findViewById(R.id.azarim_list_title);
		if (showMifalTitle) {
			list_title.setImageResource(R.drawable.mifal_dafyomi_title);
		}
		else // for other languages type 'Mifal' in this title place
		{
			// The image view is hidden and the text view shown instead, so only one header is
			// visible at a time.
			list_title.setVisibility(View.GONE);

			final TextView title_tv = (TextView) findViewById(R.id.azarim_list_title_text);
			title_tv.setVisibility(View.VISIBLE);
			title_tv.setText(R.string.mifal);
		}

		final ListView optionsLV = (ListView) findViewById(R.id.azarim_list_options);
		// The adapter and the click handler read the same array, which keeps row positions and
		// FragType entries aligned.
		optionsLV.setAdapter(new MifalDafYomiMenuAdapter(this, -1, FragType.MIFAL_MENU_ITEMS));
		optionsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				final FragType selectFragType = FragType.MIFAL_MENU_ITEMS[pos];
				switch(selectFragType) {
				case MifalArticles:
				case MifalSiyumeyShas:
				case MifalMishnaYomit:
				case MifalToldotMaaram:
				case MifalToldotDafYomi:
				case MifalImportanceStudy:
				case MifalPersonalStories:
					Log.d(TAG, "Launching item " + selectFragType);
					final Intent goToOption = new Intent(MifalDafYomiFragment.this, selectFragType.activityClass);
					goToOption.putExtra("shouldshare", true); // enable sharing for Mifal options
					startActivity(goToOption);
					break;

				// Items not listed above are logged as a warning and passed on to the base class
				// handler.
				default:
					Log.w(TAG, "Asked to show unknown screen option: " + selectFragType);
					onMenuItemClicked(selectFragType);
					break;
				}
			}		
		});		
	}
}
