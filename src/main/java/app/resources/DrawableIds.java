/*
 * Gathers int constants under readable names so other code can refer to each value by name instead
 * of by a bare number. Every field is public static final with a literal initializer, which makes
 * each one a compile-time constant: the compiler copies the value into each class that reads it,
 * so a changed number here takes effect in a caller only after that caller is recompiled. All
 * values are distinct and lie between 2131230727 and 2131231024, which lets them serve together as
 * switch case labels. They are not contiguous, and their numeric order does not follow the order
 * of the declarations.
 */
package app.resources;

public final class DrawableIds {

    /**
     * These are declared from none to full, but the values mostly run the other way: ic_wifi_full
     * is 2131230973 and ic_wifi_none is 2131230977, with low (2131230975) sitting below medium
     * (2131230976). Code that picks one of these five by signal level must map each level to a
     * field explicitly, because adding an offset to one value or sorting by value does not give
     * the level order.
     */
    public static final int ic_wifi_none = 2131230977;
    public static final int ic_wifi_low = 2131230975;
    public static final int ic_wifi_medium = 2131230976;
    public static final int ic_wifi_high = 2131230974;
    public static final int ic_wifi_full = 2131230973;

    /**
     * The five numbered constants step by 2 (2131230885, 2131230887, 2131230889, 2131230891,
     * 2131230893) because each is followed in value by its _white counterpart declared further
     * down, so ic_1 + 1 equals ic_1_white. Any code that derives one from the other by adding 1
     * depends on this pairing.
     */
    public static final int ic_1 = 2131230885;
    public static final int ic_2 = 2131230887;
    public static final int ic_3 = 2131230889;
    public static final int ic_4 = 2131230891;
    public static final int ic_5 = 2131230893;

    /**
     * Each tinted constant here is exactly one above the untinted field of the same stem declared
     * further down: ic_eat is 2131230904 and ic_eat_tinted is 2131230905, ic_fly is 2131230930
     * against 2131230931, ic_sleep is 2131230964 against 2131230965, and ic_other is 2131230953
     * against 2131230954.
     */
    public static final int ic_eat_tinted = 2131230905;
    public static final int ic_fly_tinted = 2131230931;
    public static final int ic_sleep_tinted = 2131230965;
    public static final int ic_other_tinted = 2131230954;

    /**
     * The plus-one pairing holds for ic_wi_fi (2131230970) with ic_wi_fi_tinted, and for
     * ic_location (2131230939) with ic_location_tinted. It does not hold for ic_filter_tinted
     * (2131230927), because ic_filter is 2131230906.
     */
    public static final int ic_wi_fi_tinted = 2131230971;
    public static final int ic_location_tinted = 2131230940;
    public static final int ic_filter_tinted = 2131230927;

    /**
     * Red is declared before green but has the larger value, 2131230958 against 2131230957, and
     * both sit just above ic_pin at 2131230956.
     */
    public static final int ic_pin_red = 2131230958;
    public static final int ic_pin_green = 2131230957;


    /**
     * These are the counterparts of ic_1 to ic_5, each one above its plain form, so the ten
     * numbered fields together fill 2131230885 to 2131230894 without a gap.
     */
    public static final int ic_1_white = 2131230886;
    public static final int ic_2_white = 2131230888;
    public static final int ic_3_white = 2131230890;
    public static final int ic_4_white = 2131230892;
    public static final int ic_5_white = 2131230894;

    /**
     * This sits one above ic_filter_selected (2131230920), not next to ic_filter_tinted
     * (2131230927), so selected and unselected filter constants cannot be told apart by value
     * range.
     */
    public static final int ic_filter_selected_tinted = 2131230921;

    // speed test images
    public final static int d04video = 2131230861;
    /**
     * The four dNN fields run from 2131230858 to 2131230861 in step with their digits, with
     * d01email lowest, and are declared here in reverse. Their tinted forms below keep the same
     * order at a fixed distance of 156, for example 2131230858 + 156 = 2131231014 for
     * speedtest_d01_email_tinted.
     */
    public final static int d03voice = 2131230860;
    public final static int d02web = 2131230859;
    public final static int d01email = 2131230858;
    /**
     * The tinted dashboard background and counter are 156 above dashboard_background (2131230862)
     * and dashboard_counter (2131230863), like the dNN pairs. The tinted needle is only 34 above
     * needle (2131230986), so no single offset covers the whole tinted set.
     */
    public final static int speedtest_needle_tinted = 2131231020;
    public final static int speedtest_dashboard_background_tinted = 2131231018;
    public final static int speedtest_dashboard_counter_tinted = 2131231019;
    public final static int speedtest_d01_email_tinted = 2131231014;
    public final static int speedtest_d02_web_tinted = 2131231015;
    public final static int speedtest_d03_voice_tinted = 2131231016;
    public final static int speedtest_d04_video_tinted = 2131231017;

    /**
     * These are declared from no signal to full, yet home_screen_icon_signalstrength_no has the
     * largest value (2131230883) and _1 the smallest (2131230879). Levels 1, 2, 3 and full are
     * consecutive, so only the no-signal case breaks a level-plus-offset mapping.
     */
    public final static int home_screen_icon_signalstrength_no = 2131230883;
    public final static int home_screen_icon_signalstrength_1 = 2131230879;
    public final static int home_screen_icon_signalstrength_2 = 2131230880;
    public final static int home_screen_icon_signalstrength_3 = 2131230881;
    public final static int home_screen_icon_signalstrength_full = 2131230882;

    /**
     * From here to the end the fields are listed mostly in name order. The abc_ fields run
     * consecutively from 2131230727, the lowest value in the class, to abc_vector_test at
     * 2131230810.
     */
    public final static int abc_ab_share_pack_mtrl_alpha = 2131230727;
    public final static int abc_action_bar_item_background_material = 2131230728;
    public final static int abc_btn_borderless_material = 2131230729;
    public final static int abc_btn_check_material = 2131230730;
    public final static int abc_btn_check_to_on_mtrl_000 = 2131230731;
    public final static int abc_btn_check_to_on_mtrl_015 = 2131230732;
    public final static int abc_btn_colored_material = 2131230733;
    public final static int abc_btn_default_mtrl_shape = 2131230734;
    public final static int abc_btn_radio_material = 2131230735;
    public final static int abc_btn_radio_to_on_mtrl_000 = 2131230736;
    public final static int abc_btn_radio_to_on_mtrl_015 = 2131230737;
    public final static int abc_btn_switch_to_on_mtrl_00001 = 2131230738;
    public final static int abc_btn_switch_to_on_mtrl_00012 = 2131230739;
    public final static int abc_cab_background_internal_bg = 2131230740;
    public final static int abc_cab_background_top_material = 2131230741;
    public final static int abc_cab_background_top_mtrl_alpha = 2131230742;
    public final static int abc_control_background_material = 2131230743;
    public final static int abc_dialog_material_background = 2131230744;
    public final static int abc_edit_text_material = 2131230745;
    public final static int abc_ic_ab_back_material = 2131230746;
    public final static int abc_ic_arrow_drop_right_black_24dp = 2131230747;
    public final static int abc_ic_clear_material = 2131230748;
    public final static int abc_ic_commit_search_api_mtrl_alpha = 2131230749;
    public final static int abc_ic_go_search_api_material = 2131230750;
    public final static int abc_ic_menu_copy_mtrl_am_alpha = 2131230751;
    public final static int abc_ic_menu_cut_mtrl_alpha = 2131230752;
    public final static int abc_ic_menu_overflow_material = 2131230753;
    public final static int abc_ic_menu_paste_mtrl_am_alpha = 2131230754;
    public final static int abc_ic_menu_selectall_mtrl_alpha = 2131230755;
    public final static int abc_ic_menu_share_mtrl_alpha = 2131230756;
    public final static int abc_ic_search_api_material = 2131230757;
    public final static int abc_ic_star_black_16dp = 2131230758;
    public final static int abc_ic_star_black_36dp = 2131230759;
    public final static int abc_ic_star_black_48dp = 2131230760;
    public final static int abc_ic_star_half_black_16dp = 2131230761;
    public final static int abc_ic_star_half_black_36dp = 2131230762;
    public final static int abc_ic_star_half_black_48dp = 2131230763;
    public final static int abc_ic_voice_search_api_material = 2131230764;
    public final static int abc_item_background_holo_dark = 2131230765;
    public final static int abc_item_background_holo_light = 2131230766;
    public final static int abc_list_divider_material = 2131230767;
    public final static int abc_list_divider_mtrl_alpha = 2131230768;
    public final static int abc_list_focused_holo = 2131230769;
    public final static int abc_list_longpressed_holo = 2131230770;
    public final static int abc_list_pressed_holo_dark = 2131230771;
    public final static int abc_list_pressed_holo_light = 2131230772;
    public final static int abc_list_selector_background_transition_holo_dark = 2131230773;
    public final static int abc_list_selector_background_transition_holo_light = 2131230774;
    public final static int abc_list_selector_disabled_holo_dark = 2131230775;
    public final static int abc_list_selector_disabled_holo_light = 2131230776;
    public final static int abc_list_selector_holo_dark = 2131230777;
    public final static int abc_list_selector_holo_light = 2131230778;
    public final static int abc_menu_hardkey_panel_mtrl_mult = 2131230779;
    public final static int abc_popup_background_mtrl_mult = 2131230780;
    public final static int abc_ratingbar_indicator_material = 2131230781;
    public final static int abc_ratingbar_material = 2131230782;
    public final static int abc_ratingbar_small_material = 2131230783;
    public final static int abc_scrubber_control_off_mtrl_alpha = 2131230784;
    public final static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230785;
    public final static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230786;
    public final static int abc_scrubber_primary_mtrl_alpha = 2131230787;
    public final static int abc_scrubber_track_mtrl_alpha = 2131230788;
    public final static int abc_seekbar_thumb_material = 2131230789;
    public final static int abc_seekbar_tick_mark_material = 2131230790;
    public final static int abc_seekbar_track_material = 2131230791;
    public final static int abc_spinner_mtrl_am_alpha = 2131230792;
    public final static int abc_spinner_textfield_background_material = 2131230793;
    public final static int abc_switch_thumb_material = 2131230794;
    public final static int abc_switch_track_mtrl_alpha = 2131230795;
    public final static int abc_tab_indicator_material = 2131230796;
    public final static int abc_tab_indicator_mtrl_alpha = 2131230797;
    public final static int abc_text_cursor_material = 2131230798;
    public final static int abc_text_select_handle_left_mtrl_dark = 2131230799;
    public final static int abc_text_select_handle_left_mtrl_light = 2131230800;
    public final static int abc_text_select_handle_middle_mtrl_dark = 2131230801;
    public final static int abc_text_select_handle_middle_mtrl_light = 2131230802;
    public final static int abc_text_select_handle_right_mtrl_dark = 2131230803;
    public final static int abc_text_select_handle_right_mtrl_light = 2131230804;
    public final static int abc_textfield_activated_mtrl_alpha = 2131230805;
    public final static int abc_textfield_default_mtrl_alpha = 2131230806;
    public final static int abc_textfield_search_activated_mtrl_alpha = 2131230807;
    public final static int abc_textfield_search_default_mtrl_alpha = 2131230808;
    public final static int abc_textfield_search_material = 2131230809;
    public final static int abc_vector_test = 2131230810;
    /**
     * The amu_ and avd_ fields take 2131230811 to 2131230814, directly after the abc_ run.
     */
    public final static int amu_bubble_mask = 2131230811;
    public final static int amu_bubble_shadow = 2131230812;
    public final static int avd_hide_password = 2131230813;
    public final static int avd_show_password = 2131230814;
    /**
     * The value jumps by 18 from avd_show_password to btn_connect_selector, and by 6 more to
     * common_full_open_on_phone; no field here uses the numbers in between.
     */
    public final static int btn_connect_selector = 2131230832;
    public final static int common_full_open_on_phone = 2131230838;
    /**
     * The eighteen common_ sign-in fields that follow are consecutive, from 2131230839 to
     * 2131230856.
     */
    public final static int common_google_signin_btn_icon_dark = 2131230839;
    public final static int common_google_signin_btn_icon_dark_focused = 2131230840;
    public final static int common_google_signin_btn_icon_dark_normal = 2131230841;
    public final static int common_google_signin_btn_icon_dark_normal_background = 2131230842;
    public final static int common_google_signin_btn_icon_disabled = 2131230843;
    public final static int common_google_signin_btn_icon_light = 2131230844;
    public final static int common_google_signin_btn_icon_light_focused = 2131230845;
    public final static int common_google_signin_btn_icon_light_normal = 2131230846;
    public final static int common_google_signin_btn_icon_light_normal_background = 2131230847;
    public final static int common_google_signin_btn_text_dark = 2131230848;
    public final static int common_google_signin_btn_text_dark_focused = 2131230849;
    public final static int common_google_signin_btn_text_dark_normal = 2131230850;
    public final static int common_google_signin_btn_text_dark_normal_background = 2131230851;
    public final static int common_google_signin_btn_text_disabled = 2131230852;
    public final static int common_google_signin_btn_text_light = 2131230853;
    public final static int common_google_signin_btn_text_light_focused = 2131230854;
    public final static int common_google_signin_btn_text_light_normal = 2131230855;
    public final static int common_google_signin_btn_text_light_normal_background = 2131230856;
    /**
     * At 2131230857 this lies directly below the d01email to d04video run declared near the top,
     * and dashboard_background and dashboard_counter continue right after that run.
     */
    public final static int connecting_notification_icon = 2131230857;
    public final static int dashboard_background = 2131230862;
    public final static int dashboard_counter = 2131230863;
    public final static int design_bottom_navigation_item_background = 2131230864;
    public final static int design_fab_background = 2131230865;
    public final static int design_ic_visibility = 2131230866;
    public final static int design_ic_visibility_off = 2131230867;
    public final static int design_password_eye = 2131230868;
    public final static int design_snackbar_background = 2131230869;
    /**
     * The five filter background fields take 2131230870 to 2131230874 in declaration order. Two
     * values are then skipped before googleg_ starts at 2131230877.
     */
    public final static int filter_background = 2131230870;
    public final static int filter_convention_background = 2131230871;
    public final static int filter_eat_background = 2131230872;
    public final static int filter_fly_background = 2131230873;
    public final static int filter_sleep_background = 2131230874;
    public final static int googleg_disabled_color_18 = 2131230877;
    public final static int googleg_standard_color_18 = 2131230878;
    public final static int hotspot_background = 2131230884;
    public final static int ic_clear = 2131230898;
    public final static int ic_clear_white_24dp = 2131230899;
    /**
     * This is declared before ic_direction although its value is one higher, 2131230902 against
     * 2131230901.
     */
    public final static int ic_done_white_24dp = 2131230902;
    public final static int ic_direction = 2131230901;
    public final static int ic_eat = 2131230904;
    public final static int ic_fly = 2131230930;
    /**
     * Although it is declared after ic_fly, ic_filter lies below it at 2131230906. The filter
     * fields from here through ic_filter_wifi_default fill 2131230906 to 2131230929, together with
     * ic_filter_selected_tinted (2131230921) and ic_filter_tinted (2131230927), both declared near
     * the top.
     */
    public final static int ic_filter = 2131230906;
    public final static int ic_filter_convention = 2131230907;
    public final static int ic_filter_convention_selected = 2131230908;
    public final static int ic_filter_convention_selected_tinted = 2131230909;
    /**
     * The eat, fly and sleep filter groups each hold the base name followed by active, default,
     * selected and selected_tinted, in five consecutive values. For example, ic_filter_eat is
     * 2131230910 and ic_filter_eat_selected_tinted is 2131230914. The convention group has only
     * three fields.
     */
    public final static int ic_filter_eat = 2131230910;
    public final static int ic_filter_eat_active = 2131230911;
    public final static int ic_filter_eat_default = 2131230912;
    public final static int ic_filter_eat_selected = 2131230913;
    public final static int ic_filter_eat_selected_tinted = 2131230914;
    public final static int ic_filter_fly = 2131230915;
    public final static int ic_filter_fly_active = 2131230916;
    public final static int ic_filter_fly_default = 2131230917;
    public final static int ic_filter_fly_selected = 2131230918;
    public final static int ic_filter_fly_selected_tinted = 2131230919;
    public final static int ic_filter_selected = 2131230920;
    public final static int ic_filter_sleep = 2131230922;
    public final static int ic_filter_sleep_active = 2131230923;
    public final static int ic_filter_sleep_default = 2131230924;
    public final static int ic_filter_sleep_selected = 2131230925;
    public final static int ic_filter_sleep_selected_tinted = 2131230926;
    /**
     * Unlike the eat, fly and sleep groups, the wifi filter has only active and default fields, at
     * 2131230928 and 2131230929.
     */
    public final static int ic_filter_wifi_active = 2131230928;
    public final static int ic_filter_wifi_default = 2131230929;
    public final static int ic_highlight = 2131230933;
    public final static int ic_location = 2131230939;
    public final static int ic_map = 2131230944;
    /**
     * The mtrl_chip fields are consecutive, from 2131230949 to 2131230951.
     */
    public final static int ic_mtrl_chip_checked_black = 2131230949;
    public final static int ic_mtrl_chip_checked_circle = 2131230950;
    public final static int ic_mtrl_chip_close_circle = 2131230951;
    public final static int ic_other = 2131230953;
    public final static int ic_pin = 2131230956;
    public final static int ic_refresh_white_24dp = 2131230959;
    public final static int ic_report = 2131230960;
    public final static int ic_sleep = 2131230964;
    public final static int ic_wi_fi = 2131230970;
    /**
     * This follows the ic_wifi level block, which ends at 2131230977, after a gap of five values.
     */
    public final static int mtrl_snackbar_background = 2131230983;
    public final static int mtrl_tabs_default_indicator = 2131230984;
    public final static int navigation_empty_icon = 2131230985;
    public final static int needle = 2131230986;
    /**
     * The fields from notification_action_background through notify_panel_notification_icon_bg
     * take thirteen consecutive values, from 2131230987 to 2131230999.
     */
    public final static int notification_action_background = 2131230987;
    public final static int notification_bg = 2131230988;
    public final static int notification_bg_low = 2131230989;
    public final static int notification_bg_low_normal = 2131230990;
    public final static int notification_bg_low_pressed = 2131230991;
    public final static int notification_bg_normal = 2131230992;
    public final static int notification_bg_normal_pressed = 2131230993;
    public final static int notification_icon = 2131230994;
    public final static int notification_icon_background = 2131230995;
    public final static int notification_template_icon_bg = 2131230996;
    public final static int notification_template_icon_low_bg = 2131230997;
    public final static int notification_tile_bg = 2131230998;
    public final static int notify_panel_notification_icon_bg = 2131230999;
    /**
     * The places_ and powered_by fields run from 2131231003 to 2131231006, after a gap of three
     * values following the notification block.
     */
    public final static int places_autocomplete_toolbar_shadow = 2131231003;
    public final static int places_powered_by_google_dark = 2131231004;
    public final static int places_powered_by_google_light = 2131231005;
    public final static int powered_by_google_on_white = 2131231006;
    /**
     * The quantum_ fields take four consecutive values, from 2131231007 to 2131231010.
     */
    public final static int quantum_ic_arrow_back_grey600_24 = 2131231007;
    public final static int quantum_ic_clear_grey600_24 = 2131231008;
    public final static int quantum_ic_cloud_off_vd_theme_24 = 2131231009;
    public final static int quantum_ic_search_grey600_24 = 2131231010;
    /**
     * speed_divider (2131231012) and speedtest_button_rectangle (2131231013) directly precede the
     * tinted speed-test values, 2131231014 to 2131231020, declared under the speed test images
     * comment.
     */
    public final static int speed_divider = 2131231012;
    public final static int speedtest_button_rectangle = 2131231013;

    /**
     * The tooltip fields take 2131231021 and 2131231022, directly after the tinted speed-test
     * needle.
     */
    public final static int tooltip_frame_dark = 2131231021;
    public final static int tooltip_frame_light = 2131231022;

    /**
     * white_rect holds the highest value in the class, 2131231024, and no field here is assigned
     * 2131231023.
     */
    public final static int white_rect = 2131231024;
    
}
