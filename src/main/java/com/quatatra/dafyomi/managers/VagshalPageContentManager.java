/*
 * Supplies the Vagshal page type and a per-page PDF address to the abstract hooks of
 * BasePDFPageContentManager.
 */
package com.quatatra.dafyomi.managers;

import com.quatatra.dafyomi.data.ShasPageTypes;
import com.quatatra.dafyomi.utils.CompatUtils;

import java.util.Locale;

/**
 * PDF page content manager for Vagshal pages, fetched by global page id
 */
public class VagshalPageContentManager	extends	BasePDFPageContentManager
{
	public static final String VAGSHAL_DISPLAY_BASE_URL = CompatUtils.urlFormatByPlatform("http://app.talmudpages.example/Data/UploadedFiles/DY_Page/%d.pdf");

	@Override
	protected
	int shasPageType()
	{
		return ShasPageTypes.TYPE_VAGSHAL;
	}

	@Override
	protected
	String pageSourceUrl( int pageId )
	{
		// Locale.ENGLISH keeps the digits ASCII whatever the device locale, so page id 123 yields
		// ".../DY_Page/123.pdf".
		return String.format( Locale.ENGLISH , VAGSHAL_DISPLAY_BASE_URL , pageId );
	}
}
