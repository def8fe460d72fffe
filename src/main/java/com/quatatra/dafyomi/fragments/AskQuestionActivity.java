package com.quatatra.dafyomi.fragments;

import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.CompatUtils;

/**
 * Lets the user ask a question through the contact page, the same one the home screen opens.
 */
public class AskQuestionActivity extends BaseWebViewActivity {

    @Override
    protected String getWebUrl() {
        // Passed through CompatUtils.urlFormatByPlatform before it is loaded, the same way
        // ArticlesFragment passes its URLs.
        return CompatUtils.urlFormatByPlatform("https://app.shas-portal.example/ContactUs.aspx");
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.qa_ask_question);
    }
}
