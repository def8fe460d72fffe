/*
 * Web screen that gives BaseWebViewActivity one content page address and the per-masechet siyum
 * string as its title.
 */
package com.quatatra.dafyomi.fragments;

import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.CompatUtils;

public class SiyumPerMasechetActivity extends BaseWebViewActivity {
    
    public SiyumPerMasechetActivity(){}

    @Override
    protected String getWebUrl() {
        // The address always goes through CompatUtils.urlFormatByPlatform before it is returned.
        return CompatUtils.urlFormatByPlatform("https://app.daf-yomi.com/mobile/content.aspx?id=43");
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.siyum_per_masechet);
    }
}
