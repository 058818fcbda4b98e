/*
 * Holds an action type string and a JSON array of actions and serializes them under "actionType"
 * and "actions". The constructor is private, so instances are created only through
 * ActionRecordBuilder.build.
 */
package com.sollevel.demeter.records;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sollevel.util.Logger;

public class ActionRecord extends Record
{
    private String actionType;
    private JSONArray actions;

    private ActionRecord(ActionRecordBuilder builder)
    {
        super(builder);
        this.actionType = builder.type;
        this.actions = builder.actions;
    }

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("actionType", actionType);
            // A null type or array makes org.json's put remove the key, so the output then lacks
            // that entry instead of holding null.
            jsonObject.put("actions", actions);
        }
        catch (JSONException e)
        {
            Logger.error("SMC.ActionRecord", e.getMessage());
        }
        return jsonObject;
    }

    public static class ActionRecordBuilder extends RecordBuilder
    {
        private String type;
        private JSONArray actions;

        public ActionRecord build()
        {
            return new ActionRecord(this);
        }

        /**
         * Stores the caller's array itself, so changes made to it after this call appear in the
         * record's JSON.
         */
        public ActionRecordBuilder setAction(JSONArray actions)
        {
            this.actions = actions;
            return this;
        }

        public ActionRecordBuilder setType(String type)
        {
            this.type = type;
            return this;
        }
    }

}
