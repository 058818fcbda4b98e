/*
 * Satisfied when the configured value equals the sub-record type, ignoring case; the record itself
 * is never read.
 */
package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMRecord;

public class EqualsCondition extends FilterCondition {

    @Override
    public boolean isConditionSatisfied(SQMRecord record, String subRecType)
    {
        boolean conditionStatus = false;

        if(getConditionValue().equalsIgnoreCase(subRecType)){
            conditionStatus = true;
        }
        return conditionStatus;
    }

}
