package com.quatatra.dafyomi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page inside the app. Started as it is with the extras "url" and "title" (and
 * "shouldshare" for a share action), or extended by screens that supply {@link #getWebUrl()} and
 * {@link #getScreenTitle()}.
 */
public class BaseWebViewActivity extends BaseActivity {

    /**
     * Id of the share action added in onCreateOptionsMenu.
     */
    private static final int MENU_SHARE_ID = 1;

    /**
     * Set (e.g. in the constructor) by pages that need cookies.
     */
    protected boolean insureCockiesEnabled = false;

    private WebView webView;

    @Override
    protected int getLayoutToInflate() {
        return R.layout.base_web_view_activity;
    }

    /**
     * The page to show; an empty one shows nothing until {@link #loadUrl(String)} is called.
     */
    protected String getWebUrl() {
        return getIntent().getStringExtra("url");
    }

    protected String getScreenTitle() {
        return getIntent().getStringExtra("title");
    }

    /**
     * Called for every link the page navigates to; the page then loads it as usual.
     */
    protected void onOverrideUrl(WebView view, String url) {
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the title BaseActivity set from getPageTitle.
        setTitle(getScreenTitle());

        // Must already be set at this point, before super.onCreate returns. Cookies are only ever
        // turned on here, never off, and the setting applies to the whole app.
        if (insureCockiesEnabled) {
            CookieManager.getInstance().setAcceptCookie(true);
        }

        webView = findViewById(R.id.base_web_view_activity_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                onOverrideUrl(view, url);
                // False lets the WebView load the link itself once the hook has run.
                return false;
            }
        });

        String url = getWebUrl();
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    protected void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu comes only from the starting intent's extra; subclasses get the share action
        // only if that extra is set.
        if (getIntent().getBooleanExtra("shouldshare", false)) {
            menu.add(Menu.NONE, MENU_SHARE_ID, Menu.NONE, R.string.share)
                    .setIcon(android.R.drawable.ic_menu_share)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (MENU_SHARE_ID == item.getItemId()) {
            // Shares the page shown now under the screen's title
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, getScreenTitle());
            // The URL shown now, so a link followed inside the page is shared instead of the first
            // page.
            intent.putExtra(Intent.EXTRA_TEXT, getScreenTitle() + "\n" + webView.getUrl());
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.share_via_plural)));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
