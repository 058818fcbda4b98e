/*
 * A condition that never holds, whatever record or sub-record type is passed.
 */
package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMRecord;

public class FalseFilterCondition extends FilterCondition {

    @Override
    public boolean isConditionSatisfied(SQMRecord record, String subRecType){
        return false;
    }
}
