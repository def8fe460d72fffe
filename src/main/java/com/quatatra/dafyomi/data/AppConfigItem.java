/*
 * Models one remote configuration entry as a name, a type tag and a raw string value, together
 * with the key names the app looks up and the grouped key list DYNAMIC_AD_KEYS. No getter ever
 * returns null: a missing field reads as the empty N_A string, so callers can compare results
 * without null checks.
 */
package com.quatatra.dafyomi.data;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

public class AppConfigItem {

    public static final String NUMBER = "int";
    public static final String BOOLEAN = "bool";
    public static final String TEXT = "string";
    public static final String N_A = "";

    public static final String SHOW_DYNAMIC_AD = "show_ad_page";
    public static final String SHOW_DO_NOT_SHOW_AGAIN = "show_do_not_show_again";
    public static final String AD_SRC_URL = "ad_page_link";
    public static final String AD_CLICK_URL = "ad_click_link";
    public static final String OPEN_CLICK_URL_EXTERNAL = "show_link_as_external";
    public static final String APP_MIN_SUPPORTED_VERSION = "min_supported_ver";
    public static final String MIN_ANDROID_VER_FOR_SUPPORT_CHECK = "min_os_ver_to_check_supported";

    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws. Besides the ad keys it also
     * holds the two version-check keys, so code that filters by this list picks those up too.
     */
    public static final List<String> DYNAMIC_AD_KEYS = Arrays.asList(
            SHOW_DYNAMIC_AD,
            SHOW_DO_NOT_SHOW_AGAIN,
            AD_SRC_URL,
            AD_CLICK_URL,
            OPEN_CLICK_URL_EXTERNAL,
            APP_MIN_SUPPORTED_VERSION,
            MIN_ANDROID_VER_FOR_SUPPORT_CHECK
    );

    private String name;
    private String type;
    private String value;

    /**
     * Source-only annotation that lets lint check getType's result against the four tags; it has
     * no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({NUMBER, BOOLEAN, TEXT, N_A})
    public @interface DataType {
    }

    public String getName() {
        return name != null ? name : N_A;
    }

    @DataType
    public String getType() {
        return type != null ? type : N_A;
    }

    public String getValue() {
        return value != null ? value : N_A;
    }
}
