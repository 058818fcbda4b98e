/*
 * Holds a resource id and a resource file name, both starting as empty strings rather than null.
 */
package com.sollevel.data;

public class ResourceInfo {

	private String resourceId = "";
	private String resourceFileName = ""; 

    /**
     * The constructor is package-private, so instances come from this package, as in
     * GatewayEntry's constructor.
     */
    ResourceInfo() {
    }

    public String getResourceFileName() {
        return resourceFileName;
    }

    public void setResourceFileName(String resourceFileName) {
        this.resourceFileName = resourceFileName;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
    public void setDefaultValue(String value) {
    }
    public void setUseDefault(boolean value) {
    }
}
