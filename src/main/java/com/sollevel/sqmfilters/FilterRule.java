package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMRecord;
import com.sollevel.sqmfilters.SqmFilterUtil.RuleType;
import com.sollevel.util.EncryptionUtil;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.util.ArrayList;

public class FilterRule {

    private RuleType ruleType;

    private String visibility;

    private String dataSource;

    private String value;

    private String logTag = "SqmFilter";

    private ArrayList<FilterCondition> conditions;


    /**
     * Prefixes mark transformed values in the output.
     */
    private String encryptedPrefix = "[E]";
    private String hashedPrefix = "[H]";

    /**
     * Constructor.
     */
    public FilterRule(){
        conditions = new ArrayList<FilterCondition>();
    }

    /**
     * it return the string which have to replace in native element.
     * @param sqmRecord
     * @param subRecType
     * @return
     */
    private String resolveValue(SQMRecord sqmRecord, String recType, String subRecType){

        String resolvedValue = null;

        StringBuffer dataBuffer = new StringBuffer();

        if(appendSourceData(sqmRecord, recType, subRecType, dataBuffer)){
            resolvedValue = applyVisibility(dataBuffer.toString());
        }
        return resolvedValue;
    }

    /**
     * it will return data after applying Visibility rule.
     * @param sourceData
     * @return
     */
    private String applyVisibility(String sourceData){

        String transformedData = null;

        // Empty data passes through unchanged, whatever the visibility setting.
        if(StringUtils.isNullOrEmpty(sourceData))
            return sourceData;

        // without a visibility the data is kept as it is.
        if(StringUtils.isNullOrEmpty(visibility)){
            return sourceData;
        }

        if(visibility.equalsIgnoreCase("encrypted")){
            try {
                String encryptedData = EncryptionUtil.encryptDataUsingAESWithPasswordIV(sourceData);
                transformedData = encryptedPrefix + encryptedData;

            } catch (Exception e) {
                // If encryption fails, the result is null and the rule is treated as not applied.
                Logger.info(logTag, e.getMessage());
            }
        }
        else if(visibility.equalsIgnoreCase("hashed")){
            String hashedData = SqmFilterUtil.hashData(sourceData);
            transformedData = hashedPrefix + hashedData;
        }
        else if(visibility.equalsIgnoreCase("plain")){
            transformedData = sourceData;
        }
        // An unknown visibility yields null, which makes the replace rule fail.
        return transformedData;
    }


    private boolean appendSourceData(SQMRecord sqmRecord, String recType, String subRecType, StringBuffer dataBuffer){

        boolean isProcessingDone = true;

        if(StringUtils.isNullOrEmpty(dataSource)){
            return false;
        }

        if(dataSource.equalsIgnoreCase("static")){

                Logger.debug(logTag, "DataSource=", "static");
                if(!StringUtils.isNullOrEmpty(value))
                    dataBuffer.append(value);
                else
                    isProcessingDone = false;
        }
        else if(dataSource.equalsIgnoreCase("sqmelement")){

                Logger.debug(logTag, "DataSource=", "sqmelement");
                Logger.debug(logTag, "sourceAttributeName=", value);

                if(!StringUtils.isNullOrEmpty(value)){
                    String sourceAttributeName = SqmFilterUtil.getElementNameFromXPath(value, recType, subRecType);
                    if(!(StringUtils.isNullOrEmpty(sourceAttributeName))&&
                            sqmRecord.containsAttribute(sourceAttributeName)){
                        // sqmelement copies another attribute's value, resolved through the same
                        // xpath rules.
                        dataBuffer.append(sqmRecord.getAtrributeValue(sourceAttributeName));
                    }
                    else
                        isProcessingDone = false;
                }
                else
                    isProcessingDone = false;
        }
        else
            isProcessingDone = false;
        return isProcessingDone;
    }

    /**
     * to add a condition.
     * @param condition
     */
    public void addConditions(FilterCondition condition){
        conditions.add(condition);
    }

    /**
     * it returns the result of evaluating filter condition.
     * @param sqmRecord
     * @param subRecType
     * @return
     */
    public boolean checkConditions(SQMRecord sqmRecord, String subRecType){

        boolean isConditionSatisfied = true;
        // An empty list is satisfied. Otherwise evaluation stops at the first false condition.
        for(FilterCondition condition : conditions){
            if(isConditionSatisfied)
                isConditionSatisfied = condition.isConditionSatisfied(sqmRecord, subRecType);
            else
                break;
        }
        return isConditionSatisfied;
    }

    /**
     * returns rule type.
     * @return
     */
    public RuleType getType(){
        return ruleType;
    }

    /**
     * It will process rules and updates record with resolved data. Return a boolean to indicate
     * whether native element should be updated with returned value or not.
     * @param sqmRecord
     * @param processedData
     * @param recType
     * @param subRecType
     * @return
     */
    public boolean processFilter(SQMRecord sqmRecord, StringBuffer processedData, String recType, String subRecType){

        boolean isNativeElementReplacable = true;
        String resolvedData = null;

        // check whether conditions are defined for this rule. return false if conditions are not satisfied.
        if(conditions!=null && conditions.size()>0){
            if(!checkConditions(sqmRecord, subRecType))
            {
                return false;
            }
        }

        if(ruleType != null){
            switch(ruleType){

                case discard:
                    // discard replaces the element with an empty string rather than removing it.
                    resolvedData = "";
                    break;

                case replace:
                    resolvedData = resolveValue(sqmRecord, recType, subRecType);
                    break;

            }
        }

        if(resolvedData!=null){
            processedData.append(resolvedData);
        }
        else{
            // A null ruleType or unresolved value means no replacement, so the next rule is tried.
            return false;
        }
        return isNativeElementReplacable;
    }


    /**
     * to set data source.
     * @param dataSource
     */
    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * to set rule type.
     * @param ruleType
     */
    public void setType(RuleType ruleType) {
        this.ruleType = ruleType;
    }

    /**
     * to set value.
     * @param value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * to set visibility.
     * @param visibility
     */
    public void setVisibility(String visibility){
        this.visibility = visibility;
    }
}
