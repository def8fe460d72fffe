package com.quatatra.dafyomi.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatatra.dafyomi.data.DictDB;
import com.quatatra.dafyomi.data.DictionaryEntry;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide singleton holding in-memory Aramaic/Hebrew word and Keta maps, filled on a
 * background thread and announced by a local broadcast.
 */
public class AramaicDictionaryManager {
    // Public nested declarations (types)
    @IntDef({TRANS_MODE_AR_TO_HE, TRANS_MODE_HE_TO_AR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TRANSLATION_MODE {}

    // Public constants
    public static final int TRANS_MODE_AR_TO_HE = 0;
    public static final int TRANS_MODE_HE_TO_AR = 1;

    // Private constants
    private static final String TAG = AramaicDictionaryManager.class.getSimpleName();

    //
    // properties section - start
    //
    private DictDB dictDB;
    private Context appContext;
    /**
     * Word maps keyed by the non-decorated phrase; values keep every translation option, separated
     * by ';'.
     */
    private HashMap<String, String> aramaicToHebrewDict, hebrewToAramaicDict;
    /**
     * Keta maps are seeded in resetData and grow as composed translations are cached by
     * translateKeta.
     */
    private HashMap<String, String> aramaicToHebrewKeta, hebrewToAramaicKeta;
    private @TRANSLATION_MODE int transMode = TRANS_MODE_AR_TO_HE;
    /**
     * Serial background thread, so fresh loads never run concurrently with each other.
     */
    private Handler bgHandler;
    //
    // properties section - end
    //

    //
    // singleton code section - start
    //
    private static final AramaicDictionaryManager ARAMAIC_DICTIONARY_MANAGER_INST = new AramaicDictionaryManager();
    //
    // singleton code section - end
    //

    //
    // Constructors
    //
    private AramaicDictionaryManager() {}

    //
    // Getters
    //
    public static AramaicDictionaryManager getInstance() {
        return ARAMAIC_DICTIONARY_MANAGER_INST;
    }

    //
    // Init / Termination
    //
    public void init(Context _context) {
        // Only the first call does setup; later calls are ignored until stop() clears appContext.
        if (appContext == null) {
            appContext = _context.getApplicationContext();
            dictDB = new DictDB(appContext);
            transMode = TRANS_MODE_AR_TO_HE;
            aramaicToHebrewDict = new HashMap<>();
            hebrewToAramaicDict = new HashMap<>();
            aramaicToHebrewKeta = new HashMap<>();
            hebrewToAramaicKeta = new HashMap<>();

            // setup a background handler we will use to load the data in the background
            HandlerThread handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            bgHandler = new Handler(handlerThread.getLooper());
        }
    }

    //
    // Event mechanism
    //
    public static final String ACTION_EVENT_DATA_READY = TAG + ".event_data_ready";

    /**
     * Does nothing before init(), so a receiver registered too early never hears the ready event.
     */
    public void registerForData(BroadcastReceiver receiver) {
        if (appContext != null) {
            LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, new IntentFilter(ACTION_EVENT_DATA_READY));
        }
    }

    public void unregister(BroadcastReceiver receiver) {
        if (appContext != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
        }
    }

    /**
     * Does nothing before init() or after stop(). The ready broadcast is sent even when loading
     * fails, so receivers must cope with empty maps.
     */
    public void freshLoadInBG() {
        if (bgHandler != null) {
            bgHandler.post(() -> {
                // check if need to reset DB
                dictDB.resetDBIfNeeded();

                try {
                    freshLoad();
                } catch (Exception e) {
                    Log.e(TAG, "Could not load data due to: " + e);
                }

                // Use the UIhandler so we can use the LocalBroadcastManager to notify the app the data has been freshly loaded
                Handler UIhandler = new Handler(Looper.getMainLooper());
                // The broadcast is posted on the main looper, so receivers run on the UI thread.
                UIhandler.post(this::notifyDataReady);
            });
        }
    }

    //
    // DB Data manipulation methods
    //
    private void freshLoad() throws SQLException {
        // Clearing first leaves the maps briefly empty, apart from the seeded Keta entries, until
        // loading finishes.
        resetData();

        dictDB.openDBIfNeeded();

        Cursor cursor = dictDB.getCursorForArToHeWordsTranslationAllData();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                DictionaryEntry de = dictDB.getDictRowEntryFrom(cursor);
                if ((de != null) && (de.nonDecoratedAramaicPhrase != null)) {
                    // put the source aramaic, with translation as the value
                    synchronized (this) { aramaicToHebrewDict.put(de.nonDecoratedAramaicPhrase, de.decoratedHebrewPhrases); }
                } // if we have an entry parsed
            } // while over the cursor
            cursor.close();
        }

        // Reuses the variable only after the previous cursor was closed.
        cursor = dictDB.getCursorForHeToArWordsTranslationAllData();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                DictionaryEntry de = dictDB.getDictRowEntryFrom(cursor);
                if ((de != null) && (de.nonDecoratedHebrewPhrase != null)) {
                    synchronized (this) { hebrewToAramaicDict.put(de.nonDecoratedHebrewPhrase, de.decoratedAramaicPhrase); } // we don't care about the source location
                } // if we have an entry parsed
            } // while over the cursor
            cursor.close();
        }

        cursor = dictDB.getCursorForArToHeKetaAllData();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                DictionaryEntry de = dictDB.getKetaDictRowEntryFrom(cursor);
                if (de != null) {
                    // No null check on the key; HashMap accepts a null key.
                    synchronized (this) { aramaicToHebrewKeta.put(de.nonDecoratedAramaicPhrase, de.decoratedHebrewPhrases); }
                } // if we have an entry parsed
            } // while over the cursor
            cursor.close();
        }

        // Browsing cursors reopen the DB on demand through openDBIfNeeded.
        dictDB.closeDBIfNeeded();
    }

    private void notifyDataReady() {
        if (appContext == null) {
            return;
        }
        Intent intent = new Intent(ACTION_EVENT_DATA_READY);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * The seeded prefixes let translateKeta translate a leading one-letter prefix such as "ד" in
     * "דמלכא".
     */
    private synchronized void resetData() {
        aramaicToHebrewDict.clear();
        hebrewToAramaicDict.clear();
        aramaicToHebrewKeta.clear();
        hebrewToAramaicKeta.clear();

        // this is added to internal Keta dictionary so we can read/apply translations
        // but never filter the same from a DB query
        aramaicToHebrewKeta.put("ד", "ש");  // like ד, when the word ש (relative adverb/conjunction)
        aramaicToHebrewKeta.put("ק", "ש");  // like ק, when the word ש (relative adverb/conjunction)
        aramaicToHebrewKeta.put("א", "על ה");  // we do leave in this case the space between words

        hebrewToAramaicKeta.put("ש", "ד"); // like ד, when the word ש (relative adverb/conjunction)
                                           // there is no reverse translation to "ק" since both "ק" and "ד" would be
                                            // translations for ש
        hebrewToAramaicKeta.put("על ה", "א"); // we do leave in this case the space between words
    }

    //
    // stateful translation-mode logic
    //
    public void toggleTranslationMode() {
        if (transMode == TRANS_MODE_AR_TO_HE) {
            transMode = TRANS_MODE_HE_TO_AR;
        } else {
            transMode = TRANS_MODE_AR_TO_HE;
        }
    }

    public @TRANSLATION_MODE int getTranslationMode() {
        return transMode;
    }

    /**
     * Returns the cursor of the current mode; the caller owns it and must close it.
     */
    public Cursor getCurrentDictionaryDBCursor() {
        Cursor result = null;
        dictDB.openDBIfNeeded();
        if (transMode == TRANS_MODE_HE_TO_AR) {
            result = dictDB.getCursorForHeToArWordsTranslationAllData();
        } else {
            result = dictDB.getCursorForArToHeWordsTranslationAllData();
        }

        return result;
    }

    /**
     * An empty or null constraint falls back to the unfiltered cursor.
     */
    public Cursor getFilteredDBCursorForCurrentDictionary(CharSequence constraint) {
        if (TextUtils.isEmpty(constraint)) {
            return getCurrentDictionaryDBCursor();
        }

        Cursor result = null;
        dictDB.openDBIfNeeded();
        if (transMode == TRANS_MODE_HE_TO_AR) {
            result = dictDB.getFilteredCursorForHeToArWordsTrans(constraint.toString());
        } else {
            result = dictDB.getFilteredCursorForArToHeWordsTrans(constraint.toString());
        }

        return result;
    }

    /**
     * The display column comes first in each mode, so the order must match
     * textForDictionaryCellData.
     */
    public String[] getDBColumnNamesForPhraseTranslationSource() {
        if (transMode == TRANS_MODE_HE_TO_AR) {
            return new String[] {"decorated_hebrew", "decorated_aramaic", "source"};
        } else {
            return new String[] {"decorated_aramaic", "decorated_hebrew", "source"};
        }
    }

    /**
     * Assumes the cursor row parses; a null entry would throw here.
     */
    public String textForDictionaryCellData(Cursor cursor) {
        if ((cursor != null) && (dictDB != null)) {
            DictionaryEntry de = dictDB.getDictRowEntryFrom(cursor);
            if (transMode == TRANS_MODE_HE_TO_AR) {
                return de.decoratedHebrewPhrases + "\n" + de.decoratedAramaicPhrase + " " + de.aramicPhraseSource;
            } else {
                return de.decoratedAramaicPhrase + " " + de.aramicPhraseSource + "\n" + de.decoratedHebrewPhrases;
            }
        }
        return null;
    }

    /**
     * Caller must pass a non-empty phrase; an empty one throws on charAt before the try block.
     * Only one trailing space is removed.
     */
    public synchronized String translateKeta(CharSequence phrase) {
        // if we have a space at the end - trim it so it won't interfere with the lookup
        if (phrase.charAt(phrase.length() - 1) == ' ') {
            phrase = phrase.subSequence(0, phrase.length() - 1);
        }

        // First we try to locate a translation exactly for the original string
        String keta = ketaTranslationFor(phrase.toString());
        if (!TextUtils.isEmpty(keta)) {
            Log.d(TAG, "Got Keta translation right away of: " + keta);
            return keta;
        }

        try {
            // if no translation was found we will try several other methods to get at the translation
            boolean lastCharIsNewLine = false;
            // Strips a trailing newline only for a single word, and appends it back to any
            // translation found.
            if ((phrase.charAt(phrase.length() - 1) == '\n') && (!phrase.toString().contains(" "))) {
                // the case when we have a single word that ends with a new line
                phrase = phrase.subSequence(0, phrase.length() - 1);
                lastCharIsNewLine = true;
            }

            keta = ketaTranslationFor(phrase.toString()); // try again after trimming
            if (!TextUtils.isEmpty(keta)) { // check if translation found for trimmed words
                if (lastCharIsNewLine) {
                    keta = keta.concat("\n");
                }
                Log.d(TAG, "Keta translation is: " + keta);
                return keta;
            }

            // Needs at least 3 characters, so a 2-character word is never split into prefix and
            // letter.
            if (phrase.length() > 2) {
                // if still not found, try removing the first character in case it is a prefix
                String restOfWord = phrase.toString().substring(1, phrase.length());
                String itemNoPrefix = ketaTranslationFor(restOfWord); // try searching the same but without the first prefix character
                if (!TextUtils.isEmpty(itemNoPrefix)) {
                    String prefixItem = phrase.toString().substring(0, 1);
                    String trans = ketaTranslationFor(prefixItem); // see if this translates to something
                    // An untranslated prefix keeps its original letter, e.g. "ב"+"מלכא" becomes
                    // "ב"+translation.
                    if (trans != null) {
                        // if we found a possible translation for the prefix - use it, otherwise leave original character as is
                        prefixItem = trans;
                    }
                    // join the two translation strings together
                    itemNoPrefix = prefixItem + itemNoPrefix;
                    // Caches the composed result under the full phrase, so the next lookup hits
                    // directly.
                    updateKetaTranslationData(phrase.toString(), itemNoPrefix);
                    if (lastCharIsNewLine) {
                        itemNoPrefix = itemNoPrefix.concat("\n");
                    }
                    Log.d(TAG, "Keta translation is: " + itemNoPrefix);
                    return itemNoPrefix;
                }
            }

            // if we get to this code it means we have not performed any translation so far, so now we try to split the string in two by looking for whitespace
            String[] pieces = phrase.toString().split("[^\\S\\n]"); // split by whitespace and preserve the new line character
            ArrayList<String> stringArray = new ArrayList<>();
            for (String word : pieces) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < word.length(); i++) {
                    // we manually build the word/phrase in order to be able to process new line characters
                    char c = word.charAt(i);
                    sb.append(c);
                    // Cuts a word after each newline, so "a\nb" yields "a\n" and "b".
                    if ((c == '\n') || (i == (word.length() - 1))) {
                        // we hit a new line or the end of the word - time to close the StringBuilder
                        stringArray.add(sb.toString());
                        sb.setLength(0);
                    }
                }
            }
            keta = "";
            // Recursion ends because each call gets a phrase with one word fewer. A single word
            // falls through unchanged.
            if (stringArray.size() > 1) { // string contains multiple words
                StringBuilder firsStringSb =  new StringBuilder();
                firsStringSb.append(stringArray.get(0));
                for (int i=1; i < (stringArray.size()-1); i++) { // up to the last element
                    firsStringSb.append(" ");
                    firsStringSb.append(stringArray.get(i));
                }
                String secondString = stringArray.get(stringArray.size() - 1);
                String firsStringTrans = translateKeta(firsStringSb); // translate all the words but the last as a single sentence
                String secondStringTrans = translateKeta(secondString);
                keta = firsStringTrans + " " + secondStringTrans;
                updateKetaTranslationData(phrase.toString(), keta); // record this current translation using the trimmed string
                Log.d(TAG, "Going to return chained Keta translation: " + keta);
            }
        } catch (Exception e) {
            Log.e(TAG, "Got an exception while trying to translate Keta: " + e);
        }

        // On no translation or an exception, returns the input after trimming.
        if ((keta == null) || (keta.length() == 0)) {
            keta = phrase.toString(); // return the trimmed string
        }

        // no translation found - we return the same word
        return keta;
    }

    /**
     * The seeded/cached Keta map takes priority; the word map is the fallback.
     */
    private String ketaTranslationFor(String key) {
        // First we try to use the internal Keta Dict
        String result = null;
        if (transMode == TRANS_MODE_HE_TO_AR) {
            result = hebrewToAramaicKeta.get(key);
            if ((result == null) || (result.length() == 0)) {
                result = hebrewToAramaicDict.get(key);
            }
        } else {
            result = aramaicToHebrewKeta.get(key);
            if ((result == null) || (result.length() == 0)) {
                result = aramaicToHebrewDict.get(key);
            }
        }

        // trim the result, we only need the main translation
        result = trimTranslation(result);

        return result;
    }

    /**
     * Keeps the first ';' option and drops text from '(' on; e.g. "אב (הורה);אבא" gives "אב ".
     * Trailing spaces are kept.
     */
    private String trimTranslation(String in) {
        if (in != null) {
            // trim the result to only show the first option (strip all phrases starting with ';')
            String translatedKeta = in.split(";")[0];

            // now trim to remove the description in round brackets
            if (translatedKeta.contains("(") && translatedKeta.contains(")")) {
                translatedKeta = translatedKeta.substring(0, translatedKeta.indexOf("("));
            }

            return translatedKeta;
        }

        return null;
    }

    private void updateKetaTranslationData(String original, String newValue) {
        if (transMode == TRANS_MODE_HE_TO_AR) {
            hebrewToAramaicKeta.put(original, newValue);
        } else {
            aramaicToHebrewKeta.put(original, newValue);
        }
    }

    /**
     * Must follow init(); calling it twice throws on the null handler. Afterwards init() can set
     * up again.
     */
    public void stop() {
        bgHandler.getLooper().quit();
        bgHandler = null;

        dictDB.closeDBIfNeeded();
        dictDB = null;

        aramaicToHebrewDict = null;
        aramaicToHebrewKeta = null;
        hebrewToAramaicDict = null;
        hebrewToAramaicKeta = null;

        appContext = null;
    }
}
