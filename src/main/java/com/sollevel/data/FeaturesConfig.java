/*
 * Reads a JSON features document from a stream by walking fixed nested keys:
 * activationMethods.mid.domain, the enabled flag of each of features.hsf, features.spd and
 * features.usg, and rogueHotspotDetect.enabled with its action. Each section is looked up only
 * when its key is present. All sections share one try block, so the first failure (bad JSON, a
 * member that is not an object, a missing value) logs its message and skips every later section.
 * Once parse is given a non-null stream, that stream is closed in every case.
 */
package com.sollevel.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FeaturesConfig {
	public static final PolicyFileName FEATURES_FILE = new PolicyFileName("features", "json");
	
	private String logTag = "OM.FeaturesConfig";

	/**
	 * Closes the stream and logs an IOException instead of throwing it, so it can run inside a
	 * finally block. A null stream is ignored.
	 */
	private void closeQuietly(final InputStream input) {

	    if (null != input) {
	        try {
	            input.close();
	        } catch (final IOException e) {
	            Logger.e(logTag, "IOException: ", e.getMessage());
	        }
	    }
	}
	
	/**
	 * Takes ownership of the stream, which is closed on return, so callers must not read from it
	 * afterward. A null stream makes the call a no-op.
	 */
	void parse(final InputStream inputStream) {

	    if (null != inputStream) {
	        try {
	            // Get the JSON root object.
	            final JsonParser parser = new JsonParser();
	            // The cast here and the getAsJsonObject calls below throw when a JSON value has
	            // another type, such as a top-level array. That exception goes to the catch block
	            // and ends parsing.
	            final JsonObject root = (JsonObject) parser
	                    .parse(new InputStreamReader(inputStream, "UTF-8"));

	            
	            
	            if (null != root && root.has("activationMethods")) {
	            	JsonObject activationMethods = root.get("activationMethods").getAsJsonObject();

	            	if (null != activationMethods && activationMethods.has("mid")) {
	            		JsonObject mid = activationMethods.get("mid").getAsJsonObject();

	                    if (null != mid && mid.has("domain")) 
	                    {
	                        if (!StringUtils.isNullOrEmpty(mid.get("domain").getAsString())) 
	                        {
	                            
	                        }
	                    }
	            		
	            		
	            	}
	            	
	            }
	               
	            if (null != root && root.has("features")) {
	            	JsonObject features = root.get("features").getAsJsonObject();

	            	if (null != features && features.has("hsf")) {
	            		JsonObject hsf = features.get("hsf").getAsJsonObject();

	                    if (null != hsf && hsf.has("enabled")) 
	                    {
	                        if (hsf.get("enabled").getAsBoolean()) 
	                        {
	                            
	                        }
	                    }
	            		
	            		
	            	}
	            	
	            	if (null != features && features.has("spd")) {
	            		JsonObject spd = features.get("spd").getAsJsonObject();

	                    if (null != spd && spd.has("enabled")) 
	                    {
	                        if (spd.get("enabled").getAsBoolean()) 
	                        {
	                            
	                        }
	                    }
	            		
	            		
	            	}
	            	
	            	if (null != features && features.has("usg")) {
	            		JsonObject usg = features.get("usg").getAsJsonObject();

	                    if (null != usg && usg.has("enabled")) 
	                    {
	                        if (usg.get("enabled").getAsBoolean()) 
	                        {
	                            
	                        }
	                    }
	            		
	            		
	            	}	            	
	            }
	            	
	            if (null != root && root.has("rogueHotspotDetect")) {
	            	JsonObject rogueHotspotDetect = root.get("rogueHotspotDetect").getAsJsonObject();

	            	if (null != rogueHotspotDetect && rogueHotspotDetect.has("enabled")) {
	            		boolean enabled = rogueHotspotDetect.get("enabled").getAsBoolean();

	                    // Unlike enabled, action is not guarded with has. Gson's get returns null
	                    // for an absent member, so getAsString throws here and control goes to the
	                    // catch block.
	                    String action = rogueHotspotDetect.get("action").getAsString();
	                        
	            	}
	                
	            }
	        } catch (Exception e) {

	        	Logger.e("Exception:", e.getMessage());

	        } finally {
	            // Runs after success and after failure, so the stream is released even when
	            // parsing stops early.
	            closeQuietly(inputStream);
	        }
	    }
	}
}
