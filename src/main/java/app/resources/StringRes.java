/*
 * Holds a fixed table of named int constants for string resources, one public static final field
 * per name, with no methods and no state that changes. The fields are listed in ascending name
 * order (uppercase first, then underscore, then lowercase), and their values rise strictly with
 * that order, from 2131755008 to 2131755338, with some numbers skipped. Each field is a
 * compile-time constant, so its value is copied into any class that reads it when that class is
 * compiled, and a changed number reaches a reader only after the reader is recompiled. The class
 * is final and cannot be extended, but with no declared constructor Java still supplies a public
 * no-argument one.
 */
package app.resources;

/**
 * app.resources.StringRes:: Resource class for all string resources.
 */
public final class StringRes {

    /**
     * Java allows a field name to start with an uppercase letter. In ASCII, 'L' (76) and 'S' (83)
     * come before '_' (95) and every lowercase letter, which matches the name order: Location and
     * Storage come first and hold the two lowest values, 2131755008 and 2131755009.
     */
    public static final int Location = 2131755008;
    public static final int Storage = 2131755009;
    /**
     * A Java identifier cannot start with a digit, so _3m, _4w, _6m and _7d need their leading
     * underscore. The underscore ranks between uppercase and lowercase letters, which puts these
     * four after Storage and before every abc_ field, at 2131755010 through 2131755013.
     */
    public static final int _3m = 2131755010;
    public static final int _4w = 2131755011;
    public static final int _6m = 2131755012;
    public static final int _7d = 2131755013;
    /**
     * The abc_ group runs from 2131755014 to 2131755052 with no skipped number: 39 fields holding
     * 39 consecutive values. Inserting a field inside this range would force renumbering of
     * everything after it to keep values rising with names.
     */
    public static final int abc_action_bar_home_description = 2131755014;
    public static final int abc_action_bar_up_description = 2131755015;
    public static final int abc_action_menu_overflow_description = 2131755016;
    public static final int abc_action_mode_done = 2131755017;
    public static final int abc_activity_chooser_view_see_all = 2131755018;
    public static final int abc_activitychooserview_choose_application = 2131755019;
    public static final int abc_capital_off = 2131755020;
    public static final int abc_capital_on = 2131755021;
    public static final int abc_font_family_body_1_material = 2131755022;
    public static final int abc_font_family_body_2_material = 2131755023;
    public static final int abc_font_family_button_material = 2131755024;
    public static final int abc_font_family_caption_material = 2131755025;
    public static final int abc_font_family_display_1_material = 2131755026;
    public static final int abc_font_family_display_2_material = 2131755027;
    public static final int abc_font_family_display_3_material = 2131755028;
    public static final int abc_font_family_display_4_material = 2131755029;
    public static final int abc_font_family_headline_material = 2131755030;
    public static final int abc_font_family_menu_material = 2131755031;
    public static final int abc_font_family_subhead_material = 2131755032;
    public static final int abc_font_family_title_material = 2131755033;
    public static final int abc_menu_alt_shortcut_label = 2131755034;
    public static final int abc_menu_ctrl_shortcut_label = 2131755035;
    public static final int abc_menu_delete_shortcut_label = 2131755036;
    public static final int abc_menu_enter_shortcut_label = 2131755037;
    public static final int abc_menu_function_shortcut_label = 2131755038;
    public static final int abc_menu_meta_shortcut_label = 2131755039;
    public static final int abc_menu_shift_shortcut_label = 2131755040;
    public static final int abc_menu_space_shortcut_label = 2131755041;
    public static final int abc_menu_sym_shortcut_label = 2131755042;
    public static final int abc_prepend_shortcut_label = 2131755043;
    public static final int abc_search_hint = 2131755044;
    public static final int abc_searchview_description_clear = 2131755045;
    public static final int abc_searchview_description_query = 2131755046;
    public static final int abc_searchview_description_search = 2131755047;
    public static final int abc_searchview_description_submit = 2131755048;
    public static final int abc_searchview_description_voice = 2131755049;
    public static final int abc_shareactionprovider_share_with = 2131755050;
    public static final int abc_shareactionprovider_share_with_application = 2131755051;
    public static final int abc_toolbar_collapse_description = 2131755052;
    /**
     * Every field here is a constant expression, so each can serve as a case label in a switch
     * over an int. No two fields share a value, so any set of them can appear together in one
     * switch without a duplicate-label compile error.
     */
    public static final int about = 2131755053;
    public static final int aca_key_value = 2131755054;
    public static final int acquired_Ip = 2131755055;
    public static final int acquring_ip = 2131755056;
    public static final int activate = 2131755057;
    public static final int activation_help_link_url = 2131755058;
    public static final int activation_logger_url = 2131755059;
    public static final int alert_me_when_i_am_near_my_monthly_limit = 2131755060;
    public static final int am_i_on_url = 2131755061;
    public static final int answer = 2131755062;
    public static final int app_name = 2131755063;
    public static final int app_usage_other = 2131755064;
    public static final int appbar_scrolling_view_behavior = 2131755065;
    /**
     * The value jumps from 2131755065 (appbar_scrolling_view_behavior) to 2131755067, so no field
     * here holds 2131755066. A new field could take that number and keep the ordering only if its
     * name also sorts between these two.
     */
    public static final int associated = 2131755067;
    public static final int associating = 2131755068;
    public static final int autoconnect = 2131755069;
    public static final int billing_last_day = 2131755070;
    public static final int bite = 2131755071;
    public static final int bits_per_second = 2131755072;
    public static final int bottom_sheet_behavior = 2131755073;
    /**
     * 2131755074 is unused here, between bottom_sheet_behavior at 2131755073 and cancel at
     * 2131755075.
     */
    public static final int cancel = 2131755075;
    public static final int captcha = 2131755076;
    public static final int captcha_description = 2131755077;
    public static final int captcha_error = 2131755078;
    public static final int captcha_title = 2131755079;
    public static final int cellular = 2131755080;
    public static final int cellular_data = 2131755081;
    public static final int cellular_data_alerts = 2131755082;
    public static final int character_counter_content_description = 2131755083;
    public static final int character_counter_pattern = 2131755084;
    public static final int chart_left_axis_float_format = 2131755085;
    public static final int chart_left_axis_round_format = 2131755086;
    public static final int checking_internet = 2131755087;
    public static final int chooser_hint = 2131755088;
    public static final int clear = 2131755089;
    public static final int com_crashlytics_android_build_id = 2131755090;
    /**
     * No field holds 2131755091 through 2131755093, a gap of three after
     * com_crashlytics_android_build_id at 2131755090. The common_ group that starts here runs
     * unbroken from 2131755094 to 2131755111.
     */
    public static final int common_google_play_services_enable_button = 2131755094;
    public static final int common_google_play_services_enable_text = 2131755095;
    public static final int common_google_play_services_enable_title = 2131755096;
    public static final int common_google_play_services_install_button = 2131755097;
    public static final int common_google_play_services_install_text = 2131755098;
    public static final int common_google_play_services_install_title = 2131755099;
    public static final int common_google_play_services_notification_channel_name = 2131755100;
    public static final int common_google_play_services_notification_ticker = 2131755101;
    public static final int common_google_play_services_unknown_issue = 2131755102;
    public static final int common_google_play_services_unsupported_text = 2131755103;
    public static final int common_google_play_services_update_button = 2131755104;
    public static final int common_google_play_services_update_text = 2131755105;
    public static final int common_google_play_services_update_title = 2131755106;
    public static final int common_google_play_services_updating_text = 2131755107;
    public static final int common_google_play_services_wear_update_text = 2131755108;
    public static final int common_open_on_phone = 2131755109;
    public static final int common_signin_button_text = 2131755110;
    public static final int common_signin_button_text_long = 2131755111;
    /**
     * A name that is a prefix of another sorts directly before it. Each confidence label is
     * therefore followed by its _explanation field at the next value, for example 2131755112 and
     * 2131755113. 2131755118 is skipped between confidence_maybe_explanation and confidence_yes.
     */
    public static final int confidence_likely = 2131755112;
    public static final int confidence_likely_explanation = 2131755113;
    public static final int confidence_many = 2131755114;
    public static final int confidence_many_explanation = 2131755115;
    public static final int confidence_maybe = 2131755116;
    public static final int confidence_maybe_explanation = 2131755117;
    public static final int confidence_yes = 2131755119;
    public static final int confidence_yes_explanation = 2131755120;
    public static final int connect = 2131755121;
    public static final int connected = 2131755122;
    public static final int connecting = 2131755123;
    public static final int connecting_notification_title = 2131755124;
    public static final int connection_error = 2131755125;
    public static final int connection_failed = 2131755126;
    public static final int connection_status = 2131755127;
    public static final int current_location = 2131755128;
    public static final int days_left_format = 2131755129;
    public static final int default_network_name = 2131755130;
    public static final int details = 2131755132;
    public static final int disconnected = 2131755134;
    public static final int disconnecting = 2131755135;
    public static final int distance_km = 2131755136;
    public static final int distance_mi = 2131755137;
    public static final int download = 2131755138;
    public static final int drawer_close = 2131755139;
    public static final int drawer_open = 2131755140;
    public static final int ds_reachability_domain = 2131755141;
    public static final int email = 2131755142;
    public static final int enable_permission = 2131755143;
    public static final int enabled_network = 2131755144;
    public static final int enter_email_to_reset_your_password = 2131755145;
    public static final int enter_valid_usage_limit = 2131755146;
    public static final int entity_name = 2131755147;
    public static final int error_email = 2131755149;
    /**
     * The byte-unit names (kilobyte, megabyte, gigabyte, terabyte, petabyte, exabyte, zetabyte)
     * are placed by spelling, not by size. exabyte at 2131755150 is lower than kilobyte at
     * 2131755191, so code that needs the units from smallest to largest cannot rely on their
     * values.
     */
    public static final int exabyte = 2131755150;
    public static final int excelent_quality = 2131755151;
    public static final int fab_transformation_scrim_behavior = 2131755153;
    public static final int fab_transformation_sheet_behavior = 2131755154;
    public static final int fair_quality = 2131755155;
    public static final int finder = 2131755156;
    public static final int forgot_password = 2131755158;
    public static final int ga_trackingId = 2131755159;
    /**
     * gb at 2131755160 sorts before gb_format at 2131755161 because it is a shorter prefix.
     * gcm_fallback_notification_channel_label then takes 2131755163 ahead of gigabyte at
     * 2131755164, since 'c' precedes 'i'; 2131755162 is unused.
     */
    public static final int gb = 2131755160;
    public static final int gb_format = 2131755161;
    public static final int gcm_fallback_notification_channel_label = 2131755163;
    public static final int gigabyte = 2131755164;
    public static final int go_to_settings = 2131755165;
    public static final int good_quality = 2131755166;
    /**
     * google_maps_api_key holds 2131755170, and no field holds 2131755167 through 2131755169 after
     * good_quality at 2131755166. The field carries only this int, not any text.
     */
    public static final int google_maps_api_key = 2131755170;
    public static final int help = 2131755172;
    public static final int hide_bottom_view_on_scroll_behavior = 2131755173;
    public static final int hint_email = 2131755174;
    public static final int history = 2131755175;
    public static final int home = 2131755176;
    public static final int hotspot_finder = 2131755177;
    public static final int hotspot_finder_txt = 2131755178;
    public static final int hotspot_finder_url = 2131755179;
    public static final int hotspot_types = 2131755180;
    public static final int hotspots = 2131755181;
    public static final int how_to = 2131755182;
    public static final int in_develop = 2131755183;
    public static final int info = 2131755184;
    public static final int ipass_configuration_version = 2131755185;
    public static final int ipass_custom_network_name = 2131755186;
    public static final int ipass_hotspot_name = 2131755187;
    public static final int ipass_internal_version_number = 2131755188;
    public static final int ipass_net = 2131755189;
    public static final int key_lbl = 2131755190;
    public static final int kilobyte = 2131755191;
    public static final int km = 2131755192;
    public static final int latency = 2131755193;
    /**
     * latency holds 2131755193 and log_dump_version 2131755196, leaving 2131755194 and 2131755195
     * without a field.
     */
    public static final int log_dump_version = 2131755196;
    public static final int log_out = 2131755197;
    public static final int log_upload_battery_threshold = 2131755198;
    public static final int log_version_code = 2131755199;
    public static final int logged_in = 2131755200;
    public static final int logging_in = 2131755201;
    public static final int login_success = 2131755202;
    public static final int map = 2131755203;
    /**
     * mb at 2131755204 and mb_format at 2131755205 come before megabyte at 2131755206 because 'b'
     * (98) is lower than 'e' (101). Short unit labels and spelled-out unit names therefore do not
     * sit in separate blocks.
     */
    public static final int mb = 2131755204;
    public static final int mb_format = 2131755205;
    public static final int megabyte = 2131755206;
    public static final int menu = 2131755207;
    public static final int menu_button = 2131755208;
    public static final int message = 2131755209;
    public static final int mi = 2131755210;
    public static final int mtrl_chip_close_icon_content_description = 2131755212;
    public static final int my_billing_begins_on = 2131755213;
    public static final int my_monthly_limit_is = 2131755214;
    public static final int needle = 2131755215;
    public static final int next = 2131755216;
    public static final int no_hotspot = 2131755217;
    public static final int no_hotspots = 2131755218;
    public static final int no_internet = 2131755219;
    public static final int not_in_range = 2131755220;
    public static final int not_working = 2131755221;
    public static final int of_every_month = 2131755222;
    public static final int offline = 2131755223;
    public static final int ok = 2131755224;
    public static final int packet_loss = 2131755225;
    public static final int password_incorrect = 2131755227;
    public static final int password_recovery = 2131755228;
    public static final int password_toggle_content_description = 2131755229;
    public static final int path_password_eye = 2131755230;
    public static final int path_password_eye_mask_strike_through = 2131755231;
    public static final int path_password_eye_mask_visible = 2131755232;
    public static final int path_password_strike_through = 2131755233;
    public static final int permission_message = 2131755234;
    /**
     * petabyte sits between permission_message (2131755234) and the places_ group (from
     * 2131755236) because "pe" sorts before "pl". It gets 2131755235 while terabyte, a smaller
     * unit, gets the higher 2131755289.
     */
    public static final int petabyte = 2131755235;
    public static final int places_autocomplete_clear_button = 2131755236;
    public static final int places_autocomplete_label = 2131755237;
    public static final int places_autocomplete_no_results_for_query = 2131755238;
    public static final int places_autocomplete_search_hint = 2131755239;
    public static final int places_cancel = 2131755240;
    public static final int places_powered_by_google = 2131755241;
    public static final int places_search_error = 2131755242;
    public static final int places_try_again = 2131755243;
    public static final int privacy_policy_link_url = 2131755244;
    /**
     * 2131755245 is skipped between privacy_policy_link_url at 2131755244 and proceed_with_log_out
     * at 2131755246.
     */
    public static final int proceed_with_log_out = 2131755246;
    public static final int product_name = 2131755247;
    public static final int product_url = 2131755248;
    public static final int product_url_name = 2131755249;
    public static final int profile = 2131755250;
    public static final int report_a_problem = 2131755252;
    public static final int report_problem_email_subject = 2131755253;
    public static final int response_sub_string = 2131755255;
    public static final int restart_test = 2131755256;
    public static final int save = 2131755257;
    public static final int sdk_trackerId = 2131755258;
    public static final int search = 2131755259;
    public static final int search_menu_title = 2131755260;
    public static final int secure_network = 2131755261;
    public static final int select_application = 2131755262;
    public static final int select_day = 2131755263;
    public static final int send_email = 2131755264;
    public static final int send_new_password = 2131755265;
    public static final int sendlogs_emailaddress = 2131755266;
    public static final int service_overview = 2131755267;
    public static final int service_title = 2131755268;
    /**
     * The step from service_title at 2131755268 to signal_strength at 2131755273 leaves four
     * numbers, 2131755269 through 2131755272, without a field. It is the widest gap in the table.
     */
    public static final int signal_strength = 2131755273;
    public static final int since_date_format = 2131755276;
    public static final int skip = 2131755277;
    public static final int specify_reason = 2131755279;
    public static final int speed_test = 2131755280;
    public static final int speed_test_txt = 2131755281;
    public static final int stale_log_time_limit = 2131755282;
    public static final int start_test = 2131755283;
    public static final int status_bar_notification_info_overflow = 2131755284;
    public static final int storage_permission_message = 2131755285;
    public static final int storage_permission_ok = 2131755286;
    public static final int support_email = 2131755287;
    public static final int target_class = 2131755288;
    public static final int terabyte = 2131755289;
    public static final int title_activity_login = 2131755291;
    public static final int turn_on_location = 2131755292;
    /**
     * Names compare character by character, so tutorial_part_10 through tutorial_part_16
     * (2131755294 to 2131755300) fall between tutorial_part_1 (2131755293) and tutorial_part_2
     * (2131755301). Walking the tutorial fields in value order visits part 10 second, not tenth.
     */
    public static final int tutorial_part_1 = 2131755293;
    public static final int tutorial_part_10 = 2131755294;
    public static final int tutorial_part_11 = 2131755295;
    public static final int tutorial_part_12 = 2131755296;
    public static final int tutorial_part_13 = 2131755297;
    public static final int tutorial_part_14 = 2131755298;
    public static final int tutorial_part_15 = 2131755299;
    public static final int tutorial_part_16 = 2131755300;
    public static final int tutorial_part_2 = 2131755301;
    public static final int tutorial_part_3 = 2131755302;
    public static final int tutorial_part_4 = 2131755303;
    public static final int tutorial_part_5 = 2131755304;
    public static final int tutorial_part_6 = 2131755305;
    public static final int tutorial_part_7 = 2131755306;
    public static final int tutorial_part_8 = 2131755307;
    public static final int tutorial_part_9 = 2131755308;
    public static final int unable_to_log_in = 2131755309;
    public static final int unknown_error = 2131755310;
    public static final int upload = 2131755311;
    public static final int usage = 2131755312;
    /**
     * The trailing digit is allowed because it does not start the identifier. Among names sharing
     * the usage prefix, usage_limit_cannot_be_0 at 2131755313 comes before usage_meter at
     * 2131755314 because 'l' precedes 'm'.
     */
    public static final int usage_limit_cannot_be_0 = 2131755313;
    public static final int usage_meter = 2131755314;
    public static final int usage_txt = 2131755315;
    public static final int very_good_quality = 2131755317;
    public static final int video = 2131755318;
    public static final int voice = 2131755319;
    public static final int web = 2131755321;
    public static final int web_activation_url = 2131755322;
    /**
     * wi_fi at 2131755325 and wi_fi_name at 2131755326 come before wifi_disabled at 2131755328
     * because '_' (95) sorts below 'f' (102). 2131755323, 2131755324 and 2131755327 are unused.
     */
    public static final int wi_fi = 2131755325;
    public static final int wi_fi_name = 2131755326;
    public static final int wifi_disabled = 2131755328;
    public static final int wifi_key_invalid = 2131755329;
    public static final int wifi_key_required = 2131755330;
    public static final int wifi_password_config_edit = 2131755331;
    /**
     * 2131755332 is skipped between wifi_password_config_edit at 2131755331 and
     * wifi_password_delete_textview at 2131755333.
     */
    public static final int wifi_password_delete_textview = 2131755333;
    public static final int wrong_address = 2131755334;
    public static final int wrong_name = 2131755335;
    public static final int yes = 2131755336;
    public static final int you_are_about_to_reach = 2131755337;
    /**
     * zetabyte is both the last name and the highest value, 2131755338. A field whose name sorts
     * after it would need a value above 2131755338 to keep the ordering. Values are far below the
     * int maximum of 2147483647, so adding fields this way cannot overflow.
     */
    public static final int zetabyte = 2131755338;
}
