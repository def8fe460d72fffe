/*
 * Lets the user write a forum post, either a new thread tied to a masehet and page or a reply to
 * an existing message. A parent id of 0 from the intent shows the masehet and page pickers, preset
 * in onCreate to today's daf yomi; any other id hides them. Choices are kept as two ints:
 * masehetId, the position in the masehet list with 0 for General, and pageId, which counts sides
 * from daf 2 (daf 5 side bet is (5-2)*2+1 = 7). Both pickers report through onItemChosen, onStart
 * replays it, sendPost hands a ForumNewPost to PostForumMessageTask, and its callbacks clear the
 * spinner and confirm or show an error.
 */
package com.quatatra.dafyomi.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.ForumNewPost;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.dataTasks.PostForumMessageTask;
import com.quatatra.dafyomi.utils.GmaraUtils;
import com.quatatra.dafyomi.utils.TextItemsListDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import com.kosherjava.zmanim.hebrewcalendar.Daf;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.kosherjava.zmanim.hebrewcalendar.YomiCalculator;

public class PostForumMessageActivity extends BaseActivity
implements TextWatcher, TextItemsListDialog.Listener,
PostForumMessageTask.Callback{

	private static final String TAG = PostForumMessageActivity.class.getSimpleName();
	public static final String EXTRA_PARENT_ID = "PostForumMessageActivity.EXTRA_PARENT_ID";
	public static final String EXTRA_PARENT_TITLE = "PostForumMessageActivity.EXTRA_PARENT_TITLE";
	/**
	 * 0, also the default when the extra is absent, means a new top-level post; any other value
	 * makes this a reply.
	 */
	private int parentId;
	private String parentTitle;
	private TextView topTitleTV;	
	private EditText chooseMasehetET;
	private EditText choosePageET;
	private EditText msgTitleET;
	private EditText msgContentET;
	private Button sendBtn;
	private int masehetId;
	/**
	 * Side index from daf 2; the list offsets of Kinim, Tamid and Midot are added in onItemChosen
	 * and removed by pageListOffset.
	 */
	private int pageId;
	private static final String CHOOSE_MASEHET_TAG = "PostForumMessageActivity.CHOOSE_MASEHET_TAG";
	private static final String CHOOSE_PAGE_TAG = "PostForumMessageActivity.CHOOSE_PAGE_TAG";
	private ProgressBar waitIndicator;
	private PostForumMessageTask postForumMessageTask;
	
	// Special masehet IDs
	private static final int GENERAL_ID = 0;
	/**
	 * These are list positions from showChooseMasehetDialog, where the Meilah row expands into
	 * four entries (36 to 39), so Nidah lands at 40.
	 */
	private static final int MEHILA_ID = 36;
	private static final int KINIM_ID = 37;
	private static final int TAMID_ID = 38;
	private static final int MIDOT_ID = 39;
	private static final int NIDAH_ID = 40;
	
	
	
	@Override
	protected int getLayoutToInflate() {
		return R.layout.post_forum_msg_activity;
	}

	@Override
	protected int getPageTitle() {
		return 0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parentId = getIntent().getIntExtra(EXTRA_PARENT_ID, 0);
		parentTitle = getIntent().getStringExtra(EXTRA_PARENT_TITLE);
		postForumMessageTask = null;
		JewishCalendar jCal = new JewishCalendar ( Calendar.getInstance()); 
		Daf bavliYomi = YomiCalculator.getDafYomiBavli(jCal);
		// Adding one keeps 0 free for General; the next line picks side aleph of today's daf.
		masehetId = bavliYomi.getMasechtaNumber() + 1;
		pageId = (bavliYomi.getDaf() - 2) * 2; // For sides: 0 = aleph, 1 = bet
		topTitleTV = (TextView) findViewById(R.id.post_forum_msg_activity_top_title);
		chooseMasehetET = (EditText)findViewById(R.id.post_forum_msg_activity_choose_masehet);
		choosePageET = (EditText)findViewById(R.id.post_forum_msg_activity_choose_page);
		msgTitleET = (EditText)findViewById(R.id.post_forum_msg_activity_msg_title);
		msgContentET = (EditText)findViewById(R.id.post_forum_msg_activity_msg_content);
		sendBtn = (Button)findViewById(R.id.post_forum_msg_activity_send_btn);
		waitIndicator = (ProgressBar) findViewById(R.id.post_forum_msg_activity_loading);
		chooseMasehetET.addTextChangedListener(this);
		msgTitleET.addTextChangedListener(this);
		msgContentET.addTextChangedListener(this);
		chooseMasehetET.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChooseMasehetDialog();			
			}
		});
		choosePageET.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChoosePageDialog();			
			}
		});
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPost();			
			}
		});

	}

	private void showChooseMasehetDialog() {
		
		try {
			
			// The list position doubles as masehetId: entry 0 is General and rows follow in order,
			// but the row named "מעילה" becomes four entries, Meilah, Kinim, Tamid and Midot. The
			// current masehetId is passed as the preselected entry, and any exception only logs,
			// with no dialog shown.
			ArrayList<MashechtotRow> rows = DYApp.getAll();
		    boolean heb = false;
		    ArrayList<String> masehtot = new ArrayList<String>();
		    masehtot.add(getString(R.string.general));
		    // Comparing through Locale objects matches whatever code the platform reports for
		    // Hebrew or Yiddish; only those get Hebrew names.
		    if (Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage()) || 
				Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage())) {
		    	heb = true;
		  	} 
		    for (MashechtotRow row : rows) {
			    if(heb) {
			    	if(row.name.equals("מעילה")) {
			    		masehtot.add("מעילה");
			    		masehtot.add("קינים");
			    		masehtot.add("תמיד");
			    		masehtot.add("מידות");
			    	} else {
			    		masehtot.add(row.name);
			    	}
			    } else {
			    	if(row.name.equals("מעילה")) {
			    		masehtot.add("Meilah");
			    		masehtot.add("Kinim");
			    		masehtot.add("Tamid");
			    		masehtot.add("Midot");
			    	} else {
			    		masehtot.add(row.EnglishName);			    		
			    	}
			    }
		    }
		    TextItemsListDialog.newWideInstance(masehetId, getString(R.string.pick_masecht), masehtot, this)
		    		.show(getSupportFragmentManager(), CHOOSE_MASEHET_TAG);
			
		} catch (Exception e) {
			Log.e(TAG, "Cannot show masehtot dialog due to: " + e.getMessage());
		}
	}
	
	private void showChoosePageDialog() {
		
		// General (0) has no pages and ids above Nidah (40) have no list, so both log and return
		// without a dialog.
		if(masehetId <= 0 || masehetId > 40) {
			Log.e(TAG, "Invalid masehet id for pages: " + masehetId);
			return;
		}
		ArrayList<String> pages = new ArrayList<String>();
		try {
			switch (masehetId) {
			case MEHILA_ID: {
				pages.addAll(pageForMehila());
				break;
			}
			case KINIM_ID: {
				pages.addAll(pageForKinim());
				break;
			}
			case TAMID_ID: {
				pages.addAll(pageForTamid());
				break;
			}
			case MIDOT_ID: {
				pages.addAll(pageForMidot());
				break;
			}
			// Anything else, Nidah included, reads its page count from the row at masehetId - 1.
			default: { //regular masehet
				pages.addAll(normalPageForMasehet());
			}
			}
		    TextItemsListDialog.newInstance(pageId, getString(R.string.pickPage), pages, this)
		    		.show(getSupportFragmentManager(), CHOOSE_PAGE_TAG);
		} catch (Exception e) {
			Log.e(TAG, "Cannot show pages dialog due to: " + e.getMessage());
		}
	}
	
	/**
	 * Both sides for every daf from 2 but the last, then the last daf's aleph, plus its bet only
	 * when lastPageSide is "ב". Example: numberOfPages "3" with last side "א" gives 2a, 2b, 3a,
	 * 3b, 4a, each position equal to its pageId.
	 */
	private ArrayList<String> normalPageForMasehet() {
		ArrayList<String> pages = new ArrayList<String>();
		MashechtotRow row = DYApp.get(masehetId-1); // using masehetId as an index
	    int pageToAdd = Integer.parseInt(row.numberOfPages);
	    boolean twoSides = row.lastPageSide.equals("ב");
	    int i = 0;
	    for (; i < pageToAdd - 1; i++) {
	    	String heb = GmaraUtils.getLetterFromNumber(i + 2);
	    	pages.add(String.format("%s ע\"א", heb));
	    	pages.add(String.format("%s ע\"ב", heb));
	    }
	    String heb = GmaraUtils.getLetterFromNumber(i + 2);
	    pages.add(String.format("%s ע\"א", heb));
	    if (twoSides) { //Needed in case the last page has a single side
	    	pages.add(String.format("%s ע\"ב", heb));    	
	    }
	    return pages;
	}
	
	/**
	 * Runs from 2a to 22a, 41 entries whose positions equal their pageId, so no offset is needed.
	 */
	private ArrayList<String> pageForMehila() {
		ArrayList<String> pages = new ArrayList<String>();
	    int i = 2;
	    for (; i < 22; i++) {
	    	String heb = GmaraUtils.getLetterFromNumber(i);
	    	pages.add(String.format("%s ע\"א", heb));
	    	pages.add(String.format("%s ע\"ב", heb));
	    }
	    pages.add("כ\"ב ע\"א"); //out
	    return pages;
	}
	/**
	 * Starts again at 22a, so position 0 is pageId 40, the offset used in onItemChosen and
	 * pageListOffset.
	 */
	private ArrayList<String> pageForKinim() {
		ArrayList<String> pages = new ArrayList<String>();
	    int i = 22;
	    for (; i < 25; i++) {
	    	String heb = GmaraUtils.getLetterFromNumber(i);
	    	pages.add(String.format("%s ע\"א", heb));
	    	pages.add(String.format("%s ע\"ב", heb));
	    }
	    pages.add("כ\"ה ע\"א"); //out
	    
	    return pages;
	}
	/**
	 * Starts at 25b, so position 0 is pageId (25-2)*2+1 = 47.
	 */
	private ArrayList<String> pageForTamid() {
		ArrayList<String> pages = new ArrayList<String>();
		pages.add("כ\"ה ע\"ב"); //in
	    int i = 26;
	    for (; i < 34; i++) {
	    	String heb = GmaraUtils.getLetterFromNumber(i);
	    	pages.add(String.format("%s ע\"א", heb));
	    	pages.add(String.format("%s ע\"ב", heb));
	    }
	    return pages;
	}
	/**
	 * Covers 34a to 37b; position 0 is pageId 64.
	 */
	private ArrayList<String> pageForMidot() {
		ArrayList<String> pages = new ArrayList<String>();
	    int i = 34;
	    for (; i < 38; i++) {
	    String heb = GmaraUtils.getLetterFromNumber(i);
	    	pages.add(String.format("%s ע\"א", heb));
	    	pages.add(String.format("%s ע\"ב", heb));
	    }
	    return pages;
	}
	
	private void sendPost() {
		
		// The button stays disabled until onStop or the error callback calls afterTextChanged; a
		// successful post leaves it disabled behind the confirmation dialog.
		waitIndicator.setVisibility(View.VISIBLE);
		sendBtn.setEnabled(false);
		ForumNewPost post = new ForumNewPost();
		// Only a top-level post carries masehet and page; replies are attached by parentId alone.
		// A page field left blank after choosing a masehet posts no page (-1), not the old one.
		if (parentId == 0) {
			post.setPageRelatedInfo(masehetId, choosePageET.getText().length() > 0 ? pageId : -1);
		}
		post.token = ((DYApp)getApplication()).getForumUserExtra();
		post.title = msgTitleET.getText().toString();
		post.content = msgContentET.getText().toString();
		post.parentId = parentId;
		postForumMessageTask = new PostForumMessageTask(post);
		postForumMessageTask.setCallback(this);
		postForumMessageTask.execute(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (parentId != 0) {
			this.getSupportActionBar().setTitle(R.string.title_activity_new_forum_response);
			chooseMasehetET.setVisibility(View.GONE);
			choosePageET.setVisibility(View.GONE);
			topTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			topTitleTV.setText(String.format("%s %s", "תגובה ל:", parentTitle));
		} else {
			this.getSupportActionBar().setTitle(R.string.title_activity_new_forum_message);
			chooseMasehetET.setVisibility(View.VISIBLE);
			choosePageET.setVisibility(View.VISIBLE);
			topTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			topTitleTV.setText(R.string.msg_context);
		}
		// Replays the stored choices on every start so the fields show them; the masehet call
		// empties the page field, so the page call must come second. The offset is subtracted here
		// and added back in onItemChosen: Tamid with pageId 50 passes position 3, which turns back
		// into 50 and shows 27a. General (0) is skipped and keeps its fields as they are.
		if (masehetId != 0) {
			onItemChosen(CHOOSE_MASEHET_TAG, masehetId);
			onItemChosen(CHOOSE_PAGE_TAG, pageId - pageListOffset(masehetId));
		}
	}

	/**
	 * Each offset is the pageId of the first entry in that masehet's page list; Meilah and regular
	 * masechtot start at 2a, so theirs is 0.
	 */
	private int pageListOffset(int id) {
		switch (id) {
		case KINIM_ID:
			return 40;
		case TAMID_ID:
			return 47;
		case MIDOT_ID:
			return 64;
		default:
			return 0;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops a pending post when the screen is no longer visible, hides the progress bar and
		// lets the form be sent again; the task is not cleared, so this runs on every later stop
		// as well.
		if (postForumMessageTask != null) {
			waitIndicator.setVisibility(View.GONE);
			postForumMessageTask.cancel(this);
			afterTextChanged(null);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	/**
	 * The argument is never read, so onStop and the error callback pass null just to recheck the
	 * button. A new thread needs a masehet, a title and content; a reply needs only title and
	 * content. Setting the masehet text in onItemChosen also runs this check through the watcher.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (parentId == 0) {
			if (chooseMasehetET.getText().length() > 0 &&
				msgTitleET.getText().length() > 0 &&
				msgContentET.getText().length() > 0) {
				sendBtn.setEnabled(true);
			} else {
				sendBtn.setEnabled(false);
			}
		} else {
			if (msgTitleET.getText().length() > 0 &&
					msgContentET.getText().length() > 0) {
					sendBtn.setEnabled(true);
				} else {
					sendBtn.setEnabled(false);
				}
		}
	}

	@Override
	public void onItemChosen(String dialogTag, int id) {
		if(CHOOSE_MASEHET_TAG.equals(dialogTag)) {
			// Emptying the page field keeps an old pageId from showing against the new masehet;
			// General also disables the page picker.
			choosePageET.setText("");
			if (id == 0) { // choose sub will be disabled on gemara root
				choosePageET.setEnabled(false);
			} else {
				choosePageET.setEnabled(true);
			}
			masehetId = id;
			boolean heb = false;
		    if (Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage()) || 
				Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage())) {
		    	heb = true;
		  	}
	        switch (id) {
	        case 0: 
	            chooseMasehetET.setText(R.string.general);
	            break;
	        case MEHILA_ID: 
	        	if (heb) {
	        		chooseMasehetET.setText("מעילה");
	        	} else {
	        		chooseMasehetET.setText("Meilah");
	        	}
	            break;
	        case KINIM_ID: 
	        	if (heb) {
	        		chooseMasehetET.setText("קינים");
	        	} else {
	        		chooseMasehetET.setText("Kinim");
	        	}
	        	break;
	        case TAMID_ID: 
	           	if (heb) {
	        		chooseMasehetET.setText("תמיד");
	        	} else {
	        		chooseMasehetET.setText("Tamid");
	        	}
	        	break;
	        case MIDOT_ID: 
	           	if (heb) {
	        		chooseMasehetET.setText("מידות");
	        	} else {
	        		chooseMasehetET.setText("Midot");
	        	}
	        	break;
	        case NIDAH_ID: 
	           	if (heb) {
	        		chooseMasehetET.setText("נידה");
	        	} else {
	        		chooseMasehetET.setText("Nidah");
	        	}
	        	break;
	        
	        default: 
		    	// Ids below Meilah match the row at id - 1, as in the list built by
		    	// showChooseMasehetDialog.
		    	ArrayList<MashechtotRow> rows = DYApp.getAll();
		        MashechtotRow row = rows.get(id-1); // using masehetId as an index
			    if (heb) {
			    	chooseMasehetET.setText(row.name);
			    } else {
			    	chooseMasehetET.setText(row.EnglishName);			    		
			    }
	        }
		} else if (CHOOSE_PAGE_TAG.equals(dialogTag)) {
			// Turns the list position back into a pageId by adding its list's offset, then decodes
			// it: pageId 50 gives daf 50/2+2 = 27 and side 50%2 = 0, shown as 27 side aleph.
			switch (masehetId) {
			case KINIM_ID: {
				pageId = id + 40; 
				break;
			}
			case TAMID_ID: {
				pageId = id + 47; 
				break;
			}
			case MIDOT_ID: {
				pageId = id + 64; 
				break;
			}
			default: {
				pageId = id; 
			}
			}
			int pageNum = (pageId / 2) + 2;
			int pageSide = pageId % 2;
			String heb = GmaraUtils.getLetterFromNumber(pageNum);	
			String result = String.format("%s %s", heb, (pageSide == 0) ? "ע\"א" : "ע\"ב");
			choosePageET.setText(result);
		}
	}

	@Override
	public void onCancel(final String dialogTag) {
		Log.d(TAG, "Got cancel event for dialog: " + dialogTag);
			
	}

	@Override
	public void onForumMsgPostedOk(int msgId) {
		waitIndicator.setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_successfully_added)
		.setCancelable(false)
		.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			Log.d(TAG, "user confirmed message added alert");
			Intent intent = new Intent(PostForumMessageActivity.this, ForumMainActivty.class);
			startActivity(intent);
			PostForumMessageActivity.this.finish();
			}
		});
		// Skipped while the activity is finishing, so no dialog is attached to a closing window;
		// confirming opens the forum main screen and closes this one.
		if (!isFinishing()) {
			builder.create().show();
		}
	}

	@Override
	public void onPostForumMsgError(ForumNewPost post, int status, String serverMsg) {
		waitIndicator.setVisibility(View.GONE);
		// A null server message falls back to the general error text, and afterTextChanged
		// re-enables sending if the fields are still filled.
		String msg = (serverMsg != null) ? serverMsg : getString(R.string.general_error);
		afterTextChanged(null);
		DYApp.showErrorDialog(msg, this, null);
	}

}
