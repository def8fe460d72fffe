/*
 * Maps a lesson language code to a display name: one method reads a localized label from the app's
 * string resources, the other returns the language's own name as a fixed string.
 */
package com.quatatra.dafyomi.utils;

import android.content.Context;

import com.quatatra.dafyomi.R;

public class LangUtils {

    /**
     * "iw" and "ji" are the older ISO 639 codes that java.util.Locale has used for Hebrew and
     * Yiddish. A null code throws NullPointerException, since a switch on a String dereferences
     * it.
     */
    public static String getLanguageLableByCode(Context context, String code){
        switch (code){
            case "iw":{
                return context.getString(R.string.language_he_IL);
            }
            case "pt":{
                return context.getString(R.string.language_po);
            }
            case "ru":{
                return context.getString(R.string.language_ru);
            }
            case "en":{
                return context.getString(R.string.language_en_US);
            }
            case "de":{
                return context.getString(R.string.language_de);
            }
            case "fr":{
                return context.getString(R.string.language_fr);
            }
            case "es":{
                return context.getString(R.string.language_es);
            }
            case "ji":{
                return context.getString(R.string.language_yi);
            }
        }
        // Any code not listed yields null, so callers must handle a missing label.
        return null;
    }

    //this is the way it is written in language
    public static String getLessonLangLableByCode(String code){
        // Same codes and null behaviour as getLanguageLableByCode, but no Context is needed
        // because each label is a fixed string.
        switch (code){
            case "iw":{
                return "עברית";
            }
            case "pt":{
                return "português";
            }
            case "ru":{
                return "русский";
            }
            case "en":{
                return "english";
            }
            case "de":{
                return "deutsch";
            }
            case "fr":{
                return "francais";
            }
            case "es":{
                return "español";
            }
            case "ji":{
                return "אידיש";
            }
        }
        return null;
    }
}
