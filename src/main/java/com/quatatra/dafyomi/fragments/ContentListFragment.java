/*
 * Shows a list of content items passed in through the launching intent and opens whichever one the
 * user taps. onCreate reads the items, the category number and the screen title from the intent
 * extras, and for the first category drops one library item before initViews runs. initViews keeps
 * only the items whose category matches that number and binds them to the list. A tap on a row
 * works out a URL from the item's link_type and either hands it to an outside viewer app or passes
 * it to onContentChosen. onContentChosen then picks between an external viewer and the in-app web
 * view.
 */
package com.quatatra.dafyomi.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import com.fennolio.amilib.utils.IntentSupport;
import com.quatatra.dafyomi.ArticlesAdapter;
import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.ContentItem;
import com.quatatra.dafyomi.utils.CompatUtils;

import java.util.ArrayList;

public class ContentListFragment extends BaseActivity {
    private static final String TAG = ContentListFragment.class.getSimpleName();

    private ListView list;
    private ContentItem[] data;
    private int itemType;
    private String _title;

    /**
     * Because && binds tighter than ||, the test is true for links ending in ".pdf", for links
     * holding both "hebrewbooks" and "pdfpager", or for ".doc" or ".docx" in any letter case. All
     * other links open in BaseWebViewActivity, which is told to offer sharing.
     */
    public void onContentChosen(String title, String link, boolean wasFileClicked) {
        if (link.endsWith(".pdf") || link.contains("hebrewbooks") && link.contains("pdfpager") || link.toLowerCase().endsWith(".doc") || link.toLowerCase().endsWith(".docx")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Only links ending in "pdf" get the PDF MIME type, so a viewer can be matched even
            // when the URL alone does not show the type. Document links and "pdfpager" pages are
            // left for the system to resolve from the URI.
            if (link.endsWith("pdf"))
                intent.setDataAndType(Uri.parse(link), "application/pdf");
            else
                intent.setData(Uri.parse(link));
            // resolveActivity returns null when no installed app can handle the intent. Checking
            // first means the user sees a toast instead of startActivity throwing.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Log.e(TAG, "No activity to handle view event for the chosen content");
                Toast.makeText(this, R.string.error_occured, Toast.LENGTH_SHORT).show();
            }
        } else {
            Intent intent = new Intent(this, BaseWebViewActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", link);
            intent.putExtra("shouldshare", true);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        getSupportActionBar().setHomeAsUpIndicator(android.R.drawable.arrow_up_float);

        // Assumes the launching intent carries an extras bundle; every key is optional. When
        // "itemType" is absent, itemType stays 0.
        if (getIntent().getExtras().containsKey("data"))
            data = getFromArray(getIntent().getExtras().getParcelableArray("data"));
        if (getIntent().getExtras().containsKey("itemType"))
            itemType = getIntent().getExtras().getInt("itemType");
        _title = "";
        if (getIntent().getExtras().containsKey("title")) {
            _title = getIntent().getExtras().getString("title");
        }

        // for the first category, silently drop the Daf-Yomi lessons library item from the list
        String[] cats = getResources().getStringArray(R.array.categories);
        // The new array is one slot shorter than data. If no title matches, the copy writes past
        // the end and throws, and if data is null, data.length throws. In both cases the catch
        // leaves data as it was and only logs.
        if (_title.equals(cats[0])) {
            try {
                ContentItem[] tmpData = new ContentItem[data.length - 1];
                int i = 0;
                for (ContentItem ci: data) {
                    if (ci.title.equals("ספריית שיעורי דף יומי")) {
                        // do nothing - don't copy to the new array
                    } else {
                        tmpData[i++] = ci;
                    }
                }
                data = tmpData;
            } catch (Exception e) {
                Log.e(TAG, "Cannot find item of Daf-Yomi lessons");
            }
        }

        initViews();
    }

    /**
     * Casts each Parcelable to ContentItem one by one. Bundle.getParcelableArray returns a
     * Parcelable[], so the array as a whole cannot be cast to ContentItem[].
     */
    private ContentItem[] getFromArray(Parcelable[] parcelableArray) {
        ContentItem[] ret = new ContentItem[parcelableArray.length];
        for (int i=0; i < parcelableArray.length; i++) {
            ret[i] = (ContentItem) parcelableArray[i];
        }
        return ret;
    }

    @Override
    protected int getLayoutToInflate() {
        return R.layout.list;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        // Must run after super.onCreate, which sets the layout that supplies android.R.id.list.
        list = (ListView)findViewById(android.R.id.list);

        final ContentItem[] filteredData = filterData(itemType);

        // The click listener is set even when data is null, but then no adapter is set and no rows
        // exist to click.
        if (data != null)
            list.setAdapter(new ArticlesAdapter(this, filteredData));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes filteredData, the same array given to the adapter, so rows
                // and items stay aligned.
                final ContentItem item = filteredData[position];
                // When link_type is 2, file1 names an uploaded file that is joined onto the
                // uploads base URL. When link_type is 3, the item id is joined onto the item page
                // URL. Any other link_type uses item.link as it is.
                if (item.link_type == 2) {
                    if (item.file1 == null) {
                        Log.e(TAG, "No data given for content item selected");
                        Toast.makeText(ContentListFragment.this, R.string.error_occured, Toast.LENGTH_SHORT).show();
                    } else {
                        if (item.file1.toLowerCase().endsWith(".doc") || item.file1.toLowerCase().endsWith(".docx") || item.file1.endsWith(".pdf")) {
                            // Documents and PDFs built from uploaded files go straight to an
                            // outside viewer, with the same PDF MIME rule as onContentChosen.
                            final String url = CompatUtils.urlFormatByPlatform("https://app.daf-yomi.com/Data/UploadedFiles/") + item.file1;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            if (item.file1.endsWith("pdf"))
                                intent.setDataAndType(Uri.parse(url), "application/pdf");
                            else
                                intent.setData(Uri.parse(url));
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                Log.e(TAG, "No activity to handle view event for the chosen content");
                                Toast.makeText(ContentListFragment.this, R.string.error_occured, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            onContentChosen(item.title, CompatUtils.urlFormatByPlatform("https://app.daf-yomi.com/Data/UploadedFiles/") + item.file1, true);
                        }
                    }
                } else if (item.link_type == 3) {
                    onContentChosen(item.title, CompatUtils.urlFormatByPlatform("https://app.daf-yomi.com/mobile/DYItem.aspx?itemId=") + item.id, false);
                } else {
                    final String lc = item.link.toLowerCase();
                    // PowerPoint links need an outside app. If none is available, a dialog asks
                    // the user to make sure one is installed, instead of showing a toast.
                    if (lc.endsWith(".ppt") || lc.endsWith(".pptx") || lc.endsWith(".ppsx")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.link));
                        if (IntentSupport.isIntentAvailable(getApplicationContext(), intent)) {
                            startActivity(intent);
                        } else {
                            DYApp.showErrorDialog(getString(R.string.make_sure_ppt_app_present), ContentListFragment.this, null);
                        }
                    } else {
                        // point these site pages to their mobile version
                        if (item.link.toLowerCase().contains("questionary.aspx") && !item.link.toLowerCase().contains("mobile")) {
                            // The whole link is lowercased, not just the page name. For example,
                            // ".../Questionary.aspx?id=7" becomes
                            // ".../mobile/questionary.aspx?id=7". Because item is changed in
                            // place, later taps find "mobile" in the link and do not rewrite it
                            // again.
                            item.link = item.link.toLowerCase().replace("questionary.aspx", "mobile/questionary.aspx");
                        } else if (item.link.toLowerCase().contains("bookfiles.aspx") && !item.link.toLowerCase().contains("mobile")) {
                            item.link = item.link.toLowerCase().replace("bookfiles.aspx", "mobile/bookfiles.aspx");
                        }
                        onContentChosen(item.title, item.link, false);
                    }
                }
            }
        });
    }

    /**
     * Keeps the items whose category equals the given number and preserves their order. If nothing
     * matches, it returns an empty array.
     */
    private ContentItem[] filterData(int position) {
        ArrayList<ContentItem> list = new ArrayList<ContentItem>();
        for (ContentItem item : data) {
            if (item.category == position)
                list.add(item);
        }

        return list.toArray(new ContentItem[list.size()]);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on every resume, not only once in onCreate.
        setScreenTitle();
    }

    private void setScreenTitle() {
        setTitle(_title);
        getSupportActionBar().setTitle(_title);
    }
}
