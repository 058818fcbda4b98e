/*
 * Holds 291 int constants that give view names their Android resource ids, all with the prefix
 * 0x7f09. In the 0xPPTTEEEE layout each shares package 0x7f and type 0x09, and only the 16-bit
 * entry index differs. Names run in ASCII order, capitals first, and the values rise with them
 * from 0x0000 on ALT to 0x017f on wrap_content. The type byte 0x09 differs from the 0x0f of the
 * string ids and the 0x0d of the menu id, so no value here can equal one in those classes. The
 * class holds no state and runs no code; callers only read the constants.
 */
package app.resources;

/** Resource ids of the app's views. */
public final class ViewIds {
    /**
     * Entry index 0. Being a static final int initialised by a literal, this is a compile-time
     * constant, so Java copies 0x7f090000 into every class that reads ViewIds.ALT when that class
     * is compiled. Changing the value here has no effect on those classes until they are
     * recompiled.
     */
    public static final int ALT = 0x7f090000;
    public static final int CTRL = 0x7f090001;
    public static final int FUNCTION = 0x7f090002;
    public static final int META = 0x7f090003;
    public static final int SHIFT = 0x7f090004;
    public static final int SYM = 0x7f090005;
    public static final int WiFiKeyID = 0x7f090006;
    /**
     * Index 0x0b is 11, and WiFiKeyID above holds 6, so indices 7 to 10 are skipped. The values
     * are not a dense run, and a loop stepping from 0x7f090000 by one would reach ids that have no
     * name in this class.
     */
    public static final int action0 = 0x7f09000b;
    /**
     * action0 sorts before action_bar because the digit '0' (0x30) precedes '_' (0x5f) in ASCII.
     * The same byte order puts every capitalised name, such as WiFiKeyID with 'W' at 0x57, above
     * the lowercase ones.
     */
    public static final int action_bar = 0x7f09000c;
    public static final int action_bar_activity_content = 0x7f09000d;
    public static final int action_bar_container = 0x7f09000e;
    public static final int action_bar_root = 0x7f09000f;
    public static final int action_bar_spinner = 0x7f090010;
    public static final int action_bar_subtitle = 0x7f090011;
    public static final int action_bar_title = 0x7f090012;
    public static final int action_container = 0x7f090014;
    public static final int action_context_bar = 0x7f090015;
    public static final int action_divider = 0x7f090016;
    public static final int action_image = 0x7f090017;
    public static final int action_menu_divider = 0x7f090018;
    public static final int action_menu_presenter = 0x7f090019;
    public static final int action_mode_bar = 0x7f09001a;
    public static final int action_mode_bar_stub = 0x7f09001b;
    public static final int action_mode_close_button = 0x7f09001c;
    public static final int action_text = 0x7f09001d;
    public static final int actions = 0x7f09001e;
    /**
     * After actions at 0x1e the index jumps to 0x29, leaving the ten slots 0x1f to 0x28 without a
     * constant.
     */
    public static final int activity_chooser_view_content = 0x7f090029;
    public static final int add = 0x7f09002a;
    public static final int adjust_height = 0x7f09002b;
    public static final int adjust_width = 0x7f09002c;
    public static final int alertTitle = 0x7f09002d;
    public static final int always = 0x7f09002f;
    public static final int amu_text = 0x7f090030;
    public static final int async = 0x7f090032;
    public static final int auto = 0x7f090033;
    public static final int beginning = 0x7f090037;
    public static final int blocking = 0x7f090038;
    public static final int bottom = 0x7f090039;
    public static final int btnStartTest = 0x7f09003d;
    /**
     * btn_connect (0x3f) and button_connect (0x48) are separate ids with different values, so code
     * must use the exact name the view was declared with; the other name gives a different int.
     */
    public static final int btn_connect = 0x7f09003f;
    public static final int btn_report = 0x7f090042;
    public static final int buttonClose = 0x7f090043;
    public static final int buttonDone = 0x7f090044;
    public static final int buttonPanel = 0x7f090045;
    public static final int buttonRefresh = 0x7f090046;
    /**
     * The twelve button_ ids take the consecutive indices 0x47 to 0x52 with no skip. The plain
     * name buttons follows at 0x53 because 's' (0x73) sorts after '_' (0x5f).
     */
    public static final int button_airport = 0x7f090047;
    public static final int button_connect = 0x7f090048;
    public static final int button_convention = 0x7f090049;
    public static final int button_filter = 0x7f09004a;
    public static final int button_hotel = 0x7f09004b;
    public static final int button_location = 0x7f09004c;
    public static final int button_no_hotspot = 0x7f09004d;
    public static final int button_not_working = 0x7f09004e;
    public static final int button_restaurant = 0x7f09004f;
    public static final int button_route = 0x7f090050;
    public static final int button_wrong_address = 0x7f090051;
    public static final int button_wrong_network_name = 0x7f090052;
    public static final int buttons = 0x7f090053;
    public static final int cancel_action = 0x7f090054;
    public static final int center = 0x7f090056;
    public static final int center_horizontal = 0x7f090057;
    public static final int center_vertical = 0x7f090058;
    public static final int checkbox = 0x7f09005b;
    public static final int chronometer = 0x7f09005c;
    public static final int clip_horizontal = 0x7f09005d;
    public static final int clip_vertical = 0x7f09005e;
    public static final int collapseActionView = 0x7f09005f;
    /**
     * Every value in this class is distinct and constant, so any of them can serve as a case label
     * in a switch on an int id. Giving two names the same value would make a switch that lists
     * both fail to compile.
     */
    public static final int confidence = 0x7f09006a;
    public static final int configWifiKey_tv_delete = 0x7f09006b;
    public static final int configWifiKey_tv_edit = 0x7f09006c;
    public static final int container = 0x7f09006f;
    public static final int content = 0x7f090070;
    public static final int contentPanel = 0x7f090071;
    public static final int coordinator = 0x7f090072;
    /**
     * The four currentWifi_ ids fill 0x73 to 0x76 in the order duration, name, rl_parent, signal,
     * which is their ASCII order.
     */
    public static final int currentWifi_duration = 0x7f090073;
    public static final int currentWifi_name = 0x7f090074;
    public static final int currentWifi_rl_parent = 0x7f090075;
    public static final int currentWifi_signal = 0x7f090076;
    public static final int custom = 0x7f090077;
    public static final int customPanel = 0x7f090078;
    public static final int dark = 0x7f090079;
    public static final int decor_content_parent = 0x7f09007a;
    public static final int default_activity_button = 0x7f09007b;
    public static final int design_bottom_sheet = 0x7f09007c;
    public static final int design_menu_item_action_area = 0x7f09007d;
    public static final int design_menu_item_action_area_stub = 0x7f09007e;
    public static final int design_menu_item_text = 0x7f09007f;
    public static final int design_navigation_view = 0x7f090080;
    public static final int dialog_edit_password_label = 0x7f090081;
    public static final int disableHome = 0x7f090082;
    public static final int edit_query = 0x7f090084;
    public static final int edit_text_location = 0x7f090085;
    public static final int email = 0x7f090086;
    public static final int empty = 0x7f090087;
    public static final int end = 0x7f090088;
    public static final int end_padder = 0x7f090089;
    public static final int enterAlways = 0x7f09008a;
    public static final int enterAlwaysCollapsed = 0x7f09008b;
    public static final int errorTextView = 0x7f09008c;
    public static final int exitUntilCollapsed = 0x7f09008e;
    public static final int expand_activities_button = 0x7f09008f;
    public static final int expanded_menu = 0x7f090090;
    public static final int fill = 0x7f090091;
    public static final int fill_horizontal = 0x7f090092;
    public static final int fill_vertical = 0x7f090093;
    public static final int filled = 0x7f090094;
    public static final int filter_view = 0x7f090095;
    public static final int fixed = 0x7f090096;
    public static final int forever = 0x7f090098;
    /**
     * The four fragmentHome_ ids run 0x9b to 0x9e without a skip. They come right after forever at
     * 0x98, which leaves 0x99 and 0x9a unnamed.
     */
    public static final int fragmentHome_ll_progressbar = 0x7f09009b;
    public static final int fragmentHome_lv_networks = 0x7f09009c;
    public static final int fragmentHome_rl_parent = 0x7f09009d;
    public static final int fragmentHome_tv_progressbar = 0x7f09009e;
    public static final int ghost_view = 0x7f09009f;
    public static final int group_divider = 0x7f0900a0;
    public static final int home = 0x7f0900a1;
    public static final int homeAsUp = 0x7f0900a2;
    public static final int hotspot_map = 0x7f0900a5;
    public static final int hotspots_list = 0x7f0900a6;
    public static final int hybrid = 0x7f0900a7;
    public static final int icon = 0x7f0900a9;
    public static final int icon_group = 0x7f0900aa;
    public static final int icon_only = 0x7f0900ab;
    public static final int ifRoom = 0x7f0900ac;
    public static final int image = 0x7f0900ad;
    /**
     * imageView1 (0xaf) sits between image (0xad) and image_highlight (0xb1) because 'V' (0x56)
     * sorts before '_' (0x5f). A name placed by case-insensitive alphabetical order would break
     * the pairing of name order and value order that holds through the class.
     */
    public static final int imageView1 = 0x7f0900af;
    public static final int image_highlight = 0x7f0900b1;
    public static final int img_hotspot = 0x7f0900b2;
    public static final int info = 0x7f0900b4;
    public static final int inputTextView1 = 0x7f0900b5;
    public static final int italic = 0x7f0900b6;
    public static final int item_touch_helper_previous_elevation = 0x7f0900b7;
    public static final int labeled = 0x7f0900b8;
    public static final int largeLabel = 0x7f0900b9;
    public static final int left = 0x7f0900bb;
    public static final int light = 0x7f0900bc;
    public static final int line1 = 0x7f0900bd;
    public static final int line3 = 0x7f0900be;
    public static final int listMode = 0x7f0900bf;
    public static final int list_item = 0x7f0900c0;
    /**
     * map (0xc3) and the earlier hotspot_map (0xa5) are different ints, so a switch on a view id
     * needs a separate case for each.
     */
    public static final int map = 0x7f0900c3;
    public static final int masked = 0x7f0900c4;
    public static final int media_actions = 0x7f0900c5;
    public static final int message = 0x7f0900c7;
    public static final int middle = 0x7f0900c8;
    public static final int mini = 0x7f0900c9;
    public static final int mtrl_child_content_container = 0x7f0900ca;
    public static final int mtrl_internal_children_alpha_tag = 0x7f0900cb;
    public static final int multiply = 0x7f0900cc;
    public static final int navigation_header_container = 0x7f0900cd;
    public static final int needle = 0x7f0900cf;
    /**
     * networkListItem_iPass (0xd0) precedes networkListItem_name (0xd1) because 'i' sorts before
     * 'n'.
     */
    public static final int networkListItem_iPass = 0x7f0900d0;
    public static final int networkListItem_name = 0x7f0900d1;
    public static final int never = 0x7f0900d2;
    public static final int none = 0x7f0900d3;
    public static final int normal = 0x7f0900d4;
    public static final int notification_background = 0x7f0900d5;
    public static final int notification_main_column = 0x7f0900d6;
    public static final int notification_main_column_container = 0x7f0900d7;
    public static final int outline = 0x7f0900d8;
    public static final int parallax = 0x7f0900da;
    public static final int parentPanel = 0x7f0900db;
    public static final int parent_matrix = 0x7f0900dc;
    public static final int pin = 0x7f0900de;
    /**
     * The places_autocomplete_ names occupy the unbroken run 0xdf to 0xf0, eighteen consecutive
     * indices, so adjacent names in this group differ by exactly one.
     */
    public static final int places_autocomplete_action_bar = 0x7f0900df;
    public static final int places_autocomplete_back_button = 0x7f0900e0;
    public static final int places_autocomplete_clear_button = 0x7f0900e1;
    public static final int places_autocomplete_edit_text = 0x7f0900e2;
    public static final int places_autocomplete_error = 0x7f0900e3;
    public static final int places_autocomplete_error_message = 0x7f0900e4;
    public static final int places_autocomplete_error_progress = 0x7f0900e5;
    public static final int places_autocomplete_list = 0x7f0900e6;
    public static final int places_autocomplete_overlay_content = 0x7f0900e7;
    public static final int places_autocomplete_overlay_root = 0x7f0900e8;
    public static final int places_autocomplete_powered_by_google = 0x7f0900e9;
    public static final int places_autocomplete_prediction_primary_text = 0x7f0900ea;
    public static final int places_autocomplete_prediction_secondary_text = 0x7f0900eb;
    public static final int places_autocomplete_progress = 0x7f0900ec;
    public static final int places_autocomplete_search_button = 0x7f0900ed;
    public static final int places_autocomplete_search_input = 0x7f0900ee;
    public static final int places_autocomplete_separator = 0x7f0900ef;
    public static final int places_autocomplete_try_again = 0x7f0900f0;
    public static final int poweredByGoogleIv = 0x7f0900f1;
    public static final int progress_bar = 0x7f0900f2;
    public static final int progress_circular = 0x7f0900f4;
    public static final int progress_horizontal = 0x7f0900f5;
    public static final int quality = 0x7f0900f6;
    public static final int qualityText = 0x7f0900f7;
    public static final int radio = 0x7f0900f8;
    public static final int right = 0x7f0900fa;
    public static final int right_icon = 0x7f0900fb;
    public static final int right_side = 0x7f0900fc;
    public static final int satellite = 0x7f0900fe;
    public static final int save_image_matrix = 0x7f0900ff;
    /**
     * Index 0x100 is 256, the first index above 0xff. The entry field is 16 bits wide, so the
     * index grows into the third hex digit while the type byte stays 0x09, giving 0x7f090100
     * rather than a change to the type.
     */
    public static final int save_non_transition_alpha = 0x7f090100;
    public static final int save_scale_type = 0x7f090101;
    public static final int screen = 0x7f090103;
    public static final int scroll = 0x7f090104;
    public static final int scrollIndicatorDown = 0x7f090105;
    public static final int scrollIndicatorUp = 0x7f090106;
    public static final int scrollView = 0x7f090107;
    public static final int scrollable = 0x7f090108;
    public static final int search_badge = 0x7f090109;
    public static final int search_bar = 0x7f09010a;
    public static final int search_button = 0x7f09010b;
    public static final int search_close_btn = 0x7f09010c;
    public static final int search_edit_frame = 0x7f09010d;
    public static final int search_go_btn = 0x7f09010e;
    public static final int search_mag_icon = 0x7f09010f;
    public static final int search_plate = 0x7f090110;
    public static final int search_src_text = 0x7f090111;
    public static final int search_view = 0x7f090112;
    public static final int search_voice_btn = 0x7f090113;
    public static final int select_dialog_listview = 0x7f090114;
    public static final int selected = 0x7f090115;
    public static final int shortcut = 0x7f090118;
    public static final int showCustom = 0x7f090119;
    public static final int showHome = 0x7f09011a;
    public static final int showTitle = 0x7f09011b;
    public static final int slide = 0x7f09011d;
    public static final int smallLabel = 0x7f09011e;
    public static final int snackbar_action = 0x7f09011f;
    public static final int snackbar_text = 0x7f090120;
    /**
     * spacer at 0x124 follows snackbar_text at 0x120, skipping 0x121 to 0x123. With
     * split_action_bar at 0x126, one more slot, 0x125, is skipped just after.
     */
    public static final int spacer = 0x7f090124;
    public static final int split_action_bar = 0x7f090126;
    public static final int src_atop = 0x7f090127;
    public static final int src_in = 0x7f090128;
    public static final int src_over = 0x7f090129;
    public static final int standard = 0x7f09012a;
    public static final int start = 0x7f09012b;
    public static final int status_bar_latest_event_content = 0x7f09012c;
    public static final int stretch = 0x7f09012d;
    public static final int submenuarrow = 0x7f09012e;
    public static final int submit_area = 0x7f09012f;
    public static final int switch_view = 0x7f090130;
    public static final int tabMode = 0x7f090131;
    /**
     * tag_transition_group at 0x133 follows tabMode at 0x131, so 0x132 has no name here.
     */
    public static final int tag_transition_group = 0x7f090133;
    public static final int tag_unhandled_key_event_manager = 0x7f090134;
    public static final int tag_unhandled_key_listeners = 0x7f090135;
    public static final int terrain = 0x7f090136;
    public static final int text = 0x7f090137;
    public static final int text2 = 0x7f090138;
    public static final int textSpacerNoButtons = 0x7f090139;
    public static final int textSpacerNoTitle = 0x7f09013a;
    public static final int text_description = 0x7f09013c;
    public static final int text_header = 0x7f09013d;
    /**
     * text_input_password_toggle (0x13e) comes before the textinput_ ids (0x146 to 0x148) because
     * '_' (0x5f) sorts before 'i' (0x69).
     */
    public static final int text_input_password_toggle = 0x7f09013e;
    public static final int text_view_address = 0x7f09013f;
    public static final int text_view_distance = 0x7f090140;
    public static final int text_view_km = 0x7f090141;
    public static final int text_view_miles = 0x7f090142;
    public static final int text_view_place = 0x7f090143;
    public static final int text_view_ssid = 0x7f090144;
    public static final int text_view_wifi = 0x7f090145;
    public static final int textinput_counter = 0x7f090146;
    public static final int textinput_error = 0x7f090147;
    public static final int textinput_helper_text = 0x7f090148;
    /**
     * time at 0x14a follows textinput_helper_text at 0x148, skipping 0x149.
     */
    public static final int time = 0x7f09014a;
    public static final int title = 0x7f09014b;
    public static final int titleDividerNoCustom = 0x7f09014c;
    public static final int title_template = 0x7f09014d;
    public static final int toolbar = 0x7f09014e;
    public static final int top = 0x7f09014f;
    public static final int topPanel = 0x7f090150;
    public static final int touch_outside = 0x7f090151;
    public static final int transition_current_scene = 0x7f090152;
    public static final int transition_layout_save = 0x7f090153;
    public static final int transition_position = 0x7f090154;
    public static final int transition_scene_layoutid_cache = 0x7f090155;
    public static final int transition_transform = 0x7f090156;
    /**
     * Index 0x161 is 353. The prior constant, transition_transform, is 0x156, so the ten slots
     * 0x157 to 0x160 have no name here. Together with 0x1f to 0x28 and 0x60 to 0x69 these are the
     * largest skips in the class. The six txt ids that follow are consecutive, 0x161 to 0x166.
     */
    public static final int txtDownload = 0x7f090161;
    public static final int txtLabel = 0x7f090162;
    public static final int txtLatency = 0x7f090163;
    public static final int txtPacketLoss = 0x7f090164;
    public static final int txtSpeed = 0x7f090165;
    public static final int txtUpload = 0x7f090166;
    public static final int uniform = 0x7f090167;
    public static final int unlabeled = 0x7f090168;
    public static final int up = 0x7f090169;
    /**
     * useLogo at 0x170 follows up at 0x169, leaving the six slots 0x16a to 0x16f unnamed.
     */
    public static final int useLogo = 0x7f090170;
    public static final int velocimeter = 0x7f090172;
    public static final int view_offset_helper = 0x7f090173;
    public static final int visible = 0x7f090175;
    public static final int webkit = 0x7f090177;
    public static final int webview = 0x7f090178;
    public static final int wide = 0x7f090179;
    public static final int wifi_password_delete_textview = 0x7f09017a;
    public static final int window = 0x7f09017b;
    public static final int withText = 0x7f09017c;
    public static final int wkel_et_password = 0x7f09017d;
    /**
     * The last constant, at index 0x17f, which is 383. Indices 0 to 383 give 384 slots, of which
     * 291 are named here and 93 are not. The skipped 0x17e sits just before it, after
     * wkel_et_password at 0x17d.
     */
    public static final int wrap_content = 0x7f09017f;
}
