/*
 * Marker interface with no methods; PermissionManager passes itself as one with each request.
 */
package app.permission;

public interface PermissionObserver {

}
