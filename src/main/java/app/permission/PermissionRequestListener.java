/*
 * Implemented on the UI side to ask the user; PermissionManager passes itself as the observer.
 */
package app.permission;

public interface PermissionRequestListener {

    void onPermissionRequest(PermissionRequest request, PermissionObserver pObserver);

}
