package com.jaldario.viroj.uniandroidnotification;

public final class R {
	private R() {}

	public static final class attr {
		public static final int alpha = 2130771968;
		private attr() {}
	}

	public static final class color {
		public static final int colorAccent = 2130837504;
		public static final int colorPrimary = 2130837505;
		public static final int colorPrimaryDark = 2130837506;
		public static final int notification_action_color_filter = 2130837518;
		public static final int notification_icon_bg_color = 2130837519;
		public static final int ripple_material_light = 2130837520;
		public static final int secondary_text_default_material_light = 2130837521;

		private color() {}
	}

	public static final class dimen {
		public static final int notification_action_icon_size = 2130903047;
		public static final int notification_action_text_size = 2130903048;
		public static final int notification_big_circle_margin = 2130903049;
		public static final int notification_content_margin_start = 2130903050;
		public static final int notification_large_icon_height = 2130903051;
		public static final int notification_large_icon_width = 2130903052;
		public static final int notification_main_column_padding_top = 2130903053;
		public static final int notification_media_narrow_margin = 2130903054;
		public static final int notification_right_icon_size = 2130903055;
		public static final int notification_right_side_padding_top = 2130903056;
		public static final int notification_small_icon_background_padding = 2130903057;
		public static final int notification_small_icon_size_as_large = 2130903058;
		public static final int notification_subtext_size = 2130903059;
		public static final int notification_top_pad = 2130903060;
		public static final int notification_top_pad_large_text = 2130903061;

		private dimen() {}
	}

	public static final class drawable {
		public static final int ic_launcher_background = 2130968599;
		public static final int ic_launcher_foreground = 2130968600;
		public static final int notification_action_background = 2130968601;
		public static final int notification_bg = 2130968602;
		public static final int notification_bg_low = 2130968603;
		public static final int notification_bg_low_normal = 2130968604;
		public static final int notification_bg_low_pressed = 2130968605;
		public static final int notification_bg_normal = 2130968606;
		public static final int notification_bg_normal_pressed = 2130968607;
		public static final int notification_icon_background = 2130968608;
		public static final int notification_template_icon_bg = 2130968609;
		public static final int notification_template_icon_low_bg = 2130968610;
		public static final int notification_tile_bg = 2130968611;
		public static final int notify_panel_notification_icon_bg = 2130968612;

		private drawable() {}
	}

	public static final class id {
		public static final int action_container = 2131034112;
		public static final int action_divider = 2131034113;
		public static final int action_image = 2131034114;
		public static final int action_text = 2131034115;
		public static final int actions = 2131034116;
		public static final int bottom = 2131034123;
		public static final int chronometer = 2131034127;
		public static final int end = 2131034131;
		public static final int icon = 2131034136;
		public static final int icon_group = 2131034137;
		public static final int info = 2131034139;
		public static final int line1 = 2131034143;
		public static final int line3 = 2131034144;
		public static final int none = 2131034145;
		public static final int normal = 2131034146;
		public static final int notification_background = 2131034147;
		public static final int notification_main_column = 2131034148;
		public static final int notification_main_column_container = 2131034149;
		public static final int right_icon = 2131034151;
		public static final int right_side = 2131034152;
		public static final int text = 2131034158;
		public static final int text2 = 2131034159;
		public static final int time = 2131034160;
		public static final int title = 2131034161;
		public static final int top = 2131034162;

		private id() {}
	}

	public static final class integer {
		public static final int status_bar_notification_info_maxnum = 2131099649;

		private integer() {}
	}

	public static final class layout {
		public static final int notification_action = 2131165184;
		public static final int notification_action_tombstone = 2131165185;
		public static final int notification_template_custom_big = 2131165186;
		public static final int notification_template_icon_group = 2131165187;
		public static final int notification_template_part_chronometer = 2131165188;
		public static final int notification_template_part_time = 2131165189;

		private layout() {}
	}

	public static final class mipmap {
		public static final int ic_launcher = 2131230722;
		public static final int ic_launcher_round = 2131230723;

		private mipmap() {}
	}

	public static final class string {
		public static final int app_name = 2131296256;
		public static final int status_bar_notification_info_overflow = 2131296284;

		private string() {}
	}

	public static final class style {
		public static final int AppTheme = 2131361792;

		private style() {}
	}

	public static final class styleable {
		public static final int ColorStateListItem_alpha = 2;
		public static final int ColorStateListItem_android_alpha = 1;
		public static final int ColorStateListItem_android_color = 0;
		public static final int[] ColorStateListItem = {16843173, 16843551, 2130771968};

		private styleable() {}
	}

}
