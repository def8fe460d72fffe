package com.quatatra.dafyomi.fragments;

import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.CompatUtils;

/**
 * Activity class which represents Siyumey Shas option under Mifal Daf Yomi menu. <br>
 * Shows the Siyumey Shas web page.
 */
public class MifalSiyumeyShasFragment extends BaseWebViewActivity {

	@Override
	protected String getScreenTitle() {
		return getString(R.string.mifal_siyumey_shas);
	}

	@Override
	protected String getWebUrl() {
		// urlFormatByPlatform adjusts the URL for the current platform before it is loaded.
		return CompatUtils.urlFormatByPlatform("https://app.talmud-portal.example/mobile/content.aspx?id=335");
	}

}
