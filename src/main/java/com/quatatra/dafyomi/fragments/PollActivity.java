/*
 * Shows a poll in a web view, picking either the voting page or the results page for the last poll
 * the user reached. getWebUrl starts CheckPollStatus, which fetches the poll page off the main
 * thread; onPostExecute passes the HTML to getPollPageToShowByContent and loads the URL it picks.
 * A poll id kept in preferences ties these steps together, with -1 meaning none: onOverrideUrl
 * saves it when a results URL loads, and the HTML check clears it once that poll's vote call is
 * gone.
 */
package com.quatatra.dafyomi.fragments;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.utils.CompatUtils;
import com.quatatra.dafyomi.utils.Pref;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PollActivity extends BaseWebViewActivity {
	private static final String POLL_ID_PREF_KEY = "pollidprefkey";
	
	public PollActivity() {
		super();
		insureCockiesEnabled = true;
	}

	@Override
	protected String getScreenTitle() {
		return getString(R.string.poll);
	}

	@Override
	protected String getWebUrl() {
		
		String pollUrlToCheck = "https://app.studyportal.example/mobile2/poll.aspx";
		String path=CompatUtils.urlFormatByPlatform(pollUrlToCheck);
    	CheckPollStatus task = new CheckPollStatus();
    	task.execute(new String[] { path });
    	return "";
	}
	
	private String getPollPageToShowByContent(String html) {
		Log.v(getClass().getSimpleName(), "Got HTML to check: " );
				
		boolean didVote = false;
		String pollUrlToShow;
		int prevPollId = -1;
		// Example: with saved id 12 and HTML containing "fPollVote(12", the results URL ending in
		// id=12 is chosen. A vote call for another id resets the saved id to -1 and gives the poll
		// page. HTML with no "fPollVote", such as the empty result of a failed fetch, keeps the
		// saved id and also gives the poll page.
		if (html.contains("fPollVote")) {
			prevPollId = Pref.getPrefInt(POLL_ID_PREF_KEY);
			// The saved poll is still shown on the page - show its results instead
			if (prevPollId != -1 && html.contains("fPollVote(" + prevPollId)) {
				didVote = true;
			} else {
				Pref.setPrefInt(POLL_ID_PREF_KEY, -1);
			}
		}
		if (didVote) {
			pollUrlToShow = CompatUtils.urlFormatByPlatform("https://app.studyportal.example/pollResults.aspx?mobile=1&id=") + prevPollId;
		} else {
			pollUrlToShow = CompatUtils.urlFormatByPlatform("https://app.studyportal.example/mobile2/poll.aspx");
		}
		return pollUrlToShow;
	}
	
    private class CheckPollStatus extends AsyncTask<String, Void, String> {
 
        @Override
        protected String doInBackground(String... urls) {
        	// A non-200 status or any exception returns "", and lines are joined without
        	// separators, which the substring checks allow.
        	String contentFetched = "";
        	URL url = null;
        	BufferedReader in = null;
        	HttpURLConnection connection = null;
        	try {
	            url = new URL(urls[0]);
	            connection = (HttpURLConnection) url.openConnection();
	            if (connection.getResponseCode() == 200) {
	                in = new BufferedReader(new InputStreamReader(url.openStream()));
	                String inputLine;
	                while ((inputLine = in.readLine()) != null){
	                    contentFetched += inputLine;
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
		    } finally {
	            //Close the streams if available
	            if(connection!=null) {
	                    connection.disconnect();
	            }
	            if(in!=null) {
	                try {
		              in.close();
	                } catch (IOException e) {
	                  e.printStackTrace();
	                }
	            }
	        }

            return contentFetched;
        }

        @Override
        protected void onPostExecute(String result) {
            
        	String pageToShow = getPollPageToShowByContent(result);
        	loadUrl(pageToShow);
        }
    }
	
	@Override
	protected void onOverrideUrl(WebView view, String url) {
		//When results page loaded for the first time - fetch the poll id 
		//and save in pref
		if (url.contains("pollResults")) {
			int pollIdResult = -1;
			try {
				pollIdResult = Integer.parseInt(parsePollIdFromResultUrl(url));
				Pref.setPrefInt(POLL_ID_PREF_KEY, pollIdResult);
			} catch (Exception e) {
				Pref.setPrefInt(POLL_ID_PREF_KEY, -1);
			}
		}
	}

	/**
	 * Returns all text after the first "id=", or null when "id=" is missing (startIndex 2) or at
	 * index 0 (startIndex 3).
	 */
	private String parsePollIdFromResultUrl(String pollResultUrl)
	{
		String result = null;
		int startIndex = pollResultUrl.indexOf("id=") + 3;
		if(startIndex > 3)
		{
			result = pollResultUrl.substring(startIndex, pollResultUrl.length());
		}
		return result;
	}

}
