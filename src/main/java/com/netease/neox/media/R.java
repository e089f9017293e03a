package com.netease.neox.media;

public final class R {

    private R() {
    }

    public static final class attr {

        public static int alpha = 2130968576;

        public static int font = 2130968578;

        public static int fontProviderAuthority = 2130968579;

        public static int fontProviderCerts = 2130968580;

        public static int fontProviderFetchStrategy = 2130968581;

        public static int fontProviderFetchTimeout = 2130968582;

        public static int fontProviderPackage = 2130968583;

        public static int fontProviderQuery = 2130968584;

        public static int fontStyle = 2130968585;

        public static int fontVariationSettings = 2130968586;

        public static int fontWeight = 2130968587;

        public static int ttcIndex = 2130968591;

        private attr() {
        }
    }

    public static final class color {

        public static int notification_action_color_filter = 2131099654;

        public static int notification_icon_bg_color = 2131099655;

        private color() {
        }
    }

    public static final class dimen {

        public static int compat_button_inset_horizontal_material = 2131165184;

        public static int compat_button_inset_vertical_material = 2131165185;

        public static int compat_button_padding_horizontal_material = 2131165186;

        public static int compat_button_padding_vertical_material = 2131165187;

        public static int compat_control_corner_material = 2131165188;

        public static int compat_notification_large_icon_max_height = 2131165189;

        public static int compat_notification_large_icon_max_width = 2131165190;

        public static int notification_action_icon_size = 2131165192;

        public static int notification_action_text_size = 2131165193;

        public static int notification_big_circle_margin = 2131165194;

        public static int notification_content_margin_start = 2131165195;

        public static int notification_large_icon_height = 2131165196;

        public static int notification_large_icon_width = 2131165197;

        public static int notification_main_column_padding_top = 2131165198;

        public static int notification_media_narrow_margin = 2131165199;

        public static int notification_right_icon_size = 2131165200;

        public static int notification_right_side_padding_top = 2131165201;

        public static int notification_small_icon_background_padding = 2131165202;

        public static int notification_small_icon_size_as_large = 2131165203;

        public static int notification_subtext_size = 2131165204;

        public static int notification_top_pad = 2131165205;

        public static int notification_top_pad_large_text = 2131165206;

        private dimen() {
        }
    }

    public static final class drawable {

        public static int notification_action_background = 2131230739;

        public static int notification_bg = 2131230740;

        public static int notification_bg_low = 2131230741;

        public static int notification_bg_low_normal = 2131230742;

        public static int notification_bg_low_pressed = 2131230743;

        public static int notification_bg_normal = 2131230744;

        public static int notification_bg_normal_pressed = 2131230745;

        public static int notification_icon_background = 2131230746;

        public static int notification_template_icon_bg = 2131230747;

        public static int notification_template_icon_low_bg = 2131230748;

        public static int notification_tile_bg = 2131230749;

        public static int notify_panel_notification_icon_bg = 2131230750;

        private drawable() {
        }
    }

    public static final class id {

        public static int action_container = 2131296292;

        public static int action_divider = 2131296293;

        public static int action_image = 2131296294;

        public static int action_text = 2131296295;

        public static int actions = 2131296296;

        public static int async = 2131296299;

        public static int blocking = 2131296301;

        public static int chronometer = 2131296308;

        public static int forever = 2131296315;

        public static int icon = 2131296318;

        public static int icon_group = 2131296319;

        public static int info = 2131296320;

        public static int italic = 2131296321;

        public static int line1 = 2131296327;

        public static int line3 = 2131296328;

        public static int normal = 2131296330;

        public static int notification_background = 2131296332;

        public static int notification_main_column = 2131296333;

        public static int notification_main_column_container = 2131296334;

        public static int right_icon = 2131296341;

        public static int right_side = 2131296342;

        public static int tag_transition_group = 2131296350;

        public static int tag_unhandled_key_event_manager = 2131296351;

        public static int tag_unhandled_key_listeners = 2131296352;

        public static int text = 2131296353;

        public static int text2 = 2131296354;

        public static int time = 2131296355;

        public static int title = 2131296357;

        private id() {
        }
    }

    public static final class integer {

        public static int status_bar_notification_info_maxnum = 2131361793;

        private integer() {
        }
    }

    public static final class layout {

        public static int notification_action = 2131427336;

        public static int notification_action_tombstone = 2131427337;

        public static int notification_template_custom_big = 2131427338;

        public static int notification_template_icon_group = 2131427339;

        public static int notification_template_part_chronometer = 2131427340;

        public static int notification_template_part_time = 2131427341;

        private layout() {
        }
    }

    public static final class string {

        public static int app_name = 2131558400;

        public static int neox_root = 2131558459;

        public static int status_bar_notification_info_overflow = 2131558510;

        private string() {
        }
    }

    public static final class style {

        public static int TextAppearance_Compat_Notification = 2131623949;

        public static int TextAppearance_Compat_Notification_Info = 2131623950;

        public static int TextAppearance_Compat_Notification_Line2 = 2131623951;

        public static int TextAppearance_Compat_Notification_Time = 2131623952;

        public static int TextAppearance_Compat_Notification_Title = 2131623953;

        public static int Widget_Compat_NotificationActionContainer = 2131623970;

        public static int Widget_Compat_NotificationActionText = 2131623971;

        private style() {
        }
    }

    public static final class styleable {

        public static int ColorStateListItem_alpha = 2;

        public static int ColorStateListItem_android_alpha = 1;

        public static int ColorStateListItem_android_color = 0;

        public static int FontFamilyFont_android_font = 0;

        public static int FontFamilyFont_android_fontStyle = 2;

        public static int FontFamilyFont_android_fontVariationSettings = 4;

        public static int FontFamilyFont_android_fontWeight = 1;

        public static int FontFamilyFont_android_ttcIndex = 3;

        public static int FontFamilyFont_font = 5;

        public static int FontFamilyFont_fontStyle = 6;

        public static int FontFamilyFont_fontVariationSettings = 7;

        public static int FontFamilyFont_fontWeight = 8;

        public static int FontFamilyFont_ttcIndex = 9;

        public static int FontFamily_fontProviderAuthority = 0;

        public static int FontFamily_fontProviderCerts = 1;

        public static int FontFamily_fontProviderFetchStrategy = 2;

        public static int FontFamily_fontProviderFetchTimeout = 3;

        public static int FontFamily_fontProviderPackage = 4;

        public static int FontFamily_fontProviderQuery = 5;

        public static int GradientColorItem_android_color = 0;

        public static int GradientColorItem_android_offset = 1;

        public static int GradientColor_android_centerColor = 7;

        public static int GradientColor_android_centerX = 3;

        public static int GradientColor_android_centerY = 4;

        public static int GradientColor_android_endColor = 1;

        public static int GradientColor_android_endX = 10;

        public static int GradientColor_android_endY = 11;

        public static int GradientColor_android_gradientRadius = 5;

        public static int GradientColor_android_startColor = 0;

        public static int GradientColor_android_startX = 8;

        public static int GradientColor_android_startY = 9;

        public static int GradientColor_android_tileMode = 6;

        public static int GradientColor_android_type = 2;

        public static int[] ColorStateListItem = new int[]{
                16843173,
                16843551,
                2130968576
        };

        public static int[] FontFamily = new int[]{
                2130968579,
                2130968580,
                2130968581,
                2130968582,
                2130968583,
                2130968584
        };

        public static int[] FontFamilyFont = new int[]{
                16844082,
                16844083,
                16844095,
                16844143,
                16844144,
                2130968578,
                2130968585,
                2130968586,
                2130968587,
                2130968591
        };

        public static int[] GradientColor = new int[]{
                16843165,
                16843166,
                16843169,
                16843170,
                16843171,
                16843172,
                16843265,
                16843275,
                16844048,
                16844049,
                16844050,
                16844051
        };

        public static int[] GradientColorItem = new int[]{
                16843173,
                16844052
        };

        private styleable() {
        }
    }
}
