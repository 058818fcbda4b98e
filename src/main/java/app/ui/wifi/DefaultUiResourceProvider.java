/*
 * Supplies the fixed Android resource ids behind every UiResourceProvider getter, drawing on the
 * app's R class and the DrawableIds, ViewIds and StringRes tables. Each method returns a constant,
 * so the class holds no state and the @Singleton instance can be shared. Callers such as
 * WifiIconPresenter choose among these ids and load or inflate the resources themselves, so
 * swapping a resource means changing only the id returned here.
 */
package app.ui.wifi;

import com.mazuma.wifi.R;
import app.resources.DrawableIds;
import app.resources.StringRes;
import app.resources.ViewIds;

import javax.inject.Singleton;

@Singleton
public class DefaultUiResourceProvider implements UiResourceProvider {
    /**
     * Home-screen signal icons from none to full; WifiIconPresenter uses this set when the item is
     * not selected.
     */
    @Override
    public int getSignalStrengthIcon_No() {
        return DrawableIds.home_screen_icon_signalstrength_no;
    }

    @Override
    public int getSignalStrengthIcon_1() {
        return DrawableIds.home_screen_icon_signalstrength_1;
    }

    @Override
    public int getSignalStrengthIcon_2() {
        return DrawableIds.home_screen_icon_signalstrength_2;
    }

    @Override
    public int getSignalStrengthIcon_3() {
        return DrawableIds.home_screen_icon_signalstrength_3;
    }

    @Override
    public int getSignalStrengthIcon_Full() {
        return DrawableIds.home_screen_icon_signalstrength_full;
    }

    /**
     * WifiIconPresenter maps confidence level 5 to icon 1 and level 1 to icon 5, so the icon
     * numbering runs opposite to the level.
     */
    @Override
    public int getConfidenceIcon_1() {
        return DrawableIds.ic_1;
    }

    @Override
    public int getConfidenceIcon_2() {
        return DrawableIds.ic_2;
    }

    @Override
    public int getConfidenceIcon_3() {
        return DrawableIds.ic_3;
    }

    @Override
    public int getConfidenceIcon_4() {
        return DrawableIds.ic_4;
    }

    @Override
    public int getConfidenceIcon_5() {
        return DrawableIds.ic_5;
    }

    /**
     * White variants of the confidence icons, picked by WifiIconPresenter when the item is
     * selected.
     */
    @Override
    public int getConfidenceIcon_1_connected() {
        return DrawableIds.ic_1_white;
    }

    @Override
    public int getConfidenceIcon_2_connected() {
        return DrawableIds.ic_2_white;
    }

    @Override
    public int getConfidenceIcon_3_connected() {
        return DrawableIds.ic_3_white;
    }

    @Override
    public int getConfidenceIcon_4_connected() {
        return DrawableIds.ic_4_white;
    }

    @Override
    public int getConfidenceIcon_5_connected() {
        return DrawableIds.ic_5_white;
    }

    /**
     * Comes from the platform's android.R rather than the app's own drawables.
     */
    @Override
    public int getDeleteDialogIcon() {
        return android.R.drawable.ic_dialog_info;
    }

    /**
     * These are color resource ids, not packed ARGB values, so they must be resolved through a
     * Context before being applied.
     */
    @Override
    public int getWifiBackgroundColor() {
        return R.color.hs_background;
    }

    @Override
    public int getWifiSelectedColor() {
        return R.color.hs_wifi_selected;
    }

	/**
	 * Filled signal icons, shown by WifiIconPresenter instead of the home-screen set when the item
	 * is selected.
	 */
	@Override
    public int getWifiSignalIcon_None_Filled() {
        return DrawableIds.ic_wifi_none;
    }

	@Override
    public int getWifiSignalIcon_Low_Filled() {
        return DrawableIds.ic_wifi_low;
    }

	@Override
    public int getWifiSignalIcon_Medium_Filled() {
        return DrawableIds.ic_wifi_medium;
    }

	@Override
    public int getWifiSignalIcon_High_Filled() {
        return DrawableIds.ic_wifi_high;
    }

	@Override
    public int getWifiSignalIcon_Full_Filled() {
        return DrawableIds.ic_wifi_full;
    }

    /**
     * Layouts come from R.layout while the view ids below come from ViewIds, so editing a layout
     * may require updating the matching ViewIds getter too.
     */
    @Override
    public int getDialogWifiKeyEditLayout() {
        return R.layout.wifikey_edit_layout;
    }

    @Override
    public int getDialogWifiKeyDeleteLayout() {
        return R.layout.wifikey_delete_layout;
    }

    @Override
    public int getDialogKeyInputLayout() {
        return R.layout.wifikey_layout;
    }

    @Override
    public int getDialogWifiPasswordEditText() {
        return ViewIds.wkel_et_password;
    }

    @Override
    public int getDialogEditPasswordLabel() {
        return ViewIds.dialog_edit_password_label;
    }

    @Override
    public int getDialogKeyInputEditText() {
        return ViewIds.WiFiKeyID;
    }

    @Override
    public int getDialogConfigWifiLayout() {
        return R.layout.config_wifikey_layout;
    }

    @Override
    public int getDialogConfigWifiEditBtn() {
        return ViewIds.configWifiKey_tv_edit;
    }

    @Override
    public int getDialogConfigWifiDeleteBtn() {
        return ViewIds.configWifiKey_tv_delete;
    }

    /**
     * Resources for the confidence explanation dialog: its layout plus the ids of its icon and
     * text views.
     */
    @Override
    public int getConfidenceExplanationLayout() {
        return R.layout.dialog_smiley_info;
    }

    @Override
    public int getConfidenceExplanationIcon() {
        return ViewIds.icon;
    }

    @Override
    public int getConfidenceExplanationText() {
        return ViewIds.text;
    }

    @Override
    public int getFilterViewLayoutRes() {
        return R.layout.view_filter;
    }

    @Override
    public int getCurrentWifiSignalImageView() {
        return ViewIds.currentWifi_signal;
    }

    @Override
    public int getPasswordDeleteTextView() {
        return ViewIds.wifi_password_delete_textview;
    }

    @Override
    public int getNetworkListItemNameTv() {
        return ViewIds.networkListItem_name;
    }
    @Override
    public int getNetworkListItemIPassImageView() {
        return ViewIds.networkListItem_iPass;
    }
    @Override
    public int getNetworkListItemConfidenceTv() {
        return ViewIds.confidence;
    }
    @Override
    public int getNetworkItemLayout() {
        return R.layout.network_list_item;
    }

	/**
	 * Reports that kilometres are not the default distance unit.
	 */
	@Override
	public boolean isKmDefaultUnit() {
		return false;
	}

    /**
     * Both return string resource ids, not text, so callers must resolve them through Resources
     * before use.
     */
    @Override
    public int getEmailSubject() {
        return StringRes.report_problem_email_subject;
    }

    @Override
    public int getEmailTo() {
        return StringRes.support_email;
    }
}
