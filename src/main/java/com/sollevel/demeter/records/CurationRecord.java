/*
 * Wraps one ActionRecord blob, its numeric id and an optional status code as a Record and writes
 * them to JSON. Values enter only through Builder, and status uses -1 as its not-set marker in
 * both the builder default and the serializer.
 */
package com.sollevel.demeter.records;

import com.sollevel.util.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurationRecord extends Record
{
    private double blobId;
    private ActionRecord blob;
    private int status;

    private CurationRecord(Builder builder)
    {
        super(builder);
        blobId = builder.blobId;
        blob = builder.blob;
        status = builder.status;
    }

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject jsonCr = new JSONObject();
        try
        {
            // A present blob goes out as a one-element array under "blb"; without it the key is
            // left out.
            if(blob != null)
            {
                JSONArray jsonBlobs = new JSONArray();
                jsonBlobs.put(blob.getJSONObject());
                jsonCr.put("blb", jsonBlobs);
            }
            
            // "blbId" is written every time, as 0.0 if never set. Since -1 is the builder default
            // for status, "sc" appears only after setStatus was given another value.
            jsonCr.put("blbId", blobId);
            if(status != -1)
                jsonCr.put("sc", status);
        }
        catch (JSONException e)
        {
            Logger.error("SMC.CurationRecord", e.getMessage());
        }
        return jsonCr;
    }

    public static class Builder extends RecordBuilder
    {
        private double blobId;
        private ActionRecord blob;
        private int status = -1;

        public CurationRecord build()
        {
            return new CurationRecord(this);
        }

        public Builder setBlob(ActionRecord blob)
        {
            this.blob = blob;
            return this;
        }
        
        public Builder setBlobId(double blobId)
        {
            this.blobId = blobId;
            return this;
        }
        
        public Builder setStatus(int status)
        {
            this.status = status;
            return this;
        }
    }
}
