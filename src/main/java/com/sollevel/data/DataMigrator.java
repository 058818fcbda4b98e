/*
 * Runs one-time data migration steps chosen by the SDK base version stored in ApplicationPrefs,
 * then stores 3 so later calls skip them. The checks are cumulative: a stored 0 runs all three
 * steps, a stored 1 skips the DS registration, and a stored 2 only extracts FHIS2DB. When
 * isUpgrade is set, a background thread runs the WifiNetworkHelper upgrade check and then empties
 * the IpassNwListStore cache. Only one instance exists, and it keeps the Context from the first
 * getInstance call.
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.conn.ConnectionManagerSM;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.jsonlog.JsonLog;
import com.sollevel.update.ProvisionManager;
import com.sollevel.util.iPassFile;

import java.io.File;
import java.io.FileFilter;

public class DataMigrator
{
    /**
     * Set once by the first getInstance call; the Context passed in any later call is ignored.
     */
    private final Context context;
    private static DataMigrator instance;


    private DataMigrator(Context context)
    {
        this.context = context;
    }
    /**
     * Synchronized so that two threads calling this for the first time still create only one
     * instance.
     */
    public static synchronized DataMigrator getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new DataMigrator(context);
        }
        return instance;
    }

    /**
     * The omclientconfig path is built only to find its parent directory. Every file there whose
     * name starts with "INR" and ends with ".xml" is deleted. Any exception is logged and not
     * rethrown, so a failure here does not stop handleUpgrade.
     */
    private void deleteOldConfigFiles()
    {
        try
        {
            String omClientConfigFile = Config.getInstance(context).makeConfigPath(Config.EnumLocation.Bundle,
                    Config.EnumSubStore.OmClientConfig, "omclientconfig");
            File file = new File(omClientConfigFile);
            iPassFile configDir = new iPassFile(file.getParent());

            FileFilter fileFilter = new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    // The match is case-sensitive: "INR_a.xml" is deleted, while "inr_a.xml" and
                    // "INR_a.XML" are kept.
                    if (pathname.getName().startsWith("INR") && pathname.getName().endsWith(".xml"))
                    {
                        return true;
                    }
                    return false;
                }
            };
            File[] children = configDir.listFiles(fileFilter);
            for (File child : children)
            {
                // Only successful deletions are logged; a file that cannot be deleted is skipped
                // silently.
                if (child.delete())
                    JsonLog.ConnectionLog.i("SMCDataMigration", "deleted", child.getName());
            }
        }
        catch(Exception e)
        {
            JsonLog.ConnectionLog.e("SMCDataMigration", "Exception:", e.getMessage());
        }
    }
    /**
     * Each step tests with "<=", so an older base version runs every later step too. For example,
     * a stored 1 deletes the INR files and extracts FHIS2DB, but skips the DS registration.
     */
    public void handleUpgrade(boolean isUpgrade)
    {
        try
        {
            ApplicationPrefs applicationPrefs =  ApplicationPrefs.getInstance(context);
            int baseVersion = applicationPrefs.getSDKBaseVersion();
            JsonLog.ConnectionLog.i("SMCDataMigration", String.format("SDK base version : %s, Current version : %s",
                    baseVersion, 3));

            if(baseVersion == 0)
            {
                // The DS registered flag is cleared before registerDS is called, so the stored
                // state reads as unregistered while registration runs.
                if(ApplicationPrefs.getInstance(context).getAppActivatedState() == 2)
                {
                    JsonLog.ConnectionLog.i("SMCDataMigration", "register DS");
                    DsPrefs.getInstance(context).setDsRegistered(false);
                    ConnectionManagerSM.getInstance(context).registerDS();
                }
            }

            // delete the old INR files, if any
            if(baseVersion <= 1)
            {
               deleteOldConfigFiles();
            }

            if(baseVersion <= 2)
            {
                JsonLog.ConnectionLog.i("SMCDataMigration", "Extracting FHIS2DB");
                ProvisionManager.extractFHIS2DB(context, Config.getInstance(context));
            }
            // Written only after the earlier steps return. If one of them throws, the catch below
            // skips this write, and the steps run again on the next call.
            ApplicationPrefs.getInstance(context).setSDKBaseVersion(3);

            // The work runs off the calling thread, so handleUpgrade returns before it finishes.
            // The database check runs before the cache is cleared, so cache misses reload from the
            // checked database.
            if (isUpgrade)
            {
                Thread upgradeDbThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        WifiNetworkHelper.getInstance(context).checkDbUpgrade();
                        IpassNwListStore.getInstance(context).clearCache();
                    }
                });
                upgradeDbThread.start();
            }

            JsonLog.ConnectionLog.i("SMCDataMigration", "Exit SDK handleUpgrade ");
        }
        catch(Exception e)
        {
            JsonLog.ConnectionLog.e("SMCDataMigration", e.getMessage());
        }
    }
}
