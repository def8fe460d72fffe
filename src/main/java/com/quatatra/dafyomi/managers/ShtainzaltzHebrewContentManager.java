package com.quatatra.dafyomi.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.data.HebrewShtainzaltzSavedPage;
import com.quatatra.dafyomi.data.MasechtotPageMapping;
import com.quatatra.dafyomi.data.MasehetPageData;
import com.quatatra.dafyomi.data.SavedPage;
import com.quatatra.dafyomi.data.ShasPageData;
import com.quatatra.dafyomi.data.ShasPageTypes;
import com.quatatra.dafyomi.dataTasks.ShtainzaltzTextForShasPagesTask;
import com.quatatra.dafyomi.dataTasks.SteinsaltzDataOnShasTask;
import com.quatatra.dafyomi.utils.FileUtils;

import java.io.File;

/**
 * What IShasPageContentManager handles for Hebrew Shtainzaltz content:
 * (1) Get Shtainzaltz content data by page, either from where it was saved as a file, or - fetch it from server
 * (2) Save Shtainzaltz content by page - first store the relevant record in DB then write its content to a file
 * (3) Delete Shtainzaltz content by page - remove relevant record from DB then its file, and broadcast event
 * (4) Provide data regarding retrieved/saved content upon the appropriate queries (as standardized data)
 */
public class ShtainzaltzHebrewContentManager	implements	IShasPageContentManager	,
																						SteinsaltzDataOnShasTask.Listener
{
	private static final String	TAG	= ShtainzaltzHebrewContentManager.class.getSimpleName();

	/**
	 * App global Context
	 */
	private Context															appContext;
	/**
	 * Keep fetched HTML text for pages in memory
	 */
	private SparseArray<String>									shtainzaltzHtmlPerId	= new SparseArray<>();

	private ShtainzaltzTextForShasPagesTask	shtainzaltzTextForShasPagesTask;

	@Override
	public void setAppContext( Context context )
	{
		// Only the first context is kept; later calls are ignored, so the fetch task is built once
		// and always bound to that first context.
		if ( appContext == null)
		{
			appContext = context;
			// The cast needs the context to be a DYApp; any other context fails here with a
			// ClassCastException.
			shtainzaltzTextForShasPagesTask = new ShtainzaltzTextForShasPagesTask( (DYApp) appContext , this);
		}
	}

	/**
	 * Left empty because this manager serves a single type, TYPE_SHTAINZALTZ.
	 */
	@Override
	public void setShasPageType( int shasPageType )
	{

	}

	@Override
	public void fetchContentByShasPage(ShasPageData shasPageData)
	{
		// 1st check if the relevant fetched text exists in memory so could be used right away:
		String contentExistingInMemory = shtainzaltzHtmlPerId.get( shasPageData.globalPageId );
		// A miss in memory goes to disk and then the network; a hit is broadcast at once on the
		// caller's thread.
		if ( contentExistingInMemory == null)
		{
			Log.d( TAG , "Try retrieve text from stored file for id: " + shasPageData.globalPageId);
			retrieveContentFromStoredFileIfCan(shasPageData.globalPageId );
		}
		else
		{
			Log.d( TAG , "Got relevant content right in memory for id: " + shasPageData.globalPageId);
			notifyTextReadyForPageId( shasPageData.globalPageId , contentExistingInMemory);
		}
	}

	/**
	 * First we check if we have a local saved version of the text, and only if not - we fetch it from server
	 */
	private
	void retrieveContentFromStoredFileIfCan( int pageId)
	{
		/**
		 * DB and file access are done on a background thread
		 */
		new Thread( () -> {
			// Runs on the background thread, so the DB lookup and file read keep off the main
			// thread.
			ISavedShasPagesDBManager shasPagesDBManager = SavedShasPagesDBManager.getInstance();
			shasPagesDBManager.setAppContext( appContext );
			SavedPage shasPageData = shasPagesDBManager.getNonPendingSavedPageByPageId(ShasPageTypes.TYPE_SHTAINZALTZ,
					pageId
			);
			// Only records that are not pending and have a file path count as stored; any other
			// case falls through to a network fetch.
			boolean isPageStored = shasPageData != null && shasPageData.filePath != null;
			if ( isPageStored)
			{
				File textFile = shasPageData.fullFilePath( appContext );
				if ( textFile.exists())
				{
					/**
					 * We have a file rather than a pending record - so we can now try retrieving this text:
					 */
					try
					{
						String residingText = FileUtils.getTextFileContent(shasPageData.fullFilePath( appContext ) );
						// An empty file is treated like a missing one, so an empty page never
						// reaches memory or listeners.
						if ( !residingText.isEmpty())
						{
							// The result is posted to the main thread so the memory cache and
							// broadcasts are only touched there, as with network results.
							new Handler(Looper.getMainLooper() ).post( () -> onSteinsaltzTextReady(
									shasPageData.pageId , residingText ));
						}
						else
						{
							// Stored file is empty, so start newly from network:
							onRetrievingFromStoredFileFailed(pageId );
						}
					}
					catch ( Exception e )
					{
						Log.e( TAG , "Could not retrieve text from existing stored file due to: " + e );
						onRetrievingFromStoredFileFailed(pageId );
					}
				}
				else
				{
					/**
					 * The saved record has no file, so fetch from domain
					 */
					onRetrievingFromStoredFileFailed(pageId );
				}
			}
			else
			{
				onRetrievingFromStoredFileFailed(pageId );
			}
		} ).start();
	}

	/**
	 * If we couldn't fetch files for any reason, then we should fetch content from domain
	 */
	private
	void onRetrievingFromStoredFileFailed(int pageId )
	{
		/**
		 * onRetrievingFromStoredFileFailed may be called from a different thread than the main so isolate it:
		 */
		new Handler(Looper.getMainLooper() ).post( () -> {
			// The mapping and the fetch task both need the app object; without it an error is
			// broadcast instead of fetching.
			if ( appContext instanceof DYApp)
			{
				// Then we can further proceed and fetch the relevant Steinsaltz HTML text from the domain:
				Log.d( TAG , "Fetch data from server for id: " + pageId);
				MasechtotPageMapping masechtotPageMapping = ( ( DYApp ) appContext ).getMasechtotPageMapping();
				// The task is given a page built from the global one-based page id, so the page
				// ids used here are one-based.
				shtainzaltzTextForShasPagesTask.execute(
						MasehetPageData.buildPageDataByGlobalOneBasedPageId( masechtotPageMapping, pageId ) );
			}
			else
			{
				onShtainzaltzTextError( pageId );
			}
		} );
	}

	/**
	 * Sends the page text inside the broadcast, so listeners get the content itself rather than a
	 * path to it.
	 */
	private
	void notifyTextReadyForPageId( int pageId , String shtainzaltzData )
	{
		Intent broadcastEvent = new Intent( EVENT_PAGE_CONTENT_FETCHED );
		broadcastEvent.putExtra( EVENT_EXTRA_TYPE , ShasPageTypes.TYPE_SHTAINZALTZ );
		broadcastEvent.putExtra( EVENT_EXTRA_PAGE_ID , pageId );
		broadcastEvent.putExtra( EVENT_EXTRA_CONTEXT_TEXT , shtainzaltzData );
		LocalBroadcastManager.getInstance( appContext ).sendBroadcast( broadcastEvent );
	}

	@Override
	public void storeFetchedContentByShasPage(ShasPageData shasPageData)
	{
		String shtainzaltzHebrewContent = shtainzaltzHtmlPerId.get( shasPageData.globalPageId );
		// Only text already held in memory can be stored, so fetchContentByShasPage must have
		// succeeded for this page first.
		if ( shtainzaltzHebrewContent != null && !shtainzaltzHebrewContent.isEmpty())
		{
			HebrewShtainzaltzSavedPage savedPage = new HebrewShtainzaltzSavedPage(shasPageData.globalPageId );
			savedPage.copyFrom( shasPageData );
			// The file name is set before the background work so fullFilePath gives a path when
			// the file is written.
			savedPage.setDefaultFileName( appContext );
			handlePageTextStoringInBG( shtainzaltzHebrewContent, savedPage);
		}
		else
		{
			// Seems like caller was inaccurate in requesting saving content which isn't available
			Log.e( TAG , "No text available for page id " + shasPageData.globalPageId + " to store");
			notifyStoreErrorForPageId( shasPageData.globalPageId );
		}
	}

	private
	void handlePageTextStoringInBG(final String fetchedSteinsaltzHebrewContent ,
	                               final HebrewShtainzaltzSavedPage newRecordToSave )
	{
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					ISavedShasPagesDBManager dbManager = SavedShasPagesDBManager.getInstance();
					dbManager.setAppContext( appContext );
					// The record goes in as pending first, so a failure part way leaves no record
					// that reads as saved; readers only take non-pending records.
					dbManager.assignConsecutiveDownloadIdAndInsertNewPendingSavedPage(
							ShasPageTypes.TYPE_SHTAINZALTZ , newRecordToSave );
					// Create physical file:
					File residingFile = newRecordToSave.fullFilePath( appContext );
					// An old file at the same path is removed before the new text is written.
					if ( residingFile.exists())
					{
						Log.d( TAG , "Got an old irrelevant copy, so delete first" );
						residingFile.delete();
					}
					FileUtils.copy( fetchedSteinsaltzHebrewContent , residingFile );
					// And finally update as non pending record in DB only after we know a text file is ok:
					handleStoreSuccess(newRecordToSave.pageId );
				}
				catch ( Exception e )
				{
					Log.d( TAG , "Failed storing page text for page id " + newRecordToSave.pageId + " due to: " + e );
					// On any failure the pending record is deleted, so a half-done save leaves no
					// DB record behind.
					handleStoreFailed(newRecordToSave.pageId );
				}
			}
		} ).start();
	}

	private
	void handleStoreSuccess( int pageId )
	{
		ISavedShasPagesDBManager dbManager = SavedShasPagesDBManager.getInstance();
		dbManager.setAppContext( appContext );
		// Runs on the background thread; only the broadcast is posted to the main thread.
		dbManager.updatePendingSavedPageAsSaved( ShasPageTypes.TYPE_SHTAINZALTZ , pageId );
		new Handler( Looper.getMainLooper() ).post( () -> notifyStoreSuccessForPageId( pageId ) );
	}

	private
	void handleStoreFailed( int pageId )
	{
		deletePageFromDB( pageId);
		new Handler( Looper.getMainLooper() ).post( () -> notifyStoreErrorForPageId( pageId ) );
	}

	private void deletePageFromDB(int pageId)
	{
		ISavedShasPagesDBManager dbManager = SavedShasPagesDBManager.getInstance();
		dbManager.setAppContext(appContext);
		dbManager.deleteSavedPage(ShasPageTypes.TYPE_SHTAINZALTZ, pageId);
	}

	private void notifyStoreSuccessForPageId( int pageId )
	{
		Intent broadcastEvent = new Intent( EVENT_PAGE_CONTENT_STORED );
		broadcastEvent.putExtra( EVENT_EXTRA_TYPE , ShasPageTypes.TYPE_SHTAINZALTZ );
		broadcastEvent.putExtra( EVENT_EXTRA_PAGE_ID , pageId );
		LocalBroadcastManager.getInstance( appContext ).sendBroadcast( broadcastEvent );
	}

	private void notifyStoreErrorForPageId( int pageId )
	{
		Intent broadcastEvent = new Intent( EVENT_PAGE_CONTENT_STORING_ERROR );
		broadcastEvent.putExtra( EVENT_EXTRA_TYPE , ShasPageTypes.TYPE_SHTAINZALTZ );
		broadcastEvent.putExtra( EVENT_EXTRA_PAGE_ID , pageId );
		LocalBroadcastManager.getInstance( appContext ).sendBroadcast( broadcastEvent );
	}

	@Override
	public void deleteStoredContentByShasPage(ShasPageData shasPageData)
	{
		new Thread( () -> {
			ISavedShasPagesDBManager shasPagesDBManager = SavedShasPagesDBManager.getInstance();
			shasPagesDBManager.setAppContext( appContext );
			// First, make sure there is a record for that page saved in DB:
			SavedPage savedPage = shasPagesDBManager.getNonPendingSavedPageByPageId(ShasPageTypes.TYPE_SHTAINZALTZ,
					shasPageData.globalPageId
			);
			// Only non-pending records are found here, so a save still in progress is not deleted
			// this way.
			if ( savedPage != null)
			{
				// Delete the record from DB
				deletePageFromDB(shasPageData.globalPageId);
				// Delete the actual file
				deleteStoredPage(savedPage);
			}
			else
			{
				// Seems like caller was inaccurate in requesting deletion of a non existing saved page record
				Log.e( TAG , "Was asked to delete non existing record of Hebrew saved page by id " + shasPageData.globalPageId);
			}
			// The deleted event is sent even when no record was found, so listeners always get an
			// answer.
			new Handler( Looper.getMainLooper() ).post(() -> notifyPageDeleted(shasPageData.globalPageId ) );
		} ).start();
	}

	private void deleteStoredPage( SavedPage savedPage )
	{
		File f = savedPage.fullFilePath( appContext );
		boolean deleted = f.delete();
		// The success message reads just "Successfully "; a failed delete is only logged, and the
		// DB record is already gone.
		Log.d(TAG, deleted ? "Successfully " : "Could not delete file saved in device's storage");
	}

	private void notifyPageDeleted( int pageId )
	{
		Intent broadcastEvent = new Intent( EVENT_STORED_PAGE_CONTENT_DELETED );
		broadcastEvent.putExtra( EVENT_EXTRA_TYPE , ShasPageTypes.TYPE_SHTAINZALTZ );
		broadcastEvent.putExtra( EVENT_EXTRA_PAGE_ID , pageId );
		LocalBroadcastManager.getInstance( appContext ).sendBroadcast( broadcastEvent );
	}

	@Override
	public String contentAsUrl(ShasPageData shasPageData)
	{
		// The URL comes from the fetch task, so it is only set up after setAppContext has been
		// called.
		return shtainzaltzTextForShasPagesTask.urlUsedForId(shasPageData.globalPageId );
	}

	@Override
	public File contentAsFileToShare( ShasPageData shasPageData)
	{
		String shtainzaltzContent = shtainzaltzHtmlPerId.get(shasPageData.globalPageId);
		// Only pages held in memory can be shared; a page only on disk gives null until it is
		// fetched again.
		if ( shtainzaltzContent != null)
		{
			// Add an html header for the local html file:
			String shtainzaltzHtml = "<html dir=\"rtl\" lang=\"he\"><meta charset=\"utf-8\">\n" + shtainzaltzContent;
			// One file per page id in the external cache, so sharing the same page again
			// overwrites it. getExternalCacheDir can be null when external storage is not
			// available.
			File htmlFile = new File( appContext.getExternalCacheDir() , "ShteinsaltzHebrew_" + shasPageData.globalPageId + ".html");
			try
			{
				FileUtils.copy( shtainzaltzHtml , htmlFile );
				return htmlFile;
			}
			catch ( Exception e )
			{
				Log.e( TAG , "Could not prepare file to share due to: " + e);
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	@Override
	public String contentMimeType()
	{
		return "text/html";
	}

	@Override
	public void onSteinsaltzTextReady(int pageId, String pageText)
	{
		// Every text that arrives, from the network or from a file, is cached here with no size
		// limit.
		shtainzaltzHtmlPerId.put( pageId , pageText );
		Log.d( TAG , "Hebrew Shtainzaltz html text for page " + pageId + " stored in memory");
		notifyTextReadyForPageId( pageId , pageText );
	}

	@Override
	public void onShtainzaltzTextError(int pageId)
	{
		Intent broadcastEvent = new Intent( EVENT_PAGE_CONTENT_FETCHING_ERROR );
		broadcastEvent.putExtra( EVENT_EXTRA_TYPE , ShasPageTypes.TYPE_SHTAINZALTZ );
		broadcastEvent.putExtra( EVENT_EXTRA_PAGE_ID , pageId );
		LocalBroadcastManager.getInstance( appContext ).sendBroadcast( broadcastEvent );
	}

	@Override
	public void deleteAllByDownloadId(long downloadId)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				ISavedShasPagesDBManager shasPagesDBManager = SavedShasPagesDBManager.getInstance();
				shasPagesDBManager.setAppContext( appContext );
				// First, make sure there is a record of this download in DB:
				SavedPage savedPage = shasPagesDBManager.getNonPendingSavedPageByDownloadId( ShasPageTypes.TYPE_SHTAINZALTZ , downloadId );
				// Only a non-pending record matches, so a save still in progress is not removed by
				// download id.
				if ( savedPage != null)
				{
					// Delete the record from DB
					deletePageFromDB(savedPage.pageId);
					// Delete the actual file
					deleteStoredPage(savedPage);
					new Handler( Looper.getMainLooper() ).post(() -> notifyPageDeleted(savedPage.pageId) );
				}
				else
				{
					Log.d( TAG , "No record for saved page by download id: " + downloadId );
				}
			}
		}).start();
	}
}
