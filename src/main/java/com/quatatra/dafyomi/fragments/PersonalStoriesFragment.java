/*
 * Shows personal stories on a web view screen, with the title taken from a string resource and the
 * page address passed through CompatUtils.urlFormatByPlatform.
 */
package com.quatatra.dafyomi.fragments;

import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.CompatUtils;

public class PersonalStoriesFragment extends BaseWebViewActivity {

    @Override
    protected String getScreenTitle() {
        return getString(R.string.mifal_personal_stories);
    }

    @Override
    protected String getWebUrl() {
        return CompatUtils.urlFormatByPlatform("https://app.lessons-portal.example/mobile/content.aspx?id=229");
    }
}
