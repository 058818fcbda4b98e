/*
 * Holds a page's url, its element texts in order, and action texts keyed by number in insertion
 * order.
 */
package com.sollevel.auth.fhis2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class PageData {
    final List<String> elementTexts = new LinkedList<String>();

    final HashMap<Integer, String> actionTexts = new LinkedHashMap<Integer, String>();

    String url;
}
