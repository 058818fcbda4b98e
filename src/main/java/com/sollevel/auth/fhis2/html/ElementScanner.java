package com.sollevel.auth.fhis2.html;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds in a page's HTML the elements a probe can act on: the fields it can fill in (user name,
 * password, e-mail), check boxes (terms) and the controls that send a form or run a script
 * (submit inputs, buttons, script links). Each element gets the script that acts on it.
 */
public class ElementScanner {
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    /**
     * Script, style and comment blocks are dropped before tags are matched, so tags inside them
     * are neither listed nor counted.
     */
    private static final Pattern IGNORED = Pattern.compile("<script\\b.*?</script>|<style\\b.*?</style>|<!--.*?-->", FLAGS);
    private static final Pattern FORM = Pattern.compile("<form\\b[^>]*>.*?</form>", FLAGS);
    /**
     * Only the four tags an action uses; group 1 holds the slash of a closing tag, group 3 the
     * attributes.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)(input|button|a|form)\\b([^>]*)>", FLAGS);
    /**
     * Name, then a value in double quotes, single quotes or bare. An attribute without a value is
     * not matched, hence DISABLED on the raw text.
     */
    private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");
    private static final Pattern DISABLED = Pattern.compile("(^|\\s)disabled(\\s|=|$|/)", Pattern.CASE_INSENSITIVE);
    private static final Pattern META_REFRESH = Pattern.compile("<meta\\b[^>]*http-equiv\\s*=\\s*[\"']?refresh", FLAGS);

    public static List<HtmlElement> getInteractableElements(String html) {
        List<HtmlElement> elements = new LinkedList<>();
        if (html == null) {
            return elements;
        }
        Map<String, Integer> seen = new HashMap<>();
        int formCount = 0;
        // -1 outside a form; forms are numbered from 0 in page order, as in document.forms, and a
        // closing form tag returns to -1.
        int formIndex = -1;
        Matcher m = TAG.matcher(IGNORED.matcher(html).replaceAll(""));
        while (m.find()) {
            String tag = m.group(2).toLowerCase(Locale.US);
            boolean closing = !m.group(1).isEmpty();
            if (tag.equals("form")) {
                formIndex = closing ? -1 : formCount++;
                continue;
            }
            if (closing) {
                continue;
            }
            Map<String, String> attrs = attributes(m.group(3));
            String id = attrs.get("id");
            String name = attrs.get("name");
            // every selector that could find this tag counts it, so the indexes equal the DOM's
            int byId = count(seen, id != null ? "[id=\"" + css(id) + "\"]" : null);
            int byName = count(seen, name != null ? tag + "[name=\"" + css(name) + "\"]" : null);
            int byTag = count(seen, tag);
            // Disabled elements are dropped only after counting, since querySelectorAll still
            // finds them.
            if (DISABLED.matcher(m.group(3)).find()) {
                continue;
            }
            HtmlElement e = classify(tag, attrs);
            if (e == null) {
                continue;
            }
            String selector;
            int index;
            if (id != null) {
                selector = "[id=\"" + css(id) + "\"]";
                index = byId;
            } else if (name != null) {
                selector = tag + "[name=\"" + css(name) + "\"]";
                index = byName;
            } else {
                selector = tag;
                index = byTag;
            }
            // The second input named "user" gives input[name="user"]:1; the first one has no
            // suffix.
            e.identifierValue = selector + (index > 0 ? ":" + index : "");
            e.formIndex = formIndex;
            // The selector sits in a single-quoted JS string, so it is escaped once more for that.
            e.clickerJs = script("var e=document.querySelectorAll('" + js(selector) + "')[" + index + "];", e.htmlElementType);
            elements.add(e);
        }
        return elements;
    }

    /** The HTML of each form of the page. */
    public static Collection<String> getForms(String html) {
        List<String> forms = new ArrayList<>();
        if (html != null) {
            Matcher m = FORM.matcher(IGNORED.matcher(html).replaceAll(""));
            while (m.find()) {
                forms.add(m.group());
            }
        }
        return forms;
    }

    public static boolean hasMetaRefresh(String html) {
        return html != null && META_REFRESH.matcher(html).find();
    }

    /** An element that submits the form with the given index by script. */
    static HtmlElement formSubmitter(int formIndex) {
        HtmlElement e = new HtmlElement();
        e.htmlElementType = HtmlElement.TYPE_FORM;
        e.identifierValue = "form:" + formIndex;
        e.formIndex = formIndex;
        e.clickerJs = "(function(){var f=document.forms[" + formIndex + "];if(f){f.submit();}})();";
        return e;
    }

    private static HtmlElement classify(String tag, Map<String, String> attrs) {
        HtmlElement e = new HtmlElement();
        // A missing type counts as "", so an input without a type is treated as a text field.
        String type = attrs.containsKey("type") ? attrs.get("type").toLowerCase(Locale.US) : "";
        if (tag.equals("input")) {
            if (type.equals("checkbox")) {
                e.htmlElementType = HtmlElement.TYPE_CHECKBOX;
            } else if (type.equals("submit") || type.equals("image") || type.equals("button")) {
                e.htmlElementType = HtmlElement.TYPE_CLICKABLE;
            } else if (type.isEmpty() || type.equals("text") || type.equals("email") || type.equals("password")) {
                e.placeHolderType = fieldKind(type, attrs);
                if (e.placeHolderType == null) {
                    return null;
                }
                e.htmlElementType = HtmlElement.TYPE_INPUT;
            } else {
                return null;
            }
        } else if (tag.equals("button")) {
            // Any button but a reset counts as a control that sends or runs something.
            if (type.equals("reset")) {
                return null;
            }
            e.htmlElementType = HtmlElement.TYPE_CLICKABLE;
        } else {
            // A link counts only with an onclick, a javascript: href, role="button" or a class
            // containing "btn" or "button".
            String href = attrs.containsKey("href") ? attrs.get("href").trim().toLowerCase(Locale.US) : "";
            String cls = attrs.containsKey("class") ? attrs.get("class").toLowerCase(Locale.US) : "";
            if (!attrs.containsKey("onclick") && !href.startsWith("javascript:") && !"button".equals(attrs.get("role"))
                    && !cls.contains("btn") && !cls.contains("button")) {
                return null;
            }
            e.htmlElementType = HtmlElement.TYPE_CLICKABLE;
        }
        return e;
    }

    /** The placeholder a text field takes, from its type, name, id and hint; null if unknown. */
    private static String fieldKind(String type, Map<String, String> attrs) {
        if (type.equals("password")) {
            return PlaceholderValues.PASSWORD;
        }
        if (type.equals("email")) {
            return PlaceholderValues.EMAIL;
        }
        // A missing attribute adds "null", which matches no keyword. "mail" is tested before
        // "pass", so a hint with both gives EMAIL.
        String hint = (attrs.get("name") + " " + attrs.get("id") + " " + attrs.get("placeholder")).toLowerCase(Locale.US);
        if (hint.contains("mail")) {
            return PlaceholderValues.EMAIL;
        }
        if (hint.contains("pass")) {
            return PlaceholderValues.PASSWORD;
        }
        if (hint.contains("user") || hint.contains("login") || hint.contains("account")) {
            return PlaceholderValues.USER_NAME;
        }
        return null;
    }

    private static String script(String find, String type) {
        String act;
        if (HtmlElement.TYPE_INPUT.equals(type)) {
            // The input and change events let page scripts that watch the field see the new value.
            act = "if(e){e.focus();e.value='" + ClickerScriptBuilder.PLACEHOLDER + "';"
                    + "e.dispatchEvent(new Event('input',{bubbles:true}));e.dispatchEvent(new Event('change',{bubbles:true}));}";
        } else if (HtmlElement.TYPE_CHECKBOX.equals(type)) {
            // Clicked only when unchecked, so running the group again never unticks the box.
            act = "if(e&&!e.checked){e.click();}";
        } else {
            act = "if(e){e.click();}";
        }
        // Wrapped in a function so the var e stays out of the page's global scope.
        return "(function(){" + find + act + "})();";
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attrs = new HashMap<>();
        Matcher m = ATTR.matcher(text);
        while (m.find()) {
            // Only one of groups 2 to 4 is set. Names are lower-cased, and a repeated attribute
            // keeps its last value.
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            attrs.put(m.group(1).toLowerCase(Locale.US), value);
        }
        return attrs;
    }

    /**
     * Returns how often the key was seen before and counts this one: 0 for the first, 1 for the
     * second; -1 for a null key.
     */
    private static int count(Map<String, Integer> seen, String key) {
        if (key == null) {
            return -1;
        }
        Integer n = seen.get(key);
        seen.put(key, n == null ? 1 : n + 1);
        return n == null ? 0 : n;
    }

    private static String css(String value) {
        // Backslashes go first, or the backslash added before a quote would itself be doubled.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String js(String value) {
        // Escapes for a single-quoted JS literal; backslashes first for the same reason as in css.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
}
