/*
 * Carries the permission names and request code that PermissionManager hands to a
 * PermissionRequestListener. PermissionManager only handles results that come back with code 100.
 */
package app.permission;

public class PermissionRequest {

    private String[] permissions;
    private int requestCode;

    public String[] getPermissions() {
        return permissions;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setResponseCallback(PermissionResponseCallback onMyResponseCallback) {

    }
}
