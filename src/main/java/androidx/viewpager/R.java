package androidx.viewpager;

public final class R {
	private R() {
	}

	public static final class attr {
		public static int alpha = 2130968629;

		public static int font = 2130969222;

		public static int fontProviderAuthority = 2130969224;

		public static int fontProviderCerts = 2130969225;

		public static int fontProviderFetchStrategy = 2130969227;

		public static int fontProviderFetchTimeout = 2130969228;

		public static int fontProviderPackage = 2130969229;

		public static int fontProviderQuery = 2130969230;

		public static int fontStyle = 2130969232;

		public static int fontVariationSettings = 2130969233;

		public static int fontWeight = 2130969234;

		public static int ttcIndex = 2130970098;

		private attr() {
		}
	}

	public static final class color {
		public static int notification_action_color_filter = 2131100877;

		public static int notification_icon_bg_color = 2131100878;

		public static int ripple_material_light = 2131100894;

		public static int secondary_text_default_material_light = 2131100898;

		private color() {
		}
	}

	public static final class dimen {
		public static int compat_button_inset_horizontal_material = 2131165276;

		public static int compat_button_inset_vertical_material = 2131165277;

		public static int compat_button_padding_horizontal_material = 2131165278;

		public static int compat_button_padding_vertical_material = 2131165279;

		public static int compat_control_corner_material = 2131165280;

		public static int compat_notification_large_icon_max_height = 2131165281;

		public static int compat_notification_large_icon_max_width = 2131165282;

		public static int notification_action_icon_size = 2131166256;

		public static int notification_action_text_size = 2131166259;

		public static int notification_big_circle_margin = 2131166260;

		public static int notification_content_margin_start = 2131166262;

		public static int notification_large_icon_height = 2131166270;

		public static int notification_large_icon_width = 2131166271;

		public static int notification_main_column_padding_top = 2131166272;

		public static int notification_media_narrow_margin = 2131166279;

		public static int notification_right_icon_size = 2131166282;

		public static int notification_right_side_padding_top = 2131166283;

		public static int notification_small_icon_background_padding = 2131166284;

		public static int notification_small_icon_size_as_large = 2131166285;

		public static int notification_subtext_size = 2131166286;

		public static int notification_top_pad = 2131166288;

		public static int notification_top_pad_large_text = 2131166289;

		private dimen() {
		}
	}

	public static final class drawable {
		public static int notification_action_background = 2131230956;

		public static int notification_bg = 2131230957;

		public static int notification_bg_low = 2131230958;

		public static int notification_bg_low_normal = 2131230959;

		public static int notification_bg_low_pressed = 2131230960;

		public static int notification_bg_normal = 2131230961;

		public static int notification_bg_normal_pressed = 2131230962;

		public static int notification_icon_background = 2131230963;

		public static int notification_template_icon_bg = 2131230965;

		public static int notification_template_icon_low_bg = 2131230966;

		public static int notification_tile_bg = 2131230967;

		public static int notify_panel_notification_icon_bg = 2131230968;

		private drawable() {
		}
	}

	public static final class id {
		public static int action_container = 2131296331;

		public static int action_divider = 2131296333;

		public static int action_image = 2131296334;

		public static int action_text = 2131296340;

		public static int actions = 2131296341;

		public static int async = 2131296372;

		public static int blocking = 2131296403;

		public static int chronometer = 2131296477;

		public static int forever = 2131296607;

		public static int icon = 2131296644;

		public static int icon_group = 2131296657;

		public static int info = 2131296676;

		public static int italic = 2131296681;

		public static int line1 = 2131296693;

		public static int line3 = 2131296694;

		public static int normal = 2131296791;

		public static int notification_background = 2131296802;

		public static int notification_main_column = 2131296807;

		public static int notification_main_column_container = 2131296808;

		public static int right_icon = 2131296890;

		public static int right_side = 2131296891;

		public static int tag_transition_group = 2131297013;

		public static int tag_unhandled_key_event_manager = 2131297014;

		public static int tag_unhandled_key_listeners = 2131297015;

		public static int text = 2131297017;

		public static int text2 = 2131297020;

		public static int time = 2131297048;

		public static int title = 2131297054;

		private id() {
		}
	}

	public static final class integer {
		public static int status_bar_notification_info_maxnum = 2131361867;

		private integer() {
		}
	}

	public static final class layout {
		public static int notification_action = 2131492968;

		public static int notification_action_tombstone = 2131492969;

		public static int notification_template_custom_big = 2131492976;

		public static int notification_template_icon_group = 2131492977;

		public static int notification_template_part_chronometer = 2131492981;

		public static int notification_template_part_time = 2131492982;

		private layout() {
		}
	}

	public static final class string {
		public static int status_bar_notification_info_overflow = 2131821481;

		private string() {
		}
	}

	public static final class style {
		public static int TextAppearance_Compat_Notification = 2131886640;

		public static int TextAppearance_Compat_Notification_Info = 2131886641;

		public static int TextAppearance_Compat_Notification_Line2 = 2131886643;

		public static int Widget_Compat_NotificationActionText = 2131887057;

		public static int TextAppearance_Compat_Notification_Time = 2131886646;

		public static int TextAppearance_Compat_Notification_Title = 2131886648;

		public static int Widget_Compat_NotificationActionContainer = 2131887056;

		private style() {
		}
	}

	public static final class styleable {
		public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968629, 2130969347};

		public static int ColorStateListItem_android_color;

		public static int ColorStateListItem_android_alpha = 1;

		public static int ColorStateListItem_android_lStar = 2;

		public static int ColorStateListItem_alpha = 3;

		public static int ColorStateListItem_lStar = 4;

		public static int[] FontFamily = {2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229,
				2130969230, 2130969231};

		public static int FontFamily_fontProviderAuthority;

		public static int FontFamily_fontProviderPackage = 5;

		public static int FontFamily_fontProviderQuery = 6;

		public static int FontFamily_fontProviderCerts = 1;

		public static int FontFamily_fontProviderFetchStrategy = 3;

		public static int FontFamily_fontProviderFetchTimeout = 4;

		public static int FontFamily_fontProviderFallbackQuery = 2;

		public static int FontFamily_fontProviderSystemFontFamily = 7;

		public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969222, 2130969232,
				2130969233, 2130969234, 2130970098};

		public static int FontFamilyFont_android_font;

		public static int FontFamilyFont_android_fontStyle = 2;

		public static int FontFamilyFont_android_fontWeight = 1;

		public static int FontFamilyFont_android_fontVariationSettings = 4;

		public static int FontFamilyFont_android_ttcIndex = 3;

		public static int FontFamilyFont_font = 5;

		public static int FontFamilyFont_fontStyle = 6;

		public static int FontFamilyFont_fontVariationSettings = 7;

		public static int FontFamilyFont_fontWeight = 8;

		public static int FontFamilyFont_ttcIndex = 9;

		public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
				16843275, 16844048, 16844049, 16844050, 16844051};

		public static int GradientColor_android_startColor;

		public static int GradientColor_android_startY = 9;

		public static int GradientColor_android_endX = 10;

		public static int GradientColor_android_endY = 11;

		public static int GradientColor_android_centerX = 3;

		public static int GradientColor_android_centerY = 4;

		public static int GradientColor_android_gradientRadius = 5;

		public static int GradientColor_android_tileMode = 6;

		public static int GradientColor_android_centerColor = 7;

		public static int GradientColor_android_startX = 8;

		public static int GradientColor_android_endColor = 1;

		public static int GradientColor_android_type = 2;

		public static int[] GradientColorItem = {16843173, 16844052};

		public static int GradientColorItem_android_color;

		public static int GradientColorItem_android_offset = 1;

		private styleable() {
		}
	}
}
