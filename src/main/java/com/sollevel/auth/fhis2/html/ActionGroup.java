package com.sollevel.auth.fhis2.html;

import java.util.LinkedList;
import java.util.List;

/**
 * Elements that are run together: the fields of a form, then one control that sends it. step is
 * how often the group may run, cursor how often it ran.
 */
public class ActionGroup {
    /**
     * By default a group may run once and has not run yet.
     */
    public int step = 1;
    public int cursor = 0;
    public List<HtmlElement> elements = new LinkedList<>();

    @Override
    public String toString() {
        return "ActionGroup{step=" + step + ", cursor=" + cursor + ", elements=" + elements + '}';
    }
}
