/*
 * Carries optional credential overrides from a provision request and applies them to the stored
 * user preferences after checking them against the accounts configuration. A null field means no
 * override, so applyTo fills it from UserPreferences before it validates domain and prefix. Checks
 * run in a fixed order of username, password, domain and prefix, and the first failure returns its
 * result before anything is written. Password, credentials and, if allowed, autoconnect are saved
 * only after all checks pass.
 */
package com.sollevel.update;

import com.sollevel.data.AccountsConfigParser;
import com.sollevel.data.Config;
import com.sollevel.data.UserPreferences;
import com.sollevel.util.Logger;

public class ProvisionConfiguration {

    String prefix = null;
    String username = null; // UserName
    String domain = null; // Domain
    String password = null; // Password
    /**
     * When false, autoConnect is not applied, is not shown by toString and does not count in
     * hasOverrides.
     */
    boolean autoConnectEnabled;
    boolean autoConnect;

    public ProvisionConfiguration(String _prefix, String _username, String _domain, String _password,
            boolean _autoConnectEnabled, boolean _autoConnect) {
        prefix = _prefix;
        username = _username;
        domain = _domain;
        password = _password;
        autoConnectEnabled = _autoConnectEnabled;
        autoConnect = _autoConnect;
    }

    private boolean validateUsername() {
        // A length of exactly 100 passes and 101 or more fails; a null username passes because it
        // is no override.
        if (hasUsername() && username.length() > 100) {
            Logger.error("OM.Configuration", String.format("INCOMPATIBLE_USERNAME - username is >= %d characters", 100));
            return false;
        }
        return true;
    }

    private boolean validatePassword(Config _config) {
        // Only a non-empty override is checked: more than 64 characters fails, and so does any
        // length when the accounts config forbids editing the cache.
        if (hasPassword() && password.length() > 0) {
            if (password.length() > 64) {
                Logger.error("OM.Configuration", String.format("INCOMPATIBLE_PASSWORD - specified password is >= %d characters", 64));
                return false;
            }

            if (!_config.getAccounts().allowEditCache()) {
                Logger.error("OM.Configuration", String.format("INCOMPATIBLE_PASSWORD - not allowed to save"));
                return false;
            }
        }
        return true;
    }

    private boolean validatePrefix(Config _config, String _prefix) {
        AccountsConfigParser ac = _config.getAccounts();
        // Checked only when the config locks the prefix and the merged prefix is non-empty. A
        // prefix taken from the stored preferences passes, since hasPrefix tests the override.
        // Case is ignored: with config prefix ABC, an override of abc passes and XYZ fails.
        if (!ac.allowModifyPrefix() && _prefix.length() > 0) {
            if (hasPrefix() && ac.getPrefix().compareToIgnoreCase(_prefix) != 0) {
                Logger.error("OM.Configuration", "INCOMPATIBLE_PREFIX - prefix specified is not allowed");
                return false;
            }
        }
        return true;
    }

    private boolean validateDomain(Config _config, String _domain) {
        AccountsConfigParser ac = _config.getAccounts();
        if (!ac.allowModifyDomain() && _domain.length() > 0) {
            // With several configured domains the value must equal one of them ignoring case, so a
            // list of a.com and b.com accepts B.COM. With one entry it must equal that entry. As
            // with the prefix, a stored domain that is no override passes.
            if (ac.getDomainList().size() > 1) {
                boolean bDomainFound = false;
                for (String domain : ac.getDomainList()) {
                    if (domain.compareToIgnoreCase(_domain) == 0) {
                        bDomainFound = true;
                    }
                }

                if (hasDomain() && !bDomainFound) {
                    Logger.error("OM.Configuration", "INCOMPATIBLE_DOMAIN - domain specified is not allowed");
                    return false;
                }
            } else if (hasDomain()
                    && ac.getDomainList().get(0).compareToIgnoreCase(_domain) != 0) {
                Logger.error("OM.Configuration", "INCOMPATIBLE_PREFIX - domain specified is not allowed");
                return false;
            }
        }
        return true;
    }

    private boolean hasUsername() {
        return username != null;
    }

    private boolean hasPrefix() {
        return prefix != null;
    }

    private boolean hasDomain() {
        return domain != null;
    }

    private boolean hasPassword() {
        return password != null;
    }

    @Override
    public String toString() {
        // The password is masked as *, and the autoconnect value appears only when its override is
        // enabled, otherwise as an empty string.
        String x = String.format("username=%s domain=%s password=%s autoconnect=%s",
                username, domain, (password == null) ? "null" : "*", autoConnectEnabled ? autoConnect : "");
        return x;
    }

    ProvisionManager.ProvisionResult applyTo(Config _config, UserPreferences _userPreferences) {
        if (!validateUsername()) {
            return ProvisionManager.ProvisionResult.INCOMPATIBLE_USERNAME;
        }

        if (!validatePassword(_config)) {
            return ProvisionManager.ProvisionResult.INCOMPATIBLE_PASSWORD;
        }

        AccountsConfigParser ac = _config.getAccounts();
        // A missing override falls back to the stored value. A missing password falls back to the
        // stored one only if the cache may be edited, and otherwise becomes empty.
        String xUser = (!hasUsername()) ? _userPreferences.getUserName() : username;
        String xPass = (!hasPassword()) ? ((ac.allowEditCache()) ? _userPreferences.getPassword() : "") : password;
        String xPrefix = (!hasPrefix()) ? _userPreferences.getPrefix() : prefix;
        String xDomain = (!hasDomain()) ? _userPreferences.getDomain() : domain;

        if (!validateDomain(_config, xDomain)) {
            return ProvisionManager.ProvisionResult.INCOMPATIBLE_DOMAIN;
        }

        if (!validatePrefix(_config, xPrefix)) {
            return ProvisionManager.ProvisionResult.INCOMPATIBLE_PREFIX;
        }

        // Soft auth follows the cache edit permission alone, whatever the overrides are.
        boolean xEnableSoftAuth = ac.allowEditCache();

        _userPreferences.setPassword(xPass);
        _userPreferences.setCredentials(xPrefix, xUser, xDomain, xEnableSoftAuth);
        // Autoconnect changes only when the request enabled it and the config shows the
        // autoconnect option.
        if (autoConnectEnabled && _config.showAutoConnect()) {
            _userPreferences.setAutoconnect(autoConnect);
        }

        return ProvisionManager.ProvisionResult.SUCCESS;
    }

    boolean hasOverrides() {
        // autoConnectEnabled alone counts as an override; the autoConnect value is not tested.
        boolean result = (prefix != null || username != null || domain != null || password != null || autoConnectEnabled);
        return result;
    }

}
