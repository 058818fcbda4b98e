/*
 * Contract for every user-facing text looked up through Localization.getInstance(); each method
 * returns one ready-to-show string, so adding a key means implementing it in every implementation,
 * EnglishStrings included.
 */
package app.localization;

public interface LocalizedStrings {

    public String wifi_password_config_edit_btn_text();
    public String wifi_password_delete_btn_text();

    //confidence messages
    public String confidence_yes();
    /**
     * Ordered here as yes, likely, maybe, many, which is not the order of strength; EnglishStrings
     * ranks yes, many, likely, maybe from best to worst.
     */
    public String confidence_likely();
    public String confidence_maybe();
    public String confidence_many();
    public String confidence_yes_explanation();
    public String confidence_likely_explanation();
    public String confidence_maybe_explanation();
    public String confidence_many_explanation();

    public String wifi_password_delete_text();
    public String dialog_edit_password_label();

    public String log_out();
    public String key_lbl();

    public String associated();
    public String associating();
    public String login_success();
    public String logged_in();
    public String logging_in();
    public String secure_network();

    public String location();
    public String storage();

    public String connected();
    public String acquired_Ip();
    public String connecting();
    public String acquiring_ip();
    public String disconnecting();
    public String disconnected();
    public String wifi_disabled();
    public String checking_internet();
    public String no_internet();
    public String offline();
    public String connection_failed();

    public String cancel();
    public String ok();

    /**
     * Texts for a missing or rejected Wi-Fi key and for the permission hint.
     */
    public String wifi_key_required();
    public String wifi_key_invalid();
    public String askEnablePermissionsMessage();
}
