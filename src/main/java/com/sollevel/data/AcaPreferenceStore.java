/*
 * Keeps ACA settings and non-ACA login credentials in the private SharedPreferences file
 * "aca_state_pref", through static get and set calls that each open the file by name. Each setter
 * builds one Editor and commits it synchronously, so a call returns after the write is done. The
 * non-ACA password is the only value encrypted: saveNonAcaCredentials and getNonAcaPwd both go
 * through getOrCreateAesKey, which keeps a Base64 AES key in the same file. The domain list is
 * flattened into a count key plus one indexed key per entry.
 */
package com.sollevel.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;

import java.util.ArrayList;

import com.sollevel.util.EncryptionUtil;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

public class AcaPreferenceStore
{
        /**
         * Every value of this class is stored under one of these key names in the same file, so
         * clearPref removes all of them, the AES key included.
         */
        private static final String ACA_DEACTIVATED = "aca_deactivated";
        private static final String AUTHPREFIX = "non_aca_prefix";
        private static final String NON_ACA_USER_NAME = "non_aca_username";
        private static final String NON_ACA_DOMAIN = "non_aca_domain";
        private static final String NON_ACA_USER_OPTION = "non_aca_useroption";
        /**
         * Prefix only: entry i of the domain list is stored under this text plus i, for example
         * domainList_0 and domainList_1.
         */
        private static final String ACA_DOMAIN_LIST = "domainList_";
        private static final String ACA_DOMAIN_LIST_SIZE = "aca_domain_list_size";
        /**
         * Holds the Base64 AES key that encrypts the value stored under NON_ACA_USER_OPTION.
         */
        private static final String NON_ACA_PWD_ENC_KEY = "non_aca_pwd_enc_key";
        private static final String PROFILE_ID = "profile_id";
        private static final String CLIENT_BASE_VERSION = "client_base_version";
        private static final String ACA_UI_STATE = "aca_ui_state";

        private static SharedPreferences getPreferences(Context context)
        {
                // Mode 0 is Context.MODE_PRIVATE, so only this app reads the file.
                return context.getSharedPreferences("aca_state_pref", 0);
        }

        private static String decryptNonAcaPwd(Context context, String pwd)
        {
                String encKey = getOrCreateAesKey(context);
                // The stored key is Base64 text and is decoded to raw bytes here, while
                // encryptNonAcaPwd passes the Base64 string as is, matching the key forms that
                // EncryptionUtil's two methods take.
                byte[] bytekey = Base64.decode(encKey, Base64.DEFAULT);
                return EncryptionUtil.decryptDataUsingAES(bytekey, pwd);
        }

        private static String encryptNonAcaPwd(Context context, String pwd)
        {
                String encKey = getOrCreateAesKey(context);
                return EncryptionUtil.encryptDataUsingAES(encKey, pwd);

        }

        /**
         * Returns the stored key, or makes one through EncryptionUtil.getAESKey when none is
         * stored yet. A generation error is logged, not thrown, and the finally block writes the
         * key back on every call, whether it was just made or already present.
         */
        private static String getOrCreateAesKey(Context context)
        {
                String encKey = getPreferences(context).getString(NON_ACA_PWD_ENC_KEY, null);
                try
                {
                        if (StringUtils.isNullOrEmpty(encKey))
                        {
                                encKey = EncryptionUtil.getAESKey();
                        }
                }
                catch (Exception e)
                {
                        Logger.error("OM.AcaPreference", e.getMessage());
                }
                finally
                {
                        Editor editor = getPreferences(context).edit();
                        editor.putString(NON_ACA_PWD_ENC_KEY, encKey);
                        editor.commit();
                }

                return encKey;
        }

        /**
         * Removes every key in the file, the AES key as well, so the next password save makes a
         * new key, and a password read before that starts from the empty default.
         */
        public static void clearPref(Context context)
        {
                Editor editor = getPreferences(context).edit();
                editor.clear();
                editor.commit();
        }

        public static ArrayList<String> getAcaDomainList(Context context)
        {
                ArrayList<String> domainList = new ArrayList<String>();
                SharedPreferences pref = getPreferences(context);
                // A missing count reads as 0 and gives an empty list, and a missing index key
                // below the count adds a null element.
                int size = pref.getInt(ACA_DOMAIN_LIST_SIZE, 0);
                for (int i = 0; i < size; i++)
                {
                        domainList.add(pref.getString(ACA_DOMAIN_LIST + i, null));
                }
                return domainList;
        }

        public static int getAcaUIState(Context context)
        {
                return getPreferences(context).getInt(ACA_UI_STATE, 0);
        }

        public static String getNonAcaDomain(final Context myContext)
        {
                return getPreferences(myContext).getString(NON_ACA_DOMAIN, "");
        }

        public static String getNonAcaPrefix(final Context myContext)
        {
                return getPreferences(myContext).getString(AUTHPREFIX, "");
        }

        public static String getNonAcaPwd(final Context myContext)
        {
                // The password is stored under NON_ACA_USER_OPTION in encrypted form and is
                // decrypted with the same stored key that saveNonAcaCredentials used.
                String encString = getPreferences(myContext).getString(NON_ACA_USER_OPTION, "");
                return decryptNonAcaPwd(myContext, encString);
        }

        public static String getNonAcaUserName(Context context)
        {
                return getPreferences(context).getString(NON_ACA_USER_NAME, "");
        }

        public static String getProfileId(final Context myContext)
        {
                return getPreferences(myContext).getString(PROFILE_ID, "");
        }

        public static void saveClientBaseVersion(final Context myContext, int version)
        {
                Editor baseVersionEdtior = getPreferences(myContext).edit();
                baseVersionEdtior.putInt(CLIENT_BASE_VERSION, version);
                baseVersionEdtior.commit();
        }

        /**
         * Writes all four values in one commit. Only userOption is encrypted before it is stored,
         * and encrypting it may first create and commit the AES key.
         */
        public static void saveNonAcaCredentials(Context myContext, String authPrefix, String userName, String domain,
                        String userOption)
        {
                Editor nonAcaCredential = getPreferences(myContext).edit();
                nonAcaCredential.putString(AUTHPREFIX, authPrefix);
                nonAcaCredential.putString(NON_ACA_USER_NAME, userName);
                nonAcaCredential.putString(NON_ACA_DOMAIN, domain);
                nonAcaCredential.putString(NON_ACA_USER_OPTION, encryptNonAcaPwd(myContext, userOption));
                nonAcaCredential.commit();
        }

        public static void setAcaDeactivated(Context context, boolean flag)
        {
                Editor acaDeactivation = getPreferences(context).edit();
                acaDeactivation.putBoolean(ACA_DEACTIVATED, flag);
                acaDeactivation.commit();
        }

        /**
         * Writes the flag and the version together in a single commit.
         */
        public static void setAcaDeactivationStateAndVersion(Context context, Boolean flag, int version)
        {
                Editor acaDeactivation = getPreferences(context).edit();
                acaDeactivation.putBoolean(ACA_DEACTIVATED, flag);
                acaDeactivation.putInt(CLIENT_BASE_VERSION, version);
                acaDeactivation.commit();
        }

        /**
         * A null list stores count 0. Keys left from a longer earlier list stay in the file but
         * are not read, because getAcaDomainList stops at the count: saving three domains after
         * five leaves domainList_3 and domainList_4 unused.
         */
        public static void setAcaDomainList(Context context, ArrayList<String> domains)
        {
                Editor domainList = getPreferences(context).edit();
                if (domains != null)
                {
                        domainList.putInt(ACA_DOMAIN_LIST_SIZE, domains.size());
                        for (int i = 0; i < domains.size(); i++)
                        {
                                // The put on the next line sets the same key again in this Editor,
                                // so the entry ends up holding domains.get(i).
                                domainList.remove(ACA_DOMAIN_LIST + i);
                                domainList.putString(ACA_DOMAIN_LIST + i, domains.get(i));
                        }
                }
                else
                {
                        domainList.putInt(ACA_DOMAIN_LIST_SIZE, 0);
                }
                domainList.commit();
        }

        public static void setAcaUIState(Context context, int state)
        {
                Editor uiState = getPreferences(context).edit();
                uiState.putInt(ACA_UI_STATE, state);
                uiState.commit();
        }

        public static void setProfileId(Context context, String profileId)
        {
                Editor prefs = getPreferences(context).edit();
                prefs.putString(PROFILE_ID, profileId);
                prefs.commit();
        }

}
