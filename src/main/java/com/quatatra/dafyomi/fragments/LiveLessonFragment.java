/*
 * Web view screen titled live lesson. It loads one fixed portal page after the URL passes through
 * platform-specific formatting.
 */
package com.quatatra.dafyomi.fragments;

import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.CompatUtils;

public class LiveLessonFragment extends BaseWebViewActivity {

    @Override
    protected String getScreenTitle() {
        return getString(R.string.live_lesson);
    }

    @Override
    protected String getWebUrl() {
        return CompatUtils.urlFormatByPlatform("https://app.shas-portal.example/mobile/content.aspx?id=298");
    }
}
