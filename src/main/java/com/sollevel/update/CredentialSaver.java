package com.sollevel.update;

import android.content.Context;

import com.sollevel.data.PasswordXmlParser;
import com.sollevel.data.UserPreferences;

/**
 * Handles a parsed credential XML for the user preferences.
 */
public class CredentialSaver {

    private Context context;

    public CredentialSaver(Context _context) {
        context = _context;
    }

    /**
     * Reads the password of the given parsed credential XML.
     * A non-null parser always ends in a NullPointerException.
     * 
     * @param _passwordXmlParser
     */
    public void save(PasswordXmlParser _passwordXmlParser) {
        // A null parser is ignored and nothing is read.
        if (_passwordXmlParser != null) {
            UserPreferences userPreferences = UserPreferences.getInstance(context);
            String password = _passwordXmlParser.getPassword();
            // Reaching this line always throws NullPointerException, so the preferences and
            // password above are never stored.
            throw null;
        }
    }
}
