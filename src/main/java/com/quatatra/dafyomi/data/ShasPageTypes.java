/*
 * Holds the numeric page-type codes as static ints read from string resources, plus the list of
 * types that can be stored offline. init must run before any of these fields is read; until then
 * every code is 0 and the list is empty.
 */
package com.quatatra.dafyomi.data;

import android.content.Context;

import com.quatatra.dafyomi.R;

import java.util.ArrayList;

public abstract class ShasPageTypes {
    public static int TYPE_VAGSHAL;
    public static int TYPE_PLAIN_TEXT;
    public static int TYPE_ENGLISH_TEXT;
    public static int TYPE_HAVRUTA;
    public static int TYPE_SHTAINZALTZ;
    public static int TYPE_DOTTED_TEXT;
    public static int TYPE_DEFICIENT_TEXT;

    public static final ArrayList<Integer> STORED_OFFLINE_SUPPORTED_TYPES = new ArrayList<>();

    /**
     * Each code is parsed from its resource string with Integer.valueOf, which throws
     * NumberFormatException if a resource is not a plain integer.
     */
    public static void init(Context ctx) {
        TYPE_VAGSHAL = Integer.valueOf(ctx.getString(R.string.shas_type_vagshal_index));
        TYPE_PLAIN_TEXT = Integer.valueOf(ctx.getString(R.string.shas_type_plain_text_index));
        TYPE_ENGLISH_TEXT = Integer.valueOf(ctx.getString(R.string.shas_type_english_text_index));
        TYPE_HAVRUTA = Integer.valueOf(ctx.getString(R.string.shas_type_havruta_index));
        TYPE_SHTAINZALTZ = Integer.valueOf(ctx.getString(R.string.shas_type_shtainzaltz_index));
        TYPE_DOTTED_TEXT = Integer.valueOf(ctx.getString(R.string.shas_type_dotted_text_index));
        TYPE_DEFICIENT_TEXT = Integer.valueOf(ctx.getString(R.string.shas_type_deficient_text_index));

        // Only these four types are added to the offline list, in this order.
        STORED_OFFLINE_SUPPORTED_TYPES.add(TYPE_VAGSHAL);
        STORED_OFFLINE_SUPPORTED_TYPES.add(TYPE_HAVRUTA);
        STORED_OFFLINE_SUPPORTED_TYPES.add(TYPE_SHTAINZALTZ);
        STORED_OFFLINE_SUPPORTED_TYPES.add(TYPE_ENGLISH_TEXT);
    }
}
