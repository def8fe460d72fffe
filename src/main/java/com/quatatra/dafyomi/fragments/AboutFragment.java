/*
 * A settings-style screen, built as an activity, in which three tab buttons switch a single
 * WebView between three content pages. A row of bottom buttons shares the app by email, shares it
 * through a chooser, opens a contact page or opens the store page. The tab selection state and the
 * WebView's loaded page are changed together in each tab's click handler. The WebView field is
 * assigned during onCreate, before any tab click can use it.
 */
package com.quatatra.dafyomi.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.CompatUtils;
import com.quatatra.dafyomi.utils.GeneralUtils;

import java.util.List;

public class AboutFragment extends BaseActivity {

	private static final String TAG = AboutFragment.class.getSimpleName();

	private Button _aboutBtn;
	private Button _messagesBtn;
	private Button _regulationsBtn;
	private WebView aboutWebView;

	  /**
	   * Content pages for the About, Messages and Terms tabs; tab clicks pass them through
	   * CompatUtils.urlFormatByPlatform before loading.
	   */
	  public final static String ABOUT_URL = "https://app.learning-portal.example/mobile/content.aspx?id=261";
	  public final static String MESSAGES_URL = "https://app.learning-portal.example/mobile/content.aspx?id=271";
	  public final static String TERMS_URL = "https://app.learning-portal.example/mobile/content.aspx?id=272";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	 	initViews();
	}

	private void initViews() {
		initTabs();

		initBottomBtns();
	}

	private void initTabs() {
		initAboutTab();
		initMessagesTab();
		initRegulationsTab();

		// The screen opens on the About tab, matching the page first loaded into the WebView in
		// initRateBtn.
		setAboutTabSelected();
	}

	/* Handle tabs */

	private void initAboutTab() {
		// Each tab handler first updates the selection state and then loads its page into the
		// shared WebView.
		_aboutBtn = findViewById(R.id.odotTab);

		_aboutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setAboutTabSelected();
				aboutWebView.loadUrl(CompatUtils.urlFormatByPlatform(ABOUT_URL));
			}
		});
	}

	private void initMessagesTab() {
		_messagesBtn = findViewById(R.id.odaotTab);

		_messagesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMessagesTabSelected();
				aboutWebView.loadUrl(CompatUtils.urlFormatByPlatform(MESSAGES_URL));
			}
		});
	}

	private void initRegulationsTab() {
		_regulationsBtn = findViewById(R.id.takanonTab);

		_regulationsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRegulationsTabSelected();
				aboutWebView.loadUrl(CompatUtils.urlFormatByPlatform(TERMS_URL));
			}
		});
	}

	/**
	 * The three setters keep exactly one tab button selected at a time.
	 */
	private void setAboutTabSelected() {
		_aboutBtn.setSelected(true);
		_messagesBtn.setSelected(false);
		_regulationsBtn.setSelected(false);
	}

	private void setMessagesTabSelected() {
		_aboutBtn.setSelected(false);
		_messagesBtn.setSelected(true);
		_regulationsBtn.setSelected(false);
	}

	private void setRegulationsTabSelected() {
		_aboutBtn.setSelected(false);
		_messagesBtn.setSelected(false);
		_regulationsBtn.setSelected(true);
	}

	/* Handle bottom navigation menu buttons */

	private void initBottomBtns() {
		initShareBtn();
		initRecomendBtn();
		initContactBtn();
		initRateBtn();
	}

	private void initShareBtn() {
		Button shareBtn = findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds a plain-text send intent and points it at an email app found among the
				// activities that can handle it.
				Intent i=new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Email Intent Example");
				i.putExtra(android.content.Intent.EXTRA_TEXT, "DUDE!! this app is brilliant.");

				ResolveInfo match = null;
				List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(i,
						PackageManager.MATCH_DEFAULT_ONLY);
				// Matches a class name containing "mail" in any case. The loop does not stop at
				// the first match, so the last match in the list is used.
				for(ResolveInfo resInfo : resolveInfos) {
					if(resInfo.activityInfo.name.toLowerCase().contains("mail")) {
						match = resInfo;
					}
				}
		        // When no mail-like activity is found, the tap does nothing.
		        if (null != match) {
			        i.setClassName(match.activityInfo.packageName, match.activityInfo.name);
			        startActivity(i);
		        }	}
		});
	}

	private void initRecomendBtn() {
		final Button recommendBtn = findViewById(R.id.recommendBtn);
		recommendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
				sendIntent.setType("text/plain");
				// Unlike the share button, this lets the user pick any app that accepts the text.
				startActivity(Intent.createChooser(sendIntent, getResources()
						.getText(R.string.send_to)));
			}
		});
	}

	private void initContactBtn() {
		Button contactBtn = findViewById(R.id.contactBtn);
		contactBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String contactUrl = CompatUtils.urlFormatByPlatform("https://app.learning-portal.example/ContactUs.aspx");

				// Shows the contact page, with the contact string as its title.
				showExternalWebFragment(contactUrl, getString(R.string.contact));
			}
		});
	}

	private void initRateBtn() {
		Button rateBtn = findViewById(R.id.rateBtn);
		rateBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				rateApp(v);
			}
		});

		// The WebView is looked up and first loaded here. The tab listeners set up earlier only
		// read it when they are clicked, which happens after onCreate has finished.
		aboutWebView = findViewById(R.id.webView);
		aboutWebView.setBackgroundColor(Color.parseColor("#F9F3DB"));
		aboutWebView.loadUrl(ABOUT_URL);
	}

	@Override
	public void onResume() {
        super.onResume();
		// Clears both the activity title and the action bar title each time the screen resumes.
		setTitle("");
        getSupportActionBar().setTitle("");
    }
	
	private void rateApp(View v) {
		GeneralUtils.openAppPageOnPlayStore(this);
	}

  @Override
  protected int getLayoutToInflate() {
    return R.layout.frag_about;
  }
}
