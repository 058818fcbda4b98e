/*
 * Singleton that schedules one advertising id read for each initialize call and writes any id
 * found into ApplicationPrefs as the pending record.
 */
package com.sollevel.aid;

import android.content.Context;
import android.os.Handler;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.util.Logger;

import java.util.concurrent.TimeUnit;

import app.ads.id.AdvertisingIdFetcher;
import app.ads.id.ContextSource;

/**
 * Keeps the advertising id record: initialize reads the advertising id on the fetcher's own
 * thread and, when the id is new or was last read a day ago, stores it as the record to post.
 */
public class AidRecordManager {
    private static AidRecordManager instance = null;

    private AidRecordManager() {
    }

    /**
     * Synchronized so that two threads calling at the same time still share one instance.
     */
    public static synchronized AidRecordManager getInstance() {
        if (instance == null) {
            instance = new AidRecordManager();
        }
        return instance;
    }

    public void initialize(final Context context) {
        final AdvertisingIdFetcher fetcher = AdvertisingIdFetcher.getInstance(new ContextSource() {
            @Override
            public Object getContext() {
                return context;
            }
        });
        // Posting to the fetcher's looper keeps the read off the calling thread, so initialize
        // returns before the id is known.
        new Handler(fetcher.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The argument is one day in milliseconds, 86,400,000. A null result is treated as
                // no new id: nothing is saved and only a log line is written.
                AdvertisingIdFetcher.AdvertisingIdInfo info = fetcher.getAdvertisingIdInfo(TimeUnit.DAYS.toMillis(1));
                if (info != null) {
                    ApplicationPrefs.getInstance(context).savePendingAidRecord(info.getId());
                } else {
                    Logger.i("OM.AidRecordManager", "No new advertising id");
                }
            }
        });
    }
}
