/*
 * Receives one permission's result; after a denial the same callback can be called again later.
 */
package app.permission;

public interface PermissionResponseCallback {

    void onPermissionResponse(String permission, int result);
}
