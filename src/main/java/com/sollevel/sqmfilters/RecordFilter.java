package com.sollevel.sqmfilters;

import com.sollevel.sqm.SQMRecord;

import java.util.ArrayList;

/**
 * it represents particular record filter for eg., filter for client record. It include filter for
 * particular record together with filters for native elements for this record as well.
  */
public class RecordFilter {


    private String type;

    private  String collect;

    //filter rules.
    private ArrayList<FilterRule> rules;

    //list of native elements filters.
    private ArrayList<NativeElementFilter> nativeElements;

    /**
     * Constructor.
     */
     public RecordFilter(){
            rules = new ArrayList<FilterRule>();
            nativeElements = new ArrayList<NativeElementFilter>();
     }


     public void addNativeElements(NativeElementFilter nativeElement){
         nativeElements.add(nativeElement);
     }

     public void addRule(FilterRule rule){

         rules.add(rule);
     }

     /**
      * Only native element filters run here; record-level rules are used only by
      * isRecordingDisabled.
      */
     public void applyFilter(SQMRecord record)
     {
         String subRecType = record.getSubRecType();

         for(NativeElementFilter nativeElement : nativeElements){
             nativeElement.transformNativeData(record, type, subRecType);
         }
     }

     public String getType(){
         return  type;
     }

     public boolean isRecordingDisabled(SQMRecord record)
     {
         boolean retValue = false;
         String subRecType = record.getSubRecType();

         String collectAttrValue = collect;
         // collect="no" disables recording whatever the rules say.
         if(collectAttrValue!=null &&collectAttrValue.equalsIgnoreCase("no"))
            return true;

         for(FilterRule rule : rules){
             if(rule.getType()!= null&&
                     rule.getType()==SqmFilterUtil.RuleType.discard){
                 // Only the first discard rule is evaluated. A discard rule with no conditions
                 // disables recording.
                 retValue = rule.checkConditions(record,subRecType);
                 break;
             }
         }
         return retValue;
     }

    /**
     * to set collect flag.
     * @param collect
     */
    public void setCollect(String collect) {
        this.collect = collect;
    }

    /**
     * to set record type.
     * @param type
     */
    public void setType(String type) {
        this.type = type;
    }

}
