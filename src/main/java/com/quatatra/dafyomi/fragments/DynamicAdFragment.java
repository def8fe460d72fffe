/*
 * Shows a web page ad whose addresses and options come from AdShowStrategy's DynamicAdData.
 * onViewCreated wires the close button and WebView, can hide the "do not show again" option, and
 * then loads the ad URL; a spinner stays until the page finishes. Close and tap events go to the
 * hosting activity through Callback, and a tap opens the click destination either in an enabled
 * external app or, through the callback, inside the app. Static helpers keep the user's consent
 * flag and the last ad link in the default shared preferences.
 */
package com.quatatra.dafyomi.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.DynamicAdData;
import com.quatatra.dafyomi.utils.AdShowStrategy;

public class DynamicAdFragment extends Fragment {

	/**
	 * This should be implemented by activities using this fragment
	 */
	public interface Callback {
		void onDynamicAdShouldGetClosed();
		void onAskedShowAdClickContentInternally();
	}

	/* PREFERENCE KEYS FOR THIS SCREEN - */
	public static final String AGREE_TO_SHOW_PREF_KEY = "DynamicAdFragment.AGREE_TO_SHOW_PREF_KEY";
	public static final String LAST_AD_LINK_PREF_KEY = "DynamicAdFragment.LAST_AD_LINK_PREF_KEY";

	public static final String TAG = DynamicAdFragment.class.getSimpleName();

	private WebView webView;
	private ProgressBar waitingIndicator;
	private CheckBox doNoShowCheckBox;

	public DynamicAdFragment() {
		// Passing the layout id lets Fragment inflate web_ad itself, so no onCreateView is needed.
		super(R.layout.web_ad);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		waitingIndicator = view.findViewById(R.id.web_ad_waiting_indicator);
		setCloseBtn(view);
		// setWebView must run before hideDoNotShowOption, which reads the WebView's layout params.
		setWebView(view);
		DynamicAdData dynamicAdData = AdShowStrategy.getInstance().dynamicAdData();
		doNoShowCheckBox = view.findViewById(R.id.web_ad_do_not_show_check);
		if (!dynamicAdData.shouldShowDoNoShowAgain) {
			Log.d(TAG, "Need to hide 'do not show again' option");
			hideDoNotShowOption(view);
		}
		// Loaded after the WebViewClient is set, so the first page load already hides the spinner.
		webView.loadUrl(dynamicAdData.adSrcUrl);
	}

	private void setCloseBtn(@NonNull View view) {
		ImageView closeBtn = view.findViewById(R.id.web_ad_close_btn);
		closeBtn.setOnClickListener(clickedView -> {
			FragmentActivity act = getActivity();
			if (act instanceof Callback) {
				// The checkbox is read at close time; if the host does not implement Callback,
				// neither the preference nor the close happens.
				if (doNoShowCheckBox.isChecked()) {
					Log.d(TAG, "User asked to not show ad again, so update preference before closing");
					// update shared prefs
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
					prefs.edit().putBoolean(AGREE_TO_SHOW_PREF_KEY,false).apply();
				}
				((Callback) act).onDynamicAdShouldGetClosed();
			} else {
				Log.w(TAG, "Cannot close, current activity does not implement callback");
			}
		});
	}

	private void setWebView(@NonNull View view) {
		this.webView = view.findViewById(R.id.web_ad_webview);
		ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) this.webView.getLayoutParams();
		params.topMargin = 0; // always remove top margin
		this.webView.setWebViewClient( // stop loading indicator when web client finished loading
			new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// hide the waiting indicator
					waitingIndicator.setVisibility(View.GONE);
				}
			}
		);
		// Together these fit the page to the view's width, as with a wide viewport zoomed out.
		this.webView.getSettings().setLoadWithOverviewMode(true);
		this.webView.getSettings().setUseWideViewPort(true);
		String adClickDestUrl = AdShowStrategy.getInstance().dynamicAdData().adClickDestUrl;
		if (!TextUtils.isEmpty(adClickDestUrl)) { // add touch listener to web ad, if url is provided
			this.webView.setOnTouchListener(
				(touchedView, event) -> {
					// Reacting only to ACTION_DOWN counts one tap per touch, and returning false
					// leaves the touch to the WebView for scrolling and links.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						onAdContentTapped();
					}
					return false;
				}
			);
		}
	}

	/**
	 * Chooses where the click destination opens: an external app when the ad data asks for it and
	 * an enabled app resolves the URL, otherwise inside the app through the callback.
	 */
	private void onAdContentTapped() {
		DynamicAdData dynamicAdData = AdShowStrategy.getInstance().dynamicAdData();
		if (dynamicAdData.shouldShowClickDestAsExternal) {
			Log.d(TAG, "Ad got clicked - should open external url");
			Intent urlOpener = new Intent(Intent.ACTION_VIEW);
			urlOpener.setData(Uri.parse(dynamicAdData.adClickDestUrl));
			Context ctx = getContext();
			if (ctx != null) {
				PackageManager packageManager = ctx.getPackageManager();
				// resolveActivity returns null when no installed app handles the URL, which leads
				// to the in-app fallback below.
				ComponentName cn = urlOpener.resolveActivity(packageManager);
				if (cn != null) {
					Log.d(TAG, "Got app candidate for showing url. check it's enabled");
					try {
						ApplicationInfo info = packageManager.getApplicationInfo(cn.getPackageName(), 0);
						if (info.enabled) { // Got app for showing url, it is enabled, so now close the ad after small delay and start app
							// give a small delay to the closing flow
							Handler mainHandler = new Handler(Looper.getMainLooper());
							// The external app starts at once, while the close request runs 500 ms
							// later on the main thread, and only if the fragment's activity then
							// still implements Callback.
							mainHandler.postDelayed(
								new Runnable() {
									@Override
									public void run() {
										if (getActivity() instanceof Callback) {
											((Callback) getActivity()).onDynamicAdShouldGetClosed();
										}
									}
								},
								500
							);
							startActivity(urlOpener);
						} else {
							Log.w(TAG, "The app for showing url is disabled, show in app");
							showAdClickContentInApp();
						}
					} catch (Exception e) {
						Log.e(TAG, "Cannot inspect external web app data due to: " + e.getMessage());
						showAdClickContentInApp();
					}
					return;
				}
				Log.w(TAG, "No external browser app available, show in app");
				showAdClickContentInApp();
			} else {
				// With no context, the tap is only logged and nothing is shown.
				Log.w(TAG, "Cannot query for external app to use for url without context, show in app");
			}
		} else {
			Log.d(TAG, "Ad got clicked - open url in app");
			showAdClickContentInApp();
		}
	}

	private void showAdClickContentInApp() {
		if (getActivity() instanceof Callback) {
			((Callback) getActivity()).onAskedShowAdClickContentInternally();
		} else {
			Log.w(TAG, "Cannot show ad click's content, current activity does not implement callback");
		}
	}

	private void hideDoNotShowOption(View view) {
		doNoShowCheckBox.setVisibility(View.GONE);
		TextView doNotShowAgainLabel = view.findViewById(R.id.web_ad_do_not_show_text);
		doNotShowAgainLabel.setVisibility(View.GONE);
		ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) webView.getLayoutParams();
		// Constraining the WebView's bottom to the parent's bottom lets it take the space of the
		// hidden checkbox row.
		params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
	}

	// - APP UTILS
	public static void resetAgreeToShowAd(Context context) {
		// Restores consent, so isAgreedToShowByUser returns true again.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(AGREE_TO_SHOW_PREF_KEY,true).apply();
	}

	public static boolean isAgreedToShowByUser(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so a user who never ticked the checkbox counts as agreeing.
		return prefs.getBoolean(AGREE_TO_SHOW_PREF_KEY,true);
	}

	/**
	 * Return a boolean indicating whether passed link is a change from the last link shown to the user
	 * @param link is the new ad link
	 * @return boolean indicates whether the new ad link is different from the previously shown ad link
	 */
	public static boolean isNewAdLink(Context context, String link) {
		// Each call stores the passed link, so the check and the update happen together: with
		// nothing stored, the result is true; with "X" stored, passing "x" returns false, since
		// the compare ignores case.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String currentLink = prefs.getString(LAST_AD_LINK_PREF_KEY,null);
		boolean isNewLink = true;
		if (currentLink != null) {
			isNewLink = !currentLink.equalsIgnoreCase(link);
		}
		prefs.edit().putString(LAST_AD_LINK_PREF_KEY,link).apply();
		return isNewLink;
	}
}
