/*
 * Web screen that gives BaseWebViewActivity one content page address and the
 * importance-of-studying string as its screen title.
 */
package com.quatatra.dafyomi.fragments;

import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.CompatUtils;

public class StudyingImportanceFragment extends BaseWebViewActivity {
    
    public StudyingImportanceFragment() {}

    @Override
    protected String getWebUrl() {
        // The address always goes through CompatUtils.urlFormatByPlatform before it is returned.
        return CompatUtils.urlFormatByPlatform("https://app.daf-yomi.com/mobile/content.aspx?id=69");
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.mifal_importance_of_studying);
    }
}
