/*
 * An XmlConfigParser subclass with a password getter; both of its methods throw rather than return
 * a value.
 */
package com.sollevel.data;

import org.xmlpull.v1.XmlPullParser;

public class PasswordXmlParser extends XmlConfigParser {
    public String getPassword() {
        throw null;
    }

    @Override
    protected boolean processXml(XmlPullParser parser) {
        throw new AbstractMethodError();
    }
}
