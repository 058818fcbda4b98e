/*
 * Holds one gateway's host name and default flag, plus a ResourceInfo created for each entry that
 * setResource and setDefaultDisplayText write into.
 */
package com.sollevel.data;

public class GatewayEntry {
	private String hostName;
	private boolean defaultGateway;
	private ResourceInfo resources;

    public GatewayEntry(String hostName, String isoCountryCode, boolean defaultGateway) {
        this.hostName = hostName;
        this.defaultGateway = defaultGateway;
        resources = new ResourceInfo();
    }

    /**
     * Returns the held instance itself, so changes made through it show in this entry.
     */
    ResourceInfo getResources() {
        return resources;
    }

    public String getHostName() {
        return hostName;
    }
    
    public boolean isDefault() {
    	return defaultGateway;
    }
    
    public void setDefaultDisplayText(String text) {
    	resources.setDefaultValue(text);
    }
    
    public void setDisplayText(String text) {
    }
    /**
     * Copies all three values into this entry's ResourceInfo, replacing any earlier ones.
     */
    public void setResource(String resourceId, String resourceFile, boolean useDefault) {
    	resources.setResourceId(resourceId);
    	resources.setResourceFileName(resourceFile);
    	resources.setUseDefault(useDefault);
    }
}
