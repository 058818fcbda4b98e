package com.sollevel.util;

import com.sollevel.data.Config;

/**
 * Class to help build the username portion of nane at auth submission.
 *
 */
public class NaiStringBuilder {
    private static String logTag = "";

    private String providerPrefix = "";
    private String uniqueSid = "";
    private String customerPrefix = "";
    private String userName = "";
    private String eccUserName = "";
    private String domain = "";
    private String providerSuffix = "";
    private String authFormat = "";
    private boolean networkUsidEnabled = false;
    private boolean iseelEnabled = true;
    private boolean dynPasswordAuthEnabled = false;

    /**
     * Lets a template such as "%u@%d" collapse to "bob" when no domain applies, instead of leaving
     * "bob@".
     */
    private void removeTrailingAt(StringBuffer sb) {
        try {
            if (sb.toString().trim().endsWith("@")) {
                sb.deleteCharAt(sb.length() - 1);
            }
        } catch (StringIndexOutOfBoundsException e) {
            Logger.e(logTag, "Exception: " + e.getMessage());
        }
    }

    /**
     * Form the NAI string using credentials in Config object to be used at time of authentication
     * @param config Config - contains the values to be used to construct NAI string
     * @return String - NAI string
     */
    public String naiString(Config config) {
        final StringBuffer sb = new StringBuffer();
        // The template is copied into a local variable once, so the loop reads a single fixed
        // value.
        final String authFormat = "" + this.authFormat + "";
        final boolean noDomain = !CredentialUtil.isDomainConfigured(config);
        Logger.d(logTag, "authFormat: " + authFormat);

        boolean found_escape_char = false;
        int i = 0;
        while (i < authFormat.length()) {
            char c = authFormat.charAt(i);
            if (c == '%') {
                // "%%" emits one literal percent sign.
                if (found_escape_char) {
                    sb.append(c);
                }
            } else {
                if (found_escape_char) {
                    if (c == 'p') {
                        sb.append(providerPrefix);
                        // After the provider prefix, the ECC user name wins over the unique SID;
                        // whichever is chosen is followed by '/'. The ECC name is skipped when
                        // dynamic-password auth is on or the iSEEL flag is off.
                        if (!dynPasswordAuthEnabled && iseelEnabled && !StringUtils.isNullOrEmpty(eccUserName)) {
                            sb.append(eccUserName);
                            sb.append('/');
                        } else if (networkUsidEnabled && !StringUtils.isNullOrEmpty(uniqueSid)) {
                            sb.append(uniqueSid);
                            sb.append('/');
                        }
                    } else if (c == 'a') {
                        sb.append(customerPrefix);
                    } else if (c == 'u') {
                        sb.append(userName);
                    } else if (c == 'd') {
                        // Covers both a domain that CredentialUtil reports as unconfigured and a
                        // configured but empty domain.
                        if ((noDomain) || (StringUtils.isNullOrEmpty(domain))) {
                            removeTrailingAt(sb);
                        } else {
                            sb.append(domain);
                        }
                    } else if (c == 's') {
                        sb.append(providerSuffix);
                    }
                } else {
                    sb.append(c);
                }
            }
            /* in case we have two separate escape chars together (ie two percent signs) */
            if (c == '%' && !found_escape_char) {
                found_escape_char = true;
            } else {
                found_escape_char = false;
            }
            i++;
        }

        // The SID is logged only when it is present and does not contain the "##USID##" marker
        // text.
        if (!StringUtils.isNullOrEmpty(uniqueSid) && !uniqueSid.contains("##USID##")) {
            Logger.i(logTag, String.format("USID : %s", uniqueSid));
        }

        if(!sb.toString().contains("##USERNAME##")) {
            String output = CoreUtil.obfuscateParam(sb.toString(), userName, 2, true);
            Logger.i(logTag, String.format("NAI output : %s", output));

        }
        return sb.toString();
    }

    public void setAuthFormat(String authFormat) {
        this.authFormat = authFormat;
    }

    public void setCustomerPrefix(String customerPrefix) {
        this.customerPrefix = customerPrefix;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setDynPasswordAuthEnabled(boolean dynPasswordAuthEnabled) {
        this.dynPasswordAuthEnabled = dynPasswordAuthEnabled;
    }

    public void setEccUserName(String eccUserName) {
        this.eccUserName = eccUserName;
    }

    public void setNetworkUSIDEnabled(boolean networkUsidEnabled) {
        this.networkUsidEnabled = networkUsidEnabled;
    }

    public void setProviderPrefix(String providerPrefix) {
        this.providerPrefix = providerPrefix;
    }

    public void setProviderSuffix(String providerSuffix) {
        this.providerSuffix = providerSuffix;
    }

    public void setUniqueSID(String sid) {
        this.uniqueSid = sid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setiSEELEnabled(boolean isEELEnabled) {
        iseelEnabled = isEELEnabled;
    }

    @Override
    public String toString() {
        return "authFormat= " + authFormat + " provPrefix=" + providerPrefix + " usid=" + uniqueSid + " custPrefix=" +
        customerPrefix + " user=" + userName + " domain=" + domain + " provSuffix=" + providerSuffix;
    }
}
