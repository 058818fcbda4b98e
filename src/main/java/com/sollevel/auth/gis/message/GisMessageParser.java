package com.sollevel.auth.gis.message;

import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

/**
 * Class GISMessageParser provides methods to retrieve information from a GIS message
 * throughout an authentication protocol.
 *  It handles parsing the GIS message and pulling out the "WISPAccessGatewayParam"
 *  content. It builds the XML structure of WISPAccessGatewayParam into a GISMessage 
 *  object, whose fields can be extracted as needed.
 *  
 * 
 */
public class GisMessageParser {

    /** Contains the GIS message to extract data from **/
    protected GisMessage gisMessage;

    /**
     * Holds the characters yet to process.
     */
    protected String buffer = null;

    /**
     * Constructor for GISMessageParser.
     */
    public GisMessageParser() {
        // create pre-defined structure if required
        initialize();
    }

    /**
     * Reads the tag name
     */
    private String readTagName() {
        // Counts the leading characters up to whitespace or '>' without consuming that terminator.
        int i = 0;
        // maintains the number of characters to be read 
        while (buffer.length() - i > 0 && !Character.isWhitespace(buffer.charAt(i)) && buffer.charAt(i) != '>') {
            ++i;
        }

        // the name ends at '>' or whitespace
        // If i is 0, then we return an empty string 
        if(i == 0) {
            return "";
        }
        
        // variable tagName is initialized with the first i characters from the buffer
        String tagName = buffer.substring(0, i);
        // Then buffer is reinitialized by removing the first i characters
        buffer = buffer.substring(i);
        return tagName;
    }

    /**
     * This method reads the string until it finds the specified character.
     * @param terminator Stop seeking when char is found; the char stays in the buffer.
     * @return String of buffer characters retrieved.
     */
    private String readUntilChar(char terminator) {
        // If the terminator never appears, the whole remaining buffer is returned and the buffer
        // becomes empty.
        int i = 0;
        
        // maintains the number of characters to be read 
        while (buffer.length() - i > 0 && buffer.charAt(i) != terminator) {
            ++i;
        }
        
        // If i is 0, then we return an empty string
        if (i == 0) {
            return "";
        }
        
        String s = buffer.substring(0, i);
        buffer = buffer.substring(i);
        return s;
    }

    /**
     * This method decodes any character entities in the string passed in
     * @param in
     * @return String that has all the character entities converted
     */
    String decodeEntities(String in) {
        // convert '<'
        in = in.replace("&lt;", "<");
        in = in.replace("&#60", "<");
        in = in.replace("&#x3C", "<");
        in = in.replace("&#x3c", "<");
        // convert '>'
        in = in.replace("&gt;", ">");
        in = in.replace("&#62", ">");
        in = in.replace("&#x3E", ">");
        in = in.replace("&#x3e", ">");
        // convert '''
        in = in.replace("&apos;", "'");
        in = in.replace("&#39", "'");
        in = in.replace("&#x27", "'");
        // convert '"'
        in = in.replace("&quot;", "\"");
        in = in.replace("&#34", "\"");
        in = in.replace("&#x22", "\"");
        // convert amp - need to convert to &#38 (note that the amp is missing
        // the ';'. This is
        // on purpose. We are not converting &amp; which by coincidence gives us
        // ampersand with ';')
        in = in.replace("&amp;", "&#38");
        in = in.replace("&#x26", "&");
        // convert &#38 (ampersand with the ;)
        in = in.replace("&#38", "&");
        return in;
    }

    /**
     * Retrieves the gis parameters section
     * @return String
     */
    String extractGISSection(String in) {
        // we only allow WISPr messages
        if (StringUtils.isNullOrEmpty(in)) {
            return "";
        }
        // WISPr Messages in embedded in a page containing garbage from the portal.
        // Find the start of the WISPr message
        // after which we start searching for the starting tag
        int messageStartAt = in.indexOf("<WISPAccessGatewayParam");
        if (messageStartAt < 0) {
            // Start tag not found
            // And if so, then return empty
            return "";
        }
        // Find the opening '<' of the Parameter tag (now that we know that it is
        // found from above)
        int messageEndAt = in.indexOf('<', messageStartAt);
        if (messageEndAt < 0) {
            // Did not find the '<' of the tag
            return "";
        }
        int closingTagAt = in.indexOf("</WISPAccessGatewayParam", (messageEndAt + 1));
        if (closingTagAt < 0) {
            // closing tag not found
            return "";
        }
        // the section runs from the opening '<' through the closing tag name
        return in.substring(messageEndAt, closingTagAt + 25);

    }

    /**
     * This method compares the buffer value with the given string. 
     * Any matching charactes are removed from the buffer. 
     * @param compareString String to compare to the start of the buffer
     * @return Boolean - true if a match was found, false if not.
     */
    protected Boolean compareBuffer(String compareString) {
        // if empty buffer - we exit
        if (buffer.length() <= 0) {
            return false;
        }
        // variable buffer is assigned with the string after we remove the value 
        // passed in the argument, if the value matched
        if (compareString.length() <= buffer.length()) {
            // A full match consumes the prefix. For example, buffer "<Delay>5" with "<" leaves
            // "Delay>5".
            if (buffer.startsWith(compareString)) {
                buffer = buffer.substring(compareString.length());
            } else {
                return false;
            }
        } else {
            // A buffer shorter than the pattern counts as a match when it is a prefix of it. The
            // buffer is then emptied, so truncated input still ends the loops.
            if (compareString.startsWith(buffer)) {
                buffer = "";
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the message that has been parsed so far (if any).
     * @return a GISMessage that was parsed from the input stream.
     * @see com.sollevel.auth.gis.message.GisMessage
     */
    public GisMessage getGISMessage() {
        return gisMessage;
    }

    /**
     * This method constructs a new GisMessage object, which can be populated inside parse().
     */
    protected void initialize() {
        gisMessage = new GisMessage();
    }

    /**
     * Parses GIS-AC messages from the specified input.
     * @param input The input with the incoming GIS-AC messages.
     * @return true if a message was successfully parsed, false otherwise.
     */
    public boolean parse(String input) {
        try {
            Logger.info("OM.GISMessageParser", new Object[] { "Start GISMessageParser.Parse" });

            // The "" check compares references, so only the literal empty string or null returns
            // here. Other empty strings fail the indexOf test below.
            if(input == null || input == "") {
                return false;
            }

            int messageStartAt = input.indexOf("<WISPAccessGatewayParam");
            if (messageStartAt < 0) {
                Logger.info("OM.GISMessageParser", new Object[] { "Start Tag not found" });
                return false;
            }
            // we start with the buffer with the starting tag of the gis param
            // and get ready to parse the message
            buffer = input.substring(messageStartAt);

            // loop until we find a parseable message
            boolean done = false;
            // Returns true only once the closing WISPAccessGatewayParam tag is consumed. Reaching
            // the end of the buffer first returns false, even if fields were already set.
            while (!done && buffer.length() > 0) {
                // We still have characters to read so let's move though the buffer
                Boolean found = false;

                // we need to find a parameter section
                if (compareBuffer("<WISPAccessGatewayParam")) {
                    found = true;
                    skipWhitespace(); // tab, space, crlf
                    // Attributes on the opening tag are discarded.
                    skipPastChar('>'); // skip the params
                    skipInnerspace(); // skip comments and whitespace
                    if (compareBuffer("<"))  {
                        // read the name of the first child element
                        String tagName = readTagName();
                        if (tagName.length() <= 0) {
                            return false;
                        }
                        
                        // if the tagName value is in incorrect format, then buffer 
                        // will not end with '>' 

                        skipWhitespace(); // tab, space, crlf
                        if (compareBuffer(">")) {
                            skipInnerspace();
                            String endTag = "</" + tagName;
                            // loop and read until we find the end tag
                            while (buffer.length() > 0 && !compareBuffer(endTag)) {
                                if (compareBuffer("<"))  {
                                    String elementName = readTagName();
                                    // when a tag is present, the content will be after the tag as <tag>content</tag>
                                    // if elementName's length is zero, then there is no tag and we skip to
                                    // skipInnerspace()
                                    if (elementName.length() > 0) {
                                        skipWhitespace(); // skip the whitespace if present
                                        // skip any attributes up to the end of the start tag
                                        while (buffer.length() > 0 && buffer.charAt(0) != '>' && !buffer.startsWith("/>")) {
                                            buffer = buffer.substring(1);
                                        }
                                        // if we have
                                        // "<tag />",
                                        // it means the element is empty.
                                        // if we have
                                        // <tag> foo </tag>"
                                        // then we need to get the value of the element
                                        if (compareBuffer("/>")) {
                                            // this element has no value
                                            setGISTagValue(decodeEntities(elementName), "");
                                        } else if (compareBuffer(">")) {
                                            // wait for the end tag reading the
                                            // elementValue until we come to
                                            // another '<' character
                                            String elementValue = "";
                                            // The loop stops once elementValue holds text, because
                                            // concatenation gives a new String object that no
                                            // longer equals the literal "" reference. Usually one
                                            // text run or one CDATA section is collected.
                                            while (buffer.length() > 0 && !compareBuffer("</") && elementValue == "") {
                                                // need to do a couple of things
                                                // 1. read until we see the starting '<' character
                                                String temp = readUntilChar('<');
                                                // the readUntilChar reads ALL characters until it
                                                // finds '<' character
                                                // so it is likely to find html characters that may
                                                // follow a html style tag
                                                // readUntilChar does not filter out any html
                                                if (temp.length() > 0) {
                                                    elementValue += decodeEntities(temp);
                                                }
                                                // 2. check if we have found the CDATA section of
                                                // the XML
                                                if (compareBuffer("<![CDATA[")) {
                                                    // read the data from under the CDATA section
                                                    temp = readUntilChar(']');
                                                    // for a CDATA section, the ending would look
                                                    // like ]]>
                                                    // the above readUntilChar would have read till
                                                    // the first ']' - so we need to skip '>' too
                                                    elementValue = decodeEntities(elementValue + temp);
                                                    skipPastChar('>');
                                                } else if (temp.length() <= 0) {
                                                    // another element starts here, so there is no text value
                                                    break;
                                                }
                                            }
                                            // An element with only whitespace content is still
                                            // stored because trimming happens after this check. An
                                            // empty value is never stored.
                                            if (elementValue.length() > 0) {
                                                setGISTagValue(elementName, elementValue.trim());
                                            }

                                            // we now expect an ending tag of </element>, unless another element starts here
                                            if (!buffer.startsWith("<")) {
                                                skipPastChar('>');
                                            }
                                        }
                                    }
                                } else {
                                    // discard a character that does not start an element
                                    buffer = buffer.substring(1);
                                }
                                skipInnerspace();
                            }
                            // Consumes the '>' of the container's end tag. The loop only finishes
                            // when the outer closing tag follows directly after inner space.
                            if (compareBuffer(">")) {
                                skipInnerspace();
                                if (compareBuffer("</WISPAccessGatewayParam")) {
                                    done = true;
                                }
                            } // end of endtestag check
                        } else {
                            return false;
                        } // end of tag end check
                    } else {
                        return false;
                    } // end of tag start check
                }
                if (!found) // if we didn't find the param tag, then we discard the
                {
                    // character and continue
                    buffer = buffer.substring(1);
                }
            }
            Logger.info("OM.GISMessageParser", new Object[] { "End GISMessageParser.Parse" });
            return done;
        } catch (Exception e) {
            Logger.error("OM.GISMessageParser", "Exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Element names match case-insensitively. Unknown names are logged and ignored, and a repeated
     * name overwrites the earlier value.
     */
    protected void setGISTagValue(String elementName, String elementValue) {

        Logger.info("OM.GISMessageParser", new Object[] { "GIS Tag Name: " + elementName
                + " GIS Tag value:" + elementValue });

        if (elementName.equalsIgnoreCase("AccessProcedure")) {
            gisMessage.setAccessProcedure(elementValue);
        } else if (elementName.equalsIgnoreCase("AccessLocation")) {
            gisMessage.setAccessLocation(elementValue);
        } else if (elementName.equalsIgnoreCase("LocationName")) {
            gisMessage.setLocationName(elementValue);
        } else if (elementName.equalsIgnoreCase("LoginURL")) {
            gisMessage.setLoginURL(elementValue);
        } else if (elementName.equalsIgnoreCase("AbortLoginURL")) {
            gisMessage.setAbortLoginURL(elementValue);
        } else if (elementName.equalsIgnoreCase("LoginResultsURL")) {
            gisMessage.setLoginResultsURL(elementValue);
        } else if (elementName.equalsIgnoreCase("NextURL")) {
            gisMessage.setNextURL(elementValue);
        } else if (elementName.equalsIgnoreCase("LogoffURL")) {
            gisMessage.setLogoffURL(elementValue);
        } else if (elementName.equalsIgnoreCase("Delay")) {
            elementValue = elementValue.trim();
            // Integer.parseInt throws on non-numeric text, and parse catches that.
            gisMessage.setDelay(Integer.parseInt(elementValue));
        } else if (elementName.equalsIgnoreCase("MessageType")) {
            elementValue = elementValue.trim();
            gisMessage.setMessageType(Integer.parseInt(elementValue));
        } else if (elementName.equalsIgnoreCase("ResponseCode")) {
            elementValue = elementValue.trim();
            gisMessage.setResponseCode(Integer.parseInt(elementValue));
        } else if (elementName.equalsIgnoreCase("RedirectionURL")) {
            gisMessage.setRedirectionURL(elementValue);
        } else if (elementName.equalsIgnoreCase("ReplyMessage")) {
            gisMessage.setReplyMessage(elementValue);
        }
    }

    /**
     * Skips comments and whitespace at the start of the buffer.
     */
    protected void skipInnerspace() {
        // Loops until a pass removes nothing, so whitespace and comments may alternate in any
        // order.
        boolean working = false;
        do {
            working = false;
            // blow through comments
            while ((buffer.length() > 0) && compareBuffer("<!--")) {
                working = true;
                // An unterminated comment empties the buffer, after which substring throws. parse
                // catches this and returns false.
                while (!compareBuffer("-->")) {
                    buffer = buffer.substring(1);
                }
            }
            // blow through spaces
            working |= skipWhitespace();
        } while (working == true && buffer.length() > 0);
    }

    /**
     * Skips past the next occurrence of the given character.
     * @param stopChar
     */
    protected void skipPastChar(char stopChar) {
        // if empty buffer - we exit
        if (buffer.length() <= 0) {
            return;
        }

        // If stopChar is absent, the whole buffer is consumed.
        while ((buffer.length() > 0) && (buffer.charAt(0) != stopChar)) {
            buffer = buffer.substring(1);
        }
        if (buffer.length() > 0) {
            buffer = buffer.substring(1); // remove the stop char itself
        }
    }

    /**
     * Skip over all whitespace characters at the start of the buffer, if any.
     * @return true if whitespace is found and removed, false otherwise.
     */
    protected Boolean skipWhitespace() {
        Boolean retval = false;
        while ((buffer.length() > 0) && Character.isWhitespace(buffer.charAt(0))) {
            buffer = buffer.substring(1);
            retval = true;
        }
        return retval;
    }

    /**
     * Gets a string description of the parser.
     * @return the parser's contents, or an empty string if there are none.
     */
    @Override
    public String toString() {
        return (gisMessage != null) ? gisMessage.toString() : "";
    }
}
