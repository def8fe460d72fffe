/*
 * Displays the Nehunya Beit Midrash prayer from an HTML string resource, and going back replaces
 * this screen with SiyumActivity.
 */
package com.quatatra.dafyomi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import com.quatatra.dafyomi.R;

/**
 * Shows the Nehunya Beit Midrash prayer; going back returns to the Siyum screen.
 */
public class NehunyaBeitMidrashPrayerActivity extends BaseScrollableResizableTextActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showText();
	}

	@Override
	public CharSequence getTextToShow() {
		return Html.fromHtml(getString(R.string.beit_midrash_prayer_nehunya));
	}

	@Override
	public CharSequence getTextAsHtmlContent() {
		return getString(R.string.beit_midrash_prayer_nehunya);
	}

	@Override
	public void onBackPressed() {
		// Finishing first removes this screen, so SiyumActivity takes its place instead of a
		// normal back step.
		finish();
		startActivity(new Intent(this, SiyumActivity.class));
	}
}
