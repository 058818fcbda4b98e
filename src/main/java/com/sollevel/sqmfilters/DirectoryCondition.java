/*
 * Matches records by whether they carry a non-empty directoryId attribute: "personal" needs none
 * and "provisioned" needs one, both compared without regard to case.
 */
package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.StringUtils;

public class DirectoryCondition extends FilterCondition {

    /**
     * An attribute that is present but empty counts the same as an absent one.
     */
    private boolean hasDirectoryId(SQMRecord record){

        if(record.containsAttribute("directoryId")&&
                !StringUtils.isNullOrEmpty(record.getAtrributeValue("directoryId")))
            return true;
        return false;
    }

    @Override
    public boolean isConditionSatisfied(SQMRecord record, String subRecType){

        boolean isConditionSatisfied = false;

        String conditionValue = getConditionValue();

        // An empty condition value, or one that is neither keyword, yields false.
        if(!StringUtils.isNullOrEmpty(conditionValue)){
            if(conditionValue.equalsIgnoreCase("personal")){

                    isConditionSatisfied = !hasDirectoryId(record);
            }
            else if(conditionValue.equalsIgnoreCase("provisioned")){

                    isConditionSatisfied = hasDirectoryId(record);
            }
        }
        return  isConditionSatisfied;
    }
}
