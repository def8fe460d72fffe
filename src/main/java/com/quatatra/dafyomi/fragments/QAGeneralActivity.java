/*
 * Q&A list screen that only tells BaseQAListActivity which list to show: type 0, titled with the
 * qa_general_title image.
 */
package com.quatatra.dafyomi.fragments;

import com.quatatra.dafyomi.R;

public class QAGeneralActivity extends BaseQAListActivity {

	/* (non-Javadoc)
	 * @see com.quatatra.dafyomi.fragments.BaseQAListActivity#getType()
	 */
	@Override
	protected int getType() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.quatatra.dafyomi.fragments.BaseQAListActivity#getTitleRes()
	 */
	@Override
	protected int getTitleRes() {
		return R.drawable.qa_general_title;
	}

}
