/*
 * Routes each IShasPageContentManager call to a Hebrew or an English manager, picked by the last
 * setShasPageType call. Until a matching type is set, void calls do nothing, the URL and file
 * queries return null, and the MIME type falls back to "text/html". Call setShasPageType before
 * setAppContext, because the context goes only to the manager that is current at that moment.
 */
package com.quatatra.dafyomi.managers;

import android.content.Context;

import com.quatatra.dafyomi.data.ShasPageData;
import com.quatatra.dafyomi.data.ShasPageTypes;

import java.io.File;

/**
 * Implementation of IShasPageContentManager for Shtainzaltz content types.
 * Serve as a mediator which directs actions to one of the two specific managers;
 * The specific manager used depends on the page type set
 */
public class ShtainzaltzShasPageContentManager	implements	IShasPageContentManager
{
	IShasPageContentManager currentContentManager = null;

	/**
	 * Both managers are built when this object is created and are kept, so switching type back and
	 * forth reuses the same instance and whatever it holds in memory.
	 */
	ShtainzaltzHebrewContentManager shtainzaltzHebrewContentManager = new ShtainzaltzHebrewContentManager();
	ShtainzaltzEnglishContentManager shtainzaltzEnglishContentManager = new ShtainzaltzEnglishContentManager();

	@Override
	public void setShasPageType(int shasPageType)
	{
		// Any other type leaves the previous selection in place, or null if none was ever made.
		if ( ShasPageTypes.TYPE_SHTAINZALTZ == shasPageType)
		{
			currentContentManager = shtainzaltzHebrewContentManager;
		}
		else if ( ShasPageTypes.TYPE_ENGLISH_TEXT == shasPageType)
		{
			currentContentManager = shtainzaltzEnglishContentManager;
		}
	}

	@Override
	public void setAppContext(Context context)
	{
		// Only the current manager receives the context; the other one gets nothing from this
		// call.
		if ( currentContentManager != null)
		{
			currentContentManager.setAppContext( context );
		}
	}

	@Override
	public void fetchContentByShasPage(ShasPageData shasPageData)
	{
		if ( currentContentManager != null)
		{
			currentContentManager.fetchContentByShasPage(shasPageData);
		}
	}

	@Override
	public void storeFetchedContentByShasPage(ShasPageData shasPageData)
	{
		if ( currentContentManager != null)
		{
			currentContentManager.storeFetchedContentByShasPage(shasPageData);
		}
	}

	@Override
	public void deleteStoredContentByShasPage(ShasPageData shasPageData)
	{
		if ( currentContentManager != null)
		{
			currentContentManager.deleteStoredContentByShasPage(shasPageData);
		}
	}

	@Override
	public String contentAsUrl(ShasPageData shasPageData)
	{
		if ( currentContentManager != null)
		{
			return currentContentManager.contentAsUrl(shasPageData);
		}
		else
		{
			return null;
		}
	}

	@Override
	public File contentAsFileToShare(ShasPageData shasPageData)
	{
		if ( currentContentManager != null)
		{
			return currentContentManager.contentAsFileToShare(shasPageData);
		}
		else
		{
			return null;
		}
	}

	@Override
	public String contentMimeType()
	{
		if ( currentContentManager != null)
		{
			return currentContentManager.contentMimeType();
		}
		else
		{
			// This matches what the Hebrew manager returns, so callers still get a type when
			// nothing is selected.
			return "text/html";
		}
	}

	@Override
	public void deleteAllByDownloadId(long downloadId)
	{
		if ( currentContentManager != null)
		{
			currentContentManager.deleteAllByDownloadId(downloadId);
		}
	}
}
