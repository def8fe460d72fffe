package com.quatatra.dafyomi.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.CompatUtils;

/**
 * static ad fragment shown using web url
 */
public class StaticAdFragment extends Fragment {

    private static final String TAG = StaticAdFragment.class.getSimpleName();
    /**
     * The URL is built once when the class loads and is then shared by every instance.
     */
    private static final String AD_URL = CompatUtils.urlFormatByPlatform("https://app.daf-yomi.com/mobile/content.aspx?id=325");
    
    /**
     * The counter counts closes, and a value of 3 is what the close handler writes to stop the ad
     * from showing.
     */
    public static final String SHOW_ME_COUNTER_KEY = "ad_show_me_key";
    public static final String APP_VER_SHOWN_KEY = "stat_ad_app_ver_shown_key";
    
    /**
     * A version code compared with the stored shown version, deciding when the ad may be shown
     * again.
     */
    public static final int BASE_APP_VER_CODE_TO_RESHOW = 94;

    private ProgressBar waitingIndicator;
    private CheckBox doNotShowCheckBox;
    
    public StaticAdFragment(){
        // The layout is given to the Fragment constructor, so no onCreateView override is needed.
        super(R.layout.web_ad);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        waitingIndicator = view.findViewById(R.id.web_ad_waiting_indicator);
        WebView webView = view.findViewById(R.id.web_ad_webview);
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The spinner hides on any page finish, including after a failed load, so it never
                // stays visible.
                waitingIndicator.setVisibility(View.GONE);
            }
        });

        doNotShowCheckBox = view.findViewById(R.id.web_ad_do_not_show_check);

        //set close button handler
        view.findViewById(R.id.web_ad_close_btn).setOnClickListener(this::onCloseTapped);
        
        //set that for current app, static ad was shown 
        recordStaticAdShownForCurrentVersion();

        // Loading starts after the client is set, so the finish callback is already in place for
        // this page.
        webView.loadUrl(AD_URL);
    }

    /**
     * record the version code on which the static ad was shown 
     */
    private void recordStaticAdShownForCurrentVersion(){
        // A failure looking up package info is only logged, so showing the ad never fails because
        // of it.
        try {
            Context ctxt = getContext();
            if (ctxt != null) {
                //get current version code 
                int versionCode = ctxt.getPackageManager().getPackageInfo(ctxt.getPackageName(), 0).versionCode;

                //update version code of last shown static ad 
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctxt);
                prefs.edit()
                    .putInt(APP_VER_SHOWN_KEY, versionCode)
                    .apply();
            } else {
                Log.w(TAG, "Cannot update static ad shown on version record without context");
            }
        } catch (Exception e){
            Log.e(TAG, "Could not save current version code");
        }
    }
    
    /**
     * Opting out writes 3 right away, otherwise each close adds 1, so the ad stops after three
     * closes either way.
     */
    private void onCloseTapped(@SuppressWarnings("unused") View v){
        //in case user said do not show again, set counter to 3 so it won't be shown, 
        //otherwise increase the counter 
        FragmentActivity a = getActivity();
        // Assumes the fragment is attached, since the activity is used as the preferences context.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);

        if (doNotShowCheckBox.isChecked()) {
            Log.d(TAG, "User asks not to show static ad again, update before closing");
            prefs.edit().putInt(SHOW_ME_COUNTER_KEY, 3).apply();
        } else {
            Log.d(TAG, "Increase ad counter to make sure user will not see ad after third time");

            //getting current value & increasing it 
            int current = prefs.getInt(SHOW_ME_COUNTER_KEY, 0);
            // The read and write are separate steps, so two close taps close together can count
            // only once.
            prefs.edit().putInt(SHOW_ME_COUNTER_KEY, ++current).apply();
        }
        
        //must be callback implementation to have next method called 
        if (a instanceof Callback) {
            ((Callback)a).onStaticAdShouldGetClosed();
        } else {
            // An activity without the callback leaves the ad open even though the counter was
            // already updated.
            Log.w(TAG, "Current activity is not callback implemented");
        }
    }
    
    public interface Callback {
        /**
         * when user taps the close button
         */
        void onStaticAdShouldGetClosed();
    }
}
