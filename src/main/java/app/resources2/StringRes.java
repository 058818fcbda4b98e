/*
 * Names string ids as public static final ints in ascending value order, from 2131755014 to
 * 2131755284. captcha and captcha_description are blank finals set by the static block.
 */
package app.resources2;

public final class StringRes {
    public static final int abc_action_bar_home_description = 2131755014;
    public static final int abc_action_bar_up_description = 2131755015;
    public static final int abc_action_menu_overflow_description = 2131755016;
    public static final int abc_action_mode_done = 2131755017;
    public static final int abc_activity_chooser_view_see_all = 2131755018;
    public static final int abc_activitychooserview_choose_application = 2131755019;
    public static final int abc_search_hint = 2131755044;
    public static final int abc_searchview_description_clear = 2131755045;
    public static final int abc_searchview_description_query = 2131755046;
    public static final int abc_searchview_description_search = 2131755047;
    public static final int abc_searchview_description_submit = 2131755048;
    public static final int abc_searchview_description_voice = 2131755049;
    public static final int abc_shareactionprovider_share_with = 2131755050;
    public static final int abc_shareactionprovider_share_with_application = 2131755051;
    public static final int abc_toolbar_collapse_description = 2131755052;
    public static final int answer = 2131755062;
    public static final int appbar_scrolling_view_behavior = 2131755065;
    /**
     * Not a constant expression: its value, 2131755076, arrives in the static block, so other
     * classes read it at run time and cannot switch on it.
     */
    public static final int captcha;
    public static final int captcha_description;
    public static final int captcha_error = 2131755078;
    public static final int captcha_title = 2131755079;
    public static final int status_bar_notification_info_overflow = 2131755284;

    static {
        // Runs once at class initialization. With 2131755076 and 2131755077 set here, the four
        // captcha ids take four consecutive values up to captcha_title 2131755079.
        captcha = 2131755076;
        captcha_description = 2131755077;
    }
}
