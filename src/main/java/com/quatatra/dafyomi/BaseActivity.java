package com.quatatra.dafyomi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.RequestQueue;
import com.quatatra.dafyomi.utils.LangUtils;

import java.util.Locale;

import okhttp3.OkHttpClient;

/**
 * Base of the app's screens: the app toolbar as action bar, the screen's own layout
 * ({@link #getLayoutToInflate()}) under it, the slide menu over {@link FragType#HOME_SLIDE_MENU_ITEMS}
 * and a loader shown over the content.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();

    protected Toolbar appToolbar;

    /**
     * True shows the hamburger, which opens the slide menu, as the home icon; false shows the arrow,
     * which closes the screen. Screens of the slide menu start with the hamburger. Read after
     * onCreate, so a subclass may set it after calling super.onCreate.
     */
    protected boolean showHamburgerInsteadOfArrow;

    private ListView slideMenu;
    private View loader;

    /**
     * The default locale as it was before a language chosen in the settings replaced it.
     */
    private static Locale localeBeforeChosenLang;

    /**
     * Null until the bound service connects, and again after a disconnect or once this screen is
     * destroyed.
     */
    private LessonPlayerService playerService;
    /**
     * Taken from bindService's result, so a failed bind is tried again on the next getService
     * call.
     */
    private boolean playerServiceBound = false;

    private final ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only the service's own binder type yields the service; any other leaves it null.
            if (service instanceof LessonPlayerService.MediaPlayerBinder) {
                playerService = ((LessonPlayerService.MediaPlayerBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerService = null;
        }
    };

    /**
     * The layout of the screen, inflated into the content area under the toolbar.
     */
    protected abstract int getLayoutToInflate();

    /**
     * The title string of the screen; 0 shows the app name.
     */
    protected int getPageTitle() {
        return 0;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language chosen in the settings; a value that is no language of the app follows
        // the device
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(newBase);
        String langCode = prefs.getString(newBase.getString(R.string.settings_language_pref_key), null);
        if (langCode != null && LangUtils.getLanguageLableByCode(newBase, langCode) != null) {
            // Saved only on the first switch, so moving between two chosen languages still brings
            // back the device's language later.
            if (localeBeforeChosenLang == null) {
                localeBeforeChosenLang = Locale.getDefault();
            }
            Locale locale = new Locale(langCode);
            // Also the process-wide default, so code reading Locale.getDefault() follows the
            // chosen language.
            Locale.setDefault(locale);
            // A copy, so newBase's own configuration is left as it was.
            Configuration config = new Configuration(newBase.getResources().getConfiguration());
            config.setLocale(locale);
            // The activity's resources come from this context, so its strings are in the chosen
            // language.
            super.attachBaseContext(newBase.createConfigurationContext(config));
        } else {
            // Back to the device's language if one was chosen before in this process
            if (localeBeforeChosenLang != null) {
                Locale.setDefault(localeBeforeChosenLang);
                localeBeforeChosenLang = null;
            }
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the lookups below, which find views of this layout.
        setContentView(R.layout.base_activity);

        appToolbar = findViewById(R.id.base_activity_toolbar);
        setSupportActionBar(appToolbar);
        // Home always shows as up; onPostCreate and onOptionsItemSelected decide between the
        // hamburger and the arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getPageTitle() != 0 ? getPageTitle() : R.string.app_name);

        // Attached into the content frame, so findViewById on this activity finds the screen's own
        // views.
        getLayoutInflater().inflate(getLayoutToInflate(),
                (FrameLayout) findViewById(R.id.base_activity_content), true);

        loader = findViewById(R.id.base_activity_loader);

        // A subclass that wants another value must set it after super.onCreate, or this line
        // overwrites it.
        showHamburgerInsteadOfArrow = FragType.isHomeSlideMenuItem(getClass());
        initSlideMenu();

        findViewById(R.id.base_activity_settings_icon)
                .setOnClickListener(v -> onMenuItemClicked(FragType.Settings));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Read here and not in onCreate, so a value the subclass set after super.onCreate counts.
        if (showHamburgerInsteadOfArrow) {
            getSupportActionBar().setHomeAsUpIndicator(new DrawerArrowDrawable(this));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keep the screen on as the settings ask (on by default)
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.settings_screen_on_key), true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // Cleared explicitly, or the flag stays on after the setting is turned off while this
            // window lives.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only a bind this screen made; unbinding a connection that was never bound
        // throws.
        if (playerServiceBound) {
            unbindService(playerServiceConnection);
            playerServiceBound = false;
            playerService = null;
        }
    }

    private void initSlideMenu() {
        // Titles follow the order of HOME_SLIDE_MENU_ITEMS, so a list position indexes that array
        // directly.
        String[] titles = new String[FragType.HOME_SLIDE_MENU_ITEMS.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(FragType.HOME_SLIDE_MENU_ITEMS[i].title);
        }
        slideMenu = findViewById(R.id.base_activity_slide_menu);
        slideMenu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        slideMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closed before the next screen starts, so it is closed when the user comes back.
                slideMenu.setVisibility(View.GONE);
                onMenuItemClicked(FragType.HOME_SLIDE_MENU_ITEMS[position]);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            if (showHamburgerInsteadOfArrow) {
                // The slide menu is a list shown over the content; the home button only toggles
                // its visibility.
                slideMenu.setVisibility(slideMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open slide menu before it leaves the screen.
        if (slideMenu.getVisibility() == View.VISIBLE) {
            slideMenu.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens the screen of the menu item. The home screen is brought back rather than started again.
     */
    public void onMenuItemClicked(FragType item) {
        // A menu item with no screen is only logged.
        if (item.activityClass == null) {
            Log.w(TAG, "No screen to open for menu item " + item);
            return;
        }
        Intent intent = new Intent(this, item.activityClass);
        if (FragType.Home == item) {
            // Clears the screens above an existing home screen and reuses it instead of starting a
            // second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(intent);
    }

    /**
     * Shows the settings icon in the toolbar; it opens the settings screen.
     */
    protected void showSettingsIcon() {
        findViewById(R.id.base_activity_settings_icon).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the web page inside the app under the given title.
     */
    public void showExternalWebFragment(String url, String title) {
        Intent intent = new Intent(this, BaseWebViewActivity.class);
        // The keys read by BaseWebViewActivity's getWebUrl and getScreenTitle.
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    public void showFragmentLoader() {
        loader.setVisibility(View.VISIBLE);
    }

    public void hideFragmentLoader() {
        loader.setVisibility(View.GONE);
    }

    /**
     * The lesson player service; binds it on the first call, so that call may return null until
     * the service is connected.
     */
    public LessonPlayerService getService() {
        // Binds only once; calls made while the connection is pending return null.
        if (!playerServiceBound) {
            playerServiceBound = bindService(new Intent(this, LessonPlayerService.class),
                    playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        return playerService;
    }

    public RequestQueue getVolleyReqQueue() {
        // The application must be DYApp, which holds the shared queue.
        return ((DYApp) getApplication()).getVolleyReqQueue();
    }

    public OkHttpClient getOkHttpClient() {
        return ((DYApp) getApplication()).getOkHttpClient();
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view of this window will do; only its window token is used.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts the app again from its launcher screen in a new task, e.g. after the language changed.
     */
    public void restartApp() {
        Intent intent = new Intent(this, SplashScreen.class);
        // Clears the whole task, so no screen built in the old language stays behind.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
