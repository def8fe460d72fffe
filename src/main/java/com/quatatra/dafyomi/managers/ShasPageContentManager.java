/*
 * Routes page-content requests to one of two providers, chosen by the page type set most recently.
 * setShasPageType must come first: it picks the PDF provider for the Vagshal and Havruta types, or
 * the Shtainzaltz provider for the Shtainzaltz and English text types. Every later call goes to
 * that provider. Until a handled type is chosen, calls do nothing and getters return null.
 */
package com.quatatra.dafyomi.managers;

import android.content.Context;

import com.quatatra.dafyomi.data.ShasPageData;
import com.quatatra.dafyomi.data.ShasPageTypes;

import java.io.File;

public class ShasPageContentManager implements IShasPageContentManager{

    private static final IShasPageContentManager SINGLETON_INST = new ShasPageContentManager();

    /**
     * Both providers are created once with the singleton and kept, so switching types reuses the
     * same instances and whatever state they hold.
     */
    private final PDFShasPageContentManager pdfShasPageContentProvider;
    private final ShtainzaltzShasPageContentManager shtainzaltzShasPageContentProvider;
    /**
     * Stays null until setShasPageType receives one of the four handled types.
     */
    private IShasPageContentManager currentPageContentProvider = null;

    private ShasPageContentManager(){
        pdfShasPageContentProvider = new PDFShasPageContentManager();
        shtainzaltzShasPageContentProvider = new ShtainzaltzShasPageContentManager();
    }

    public static IShasPageContentManager getInstance(){
        return SINGLETON_INST;
    }

    /**
     * An unrecognised type leaves the earlier selection in place rather than clearing it. The
     * chosen provider also gets the type, since one provider serves two types.
     */
    @Override
    public void setShasPageType(int type) {
        if(ShasPageTypes.TYPE_VAGSHAL == type || ShasPageTypes.TYPE_HAVRUTA == type){
            pdfShasPageContentProvider.setShasPageType(type);
            currentPageContentProvider = pdfShasPageContentProvider;
        }else if(ShasPageTypes.TYPE_SHTAINZALTZ == type || ShasPageTypes.TYPE_ENGLISH_TEXT == type){
            shtainzaltzShasPageContentProvider.setShasPageType(type);
            currentPageContentProvider = shtainzaltzShasPageContentProvider;
        }
    }

    /**
     * Only the provider selected at this moment receives the application context. After switching
     * to the other provider, this must be called again so that one gets a context too. The context
     * is dereferenced only when a provider is selected.
     */
    @Override
    public void setAppContext(Context context) {
        if(currentPageContentProvider != null){
            currentPageContentProvider.setAppContext(context.getApplicationContext());
        }
    }

    @Override
    public void fetchContentByShasPage(ShasPageData data) {
        if(currentPageContentProvider != null){
            currentPageContentProvider.fetchContentByShasPage(data);
        }
    }

    @Override
    public void storeFetchedContentByShasPage(ShasPageData data) {
        if(currentPageContentProvider != null){
            currentPageContentProvider.storeFetchedContentByShasPage(data);
        }
    }

    @Override
    public void deleteStoredContentByShasPage(ShasPageData data) {
        if(currentPageContentProvider != null) {
            currentPageContentProvider.deleteStoredContentByShasPage(data);
        }
    }

    @Override
    public String contentAsUrl(ShasPageData data) {
        String contentUrl = null;
        if(currentPageContentProvider != null) {
            contentUrl = currentPageContentProvider.contentAsUrl(data);
        }
        return contentUrl;
    }

    @Override
    public File contentAsFileToShare(ShasPageData data) {
        File contentAsFile = null;
        if(currentPageContentProvider != null) {
            contentAsFile = currentPageContentProvider.contentAsFileToShare(data);
        }
        return contentAsFile;
    }

    @Override
    public String contentMimeType() {
        String mimeType = null;
        if(currentPageContentProvider != null) {
            mimeType = currentPageContentProvider.contentMimeType();
        }
        return mimeType;
    }

    @Override
    public void deleteAllByDownloadId(long downloadId) {
        if(currentPageContentProvider != null) {
            currentPageContentProvider.deleteAllByDownloadId(downloadId);
        }
    }
}
