/*
 * Shows the destination page of the current dynamic ad, taken from the AdShowStrategy singleton,
 * in a WebView, with a progress indicator until the page finishes loading. The do-not-show
 * checkbox and its text are hidden, and the WebView is stretched to the bottom of its parent. The
 * close button does not remove the fragment itself; it asks the hosting activity, through
 * Callback, to do so.
 */
package com.quatatra.dafyomi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.AdShowStrategy;

/**
 * A fragment implementation showing a web content ad.
 */
public class AdContentFragment extends Fragment {

  /**
   * Implemented by the hosting activity, which decides how the ad is closed.
   */
  public interface Callback {
    void onAdContentShouldGetClosed();
  }

  private final static String TAG = AdContentFragment.class.getSimpleName();

  private WebView webView;
  private ProgressBar waitIndicator;

  public AdContentFragment() {
    // Passing the layout here lets Fragment inflate web_ad without an onCreateView override.
    super(R.layout.web_ad);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    webView = view.findViewById(R.id.web_ad_webview);
    waitIndicator = view.findViewById(R.id.web_ad_waiting_indicator);

    final CheckBox doNotShowCheck = view.findViewById(R.id.web_ad_do_not_show_check);
    doNotShowCheck.setVisibility(View.GONE);
    final TextView doNotShowText = view.findViewById(R.id.web_ad_do_not_show_text);
    doNotShowText.setVisibility(View.GONE);

    final ConstraintLayout.LayoutParams webViewLayout =
            (ConstraintLayout.LayoutParams) webView.getLayoutParams();
    // Anchors the WebView's bottom to the parent.
    webViewLayout.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

    setCloseBtn(view);

    // With a null URL, nothing is loaded and an error is logged.
    String url = AdShowStrategy.getInstance().dynamicAdData().adClickDestUrl;
    if(url != null) {
      waitIndicator.setVisibility(View.VISIBLE);
      webView.setWebViewClient(new WebViewClient() {
       @Override
       public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          // Runs on every finished load, so the indicator is hidden again after redirects as well.
          waitIndicator.setVisibility(View.GONE);
        }
      });
      webView.loadUrl(url);
    } else {
      Log.e(TAG, "No ad link to show on fragment");
    }
  }

  private void setCloseBtn(View view) {
    ImageView closeBtn = view.findViewById(R.id.web_ad_close_btn);
    closeBtn.setOnClickListener((v) -> {
      final Activity act = getActivity();
      // If the activity is missing or does not implement Callback, the tap only logs a warning and
      // the ad stays open.
      if (act instanceof Callback) {
        ((Callback) act).onAdContentShouldGetClosed();
      } else {
        Log.w(TAG, "Cannot close, current activity does not implement callback");
      }
    });
  }
}
