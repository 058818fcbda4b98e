package com.sollevel.auth.fhis2.html;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Turns the interactable elements of a page into the action groups a probe tries one after the
 * other: for every control that sends, the fields of its form followed by that control; a form
 * with fields but no such control is submitted by script.
 */
public class ActionListBuilder {

    public static LinkedList<ActionGroup> createActionList(List<HtmlElement> elements) {
        LinkedList<ActionGroup> groups = new LinkedList<>();
        // Fields and check boxes by form index, with -1 for those outside any form; linked maps
        // keep page order.
        Map<Integer, List<HtmlElement>> fieldsByForm = new LinkedHashMap<>();
        for (HtmlElement e : elements) {
            if (!HtmlElement.TYPE_CLICKABLE.equals(e.htmlElementType)) {
                List<HtmlElement> fields = fieldsByForm.get(e.formIndex);
                if (fields == null) {
                    fields = new LinkedList<>();
                    fieldsByForm.put(e.formIndex, fields);
                }
                fields.add(e);
            }
        }
        Map<Integer, Boolean> formSent = new LinkedHashMap<>();
        for (HtmlElement e : elements) {
            if (HtmlElement.TYPE_CLICKABLE.equals(e.htmlElementType)) {
                // Each sending control gets its own group with all fields of its form, so a form
                // with two buttons gives [user, pass, b1] and [user, pass, b2]; a control outside
                // forms takes the fields outside forms.
                ActionGroup group = new ActionGroup();
                List<HtmlElement> fields = fieldsByForm.get(e.formIndex);
                if (fields != null) {
                    group.elements.addAll(fields);
                }
                group.elements.add(e);
                groups.add(group);
                formSent.put(e.formIndex, true);
            }
        }
        for (Map.Entry<Integer, List<HtmlElement>> entry : fieldsByForm.entrySet()) {
            // A form with fields but no sending control is submitted by script; -1 is skipped
            // because no document.forms entry exists for it.
            if (entry.getKey() >= 0 && !formSent.containsKey(entry.getKey())) {
                ActionGroup group = new ActionGroup();
                group.elements.addAll(entry.getValue());
                group.elements.add(ElementScanner.formSubmitter(entry.getKey()));
                groups.add(group);
            }
        }
        return groups;
    }
}
