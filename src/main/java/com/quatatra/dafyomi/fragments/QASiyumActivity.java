/*
 * Q&A list screen that only tells BaseQAListActivity which list to show: type 1, titled with the
 * qa_siyum_title image.
 */
package com.quatatra.dafyomi.fragments;

import com.quatatra.dafyomi.R;

public class QASiyumActivity extends BaseQAListActivity {

	/* (non-Javadoc)
	 * @see com.quatatra.dafyomi.fragments.BaseQAListActivity#getType()
	 */
	@Override
	protected int getType() {
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.quatatra.dafyomi.fragments.BaseQAListActivity#getTitleRes()
	 */
	@Override
	protected int getTitleRes() {
		return R.drawable.qa_siyum_title;
	}

}
