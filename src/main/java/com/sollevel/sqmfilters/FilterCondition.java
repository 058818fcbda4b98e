package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMRecord;

/**
 * Base for a filter condition: subclasses compare the configured value against a record.
 */
public abstract class FilterCondition {

    // Value of condition attribute.
    private String conditionValue;

    /**
     * to get condition value.
     * @return
     */
    public String getConditionValue() {
        return conditionValue;
    }

    /**
     * to check whether condition is satified or not.
     * @param record
     * @param subRecType
     * @return
     */
    public abstract boolean isConditionSatisfied(SQMRecord record, String subRecType);


    /**
     * to set condition value.
     * @param conditionValue
     */

    public void setConditionValue(String conditionValue) {
        this.conditionValue = conditionValue;
    }



}
