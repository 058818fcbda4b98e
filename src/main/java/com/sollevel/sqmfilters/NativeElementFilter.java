package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;

/**
 * Applies the first matching rule to one native element, located by its xpath.
 */
public class NativeElementFilter {

    // xPath representing the native element for current filter.
    private String xpath;

    //List of filter rules.
    private ArrayList<FilterRule> rules;

    /**
     * Constructor.
     */
    public NativeElementFilter(){
        rules = new ArrayList<FilterRule>();
    }

    /**
     * to add a rule.
     * @param rule
     */
    public void addRule(FilterRule rule){
        rules.add(rule);
    }

    /**
     * to set xpath.
     * @param xpath
     */
    public void setXpath(String xpath){
        this.xpath = xpath;
    }

    /**
     * tranform native element of a record.
     * @param sqmRecord
     * @param recType
     * @param subRecType
     */
    public void transformNativeData(SQMRecord sqmRecord, String recType, String subRecType){

        if(StringUtils.isNullOrEmpty(xpath)||rules.size()<=0)
            return;

        // get the element name from current xpath.
        String elementName = SqmFilterUtil.getElementNameFromXPath(xpath, recType, subRecType);


        /**
         * If the current element does not match to the record's elements
         * then return.
         */
        if(StringUtils.isNullOrEmpty(elementName) || !sqmRecord.containsAttribute(elementName)){
            // The element must already exist in the record; filters never add new attributes.
            return;
        }

        // apply filter rules.
        for(FilterRule rule : rules){
            // A fresh buffer per rule, so output from a rule that failed does not leak into the
            // next rule.
            StringBuffer processedData = new StringBuffer();
            if(rule.processFilter(sqmRecord, processedData, recType, subRecType)){
                sqmRecord.setAttribute(elementName, processedData.toString());
                // Only the first rule that succeeds is applied; later rules are ignored.
                break;
            }
        }
    }
}
