/*
 * Drives an XmlPull parser over a stream and calls the subclass's processXml once per event. It
 * keeps a stack of open element names and the text read since the last start tag, so subclasses
 * can match their position with isCurrentPath and read content with getText. A start tag's name is
 * pushed before processXml runs, and an end tag's name is popped after, so both events see the
 * element in the path. The loop ends at END_DOCUMENT or when processXml returns false. The stack
 * is not cleared when readXML begins, so names left by an early stop remain for a later call on
 * the same instance.
 */
package com.sollevel.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

public abstract class XmlConfigParser
{
    private String currentText;
    private ArrayList<String> pathStack = new ArrayList<String>();

    /**
     * True only when the current text, uppercased, equals "YES": "yes" gives true, "true" gives
     * false.
     */
    public boolean getBoolean()
    {
        String text = getText().toUpperCase();
        return text.equals("YES");
    }

    protected String getText()
    {
        return currentText;
    }

    /**
     * Lengths must match, so a path naming an element's parent never matches the element itself.
     * Entries are compared from the innermost outward, and a null entry matches any name, so {"A",
     * null, "C"} matches A/B/C.
     */
    public boolean isCurrentPath(final String[] path)
    {
        if (path.length != pathStack.size())
            return false;
        for (int i = path.length - 1; i >= 0; i--)
        {
            if (path[i] == null)
                continue;
            if (!pathStack.get(i).equals(path[i]))
                return false;
        }
        return true;
    }

    // return true to continue parsing or false to finish
    protected abstract boolean processXml(final XmlPullParser parser) throws IOException, XmlPullParserException;

    public void readXML(InputStream is) throws IOException, XmlPullParserException
    {
        XmlPullParser parser;
        try
        {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parser = parserFactory.newPullParser();
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(is, null);
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT)
            {
                if (parser.getEventType() == XmlPullParser.START_TAG)
                {
                    // Clears the text at each start tag, so a child's end tag never sees text left
                    // by an earlier sibling.
                    currentText = "";
                    pathStack.add(parser.getName());
                }
                else if (parser.getEventType() == XmlPullParser.TEXT)
                {
                    currentText = parser.getText();
                    // Only a text event of exactly "\n" is blanked; other whitespace, such as "\n
                    // ", is kept as the text.
                    if (currentText.equals("\n"))
                    {
                        currentText = "";
                    }
                }
                if (!processXml(parser))
                    break;
                if (parser.getEventType() == XmlPullParser.END_TAG)
                {
                    // Popped only after processXml has seen the end tag, so the closing element
                    // still matches its own path.
                    pathStack.remove(pathStack.size() - 1);
                }
                parser.next();
            }
        }
        catch (Exception e)
        {
            Logger.error("OM.XmlConfig", "Exception in reading XML data from file.");
            Logger.error("OM.XmlConfig", e.getLocalizedMessage());
            // The exception is logged and rethrown unchanged, so callers see its original type,
            // including runtime exceptions thrown from a subclass's processXml.
            throw e;
        }
    }

    public boolean useDefaultResourceValue(final XmlPullParser parser)
    {
        // True only when the UseDefault attribute equals "yes" in any letter case; a missing or
        // empty attribute gives false.
        String attVal = parser.getAttributeValue(null, "UseDefault");
        if (StringUtils.isNullOrEmpty(attVal))
            return false;
        return attVal.toUpperCase().equals("YES");
    }
}
