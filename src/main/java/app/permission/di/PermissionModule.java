/*
 * Creates a new RuntimePermissionHelper on every call, with no shared state.
 */
package app.permission.di;

import app.core.domain.RuntimePermissionHelper;

public class PermissionModule {

    RuntimePermissionHelper provideRuntimePermissionHelper() {
        return new RuntimePermissionHelper();
    }
}
