/*
 * Shows the kadish for a siyum from an HTML string resource, rendered as soon as the screen is
 * created. Pressing back closes it and opens the siyum screen instead of the default back
 * behavior.
 */
package com.quatatra.dafyomi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;

import com.quatatra.dafyomi.R;

public class KadishForSiyumActivity extends BaseScrollableResizableTextActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showText();
    }

    @Override
    public CharSequence getTextToShow() {
        // Styled rendering for display. getTextAsHtmlContent returns the same resource as raw
        // markup.
        return Html.fromHtml(getString(R.string.kadish_for_siyum));
    }

    @Override
    public CharSequence getTextAsHtmlContent() {
        return getString(R.string.kadish_for_siyum);
    }

    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(this, SiyumActivity.class));
    }
}
