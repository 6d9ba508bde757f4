package com.zbar.lib;

public final class R {
	public static final class drawable {
		private drawable() {
		}

		public static final int basic_bg_face_beauty = 0x7f07013a;
		public static final int basic_bg_straightforward = 0x7f07013b;
		public static final int basic_btn_blue_bg = 0x7f07013c;
		public static final int basic_btn_blue_bg_selected = 0x7f07013d;
		public static final int basic_btn_blue_bg_unselected = 0x7f07013e;
		public static final int basic_btn_gray_bg = 0x7f07013f;
		public static final int basic_btn_gray_bg_selected = 0x7f070140;
		public static final int basic_btn_gray_bg_unselected = 0x7f070141;
		public static final int basic_btn_green_bg = 0x7f070142;
		public static final int basic_btn_green_bg_selected = 0x7f070143;
		public static final int basic_btn_green_bg_unselected = 0x7f070144;
		public static final int basic_btn_orange_bg = 0x7f070145;
		public static final int basic_btn_orange_bg_selected = 0x7f070146;
		public static final int basic_btn_orange_bg_unselected = 0x7f070147;
		public static final int basic_btn_text_bg = 0x7f070148;
		public static final int basic_checkbox_blank = 0x7f070149;
		public static final int basic_checkbox_l_select = 0x7f07014a;
		public static final int basic_checkbox_select = 0x7f07014b;
		public static final int basic_checkbox_style = 0x7f07014c;
		public static final int basic_checkbox_style_blank = 0x7f07014d;
		public static final int basic_checkbox_unselect = 0x7f07014e;
		public static final int basic_clip_point = 0x7f07014f;
		public static final int basic_comment_bg = 0x7f070150;
		public static final int basic_comment_input = 0x7f070151;
		public static final int basic_custom_list_item_bg = 0x7f070152;
		public static final int basic_dialog_black_bg = 0x7f070153;
		public static final int basic_dialog_bottom_bg = 0x7f070154;
		public static final int basic_dialog_content_bg = 0x7f070155;
		public static final int basic_dot_guide = 0x7f070156;
		public static final int basic_dot_point_active = 0x7f070157;
		public static final int basic_dot_point_inactive = 0x7f070158;
		public static final int basic_ic_book = 0x7f070159;
		public static final int basic_ic_border_close = 0x7f07015a;
		public static final int basic_ic_border_zoom = 0x7f07015b;
		public static final int basic_ic_camera_dock = 0x7f07015c;
		public static final int basic_ic_camera_normal = 0x7f07015d;
		public static final int basic_ic_chat = 0x7f07015e;
		public static final int basic_ic_close_black = 0x7f07015f;
		public static final int basic_ic_comment_del = 0x7f070160;
		public static final int basic_ic_delete = 0x7f070161;
		public static final int basic_ic_download_more = 0x7f070162;
		public static final int basic_ic_edit_del = 0x7f070163;
		public static final int basic_ic_edit_kb = 0x7f070164;
		public static final int basic_ic_edit_subtool_txtcolor = 0x7f070165;
		public static final int basic_ic_edit_subtool_txtcolor_active = 0x7f070166;
		public static final int basic_ic_edit_subtool_txtfont = 0x7f070167;
		public static final int basic_ic_edit_subtool_txtfont_active = 0x7f070168;
		public static final int basic_ic_edit_tool_addtxt = 0x7f070169;
		public static final int basic_ic_edit_tool_addtxt_active = 0x7f07016a;
		public static final int basic_ic_feidola = 0x7f07016b;
		public static final int basic_ic_filter = 0x7f07016c;
		public static final int basic_ic_hide = 0x7f07016d;
		public static final int basic_ic_how = 0x7f07016e;
		public static final int basic_ic_item_arrow_white = 0x7f07016f;
		public static final int basic_ic_loadingimg = 0x7f070170;
		public static final int basic_ic_maker_edit = 0x7f070171;
		public static final int basic_ic_paiduola = 0x7f070172;
		public static final int basic_ic_photos = 0x7f070173;
		public static final int basic_ic_photos_active = 0x7f070174;
		public static final int basic_ic_photos_directory_selected = 0x7f070175;
		public static final int basic_ic_portrait = 0x7f070176;
		public static final int basic_ic_preview_default_pic = 0x7f070177;
		public static final int basic_ic_subtool_selected_arrow = 0x7f070178;
		public static final int basic_ic_title_arrow = 0x7f070179;
		public static final int basic_ic_title_back = 0x7f07017a;
		public static final int basic_ic_title_close = 0x7f07017b;
		public static final int basic_ic_title_home = 0x7f07017c;
		public static final int basic_ic_title_line = 0x7f07017d;
		public static final int basic_ic_title_menu = 0x7f07017e;
		public static final int basic_ic_tool_close = 0x7f07017f;
		public static final int basic_ic_tool_ok = 0x7f070180;
		public static final int basic_ic_user_default_photo = 0x7f070181;
		public static final int basic_ic_user_system_photo = 0x7f070182;
		public static final int basic_list_item_arrow = 0x7f070183;
		public static final int basic_list_item_arrow_down = 0x7f070184;
		public static final int basic_list_pulldown = 0x7f070185;
		public static final int basic_list_pullup = 0x7f070186;
		public static final int basic_list_selector = 0x7f070187;
		public static final int basic_listpopwindow_selector = 0x7f070188;
		public static final int basic_menu_feedback = 0x7f070189;
		public static final int basic_menu_more = 0x7f07018a;
		public static final int basic_menu_save = 0x7f07018b;
		public static final int basic_menu_share = 0x7f07018c;
		public static final int basic_notify_dot = 0x7f07018d;
		public static final int basic_pop_menu_bg = 0x7f07018e;
		public static final int basic_pop_menu_light_bg = 0x7f07018f;
		public static final int basic_progress_loading = 0x7f070190;
		public static final int basic_progressbar_upload = 0x7f070191;
		public static final int basic_radio = 0x7f070192;
		public static final int basic_radio_select = 0x7f070193;
		public static final int basic_radio_unselect = 0x7f070194;
		public static final int basic_setting_item_bg = 0x7f070195;
		public static final int basic_setting_item_bg_selected = 0x7f070196;
		public static final int basic_setting_item_bg_unselected = 0x7f070197;
		public static final int basic_straightforward_bg = 0x7f070198;
		public static final int basic_subtool_bg = 0x7f070199;
		public static final int basic_subtool_colse_bg = 0x7f07019a;
		public static final int basic_tab_active = 0x7f07019b;
		public static final int basic_tab_bg = 0x7f07019c;
		public static final int basic_tab_indicator = 0x7f07019d;
		public static final int basic_tab_textstyle = 0x7f07019e;
		public static final int basic_title_black_bg = 0x7f07019f;
		public static final int basic_title_btn_bg = 0x7f0701a0;
		public static final int basic_title_edit_bg = 0x7f0701a1;
		public static final int basic_white_bg = 0x7f0701a2;
		public static final int basic_wifi_error = 0x7f0701a3;

		public static final int book_corner = 0x7f0701af;
		public static final int book_loading = 0x7f0701c1;
		public static final int book_page_bg = 0x7f0701c9;
		public static final int book_page_first = 0x7f0701ca;
		public static final int book_page_last = 0x7f0701cb;

		public static final int common_full_open_on_phone = 0x7f0701e2;
		public static final int common_google_signin_btn_icon_dark = 0x7f0701e3;
		public static final int common_google_signin_btn_icon_dark_focused = 0x7f0701e4;
		public static final int common_google_signin_btn_icon_dark_normal = 0x7f0701e5;
		public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f0701e6;
		public static final int common_google_signin_btn_icon_disabled = 0x7f0701e7;
		public static final int common_google_signin_btn_icon_light = 0x7f0701e8;
		public static final int common_google_signin_btn_icon_light_focused = 0x7f0701e9;
		public static final int common_google_signin_btn_icon_light_normal = 0x7f0701ea;
		public static final int common_google_signin_btn_icon_light_normal_background = 0x7f0701eb;
		public static final int common_google_signin_btn_text_dark = 0x7f0701ec;
		public static final int common_google_signin_btn_text_dark_focused = 0x7f0701ed;
		public static final int common_google_signin_btn_text_dark_normal = 0x7f0701ee;
		public static final int common_google_signin_btn_text_dark_normal_background = 0x7f0701ef;
		public static final int common_google_signin_btn_text_disabled = 0x7f0701f0;
		public static final int common_google_signin_btn_text_light = 0x7f0701f1;
		public static final int common_google_signin_btn_text_light_focused = 0x7f0701f2;
		public static final int common_google_signin_btn_text_light_normal = 0x7f0701f3;
		public static final int common_google_signin_btn_text_light_normal_background = 0x7f0701f4;

		public static final int googleg_disabled_color_18 = 0x7f070586;
		public static final int googleg_standard_color_18 = 0x7f070587;

		public static final int ic_launcher = 0x7f0706a3;

		public static final int notification_action_background = 0x7f070789;
		public static final int notification_bg = 0x7f07078a;
		public static final int notification_bg_low = 0x7f07078b;
		public static final int notification_bg_low_normal = 0x7f07078c;
		public static final int notification_bg_low_pressed = 0x7f07078d;
		public static final int notification_bg_normal = 0x7f07078e;
		public static final int notification_bg_normal_pressed = 0x7f07078f;
		public static final int notification_icon_background = 0x7f070790;
		public static final int notification_template_icon_bg = 0x7f070791;
		public static final int notification_template_icon_low_bg = 0x7f070792;
		public static final int notification_tile_bg = 0x7f070793;
		public static final int notify_panel_notification_icon_bg = 0x7f070794;

		public static final int switchbutton_bottom = 0x7f0707cf;
		public static final int switchbutton_frame = 0x7f0707d0;
		public static final int switchbutton_mask = 0x7f0707d1;
		public static final int switchbutton_pressed = 0x7f0707d2;
		public static final int switchbutton_unpressed = 0x7f0707d3;

		public static final int zbar_scan_corner_left_bottom = 0x7f0707fc;
		public static final int zbar_scan_corner_left_top = 0x7f0707fd;
		public static final int zbar_scan_corner_right_bottom = 0x7f0707fe;
		public static final int zbar_scan_corner_right_top = 0x7f0707ff;
		public static final int zbar_scan_line = 0x7f070800;
	}

	public static final class Id {
		public static final int East = 0x7f080005;
		public static final int North = 0x7f080009;
		public static final int South = 0x7f08000c;
		public static final int West = 0x7f08000f;
		public static final int action0 = 0x7f080031;
		public static final int action_container = 0x7f08003d;
		public static final int action_divider = 0x7f080040;
		public static final int action_image = 0x7f080044;
		public static final int action_save = 0x7f080051;
		public static final int action_text = 0x7f080057;
		public static final int actions = 0x7f080058;
		public static final int adjust_height = 0x7f08005b;
		public static final int adjust_width = 0x7f08005c;
		public static final int async = 0x7f080064;
		public static final int auto = 0x7f080065;
		public static final int auto_focus = 0x7f080066;
		public static final int back_divider = 0x7f08006a;
		public static final int blocking = 0x7f080071;
		public static final int bottom = 0x7f080074;
		public static final int btn_cancel = 0x7f080097;
		public static final int btn_download = 0x7f0800a6;
		public static final int btn_negative = 0x7f0800ba;
		public static final int btn_positive = 0x7f0800c1;
		public static final int cancel_action = 0x7f0800ea;
		public static final int capture_containter = 0x7f0800ec;
		public static final int capture_crop_layout = 0x7f0800ed;
		public static final int capture_preview = 0x7f0800ef;
		public static final int capture_scan_line = 0x7f0800f0;
		public static final int chronometer = 0x7f0800ff;
		public static final int dark = 0x7f08011b;
		public static final int decode = 0x7f08011e;
		public static final int decode_failed = 0x7f08011f;
		public static final int decode_succeeded = 0x7f080120;
		public static final int dialog_icon = 0x7f08012b;
		public static final int end = 0x7f08013f;
		public static final int end_padder = 0x7f080140;
		public static final int footer = 0x7f080190;
		public static final int forever = 0x7f080191;
		public static final int gridview = 0x7f08019c;
		public static final int gv_list = 0x7f0801a4;
		public static final int icon = 0x7f0801b8;
		public static final int icon_group = 0x7f0801b9;
		public static final int icon_only = 0x7f0801ba;
		public static final int info = 0x7f0801c8;
		public static final int italic = 0x7f0801ca;
		public static final int iv_image = 0x7f080221;
		public static final int iv_ok = 0x7f080236;
		public static final int iv_reset = 0x7f080243;
		public static final int left = 0x7f08027b;
		public static final int light = 0x7f08027d;
		public static final int line1 = 0x7f08027f;
		public static final int line3 = 0x7f080280;
		public static final int ll_btn_content = 0x7f08029f;
		public static final int ll_content = 0x7f0802ab;
		public static final int ll_edit_title = 0x7f0802b6;
		public static final int ll_edit_title_btn_area = 0x7f0802b7;
		public static final int ll_fragment = 0x7f0802bf;
		public static final int ll_main = 0x7f0802ce;
		public static final int ll_name = 0x7f0802d7;
		public static final int ll_networkerror = 0x7f0802d8;
		public static final int ll_nodata = 0x7f0802db;
		public static final int ll_pensize_PicBot = 0x7f0802e1;
		public static final int ll_shopfragment = 0x7f0802eb;
		public static final int ll_title = 0x7f0802fc;
		public static final int media_actions = 0x7f080316;
		public static final int none = 0x7f08033f;
		public static final int normal = 0x7f080340;
		public static final int notification_background = 0x7f080341;
		public static final int notification_main_column = 0x7f080342;
		public static final int notification_main_column_container = 0x7f080343;
		public static final int pb_loading = 0x7f080357;
		public static final int pb_upload = 0x7f08035a;
		public static final int pd_container = 0x7f08035b;
		public static final int picbot_bllyt_preview_menu_share = 0x7f080367;
		public static final int picbot_edit_h_scroll = 0x7f080368;
		public static final int picbot_grdv_share = 0x7f080369;
		public static final int picbot_photo_list4 = 0x7f08036a;
		public static final int picbot_photo_list6 = 0x7f08036b;
		public static final int picbot_rlyt_share_more = 0x7f08036c;
		public static final int picbot_title_back = 0x7f08036d;
		public static final int picbot_title_compare = 0x7f08036e;
		public static final int picbot_title_iv_back = 0x7f08036f;
		public static final int picbot_title_iv_ok = 0x7f080370;
		public static final int picbot_title_ok = 0x7f080371;
		public static final int picbot_title_tv_back = 0x7f080372;
		public static final int picbot_title_tv_ok = 0x7f080373;

		public static final int pull_to_load_image = 0x7f080384;
		public static final int pull_to_load_progress = 0x7f080385;
		public static final int pull_to_load_text = 0x7f080386;

		public static final int pull_to_refresh_header = 0x7f080387;
		public static final int pull_to_refresh_image = 0x7f080388;
		public static final int pull_to_refresh_load_progress = 0x7f080389;
		public static final int pull_to_refresh_loadmore_text = 0x7f08038a;
		public static final int pull_to_refresh_progress = 0x7f08038b;
		public static final int pull_to_refresh_text = 0x7f08038c;
		public static final int pv_pen_PicBot = 0x7f08038e;
		public static final int quit = 0x7f08038f;
		public static final int restart_preview = 0x7f0803a6;
		public static final int right = 0x7f0803aa;
		public static final int right_icon = 0x7f0803ac;
		public static final int right_side = 0x7f0803ad;
		public static final int rl_title_main = 0x7f0803c3;
		public static final int rl_top = 0x7f0803c4;
		public static final int sb_pensize_PicBot = 0x7f0803e7;
		public static final int scrollview = 0x7f0803f7;
		public static final int standard = 0x7f08041f;
		public static final int start = 0x7f080420;
		public static final int status_bar_latest_event_content = 0x7f080422;
		public static final int tag_transition_group = 0x7f080434;
		public static final int tag_unhandled_key_event_manager = 0x7f080435;
		public static final int tag_unhandled_key_listeners = 0x7f080436;
		public static final int text = 0x7f08043b;
		public static final int text2 = 0x7f08043c;
		public static final int time = 0x7f08044c;
		public static final int tipImage = 0x7f08044d;
		public static final int tipText = 0x7f08044e;
		public static final int title = 0x7f08044f;
		public static final int title_edit_iv_close = 0x7f080453;
		public static final int title_edit_tv_title = 0x7f080454;
		public static final int title_iv_back = 0x7f080455;
		public static final int title_iv_home = 0x7f080456;
		public static final int title_iv_title = 0x7f080459;
		public static final int title_tv_title = 0x7f08045d;
		public static final int top = 0x7f08045f;
		public static final int tv_desc = 0x7f0804ae;
		public static final int tv_index = 0x7f0804c1;
		public static final int tv_loading = 0x7f0804c6;
		public static final int tv_message = 0x7f0804ce;
		public static final int tv_name = 0x7f0804d2;
		public static final int tv_next = 0x7f0804d5;
		public static final int tv_nodata = 0x7f0804d7;
		public static final int tv_percent = 0x7f0804dc;
		public static final int tv_title = 0x7f0804f8;
		public static final int webview = 0x7f080541;
		public static final int wf_basic_curl_view = 0x7f080542;
		public static final int wide = 0x7f08054f;
	}

	public static final class Layout2 {
		public static final int activity_qr_scan = 0x7f0b001c;
		public static final int base_list = 0x7f0b0051;
		public static final int base_paiduola_dialog = 0x7f0b0052;
		public static final int base_select_title = 0x7f0b0053;
		public static final int base_tip_dialog = 0x7f0b0054;
		public static final int base_title = 0x7f0b0055;
		public static final int base_title_edit = 0x7f0b0056;
		public static final int base_web = 0x7f0b0057;
		public static final int basefragment = 0x7f0b0058;
		public static final int basefragment_select = 0x7f0b0059;
		public static final int basic_pop_item = 0x7f0b005a;
		public static final int book_flip_item = 0x7f0b006c;
		public static final int custom_gridrefreshlayout = 0x7f0b008c;
		public static final int dialog = 0x7f0b00a3;
		public static final int dialog_message = 0x7f0b00a4;
		public static final int empty = 0x7f0b00a5;
		public static final int graph_common_title = 0x7f0b00b7;
		public static final int list_footer = 0x7f0b0104;
		public static final int listnodata = 0x7f0b0105;
		public static final int notification = 0x7f0b014e;
		public static final int notification_action = 0x7f0b014f;
		public static final int notification_action_tombstone = 0x7f0b0150;
		public static final int notification_media_action = 0x7f0b0151;
		public static final int notification_media_cancel_action = 0x7f0b0152;
		public static final int notification_template_big_media = 0x7f0b0153;
		public static final int notification_template_big_media_custom = 0x7f0b0154;
		public static final int notification_template_big_media_narrow = 0x7f0b0155;
		public static final int notification_template_big_media_narrow_custom = 0x7f0b0156;
		public static final int notification_template_custom_big = 0x7f0b0157;
		public static final int notification_template_icon_group = 0x7f0b0158;
		public static final int notification_template_lines_media = 0x7f0b0159;
		public static final int notification_template_media = 0x7f0b015a;
		public static final int notification_template_media_custom = 0x7f0b015b;
		public static final int notification_template_part_chronometer = 0x7f0b015c;
		public static final int notification_template_part_time = 0x7f0b015d;
		public static final int popwindow_item = 0x7f0b016a;
		public static final int progressdialog = 0x7f0b016b;
		public static final int refresh_footer = 0x7f0b016c;
		public static final int refresh_header = 0x7f0b016d;
		public static final int shop_loading = 0x7f0b0177;
		public static final int shopbasic = 0x7f0b0178;
		public static final int title_back = 0x7f0b019a;
		public static final int title_back_basic = 0x7f0b019b;
		public static final int title_select_back = 0x7f0b019c;
	}

	public static final class Raw {
		public static final int beep = 0x7f0f0000;
		public static final int tips = 0x7f0f000a;

	}

	public static final class string {
		private string() {
		}

		public static final int app_name = 0x7f100079;

		public static final int block_canary_display_activity_label = 0x7f10007d;

		public static final int common_google_play_services_enable_button = 0x7f100088;
		public static final int common_google_play_services_enable_text = 0x7f100089;
		public static final int common_google_play_services_enable_title = 0x7f10008a;
		public static final int common_google_play_services_install_button = 0x7f10008b;
		public static final int common_google_play_services_install_text = 0x7f10008c;
		public static final int common_google_play_services_install_title = 0x7f10008d;
		public static final int common_google_play_services_notification_channel_name = 0x7f10008e;
		public static final int common_google_play_services_notification_ticker = 0x7f10008f;
		public static final int common_google_play_services_unknown_issue = 0x7f100090;
		public static final int common_google_play_services_unsupported_text = 0x7f100091;
		public static final int common_google_play_services_update_button = 0x7f100092;
		public static final int common_google_play_services_update_text = 0x7f100093;
		public static final int common_google_play_services_update_title = 0x7f100094;
		public static final int common_google_play_services_updating_text = 0x7f100095;
		public static final int common_google_play_services_wear_update_text = 0x7f100096;
		public static final int common_open_on_phone = 0x7f100097;
		public static final int common_signin_button_text = 0x7f100098;
		public static final int common_signin_button_text_long = 0x7f100099;

		public static final int facebook_app_id = 0x7f1000cf;

		public static final int fiebot_nodock = 0x7f1000d6;
		public static final int fiebot_not_find = 0x7f1000d7;
		public static final int fiebot_pcheck = 0x7f1000d8;
		public static final int fiebot_power = 0x7f1000d9;
		public static final int fiebot_system_unsupport = 0x7f1000da;
		public static final int fiebot_toknow = 0x7f1000db;

		public static final int font_display = 0x7f1000dd;

		public static final int ga_add = 0x7f1000de;

		public static final int ga_apn_list = 0x7f1000df;

		public static final int ga_bookbasic_abuse = 0x7f1000e0;
		public static final int ga_bookbasic_animation = 0x7f1000e1;
		public static final int ga_bookbasic_appwidget = 0x7f1000e2;
		public static final int ga_bookbasic_appwidget_display = 0x7f1000e3;
		public static final int ga_bookbasic_appwidget_setting = 0x7f1000e4;
		public static final int ga_bookbasic_book_select = 0x7f1000e5;
		public static final int ga_bookbasic_bookexplore = 0x7f1000e6;
		public static final int ga_bookbasic_bookexplore_detail = 0x7f1000e7;
		public static final int ga_bookbasic_bookexplore_view = 0x7f1000e8;
		public static final int ga_bookbasic_bookexplore_vote = 0x7f1000e9;
		public static final int ga_bookbasic_bookshelf = 0x7f1000ea;
		public static final int ga_bookbasic_bookshelf_delete_multi = 0x7f1000eb;
		public static final int ga_bookbasic_bookshelf_switchtag = 0x7f1000ec;
		public static final int ga_bookbasic_booksingleselect = 0x7f1000ed;
		public static final int ga_bookbasic_booktag = 0x7f1000ee;
		public static final int ga_bookbasic_booktag_addbookstotag = 0x7f1000ef;
		public static final int ga_bookbasic_booktag_deletebooks = 0x7f1000f0;
		public static final int ga_bookbasic_booktag_deletetag = 0x7f1000f1;
		public static final int ga_bookbasic_home_display = 0x7f1000f2;
		public static final int ga_bookbasic_msg = 0x7f1000f3;
		public static final int ga_bookbasic_mylikes = 0x7f1000f4;
		public static final int ga_bookbasic_sharepublic = 0x7f1000f5;
		public static final int ga_bookbasic_sharepublic_custom = 0x7f1000f6;
		public static final int ga_bookbasic_shop = 0x7f1000f7;
		public static final int ga_bookbasic_synthesis = 0x7f1000f8;
		public static final int ga_bookbasic_tagselect = 0x7f1000f9;
		public static final int ga_bookbasic_view = 0x7f1000fa;
		public static final int ga_bookbasic_view_edit = 0x7f1000fb;
		public static final int ga_bookbasic_view_titleAndPer = 0x7f1000fc;

		public static final int ga_chbg = 0x7f1000fd;

		public static final int ga_comment = 0x7f1000fe;

		public static final int ga_delete = 0x7f1000ff;

		public static final int ga_dock_action_auto_scan_dock = 0x7f100100;
		public static final int ga_dock_action_click = 0x7f100101;
		public static final int ga_dock_action_hide_all = 0x7f100102;
		public static final int ga_dock_action_show_all = 0x7f100103;
		public static final int ga_dock_add = 0x7f100104;
		public static final int ga_dock_category_select = 0x7f100105;
		public static final int ga_dock_mine = 0x7f100106;

		public static final int ga_download = 0x7f100107;

		public static final int ga_fiebot = 0x7f100108;
		public static final int ga_fiebot_connect = 0x7f100109;
		public static final int ga_fiebot_face_double = 0x7f10010a;
		public static final int ga_fiebot_face_multi = 0x7f10010b;
		public static final int ga_fiebot_face_no = 0x7f10010c;
		public static final int ga_fiebot_face_single = 0x7f10010d;
		public static final int ga_fiebot_ir = 0x7f10010e;
		public static final int ga_fiebot_pano180 = 0x7f10010f;
		public static final int ga_fiebot_pano360 = 0x7f100110;
		public static final int ga_fiebot_party = 0x7f100111;
		public static final int ga_fiebot_video = 0x7f100112;
		public static final int ga_fiebot_videoH = 0x7f100113;

		public static final int ga_filter = 0x7f100114;

		public static final int ga_freecombmag = 0x7f100115;
		public static final int ga_freecombmag_changepic = 0x7f100116;
		public static final int ga_freecombmag_changetemplate = 0x7f100117;
		public static final int ga_freecombmag_edit = 0x7f100118;
		public static final int ga_freecombmag_make = 0x7f100119;
		public static final int ga_freecombmag_next = 0x7f10011a;
		public static final int ga_freecombmag_previous = 0x7f10011b;
		public static final int ga_freecombmag_select_tag = 0x7f10011c;

		public static final int ga_graph_camera = 0x7f10011d;
		public static final int ga_graph_camera_dock = 0x7f10011e;
		public static final int ga_graph_camera_ok = 0x7f10011f;
		public static final int ga_graph_changebg = 0x7f100120;
		public static final int ga_graph_cut = 0x7f100121;
		public static final int ga_graph_edit_acne = 0x7f100122;
		public static final int ga_graph_edit_breast = 0x7f100123;
		public static final int ga_graph_edit_enlarger = 0x7f100124;
		public static final int ga_graph_edit_heighten = 0x7f100125;
		public static final int ga_graph_edit_slimming = 0x7f100126;
		public static final int ga_graph_portrit_camera = 0x7f100127;
		public static final int ga_graph_portrit_gallery = 0x7f100128;
		public static final int ga_graph_portrit_history = 0x7f100129;
		public static final int ga_graph_showtip = 0x7f10012a;

		public static final int ga_gw_action_album = 0x7f10012b;
		public static final int ga_gw_action_connect_dock = 0x7f10012c;
		public static final int ga_gw_action_connect_remote = 0x7f10012d;
		public static final int ga_gw_action_exposure = 0x7f10012e;
		public static final int ga_gw_action_face_countdown = 0x7f10012f;
		public static final int ga_gw_action_face_frame = 0x7f100130;
		public static final int ga_gw_action_face_tracking_mode = 0x7f100131;
		public static final int ga_gw_action_flash = 0x7f100132;
		public static final int ga_gw_action_gesture = 0x7f100133;
		public static final int ga_gw_action_holding = 0x7f100134;
		public static final int ga_gw_action_ir_sens = 0x7f100135;
		public static final int ga_gw_action_mirror_camera_back = 0x7f100136;
		public static final int ga_gw_action_mirror_camera_front = 0x7f100137;
		public static final int ga_gw_action_objectTrack = 0x7f100138;
		public static final int ga_gw_action_panorama_180 = 0x7f100139;
		public static final int ga_gw_action_panorama_180_center = 0x7f10013a;
		public static final int ga_gw_action_panorama_360 = 0x7f10013b;
		public static final int ga_gw_action_pic_quality = 0x7f10013c;
		public static final int ga_gw_action_remote_arrow_click = 0x7f10013d;
		public static final int ga_gw_action_remote_arrow_long_click = 0x7f10013e;
		public static final int ga_gw_action_remote_countdown = 0x7f10013f;
		public static final int ga_gw_action_remote_face_tracking = 0x7f100140;
		public static final int ga_gw_action_remote_ir = 0x7f100141;
		public static final int ga_gw_action_remote_panorama_180 = 0x7f100142;
		public static final int ga_gw_action_remote_panorama_180_center = 0x7f100143;
		public static final int ga_gw_action_remote_panorama_360 = 0x7f100144;
		public static final int ga_gw_action_remote_switch_camera = 0x7f100145;
		public static final int ga_gw_action_remote_take_pic = 0x7f100146;
		public static final int ga_gw_action_remote_video = 0x7f100147;
		public static final int ga_gw_action_remote_zoom_click = 0x7f100148;
		public static final int ga_gw_action_remote_zoom_long_click = 0x7f100149;
		public static final int ga_gw_action_shutter = 0x7f10014a;
		public static final int ga_gw_action_stick_countdown = 0x7f10014b;
		public static final int ga_gw_action_switch_bluetoothHeadset = 0x7f10014c;
		public static final int ga_gw_action_switch_camera = 0x7f10014d;
		public static final int ga_gw_action_switch_face_tracking = 0x7f10014e;
		public static final int ga_gw_action_switch_video_face_tracking = 0x7f10014f;
		public static final int ga_gw_action_take_pic = 0x7f100150;
		public static final int ga_gw_action_take_pic_auto = 0x7f100151;
		public static final int ga_gw_action_video = 0x7f100152;
		public static final int ga_gw_action_video_fast = 0x7f100153;
		public static final int ga_gw_action_video_fast_save = 0x7f100154;
		public static final int ga_gw_action_video_quality = 0x7f100155;
		public static final int ga_gw_action_video_save = 0x7f100156;
		public static final int ga_gw_action_video_tracking_def = 0x7f100157;
		public static final int ga_gw_action_video_tracking_sens = 0x7f100158;

		public static final int ga_gw_category_connect = 0x7f100159;
		public static final int ga_gw_category_no_dock = 0x7f10015a;

		public static final int ga_gw_label_betaOption = 0x7f10015b;
		public static final int ga_gw_label_face_countdown = 0x7f10015c;
		public static final int ga_gw_label_face_frame_off = 0x7f10015d;
		public static final int ga_gw_label_face_frame_on = 0x7f10015e;
		public static final int ga_gw_label_face_tracking_double = 0x7f10015f;
		public static final int ga_gw_label_face_tracking_move = 0x7f100160;
		public static final int ga_gw_label_face_tracking_multi = 0x7f100161;
		public static final int ga_gw_label_face_tracking_single = 0x7f100162;
		public static final int ga_gw_label_flash_auto = 0x7f100163;
		public static final int ga_gw_label_flash_off = 0x7f100164;
		public static final int ga_gw_label_flash_on = 0x7f100165;
		public static final int ga_gw_label_holding_off = 0x7f100166;
		public static final int ga_gw_label_holding_on = 0x7f100167;
		public static final int ga_gw_label_mirror_camera_off = 0x7f100168;
		public static final int ga_gw_label_mirror_camera_on = 0x7f100169;
		public static final int ga_gw_label_pic_quality_high = 0x7f10016a;
		public static final int ga_gw_label_pic_quality_low = 0x7f10016b;
		public static final int ga_gw_label_pic_quality_medium = 0x7f10016c;
		public static final int ga_gw_label_remote_arrow_click_down = 0x7f10016d;
		public static final int ga_gw_label_remote_arrow_click_left = 0x7f10016e;
		public static final int ga_gw_label_remote_arrow_click_right = 0x7f10016f;
		public static final int ga_gw_label_remote_arrow_click_up = 0x7f100170;
		public static final int ga_gw_label_remote_arrow_long_click_down = 0x7f100171;
		public static final int ga_gw_label_remote_arrow_long_click_left = 0x7f100172;
		public static final int ga_gw_label_remote_arrow_long_click_right = 0x7f100173;
		public static final int ga_gw_label_remote_arrow_long_click_up = 0x7f100174;
		public static final int ga_gw_label_remote_countdown = 0x7f100175;
		public static final int ga_gw_label_remote_face_tracking_off = 0x7f100176;
		public static final int ga_gw_label_remote_face_tracking_on = 0x7f100177;
		public static final int ga_gw_label_remote_ir_off = 0x7f100178;
		public static final int ga_gw_label_remote_ir_on = 0x7f100179;
		public static final int ga_gw_label_remote_switch_camera_back = 0x7f10017a;
		public static final int ga_gw_label_remote_switch_camera_front = 0x7f10017b;
		public static final int ga_gw_label_remote_take_pic_back = 0x7f10017c;
		public static final int ga_gw_label_remote_take_pic_front = 0x7f10017d;
		public static final int ga_gw_label_remote_video_back = 0x7f10017e;
		public static final int ga_gw_label_remote_video_front = 0x7f10017f;
		public static final int ga_gw_label_remote_zoom_click_in = 0x7f100180;
		public static final int ga_gw_label_remote_zoom_click_out = 0x7f100181;
		public static final int ga_gw_label_remote_zoom_long_click_in = 0x7f100182;
		public static final int ga_gw_label_remote_zoom_long_click_out = 0x7f100183;
		public static final int ga_gw_label_shutter_off = 0x7f100184;
		public static final int ga_gw_label_shutter_on = 0x7f100185;
		public static final int ga_gw_label_stick_countdown = 0x7f100186;
		public static final int ga_gw_label_switch_camera_back = 0x7f100187;
		public static final int ga_gw_label_switch_camera_front = 0x7f100188;
		public static final int ga_gw_label_switch_face_tracking_off = 0x7f100189;
		public static final int ga_gw_label_switch_face_tracking_on = 0x7f10018a;
		public static final int ga_gw_label_switch_video_face_tracking_off = 0x7f10018b;
		public static final int ga_gw_label_switch_video_face_tracking_on = 0x7f10018c;
		public static final int ga_gw_label_take_pic_auto_double = 0x7f10018d;
		public static final int ga_gw_label_take_pic_auto_multi = 0x7f10018e;
		public static final int ga_gw_label_take_pic_auto_single = 0x7f10018f;
		public static final int ga_gw_label_take_pic_back = 0x7f100190;
		public static final int ga_gw_label_take_pic_front = 0x7f100191;
		public static final int ga_gw_label_video_back = 0x7f100192;
		public static final int ga_gw_label_video_fast = 0x7f100193;
		public static final int ga_gw_label_video_fast_save = 0x7f100194;
		public static final int ga_gw_label_video_front = 0x7f100195;
		public static final int ga_gw_label_video_quality_high = 0x7f100196;
		public static final int ga_gw_label_video_quality_low = 0x7f100197;
		public static final int ga_gw_label_video_quality_medium = 0x7f100198;
		public static final int ga_gw_label_video_save_back = 0x7f100199;
		public static final int ga_gw_label_video_save_front = 0x7f10019a;
		public static final int ga_gw_label_video_tracking_def_off = 0x7f10019b;
		public static final int ga_gw_label_video_tracking_def_on = 0x7f10019c;

		public static final int ga_history_edit = 0x7f10019d;

		public static final int ga_home = 0x7f10019e;
		public static final int ga_home_about = 0x7f10019f;
		public static final int ga_home_bg_setting = 0x7f1001a0;
		public static final int ga_home_bg_switch = 0x7f1001a1;
		public static final int ga_home_dock_camera = 0x7f1001a2;
		public static final int ga_home_dock_camera_shutter = 0x7f1001a3;
		public static final int ga_home_dock_camera_stick = 0x7f1001a4;
		public static final int ga_home_dock_camera_ufo = 0x7f1001a5;
		public static final int ga_home_fb_page = 0x7f1001a6;
		public static final int ga_home_feedback = 0x7f1001a7;
		public static final int ga_home_gift = 0x7f1001a8;
		public static final int ga_home_gift_explore_make = 0x7f1001a9;
		public static final int ga_home_gift_explore_setcover = 0x7f1001aa;
		public static final int ga_home_invite = 0x7f1001ab;
		public static final int ga_home_live_fb = 0x7f1001ac;
		public static final int ga_home_live_yt = 0x7f1001ae;
		public static final int ga_home_loading = 0x7f1001af;
		public static final int ga_home_normal_camera = 0x7f1001b0;
		public static final int ga_home_setting = 0x7f1001b1;

		public static final int ga_live_facebook = 0x7f1001b2;
		public static final int ga_live_fb_action_close = 0x7f1001b3;
		public static final int ga_live_fb_action_delete = 0x7f1001b4;
		public static final int ga_live_fb_action_open = 0x7f1001b5;
		public static final int ga_live_fb_action_publish = 0x7f1001b6;
		public static final int ga_live_fb_action_setPrivacy = 0x7f1001b7;
		public static final int ga_live_privacy_everyone = 0x7f1001b8;
		public static final int ga_live_privacy_friend = 0x7f1001b9;
		public static final int ga_live_privacy_group = 0x7f1001ba;
		public static final int ga_live_privacy_page = 0x7f1001bb;
		public static final int ga_live_privacy_self = 0x7f1001bc;
		public static final int ga_live_record = 0x7f1001bd;
		public static final int ga_live_restream = 0x7f1001be;
		public static final int ga_live_restream_action_close = 0x7f1001bf;
		public static final int ga_live_restream_action_open = 0x7f1001c0;
		public static final int ga_live_restream_guide = 0x7f1001c1;
		public static final int ga_live_unknow = 0x7f1001c2;
		public static final int ga_live_youtube = 0x7f1001c3;
		public static final int ga_live_yt_action_close = 0x7f1001c4;
		public static final int ga_live_yt_action_delete = 0x7f1001c5;
		public static final int ga_live_yt_action_open = 0x7f1001c6;
		public static final int ga_live_yt_action_publish = 0x7f1001c7;
		public static final int ga_live_yt_action_setPrivacy = 0x7f1001c8;

		public static final int ga_make = 0x7f1001c9;

		public static final int ga_member_agreement = 0x7f1001ca;
		public static final int ga_member_bind_mobile = 0x7f1001cb;
		public static final int ga_member_forgotpwd = 0x7f1001cc;
		public static final int ga_member_info = 0x7f1001cd;
		public static final int ga_member_login = 0x7f1001ce;
		public static final int ga_member_profile = 0x7f1001cf;
		public static final int ga_member_profile_buyspace = 0x7f1001d0;
		public static final int ga_member_profile_changename = 0x7f1001d1;
		public static final int ga_member_profile_changephoto = 0x7f1001d2;
		public static final int ga_member_profile_changepwd = 0x7f1001d3;
		public static final int ga_member_profile_changerealname = 0x7f1001d4;
		public static final int ga_member_register = 0x7f1001d5;
		public static final int ga_member_share = 0x7f1001d6;
		public static final int ga_member_share_book = 0x7f1001d7;
		public static final int ga_member_share_photo = 0x7f1001d8;
		public static final int ga_member_update_birth = 0x7f1001d9;
		public static final int ga_member_update_gender = 0x7f1001da;

		public static final int ga_network = 0x7f1001db;

		public static final int ga_ns_open_url = 0x7f1001dc;
		public static final int ga_ns_play_video = 0x7f1001dd;

		public static final int ga_photo = 0x7f1001de;
		public static final int ga_photo_gallery = 0x7f1001df;
		public static final int ga_photo_gotop = 0x7f1001e0;
		public static final int ga_photo_preview = 0x7f1001e1;
		public static final int ga_photo_save_gallery = 0x7f1001e2;
		public static final int ga_photo_select = 0x7f1001e3;
		public static final int ga_photo_show_time = 0x7f1001e4;
		public static final int ga_photo_switch_cols = 0x7f1001e5;

		public static final int ga_portrit = 0x7f1001e6;

		public static final int ga_pulltorefresh = 0x7f1001e7;

		public static final int ga_save = 0x7f1001e8;
		public static final int ga_savetosystem = 0x7f1001e9;
		public static final int ga_select_all = 0x7f1001ea;
		public static final int ga_send = 0x7f1001eb;
		public static final int ga_sequence = 0x7f1001ec;

		public static final int ga_setting_autoBeauty = 0x7f1001ed;
		public static final int ga_setting_blur = 0x7f1001ee;
		public static final int ga_setting_bookAnimation = 0x7f1001ef;
		public static final int ga_setting_camera_hideQuality = 0x7f1001f0;
		public static final int ga_setting_checkversion = 0x7f1001f1;
		public static final int ga_setting_notifyalert = 0x7f1001f2;
		public static final int ga_setting_original = 0x7f1001f3;
		public static final int ga_setting_syncAuto = 0x7f1001f4;
		public static final int ga_setting_syncRange = 0x7f1001f5;
		public static final int ga_setting_systemBeep = 0x7f1001f6;
		public static final int ga_setting_white = 0x7f1001f7;
		public static final int ga_setting_wifi = 0x7f1001f8;

		public static final int ga_share = 0x7f1001f9;
		public static final int ga_shutter = 0x7f1001fa;

		public static final int ga_star_detail = 0x7f1001fb;
		public static final int ga_star_list = 0x7f1001fc;
		public static final int ga_star_portrait = 0x7f1001fd;
		public static final int ga_star_view_orig = 0x7f1001fe;

		public static final int ga_stick = 0x7f1001ff;

		public static final int ga_template_download = 0x7f100200;
		public static final int ga_template_magazine = 0x7f100201;
		public static final int ga_template_magazine_detail = 0x7f100202;
		public static final int ga_template_magazine_manager = 0x7f100203;
		public static final int ga_template_scene = 0x7f100204;

		public static final int ga_tips = 0x7f100205;

		public static final int ga_user_profile = 0x7f100206;

		public static final int month_01 = 0x7f1002b8;
		public static final int month_02 = 0x7f1002b9;
		public static final int month_03 = 0x7f1002ba;
		public static final int month_04 = 0x7f1002bb;
		public static final int month_05 = 0x7f1002bc;
		public static final int month_06 = 0x7f1002bd;
		public static final int month_07 = 0x7f1002be;
		public static final int month_08 = 0x7f1002bf;
		public static final int month_09 = 0x7f1002c0;
		public static final int month_10 = 0x7f1002c1;
		public static final int month_11 = 0x7f1002c2;
		public static final int month_12 = 0x7f1002c3;

		public static final int scan_tips = 0x7f1002fb;

		public static final int status_bar_notification_info_overflow = 0x7f1002fe;

		public static final int wf_apn_center = 0x7f100309;
		public static final int wf_apn_sys_notification = 0x7f10030a;
		public static final int wf_article_align = 0x7f10030b;
		public static final int wf_article_size = 0x7f10030c;
		public static final int wf_article_text = 0x7f10030d;
		public static final int wf_article_text_hint = 0x7f10030e;
		public static final int wf_article_text_input_ing = 0x7f10030f;
		public static final int wf_article_text_input_invalid_qrcode = 0x7f100310;
		public static final int wf_article_text_input_start = 0x7f100311;
		public static final int wf_article_text_input_tip_1 = 0x7f100312;
		public static final int wf_article_text_input_tip_2 = 0x7f100313;
		public static final int wf_article_text_input_title = 0x7f100314;

		public static final int wf_basic_back = 0x7f100315;
		public static final int wf_basic_camera = 0x7f100316;
		public static final int wf_basic_cancel = 0x7f100317;
		public static final int wf_basic_clear = 0x7f100318;
		public static final int wf_basic_confirm = 0x7f100319;
		public static final int wf_basic_copy = 0x7f10031a;
		public static final int wf_basic_default = 0x7f10031b;
		public static final int wf_basic_delete = 0x7f10031c;
		public static final int wf_basic_delete_confirm = 0x7f10031d;
		public static final int wf_basic_download = 0x7f10031e;
		public static final int wf_basic_edit = 0x7f10031f;
		public static final int wf_basic_file_not_exist = 0x7f100320;
		public static final int wf_basic_finish = 0x7f100321;
		public static final int wf_basic_loading = 0x7f100322;
		public static final int wf_basic_more = 0x7f100323;
		public static final int wf_basic_network_error = 0x7f100324;
		public static final int wf_basic_nextstep = 0x7f100325;
		public static final int wf_basic_no_camera = 0x7f100326;
		public static final int wf_basic_open_app = 0x7f100327;
		public static final int wf_basic_photo_album = 0x7f100328;
		public static final int wf_basic_prompt = 0x7f100329;
		public static final int wf_basic_save = 0x7f10032a;
		public static final int wf_basic_select_all = 0x7f10032b;
		public static final int wf_basic_selected = 0x7f10032c;
		public static final int wf_basic_send = 0x7f10032d;
		public static final int wf_basic_server_error = 0x7f10032e;
		public static final int wf_basic_unknown_error = 0x7f10032f;

		public static final int wf_bluetooth_device_name = 0x7f100330;
		public static final int wf_bluetooth_name = 0x7f100331;

		public static final int wf_book_appwidget = 0x7f100332;
		public static final int wf_book_appwidget_display = 0x7f100333;
		public static final int wf_book_appwidget_source = 0x7f100334;
		public static final int wf_book_appwidget_source_All = 0x7f100335;
		public static final int wf_book_appwidget_source_custom = 0x7f100336;
		public static final int wf_book_appwidget_source_tag = 0x7f100337;
		public static final int wf_book_appwidget_tip = 0x7f100338;

		public static final int wf_book_article_detail = 0x7f100339;
		public static final int wf_book_default_name = 0x7f10033a;

		public static final int wf_book_explore = 0x7f10033b;
		public static final int wf_book_explore_abuse = 0x7f10033c;
		public static final int wf_book_explore_abuse_other = 0x7f10033d;
		public static final int wf_book_explore_abuse_porn = 0x7f10033e;
		public static final int wf_book_explore_abuse_portraitRight = 0x7f10033f;
		public static final int wf_book_explore_abuse_reason = 0x7f100340;
		public static final int wf_book_explore_abuse_slander = 0x7f100341;
		public static final int wf_book_explore_abuse_success = 0x7f100342;
		public static final int wf_book_explore_abuse_violent = 0x7f100343;
		public static final int wf_book_explore_cmt = 0x7f100344;
		public static final int wf_book_explore_latest_cmt = 0x7f100345;
		public static final int wf_book_explore_share_content = 0x7f100346;
		public static final int wf_book_explore_vote = 0x7f100347;
		public static final int wf_book_explore_vote_beauty = 0x7f100348;
		public static final int wf_book_explore_vote_cute = 0x7f100349;
		public static final int wf_book_explore_vote_like = 0x7f10034a;
		public static final int wf_book_explore_vote_naughty = 0x7f10034b;
		public static final int wf_book_explore_vote_perfect = 0x7f10034c;
		public static final int wf_book_explore_vote_surprise = 0x7f10034d;

		public static final int wf_book_gotomake = 0x7f10034e;
		public static final int wf_book_home_change = 0x7f10034f;
		public static final int wf_book_home_display = 0x7f100350;
		public static final int wf_book_like = 0x7f100351;

		public static final int wf_book_make = 0x7f100352;
		public static final int wf_book_make_atleast = 0x7f100353;
		public static final int wf_book_make_img_pick = 0x7f100354;
		public static final int wf_book_make_img_replace = 0x7f100355;
		public static final int wf_book_make_page_all = 0x7f100356;
		public static final int wf_book_make_pick_max = 0x7f100357;
		public static final int wf_book_make_save_failed = 0x7f100358;
		public static final int wf_book_make_text_add = 0x7f100359;

		public static final int wf_book_msg_comment = 0x7f10035a;
		public static final int wf_book_msg_like = 0x7f10035b;
		public static final int wf_book_msgcontent_comment = 0x7f10035c;
		public static final int wf_book_msgcontent_follow = 0x7f10035d;
		public static final int wf_book_msgcontent_follow_action = 0x7f10035e;
		public static final int wf_book_msgcontent_like = 0x7f10035f;
		public static final int wf_book_my = 0x7f100360;
		public static final int wf_book_my_likes = 0x7f100361;
		public static final int wf_book_newmsg = 0x7f100362;
		public static final int wf_book_newmsg2 = 0x7f100363;

		public static final int wf_book_setcover = 0x7f100364;

		public static final int wf_book_share_content = 0x7f100365;
		public static final int wf_book_share_pubilc_disable = 0x7f100366;
		public static final int wf_book_share_pubilc_enable = 0x7f100367;
		public static final int wf_book_share_public = 0x7f100368;
		public static final int wf_book_share_title = 0x7f100369;

		public static final int wf_book_shelf_addto = 0x7f10036a;
		public static final int wf_book_shelf_download_progress = 0x7f10036b;
		public static final int wf_book_shelf_downloading = 0x7f10036c;
		public static final int wf_book_shelf_edit_error = 0x7f10036d;
		public static final int wf_book_shelf_edit_page = 0x7f10036e;
		public static final int wf_book_shelf_edit_temp_error = 0x7f10036f;
		public static final int wf_book_shelf_edit_title = 0x7f100370;
		public static final int wf_book_shelf_edit_titleAndPms = 0x7f100371;
		public static final int wf_book_shelf_first_page = 0x7f100372;
		public static final int wf_book_shelf_last_page = 0x7f100373;
		public static final int wf_book_shelf_save_to_system = 0x7f100374;
		public static final int wf_book_shelf_single_select = 0x7f100375;
		public static final int wf_book_shlef_edit_data_error = 0x7f100376;

		public static final int wf_book_space_expire = 0x7f100377;
		public static final int wf_book_space_expire_purchase = 0x7f100378;
		public static final int wf_book_space_full = 0x7f100379;
		public static final int wf_book_space_full_purchase = 0x7f10037a;

		public static final int wf_book_tag = 0x7f10037b;
		public static final int wf_book_tag_add = 0x7f10037c;
		public static final int wf_book_tag_add_hint = 0x7f10037d;
		public static final int wf_book_tag_addbook_finish = 0x7f10037e;
		public static final int wf_book_tag_delete_group_book = 0x7f10037f;
		public static final int wf_book_tag_single_select = 0x7f100380;
		public static final int wf_book_tag_to = 0x7f100381;

		public static final int wf_book_text_edit = 0x7f100382;
		public static final int wf_book_text_hint = 0x7f100383;

		public static final int wf_book_upload = 0x7f100384;
		public static final int wf_book_upload_failed = 0x7f100385;
		public static final int wf_book_upload_failed_withparam = 0x7f100386;
		public static final int wf_book_upload_first = 0x7f100387;
		public static final int wf_book_upload_success = 0x7f100388;
		public static final int wf_book_upload_success_withparam = 0x7f100389;
		public static final int wf_book_uploading = 0x7f10038a;

		public static final int wf_book_works = 0x7f10038b;

		public static final int wf_brand_choose_device_type = 0x7f10038c;

		public static final int wf_dock_add = 0x7f10038d;
		public static final int wf_dock_add_tip = 0x7f10038e;
		public static final int wf_dock_ading = 0x7f10038f;
		public static final int wf_dock_ading2 = 0x7f100390;
		public static final int wf_dock_afu = 0x7f100391;
		public static final int wf_dock_afu2 = 0x7f100392;
		public static final int wf_dock_all_devices = 0x7f100393;
		public static final int wf_dock_fiebot = 0x7f100394;
		public static final int wf_dock_fiebot2 = 0x7f100395;
		public static final int wf_dock_follow_me = 0x7f100396;
		public static final int wf_dock_isteady = 0x7f100397;
		public static final int wf_dock_manage = 0x7f100398;
		public static final int wf_dock_mine = 0x7f100399;
		public static final int wf_dock_mine_added = 0x7f10039a;
		public static final int wf_dock_mine_none = 0x7f10039b;
		public static final int wf_dock_model_normal = 0x7f10039c;
		public static final int wf_dock_model_ufo = 0x7f10039d;
		public static final int wf_dock_my_devices = 0x7f10039e;
		public static final int wf_dock_qinaipai = 0x7f10039f;
		public static final int wf_dock_remember = 0x7f1003a0;
		public static final int wf_dock_select_model = 0x7f1003a1;
		public static final int wf_dock_select_model_tip = 0x7f1003a2;
		public static final int wf_dock_self_stick = 0x7f1003a3;
		public static final int wf_dock_selfie_robot = 0x7f1003a4;
		public static final int wf_dock_sr04 = 0x7f1003a5;
		public static final int wf_dock_stick = 0x7f1003a6;

		public static final int wf_err_model = 0x7f1003a9;

		public static final int wf_fb_page = 0x7f1003aa;

		public static final int wf_follow_add = 0x7f1003ab;
		public static final int wf_follow_follower = 0x7f1003ac;
		public static final int wf_follow_following = 0x7f1003ad;
		public static final int wf_follow_ing = 0x7f1003ae;

		public static final int wf_gift = 0x7f1003af;

		public static final int wf_graph_acne_tip = 0x7f1003b0;
		public static final int wf_graph_background_background = 0x7f1003b1;
		public static final int wf_graph_background_crop_tip = 0x7f1003b2;
		public static final int wf_graph_background_custom = 0x7f1003b3;
		public static final int wf_graph_background_most = 0x7f1003b4;
		public static final int wf_graph_background_portrait = 0x7f1003b5;
		public static final int wf_graph_camera_tip = 0x7f1003b6;
		public static final int wf_graph_common_acne = 0x7f1003b7;
		public static final int wf_graph_common_breast = 0x7f1003b8;
		public static final int wf_graph_common_enlarger = 0x7f1003b9;
		public static final int wf_graph_common_slimming = 0x7f1003ba;
		public static final int wf_graph_compare = 0x7f1003bb;
		public static final int wf_graph_crop_cut11 = 0x7f1003bc;
		public static final int wf_graph_crop_cut34 = 0x7f1003bd;
		public static final int wf_graph_crop_cut43 = 0x7f1003be;
		public static final int wf_graph_crop_cutxx = 0x7f1003bf;
		public static final int wf_graph_crop_rotate = 0x7f1003c0;
		public static final int wf_graph_curve_tip = 0x7f1003c1;

		public static final int wf_graph_edit_acne = 0x7f1003c2;
		public static final int wf_graph_edit_adjust = 0x7f1003c3;
		public static final int wf_graph_edit_auto = 0x7f1003c4;
		public static final int wf_graph_edit_auto_level0 = 0x7f1003c5;
		public static final int wf_graph_edit_auto_level1 = 0x7f1003c6;
		public static final int wf_graph_edit_auto_level2 = 0x7f1003c7;
		public static final int wf_graph_edit_auto_level3 = 0x7f1003c8;
		public static final int wf_graph_edit_auto_level4 = 0x7f1003c9;
		public static final int wf_graph_edit_breast = 0x7f1003ca;
		public static final int wf_graph_edit_brightness = 0x7f1003cb;
		public static final int wf_graph_edit_color = 0x7f1003cc;
		public static final int wf_graph_edit_contrast = 0x7f1003cd;
		public static final int wf_graph_edit_cut = 0x7f1003ce;
		public static final int wf_graph_edit_cut_sure = 0x7f1003cf;
		public static final int wf_graph_edit_enlarger = 0x7f1003d0;
		public static final int wf_graph_edit_face = 0x7f1003d1;
		public static final int wf_graph_edit_face_detection = 0x7f1003d2;
		public static final int wf_graph_edit_filter = 0x7f1003d3;
		public static final int wf_graph_edit_no_face = 0x7f1003d4;
		public static final int wf_graph_edit_reset = 0x7f1003d5;
		public static final int wf_graph_edit_restore = 0x7f1003d6;
		public static final int wf_graph_edit_saturation = 0x7f1003d7;
		public static final int wf_graph_edit_shoes = 0x7f1003d8;
		public static final int wf_graph_edit_slimming = 0x7f1003d9;

		public static final int wf_graph_effect_BlackWhite = 0x7f1003da;
		public static final int wf_graph_effect_Film = 0x7f1003db;
		public static final int wf_graph_effect_Highlight = 0x7f1003dc;
		public static final int wf_graph_effect_LOMO = 0x7f1003dd;
		public static final int wf_graph_effect_Natural = 0x7f1003de;
		public static final int wf_graph_effect_Original = 0x7f1003df;
		public static final int wf_graph_effect_Sepia = 0x7f1003e0;
		public static final int wf_graph_effect_Sketch = 0x7f1003e1;
		public static final int wf_graph_effect_Skin = 0x7f1003e2;
		public static final int wf_graph_effect_Sofina = 0x7f1003e3;
		public static final int wf_graph_effect_Vintage = 0x7f1003e4;
		public static final int wf_graph_effect_Whiten = 0x7f1003e5;

		public static final int wf_graph_enlarger_tip = 0x7f1003e6;
		public static final int wf_graph_filter = 0x7f1003e7;
		public static final int wf_graph_grabcut_tip = 0x7f1003e8;
		public static final int wf_graph_heighten_max = 0x7f1003e9;
		public static final int wf_graph_heighten_rect_tip = 0x7f1003ea;

		public static final int wf_graph_matting_already_remove = 0x7f1003eb;
		public static final int wf_graph_matting_already_selected = 0x7f1003ec;
		public static final int wf_graph_matting_brush = 0x7f1003ed;
		public static final int wf_graph_matting_brush_size = 0x7f1003ee;
		public static final int wf_graph_matting_clear = 0x7f1003ef;
		public static final int wf_graph_matting_curve = 0x7f1003f0;
		public static final int wf_graph_matting_eraser = 0x7f1003f1;
		public static final int wf_graph_matting_nofind_original = 0x7f1003f2;
		public static final int wf_graph_matting_select = 0x7f1003f3;

		public static final int wf_graph_portriat = 0x7f1003f4;
		public static final int wf_graph_slimming_tip = 0x7f1003f5;

		public static final int wf_graph_synthesis = 0x7f1003f6;
		public static final int wf_graph_synthesis_photo = 0x7f1003f7;
		public static final int wf_home = 0x7f1003f8;
		public static final int wf_home_agreement = 0x7f1003f9;
		public static final int wf_home_agreement_no = 0x7f1003fa;
		public static final int wf_home_agreement_yes = 0x7f1003fb;
		public static final int wf_home_books = 0x7f1003fc;
		public static final int wf_home_books_make = 0x7f1003fd;
		public static final int wf_home_choose_gw = 0x7f1003fe;
		public static final int wf_home_customer_service = 0x7f100400;
		public static final int wf_home_device = 0x7f100401;
		public static final int wf_home_device_add_tip = 0x7f100402;
		public static final int wf_home_dock_add_skip = 0x7f100403;
		public static final int wf_home_edit_profile = 0x7f100404;
		public static final int wf_home_exit = 0x7f100405;
		public static final int wf_home_login_hi = 0x7f100406;
		public static final int wf_home_manual = 0x7f100407;
		public static final int wf_home_menu_cloud = 0x7f100408;
		public static final int wf_home_mine = 0x7f100409;
		public static final int wf_home_msg_content_def = 0x7f10040a;
		public static final int wf_home_ns = 0x7f10040b;
		public static final int wf_home_ns_slogan = 0x7f10040c;
		public static final int wf_home_tip_text = 0x7f10040d;

		public static final int wf_list_no_data = 0x7f10040e;

		public static final int wf_live_copy = 0x7f10040f;
		public static final int wf_live_copyed = 0x7f100410;
		public static final int wf_live_delete_failed = 0x7f100411;
		public static final int wf_live_mylive = 0x7f100412;
		public static final int wf_live_publish_failed = 0x7f100413;
		public static final int wf_live_rtmp_failed = 0x7f100414;
		public static final int wf_live_videos = 0x7f100415;

		public static final int wf_member = 0x7f100416;
		public static final int wf_member_band_mobile_failed = 0x7f100417;
		public static final int wf_member_bind_mobile = 0x7f100418;
		public static final int wf_member_bind_mobile_tip = 0x7f100419;
		public static final int wf_member_birth = 0x7f10041a;

		public static final int wf_member_email = 0x7f10041b;

		public static final int wf_member_forgot_pwd_succeed = 0x7f10041c;

		public static final int wf_member_gender = 0x7f10041d;
		public static final int wf_member_gender_female = 0x7f10041e;
		public static final int wf_member_gender_male = 0x7f10041f;
		public static final int wf_member_gender_unkown = 0x7f100420;

		public static final int wf_member_head_chg = 0x7f100421;
		public static final int wf_member_info = 0x7f100422;

		public static final int wf_member_kickout_msg = 0x7f100423;
		public static final int wf_member_last_login = 0x7f100424;
		public static final int wf_member_login = 0x7f100425;
		public static final int wf_member_login_agreement = 0x7f100426;
		public static final int wf_member_login_cache_account = 0x7f100427;
		public static final int wf_member_login_canceled = 0x7f100428;
		public static final int wf_member_login_email = 0x7f100429;
		public static final int wf_member_login_failed = 0x7f10042a;
		public static final int wf_member_login_fb = 0x7f10042b;
		public static final int wf_member_login_gplus = 0x7f10042c;
		public static final int wf_member_login_gpp_auth = 0x7f10042d;
		public static final int wf_member_login_instagram = 0x7f10042e;
		public static final int wf_member_login_mobile = 0x7f10042f;
		public static final int wf_member_login_mobile_tip = 0x7f100430;
		public static final int wf_member_login_more = 0x7f100431;
		public static final int wf_member_login_others = 0x7f100432;
		public static final int wf_member_login_qq = 0x7f100433;
		public static final int wf_member_login_sina = 0x7f100434;
		public static final int wf_member_login_sms = 0x7f100435;
		public static final int wf_member_login_tip = 0x7f100436;
		public static final int wf_member_login_tw = 0x7f100437;
		public static final int wf_member_login_wechat = 0x7f100438;

		public static final int wf_member_logo_msg_one = 0x7f100439;
		public static final int wf_member_logo_msg_two = 0x7f10043a;

		public static final int wf_member_logout = 0x7f10043b;

		public static final int wf_member_mine = 0x7f10043c;
		public static final int wf_member_mobile = 0x7f10043d;

		public static final int wf_member_name = 0x7f10043e;
		public static final int wf_member_name_chg = 0x7f10043f;
		public static final int wf_member_nickname = 0x7f100440;
		public static final int wf_member_nickname_chg = 0x7f100441;

		public static final int wf_member_photo = 0x7f100442;
		public static final int wf_member_pwd = 0x7f100443;
		public static final int wf_member_pwd_chg = 0x7f100444;
		public static final int wf_member_pwd_confirm = 0x7f100445;
		public static final int wf_member_pwd_forgot = 0x7f100446;
		public static final int wf_member_pwd_hint = 0x7f100447;
		public static final int wf_member_pwd_input_new = 0x7f100448;
		public static final int wf_member_pwd_input_old = 0x7f100449;
		public static final int wf_member_pwd_mismatch = 0x7f10044a;
		public static final int wf_member_pwd_new = 0x7f10044b;
		public static final int wf_member_pwd_old = 0x7f10044c;
		public static final int wf_member_pwd_same_error = 0x7f10044d;

		public static final int wf_member_register = 0x7f10044e;
		public static final int wf_member_register_agree = 0x7f10044f;
		public static final int wf_member_register_agree_auto = 0x7f100450;
		public static final int wf_member_register_agreement = 0x7f100451;
		public static final int wf_member_register_complete = 0x7f100452;
		public static final int wf_member_register_disagree = 0x7f100453;
		public static final int wf_member_register_failed = 0x7f100454;
		public static final int wf_member_register_new = 0x7f100455;
		public static final int wf_member_register_next = 0x7f100456;

		public static final int wf_member_selectphoto_fromalbum = 0x7f100457;
		public static final int wf_member_selectphoto_takephoto = 0x7f100458;

		public static final int wf_member_share = 0x7f100459;
		public static final int wf_member_share_failed = 0x7f10045a;
		public static final int wf_member_share_fb = 0x7f10045b;
		public static final int wf_member_share_fb_error = 0x7f10045c;
		public static final int wf_member_share_gplus = 0x7f10045d;
		public static final int wf_member_share_gplus_error = 0x7f10045e;
		public static final int wf_member_share_gplus_login_error = 0x7f10045f;
		public static final int wf_member_share_instagram = 0x7f100460;
		public static final int wf_member_share_instagram_error = 0x7f100461;
		public static final int wf_member_share_line = 0x7f100462;
		public static final int wf_member_share_line_error = 0x7f100463;
		public static final int wf_member_share_qq = 0x7f100464;
		public static final int wf_member_share_qq_error = 0x7f100465;
		public static final int wf_member_share_qzone = 0x7f100466;
		public static final int wf_member_share_sina = 0x7f100467;
		public static final int wf_member_share_sina_error = 0x7f100468;
		public static final int wf_member_share_succeed = 0x7f100469;
		public static final int wf_member_share_twitter = 0x7f10046a;
		public static final int wf_member_share_twitter_error = 0x7f10046b;
		public static final int wf_member_share_wechat = 0x7f10046c;
		public static final int wf_member_share_wechat_error = 0x7f10046d;
		public static final int wf_member_share_wechatgroup = 0x7f10046e;
		public static final int wf_member_share_whatsapp = 0x7f10046f;
		public static final int wf_member_share_whatsapp_error = 0x7f100470;

		public static final int wf_member_space_buy = 0x7f100471;
		public static final int wf_member_space_expired = 0x7f100472;
		public static final int wf_member_space_used = 0x7f100473;

		public static final int wf_member_unlogin_msg = 0x7f100474;
		public static final int wf_member_update_failed = 0x7f100475;
		public static final int wf_member_user_profile = 0x7f100476;

		public static final int wf_msg_block = 0x7f100477;
		public static final int wf_msg_block_list = 0x7f100478;
		public static final int wf_msg_blocked = 0x7f100479;
		public static final int wf_msg_chat = 0x7f10047a;
		public static final int wf_msg_clear = 0x7f10047b;
		public static final int wf_msg_clear_tip = 0x7f10047c;
		public static final int wf_msg_delete_failed = 0x7f10047d;
		public static final int wf_msg_delete_success = 0x7f10047e;
		public static final int wf_msg_desc_image = 0x7f10047f;
		public static final int wf_msg_follow_msg = 0x7f100480;
		public static final int wf_msg_follow_msg_def = 0x7f100481;
		public static final int wf_msg_preview_image = 0x7f100482;
		public static final int wf_msg_resend = 0x7f100483;
		public static final int wf_msg_settings = 0x7f100484;
		public static final int wf_msg_view_image = 0x7f100485;

		public static final int wf_myphoto = 0x7f100486;
		public static final int wf_myphoto_album_local = 0x7f100487;
		public static final int wf_myphoto_all = 0x7f100488;
		public static final int wf_myphoto_app_can_use = 0x7f100489;
		public static final int wf_myphoto_date_month_day = 0x7f10048a;
		public static final int wf_myphoto_date_year_month_day = 0x7f10048b;
		public static final int wf_myphoto_history_edit = 0x7f10048c;
		public static final int wf_myphoto_photo = 0x7f10048d;
		public static final int wf_myphoto_photo_delete_msg = 0x7f10048e;
		public static final int wf_myphoto_photo_group_count = 0x7f10048f;
		public static final int wf_myphoto_save_sys_succeed = 0x7f100490;
		public static final int wf_myphoto_select_one_pic = 0x7f100491;
		public static final int wf_myphoto_set_private = 0x7f100492;

		public static final int wf_ns_related_videos = 0x7f100493;
		public static final int wf_ns_shipping_address = 0x7f100494;

		public static final int wf_paiduola_download_tip = 0x7f100495;

		public static final int wf_payment_failed = 0x7f100496;
		public static final int wf_payment_finish = 0x7f100497;
		public static final int wf_payment_purchase = 0x7f100498;
		public static final int wf_payment_space = 0x7f100499;
		public static final int wf_payment_space_choose_plan = 0x7f10049a;
		public static final int wf_payment_space_per_month = 0x7f10049b;
		public static final int wf_payment_space_per_year = 0x7f10049c;
		public static final int wf_payment_space_please_choose_plan = 0x7f10049d;
		public static final int wf_payment_system_error = 0x7f10049e;

		public static final int wf_perm_get_accounts = 0x7f10049f;
		public static final int wf_perm_get_accounts_message = 0x7f1004a0;
		public static final int wf_perm_location_message = 0x7f1004a1;
		public static final int wf_perm_location_title = 0x7f1004a2;
		public static final int wf_perm_storage_message = 0x7f1004a3;
		public static final int wf_perm_storage_title = 0x7f1004a4;

		public static final int wf_photo_load_image_time = 0x7f1004a5;
		public static final int wf_product_number = 0x7f1004a6;

		public static final int wf_scanmodel_inputmodel = 0x7f1004a7;
		public static final int wf_scanmodel_nobarcode = 0x7f1004a8;
		public static final int wf_scanmodel_pair = 0x7f1004a9;
		public static final int wf_scanmodel_scan = 0x7f1004aa;
		public static final int wf_scanmodel_select = 0x7f1004ab;
		public static final int wf_scanmodel_skip = 0x7f1004ac;
		public static final int wf_scanmodel_tip = 0x7f1004ad;
		public static final int wf_scanmodel_title = 0x7f1004ae;
		public static final int wf_service_location_message = 0x7f1004af;
		public static final int wf_service_location_title = 0x7f1004b0;

		public static final int wf_setting = 0x7f1004b1;
		public static final int wf_setting_about_cloud = 0x7f1004b2;
		public static final int wf_setting_acount_header = 0x7f1004b3;
		public static final int wf_setting_acount_my = 0x7f1004b4;

		public static final int wf_setting_book_animation = 0x7f1004b5;
		public static final int wf_setting_book_animation_3d = 0x7f1004b6;
		public static final int wf_setting_book_animation_fold = 0x7f1004b7;

		public static final int wf_setting_book_share_public = 0x7f1004b8;
		public static final int wf_setting_book_share_public_close = 0x7f1004b9;
		public static final int wf_setting_book_share_public_custom = 0x7f1004ba;
		public static final int wf_setting_book_share_public_open = 0x7f1004bb;

		public static final int wf_setting_buydock = 0x7f1004bc;

		public static final int wf_setting_camera = 0x7f1004bd;
		public static final int wf_setting_camera_auto_beauty = 0x7f1004be;
		public static final int wf_setting_camera_high_quality = 0x7f1004bf;
		public static final int wf_setting_camera_save_original = 0x7f1004c0;

		public static final int wf_setting_dock_model = 0x7f1004c1;

		public static final int wf_setting_feedback = 0x7f1004c2;
		public static final int wf_setting_feedback_add_image = 0x7f1004c3;
		public static final int wf_setting_feedback_failed = 0x7f1004c4;
		public static final int wf_setting_feedback_holder = 0x7f1004c5;
		public static final int wf_setting_feedback_succeed = 0x7f1004c6;

		public static final int wf_setting_invite_head_msg = 0x7f1004c7;
		public static final int wf_setting_invite_install = 0x7f1004c8;
		public static final int wf_setting_invite_qrcode_tip = 0x7f1004c9;
		public static final int wf_setting_invite_web_tip = 0x7f1004ca;

		public static final int wf_setting_notify_alert = 0x7f1004cb;

		public static final int wf_setting_other_header = 0x7f1004cc;

		public static final int wf_setting_save = 0x7f1004cd;

		public static final int wf_setting_sync_auto = 0x7f1004ce;
		public static final int wf_setting_sync_onlywifi = 0x7f1004cf;
		public static final int wf_setting_sync_range = 0x7f1004d0;
		public static final int wf_setting_sync_range_all = 0x7f1004d1;
		public static final int wf_setting_sync_range_half_year = 0x7f1004d2;
		public static final int wf_setting_sync_range_month1 = 0x7f1004d3;
		public static final int wf_setting_sync_range_month3 = 0x7f1004d4;
		public static final int wf_setting_sync_range_year = 0x7f1004d5;

		public static final int wf_setting_system_header = 0x7f1004d6;
		public static final int wf_setting_system_prompt_tone = 0x7f1004d7;
		public static final int wf_setting_version_check = 0x7f1004d8;
		public static final int wf_setting_version_current = 0x7f1004d9;
		public static final int wf_setting_version_header = 0x7f1004da;

		public static final int wf_shop = 0x7f1004db;

		public static final int wf_source_all = 0x7f1004dc;
		public static final int wf_source_download = 0x7f1004dd;
		public static final int wf_source_download_already = 0x7f1004de;
		public static final int wf_source_download_continue = 0x7f1004df;
		public static final int wf_source_download_failed = 0x7f1004e0;
		public static final int wf_source_download_finish = 0x7f1004e1;
		public static final int wf_source_download_more = 0x7f1004e2;
		public static final int wf_source_download_waiting = 0x7f1004e3;
		public static final int wf_source_downloading = 0x7f1004e4;
		public static final int wf_source_local = 0x7f1004e5;
		public static final int wf_source_magazine = 0x7f1004e6;
		public static final int wf_source_magazine_detail_desc = 0x7f1004e7;
		public static final int wf_source_magazine_freecomb = 0x7f1004e8;
		public static final int wf_source_magazine_title = 0x7f1004e9;
		public static final int wf_source_magazine_use = 0x7f1004ea;
		public static final int wf_source_manage = 0x7f1004eb;

		public static final int wf_source_scene = 0x7f1004ec;
		public static final int wf_source_scene_select_msg = 0x7f1004ed;

		public static final int wf_source_text = 0x7f1004ee;
		public static final int wf_source_text_color = 0x7f1004ef;
		public static final int wf_source_text_font = 0x7f1004f0;
		public static final int wf_source_text_input_hint = 0x7f1004f1;

		public static final int wf_source_use = 0x7f1004f2;

		public static final int wf_source_web_img = 0x7f1004f3;
		public static final int wf_source_web_msg = 0x7f1004f4;
		public static final int wf_source_web_onekey = 0x7f1004f5;
		public static final int wf_source_web_onekey_failed = 0x7f1004f6;
		public static final int wf_source_web_origin = 0x7f1004f7;

		public static final int wf_time_hour_ago = 0x7f10050d;
		public static final int wf_time_hours_ago = 0x7f10050e;
		public static final int wf_time_minute_ago = 0x7f10050f;
		public static final int wf_time_minutes_ago = 0x7f100510;
		public static final int wf_time_yesterday = 0x7f100511;

		public static final int wf_verify_code = 0x7f100512;
		public static final int wf_verify_code_resend = 0x7f100513;
		public static final int wf_verify_code_send = 0x7f100514;
		public static final int wf_verify_code_sending = 0x7f100515;
		public static final int wf_verify_code_sent = 0x7f100516;
		public static final int wf_verify_code_sent_mobile = 0x7f100517;

		public static final int wf_version_findnew = 0x7f100518;
		public static final int wf_version_latest = 0x7f100519;
		public static final int wf_version_no_upgrade = 0x7f10051a;
		public static final int wf_version_upgrade = 0x7f10051b;

		public static final int wfm_err_account_duplicate = 0x7f10051c;
		public static final int wfm_err_account_email = 0x7f10051d;
		public static final int wfm_err_account_input = 0x7f10051e;
		public static final int wfm_err_account_invalid = 0x7f10051f;
		public static final int wfm_err_account_mobile = 0x7f100520;
		public static final int wfm_err_account_not_exist = 0x7f100521;
		public static final int wfm_err_account_uid = 0x7f100522;
		public static final int wfm_err_email_duplicate = 0x7f100523;
		public static final int wfm_err_login_fail = 0x7f100524;
		public static final int wfm_err_login_session = 0x7f100525;
		public static final int wfm_err_mobile_duplicate = 0x7f100526;
		public static final int wfm_err_passwd_09az = 0x7f100527;
		public static final int wfm_err_passwd_old = 0x7f100528;
		public static final int wfm_err_passwd_sameold = 0x7f100529;
		public static final int wfm_err_passwd_sameuid = 0x7f10052a;
		public static final int wfm_err_password_less5 = 0x7f10052b;
		public static final int wfm_err_sms_code = 0x7f10052c;
		public static final int wfm_mobile_duplicate_tip = 0x7f10052d;
	}
}
