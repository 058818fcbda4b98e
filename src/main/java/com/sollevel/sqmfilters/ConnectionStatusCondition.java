/*
 * Decides a filter condition from the record's connectionStatusCode attribute: "inherited" matches
 * only the code 14407, "clientinitiated" matches any other code, and any other condition value
 * gives false.
 */
package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMRecord;
import com.sollevel.util.StringUtils;

public class ConnectionStatusCondition extends FilterCondition {

    @Override
    public boolean isConditionSatisfied(SQMRecord record, String subRecType)
    {
        Boolean connectionStatus = false;

        String conditionValue = getConditionValue();

        // An empty condition value or a record without the attribute leaves the result false, so
        // neither keyword matches such a record.
        if (!StringUtils.isNullOrEmpty(conditionValue) && record.containsAttribute("connectionStatusCode")) {
            String attributeValue = record.getAtrributeValue("connectionStatusCode");
            if(conditionValue.equalsIgnoreCase("inherited")){
                connectionStatus = attributeValue.equalsIgnoreCase("14407");
            }
            else if ((conditionValue.equalsIgnoreCase("clientinitiated")) && !attributeValue.equalsIgnoreCase("14407")){
                connectionStatus = true;
            }
        }
        return connectionStatus;
    }

}
