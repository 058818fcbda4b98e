/*
 * Login input holding the ssid, candidate configs and optional client API info.
 */
package com.sollevel.auth.prp;

import com.sollevel.auth.AuthResult;
import com.sollevel.data.IpassNwRecord;
import com.sollevel.data.inflightv2.AuthService.ApiInfo;

import java.util.LinkedList;
import java.util.List;

public class PRPLoginInfo extends AuthResult {
    public final List<IpassNwRecord.PrpAuthConfig> networks = new LinkedList<>();
    public ApiInfo connectionInfo;
    public final String ssid;

    public PRPLoginInfo(String ssid, List<IpassNwRecord.PrpAuthConfig> networks) {
        this.ssid = ssid;
        // Copies into its own list, so later changes to the caller's list are not seen here.
        this.networks.addAll(networks);
    }
}
