/*
 * Single-method callback, onDrawerOpened, which takes no arguments and returns nothing.
 */
package com.weldezo.flow.base;

public interface DrawerOpenedListener {

	void onDrawerOpened();
}
