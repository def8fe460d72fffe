/*
 * Web screen for the Daf Yomi articles: it gives the base web view activity a title string and a
 * portal address passed through CompatUtils.urlFormatByPlatform.
 */
package com.quatatra.dafyomi.fragments;

import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.CompatUtils;

public class DafYomiArticlesFragment extends BaseWebViewActivity {

    @Override
    protected String getScreenTitle() {
        return getString(R.string.mifal_articles_daf_yomi);
    }

    @Override
    protected String getWebUrl() {
        return CompatUtils.urlFormatByPlatform("https://app.content-portal.example/mobile/content.aspx?id=36");
    }
}
