/*
 * Reports whether the stored ACA credentials are incomplete: a missing username or domain, or a
 * missing auth token or secret, counts as empty.
 */
package com.sollevel.aca;

import android.content.Context;

import com.sollevel.data.UserPreferences;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

public class AcaUtil {

    /**
     * A missing username or domain returns true without logging. Only a missing token or secret is
     * logged, and true is returned.
     */
    public static boolean areACACredEmpty(Context context) {
        UserPreferences userPreferences = UserPreferences.getInstance(context);
        String userName = userPreferences.getUserName();
        String domain = userPreferences.getDomain();
        if (StringUtils.isNullOrEmpty(userName) || StringUtils.isNullOrEmpty(domain)) {
            return true;
        }
		String acaUserAuthToken = userPreferences.getAcaUserAuthToken();
		String acaSecret = userPreferences.getAcaSecret();
			if (StringUtils.isNullOrEmpty(acaUserAuthToken) || StringUtils.isNullOrEmpty(acaSecret)) {
			Logger.i("OM.AcaUtil", new Object[] { "areACACredEmpty: dynamic password param/s missing" });
			return true;
		}
        return false;
    }

}
