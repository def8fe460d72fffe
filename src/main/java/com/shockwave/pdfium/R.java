package com.shockwave.pdfium;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int font = 0x7f040173;
        public static final int fontProviderAuthority = 0x7f040175;
        public static final int fontProviderCerts = 0x7f040176;
        public static final int fontProviderFetchStrategy = 0x7f040177;
        public static final int fontProviderFetchTimeout = 0x7f040178;
        public static final int fontProviderPackage = 0x7f040179;
        public static final int fontProviderQuery = 0x7f04017a;
        public static final int fontStyle = 0x7f04017c;
        public static final int fontWeight = 0x7f04017e;
        private attr() {
        }
    }

    public static final class id {
        public static final int action0 = 0x7f0a0033;
        public static final int action_container = 0x7f0a003b;
        public static final int action_divider = 0x7f0a003d;
        public static final int action_image = 0x7f0a003e;
        public static final int action_text = 0x7f0a0044;
        public static final int actions = 0x7f0a0045;
        public static final int async = 0x7f0a0072;
        public static final int blocking = 0x7f0a0087;
        public static final int cancel_action = 0x7f0a0096;
        public static final int chronometer = 0x7f0a00a8;
        public static final int end_padder = 0x7f0a012f;
        public static final int forever = 0x7f0a017c;
        public static final int icon = 0x7f0a020c;
        public static final int icon_group = 0x7f0a020d;
        public static final int info = 0x7f0a0214;
        public static final int italic = 0x7f0a0216;
        public static final int line1 = 0x7f0a022c;
        public static final int line3 = 0x7f0a022d;
        public static final int media_actions = 0x7f0a023b;
        public static final int normal = 0x7f0a0299;
        public static final int notification_background = 0x7f0a029b;
        public static final int notification_main_column = 0x7f0a029c;
        public static final int notification_main_column_container = 0x7f0a029d;
        public static final int right_icon = 0x7f0a02db;
        public static final int right_side = 0x7f0a02dc;
        public static final int status_bar_latest_event_content = 0x7f0a0353;
        public static final int text = 0x7f0a036d;
        public static final int text2 = 0x7f0a036e;
        public static final int time = 0x7f0a038b;
        public static final int title = 0x7f0a038c;
        private id() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f120188;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f120189;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f12018a;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f12018b;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f12018c;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f12018d;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f12018e;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f12018f;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f120190;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f120191;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f120278;
        public static final int Widget_Compat_NotificationActionText = 0x7f120279;
        private style() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f050000;

        private bool() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 0x7f0600d0;
        public static final int notification_icon_bg_color = 0x7f0600d1;
        public static final int notification_material_background_media_default_color = 0x7f0600d2;
        public static final int primary_text_default_material_dark = 0x7f0600da;
        public static final int ripple_material_light = 0x7f0600e0;
        public static final int secondary_text_default_material_dark = 0x7f0600e1;
        public static final int secondary_text_default_material_light = 0x7f0600e2;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f07005c;
        public static final int compat_button_inset_vertical_material = 0x7f07005d;
        public static final int compat_button_padding_horizontal_material = 0x7f07005e;
        public static final int compat_button_padding_vertical_material = 0x7f07005f;
        public static final int compat_control_corner_material = 0x7f070060;
        public static final int notification_action_icon_size = 0x7f070176;
        public static final int notification_action_text_size = 0x7f070177;
        public static final int notification_big_circle_margin = 0x7f070178;
        public static final int notification_content_margin_start = 0x7f070179;
        public static final int notification_large_icon_height = 0x7f07017a;
        public static final int notification_large_icon_width = 0x7f07017b;
        public static final int notification_main_column_padding_top = 0x7f07017c;
        public static final int notification_media_narrow_margin = 0x7f07017d;
        public static final int notification_right_icon_size = 0x7f07017e;
        public static final int notification_right_side_padding_top = 0x7f07017f;
        public static final int notification_small_icon_background_padding = 0x7f070180;
        public static final int notification_small_icon_size_as_large = 0x7f070181;
        public static final int notification_subtext_size = 0x7f070182;
        public static final int notification_top_pad = 0x7f070183;
        public static final int notification_top_pad_large_text = 0x7f070184;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f080186;
        public static final int notification_bg = 0x7f080187;
        public static final int notification_bg_low = 0x7f080188;
        public static final int notification_bg_low_normal = 0x7f080189;
        public static final int notification_bg_low_pressed = 0x7f08018a;
        public static final int notification_bg_normal = 0x7f08018b;
        public static final int notification_bg_normal_pressed = 0x7f08018c;
        public static final int notification_icon_background = 0x7f08018d;
        public static final int notification_template_icon_bg = 0x7f08018e;
        public static final int notification_template_icon_low_bg = 0x7f08018f;
        public static final int notification_tile_bg = 0x7f080190;
        public static final int notify_panel_notification_icon_bg = 0x7f080191;

        private drawable() {}
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 0x7f0b0004;
        public static final int status_bar_notification_info_maxnum = 0x7f0b0018;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 0x7f0d0094;
        public static final int notification_action_tombstone = 0x7f0d0095;
        public static final int notification_media_action = 0x7f0d0096;
        public static final int notification_media_cancel_action = 0x7f0d0097;
        public static final int notification_template_big_media = 0x7f0d0098;
        public static final int notification_template_big_media_custom = 0x7f0d0099;
        public static final int notification_template_big_media_narrow = 0x7f0d009a;
        public static final int notification_template_big_media_narrow_custom = 0x7f0d009b;
        public static final int notification_template_custom_big = 0x7f0d009c;
        public static final int notification_template_icon_group = 0x7f0d009d;
        public static final int notification_template_lines_media = 0x7f0d009e;
        public static final int notification_template_media = 0x7f0d009f;
        public static final int notification_template_media_custom = 0x7f0d00a0;
        public static final int notification_template_part_chronometer = 0x7f0d00a1;
        public static final int notification_template_part_time = 0x7f0d00a2;

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f1102e2;

        private string() {}
    }

    public static final class styleable {
        public static final int[] FontFamily = {
                R.attr.fontProviderAuthority,
                R.attr.fontProviderCerts,
                R.attr.fontProviderFetchStrategy,
                R.attr.fontProviderFetchTimeout,
                R.attr.fontProviderPackage,
                R.attr.fontProviderQuery,
                0x7f04017b
        };

        /**
         * <p>This symbol is the offset where the {@link android.R.attr#font}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:font
         */
        public static final int FontFamilyFont_android_font = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#fontStyle}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:fontStyle
         */
        public static final int FontFamilyFont_android_fontStyle = 2;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#fontVariationSettings}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:fontVariationSettings
         */
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#fontWeight}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:fontWeight
         */
        public static final int FontFamilyFont_android_fontWeight = 1;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#ttcIndex}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name android:ttcIndex
         */
        public static final int FontFamilyFont_android_ttcIndex = 3;
        /**
         * <p>This symbol is the offset where the {@code font}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name com.shockwave.pdfium:font
         */
        public static final int FontFamilyFont_font = 5;
        /**
         * <p>This symbol is the offset where the {@code fontStyle}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name com.shockwave.pdfium:fontStyle
         */
        public static final int FontFamilyFont_fontStyle = 6;
        /**
         * <p>This symbol is the offset where the {@code fontVariationSettings}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name com.shockwave.pdfium:fontVariationSettings
         */
        public static final int FontFamilyFont_fontVariationSettings = 7;
        /**
         * <p>This symbol is the offset where the {@code fontWeight}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name com.shockwave.pdfium:fontWeight
         */
        public static final int FontFamilyFont_fontWeight = 8;
        /**
         * <p>This symbol is the offset where the {@code ttcIndex}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         *
         * @attr name com.shockwave.pdfium:ttcIndex
         */
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamily_fontProviderSystemFontFamily = 6;

        public static final int[] FontFamilyFont = {
                16844082,
                16844083,
                16844095,
                16844143,
                16844144,
                R.attr.font,
                R.attr.fontStyle,
                0x7f04017d,
                R.attr.fontWeight,
                0x7f040372
        };

        private styleable() {}
    }
}
