/*
 * Names integer ids as public static final ints, declared in ascending value order from 2131296267
 * to 2131296639. Seven of them are blank finals that the static block fills in, and their values
 * slot into the same sequence, so the whole table stays sorted once the class is initialized.
 * Those seven are read at run time rather than copied into other classes as constants.
 */
package app.resources2;

public final class IdRes {
    /**
     * Neighbouring values can skip, as action_bar_title 2131296274 then action_context_bar
     * 2131296277. Ids are therefore not dense, and one cannot be derived from its position or its
     * neighbour.
     */
    public static final int action0 = 2131296267;
    public static final int action_bar = 2131296268;
    public static final int action_bar_activity_content = 2131296269;
    public static final int action_bar_container = 2131296270;
    public static final int action_bar_root = 2131296271;
    public static final int action_bar_spinner = 2131296272;
    public static final int action_bar_subtitle = 2131296273;
    public static final int action_bar_title = 2131296274;
    public static final int action_context_bar = 2131296277;
    public static final int action_divider = 2131296278;
    public static final int action_menu_divider = 2131296280;
    public static final int action_menu_presenter = 2131296281;
    public static final int action_mode_bar = 2131296282;
    public static final int action_mode_bar_stub = 2131296283;
    public static final int action_mode_close_button = 2131296284;
    public static final int activity_chooser_view_content = 2131296297;
    public static final int alertTitle = 2131296301;
    public static final int always = 2131296303;
    public static final int beginning = 2131296311;
    public static final int bottom = 2131296313;
    /**
     * Blank final, set to 2131296323 in the static block. With buttonDone at 2131296324,
     * buttonPanel at 2131296325 and buttonRefresh at 2131296326, it forms a run of consecutive
     * values split between inline and deferred assignment.
     */
    public static final int buttonClose;
    public static final int buttonDone;
    public static final int buttonPanel = 2131296325;
    public static final int buttonRefresh;
    public static final int cancel_action = 2131296340;
    public static final int center = 2131296342;
    public static final int center_horizontal = 2131296343;
    public static final int center_vertical = 2131296344;
    public static final int checkbox = 2131296347;
    public static final int chronometer = 2131296348;
    public static final int clip_horizontal = 2131296349;
    public static final int clip_vertical = 2131296350;
    public static final int collapseActionView = 2131296351;
    public static final int contentPanel = 2131296369;
    public static final int custom = 2131296375;
    public static final int customPanel = 2131296376;
    public static final int decor_content_parent = 2131296378;
    public static final int default_activity_button = 2131296379;
    public static final int disableHome = 2131296386;
    public static final int edit_query = 2131296388;
    public static final int end = 2131296392;
    public static final int end_padder = 2131296393;
    public static final int enterAlways = 2131296394;
    public static final int enterAlwaysCollapsed = 2131296395;
    /**
     * Deferred to the static block with 2131296396, which sits between enterAlwaysCollapsed
     * 2131296395 and exitUntilCollapsed 2131296398.
     */
    public static final int errorTextView;
    public static final int exitUntilCollapsed = 2131296398;
    public static final int expand_activities_button = 2131296399;
    public static final int expanded_menu = 2131296400;
    public static final int fill = 2131296401;
    public static final int fill_horizontal = 2131296402;
    public static final int fill_vertical = 2131296403;
    public static final int fixed = 2131296406;
    /**
     * home 2131296417 and homeAsUp 2131296418 are adjacent, while fixed just above sits at
     * 2131296406, a gap of eleven.
     */
    public static final int home = 2131296417;
    public static final int homeAsUp = 2131296418;
    public static final int icon = 2131296425;
    public static final int ifRoom = 2131296428;
    public static final int image = 2131296429;
    /**
     * Receives 2131296431 in the static block, between image 2131296429 and info 2131296436.
     */
    public static final int imageView1;
    public static final int info = 2131296436;
    /**
     * Receives 2131296437 in the static block, one above info.
     */
    public static final int inputTextView1;
    public static final int left = 2131296443;
    public static final int line1 = 2131296445;
    public static final int line3 = 2131296446;
    public static final int listMode = 2131296447;
    public static final int list_item = 2131296448;
    public static final int media_actions = 2131296453;
    public static final int middle = 2131296456;
    public static final int mini = 2131296457;
    public static final int multiply = 2131296460;
    public static final int never = 2131296466;
    public static final int none = 2131296467;
    public static final int normal = 2131296468;
    public static final int parallax = 2131296474;
    public static final int parentPanel = 2131296475;
    public static final int pin = 2131296478;
    public static final int progress_circular = 2131296500;
    public static final int progress_horizontal = 2131296501;
    public static final int radio = 2131296504;
    public static final int right = 2131296506;
    public static final int screen = 2131296515;
    public static final int scroll = 2131296516;
    public static final int scrollView = 2131296519;
    public static final int scrollable = 2131296520;
    public static final int search_badge = 2131296521;
    public static final int search_bar = 2131296522;
    public static final int search_button = 2131296523;
    public static final int search_close_btn = 2131296524;
    public static final int search_edit_frame = 2131296525;
    public static final int search_go_btn = 2131296526;
    public static final int search_mag_icon = 2131296527;
    public static final int search_plate = 2131296528;
    public static final int search_src_text = 2131296529;
    public static final int search_voice_btn = 2131296531;
    public static final int select_dialog_listview = 2131296532;
    public static final int shortcut = 2131296536;
    public static final int showCustom = 2131296537;
    public static final int showHome = 2131296538;
    public static final int showTitle = 2131296539;
    public static final int snackbar_action = 2131296543;
    public static final int snackbar_text = 2131296544;
    public static final int split_action_bar = 2131296550;
    public static final int src_atop = 2131296551;
    public static final int src_in = 2131296552;
    public static final int src_over = 2131296553;
    public static final int start = 2131296555;
    public static final int status_bar_latest_event_content = 2131296556;
    public static final int submit_area = 2131296559;
    public static final int tabMode = 2131296561;
    public static final int text = 2131296567;
    public static final int text2 = 2131296568;
    public static final int textSpacerNoButtons = 2131296569;
    /**
     * Receives 2131296572 in the static block, just below text_header 2131296573.
     */
    public static final int text_description;
    public static final int text_header = 2131296573;
    public static final int time = 2131296586;
    public static final int title = 2131296587;
    public static final int title_template = 2131296589;
    public static final int top = 2131296591;
    public static final int topPanel = 2131296592;
    /**
     * Gaps widen near the end, as topPanel 2131296592 to up 2131296617.
     */
    public static final int up = 2131296617;
    public static final int useLogo = 2131296624;
    public static final int view_offset_helper = 2131296627;
    public static final int withText = 2131296636;
    /**
     * Largest value in the table, 2131296639, closing the ascending sequence that begins with
     * action0.
     */
    public static final int wrap_content = 2131296639;

    static {
        // Runs once at class initialization and is the only assignment these seven blank finals
        // get. Because they are not constant expressions, any code elsewhere that reads them
        // forces this block to run first, and cannot use them as switch case labels.
        buttonClose = 2131296323;
        buttonDone = 2131296324;
        buttonRefresh = 2131296326;
        errorTextView = 2131296396;
        imageView1 = 2131296431;
        inputTextView1 = 2131296437;
        text_description = 2131296572;
    }
}
