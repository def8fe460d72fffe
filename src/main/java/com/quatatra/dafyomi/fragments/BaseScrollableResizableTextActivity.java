/*
 * Base screen that shows one text in a scrolling view, with a size the user can grow or shrink,
 * and offers that text through a share action. onCreate builds a DynamicPagerTextSizeManager that
 * starts at 18 dp and applies its size. Each button press changes the manager's size and applies
 * it again to the TextView. The text is set only when a subclass calls showText, and sharing calls
 * getTextToShow and getTextAsHtmlContent again at the moment of the tap.
 */
package com.quatatra.dafyomi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.DynamicPagerTextSizeManager;

/**
 * Base of the screens that show one text, scrollable, in a size the user changes with the
 * increase/decrease buttons. The title comes from the "titleId" extra. Subclasses call
 * {@link #showText()} once their text is ready.
 */
public abstract class BaseScrollableResizableTextActivity extends BaseActivity {

    private static final float DEFAULT_TEXT_DP_SIZE = 18;
    private static final int MENU_SHARE_ID = 1;

    private TextView textTV;
    private DynamicPagerTextSizeManager textSizeManager;

    /**
     * The text to show.
     */
    public abstract CharSequence getTextToShow();

    /**
     * The same text as HTML, shared along with the plain text.
     */
    public abstract CharSequence getTextAsHtmlContent();

    @Override
    protected int getLayoutToInflate() {
        return R.layout.base_scrollable_resizable_text_activity;
    }

    @Override
    protected int getPageTitle() {
        // A missing "titleId" extra yields 0, and that 0 is what BaseActivity receives as the
        // title resource.
        return getIntent().getIntExtra("titleId", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        textTV = findViewById(R.id.base_scrollable_text_tv);
        textSizeManager = new DynamicPagerTextSizeManager(DEFAULT_TEXT_DP_SIZE);
        // The starting size is applied before any text arrives, so showText never has to set it.
        updateTextSize();

        findViewById(R.id.base_scrollable_text_inc_text_btn).setOnClickListener(view -> {
            // The manager holds the current size and the TextView does not follow it by itself, so
            // updateTextSize must run after every change.
            textSizeManager.incOrDecCurrentSize(true);
            updateTextSize();
        });
        findViewById(R.id.base_scrollable_text_dec_text_btn).setOnClickListener(view -> {
            textSizeManager.incOrDecCurrentSize(false);
            updateTextSize();
        });
    }

    private void updateTextSize() {
        // COMPLEX_UNIT_DIP reads the manager's value as dp, so the text keeps the same physical
        // size across screen densities.
        textTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeManager.getCurrentSize());
    }

    /**
     * Shows the text of {@link #getTextToShow()}.
     */
    protected void showText() {
        textTV.setText(getTextToShow());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SHARE_ID, Menu.NONE, R.string.share)
                .setIcon(android.R.drawable.ic_menu_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both abstract methods are called here and converted with toString(), so each must return
        // non-null text even if showText has not run yet.
        if (MENU_SHARE_ID == item.getItemId()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, getTitle());
            intent.putExtra(Intent.EXTRA_TEXT, getTextToShow().toString());
            intent.putExtra(Intent.EXTRA_HTML_TEXT, getTextAsHtmlContent().toString());
            // The type is text/html because EXTRA_HTML_TEXT is set. EXTRA_TEXT still carries the
            // plain form for apps that do not read the HTML extra.
            intent.setType("text/html");
            startActivity(Intent.createChooser(intent, getString(R.string.share_via_plural)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
