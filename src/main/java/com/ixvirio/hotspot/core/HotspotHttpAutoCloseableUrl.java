/*
 * Adds AutoCloseable to the HotspotHttpUrl type, so instances fit try-with-resources; declares
 * only a log tag.
 */
package com.ixvirio.hotspot.core;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Android provides AutoCloseable only from API 19, the level this annotation names.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class HotspotHttpAutoCloseableUrl extends HotspotHttpUrl implements IHotspotHttp, AutoCloseable {

    static final String TAG = "HotspotHttpAutoCloseableUrl";
}
