/*
 * Shows the hadran text for a tractate the user picks. On first creation a tractate picker dialog
 * opens, and its callback, or its cancel, stores a name and redraws the text. Both text getters
 * fill the same HTML string resource with that one name. Pressing back leaves for the siyum
 * screen.
 */
package com.quatatra.dafyomi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.dialogs.PickMasechtDialog;
import com.quatatra.dafyomi.listeners.ShasPageSelectionListener;

public class HadranWordingActivity extends BaseScrollableResizableTextActivity implements ShasPageSelectionListener {

    /**
     * Name put into the text. It is set only by pageSelected or cancel.
     */
    private String selectedMasechet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen gets its open picker back, so a second one is not stacked on it.
        if (getSupportFragmentManager().findFragmentByTag(getClass().getSimpleName()) == null) {
            PickMasechtDialog.newInstance(this, false /*showPrayerOprion*/)
                    .show(getSupportFragmentManager(), getClass().getSimpleName());
        }
    }

    @Override
    public CharSequence getTextToShow() {
        // The format string takes the same name in all four slots. Html.fromHtml renders it as
        // styled text, while getTextAsHtmlContent returns the raw markup.
        return Html.fromHtml(String.format(getString(R.string.hadran_text_html), selectedMasechet, selectedMasechet,
                selectedMasechet, selectedMasechet));
    }

    @Override
    public CharSequence getTextAsHtmlContent() {
        return String.format(getString(R.string.hadran_text_html), selectedMasechet, selectedMasechet, selectedMasechet,
                selectedMasechet);
    }

    @Override
    public void pageSelected(int pageId, int currentMasechtaIdx, int pageIndex, boolean shouldClosePrayerDialog) {
        // The picked page id looks up its tractate row, whose name is kept before the text is
        // redrawn.
        selectedMasechet = DYApp.get(pageId).name;
        showText();
    }

    @Override
    public void cancel() {
        Toast.makeText(this, R.string.no_masehet_selected, Toast.LENGTH_SHORT).show();
        // On cancel the text is still shown, with "()" where the name would stand, so the slots
        // are never filled with null.
        selectedMasechet = "()";
        showText();
    }

    @Override
    public void onBackPressed() {
        // The superclass is not called. This screen closes and the siyum screen opens in its
        // place.
        finish();
        startActivity(new Intent(this, SiyumActivity.class));
    }
}
