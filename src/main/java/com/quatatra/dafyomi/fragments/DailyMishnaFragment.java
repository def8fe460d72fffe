/*
 * Web screen for the daily Mishna: it gives the base web view activity a title string and a portal
 * address passed through CompatUtils.urlFormatByPlatform.
 */
package com.quatatra.dafyomi.fragments;

import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.CompatUtils;

public class DailyMishnaFragment extends BaseWebViewActivity {

    @Override
    protected String getScreenTitle() {
        return getString(R.string.mifal_daily_mishna);
    }

    @Override
    protected String getWebUrl() {
        return CompatUtils.urlFormatByPlatform("https://app.content-portal.example/mobile/content.aspx?id=247");

    }
}
