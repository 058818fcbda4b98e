/*
 * Resolves timeout settings per SSID and timeout type from the GlobalCMPolicy XML file in the app
 * profile. The parser listener fills two maps: per-network timeouts keyed by ssid:type, and
 * default timeouts keyed by type alone. getTimeout checks the network map first and falls back to
 * the default, so a network entry overrides the default for that one type only. initialize clears
 * both maps before reloading, and a later entry with the same key replaces an earlier one.
 */
package com.sollevel.cmpolicy;

import android.content.Context;

import com.sollevel.data.Config;
import com.sollevel.data.PolicyFileName;
import com.sollevel.data.TimeoutPolicyParser;
import com.sollevel.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TimeoutPolicy
{
    private static final PolicyFileName LOG = new PolicyFileName("GlobalCMPolicy", "XML");

    private String className = TimeoutPolicy.class.getName();

    /**
     * Keys come from buildKey; for example, SSID Cafe with type AM_I_ON becomes Cafe:AM_I_ON.
     */
    private HashMap<String, Timeout> networkTimeouts = new HashMap<String, Timeout>();

    /**
     * One fallback Timeout per type, used when no network-specific entry exists.
     */
    private HashMap<Type, Timeout>   defaultTimeouts = new HashMap<Type, Timeout>();

    public enum Type
    {
        NONE, AM_I_ON, AUTH_POST_CRED
    };

    // timeout parser
    TimeoutPolicyParser              timeoutReader   = new TimeoutPolicyParser(new TimeoutPolicyParser.TimeoutPolicyListener()
                                                     {
                                                         @Override
                                                         public void addDefaultTimeout(int defaultTimeout, Type type,
                                                                 ArrayList<Integer> retries)
                                                         {
                                                             // Entries without a type are logged and dropped,
                                                             // since no key can be built for them.
                                                             if (type == null)
                                                             {
                                                                 Logger.e(className, "invalid type");
                                                                 return;
                                                             }

                                                             Timeout timeout = new Timeout(defaultTimeout, type, retries);
                                                             defaultTimeouts.put(type, timeout);
                                                         }

                                                         @Override
                                                         public void addNetworkTimeout(String ssid, int defaultTimeout,
                                                                 Type type, ArrayList<Integer> retries)
                                                         {
                                                             // Both parts of the key are required; an entry
                                                             // missing either is logged and dropped.
                                                             if (ssid == null || type == null)
                                                             {
                                                                 Logger.e(className, "invalid ssid/type");
                                                                 return;
                                                             }

                                                             Timeout timeout = new Timeout(defaultTimeout, type, retries);
                                                             String key = buildKey(ssid, type);
                                                             networkTimeouts.put(key, timeout);
                                                         }
                                                     });

    private String buildKey(String ssid, Type type)
    {
        // A null SSID gives the empty key. The listener never stores an entry under it, because it
        // rejects null SSIDs, so lookups with a null SSID always fall through to the defaults.
        return ssid != null ? ssid + ":" + type : "";
    }

    private void loadConfig(Context context)
    {
        Config.EnumFileLocation location[] = new Config.EnumFileLocation[]
        { Config.EnumFileLocation.AppProfile };
        File file = Config.getInstance(context).findConfigFile(location, LOG);

        // A missing file leaves both maps empty, so every getTimeout call returns null.
        if (file != null && file.exists())
        {
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(file);
                timeoutReader.readXML(fis);
            }
            catch (Exception e)
            {
                Logger.e(className, "Exception:", e.getMessage());
            }
            finally
            {
                closeStream(fis);
            }
        }
    }
    
    private void closeStream(FileInputStream fis)
    {
        if (fis != null)
        {
            try
            {
                fis.close();
            }
            catch (IOException ex)
            {
                Logger.e(className, "IOException:", ex.getMessage());
            }
        }
    }

    /**
     * Stores the base timeout and the retry list. The type argument is accepted but not stored.
     */
    public static class Timeout
    {
        protected int                defaultTimeout;
        protected ArrayList<Integer> retryAttempts = new ArrayList<Integer>();

        public Timeout(int defaultTimeout, Type type, ArrayList<Integer> retries)
        {
            this.retryAttempts = retries;
            this.defaultTimeout = defaultTimeout;
        }

        public int getDefaultTimeout()
        {
            return defaultTimeout;
        }

        /**
         * Returns how many retry values there are, not a value; for example, a list [5, 10, 20]
         * gives 3.
         */
        public int getRetryAttempts()
        {
            return retryAttempts.size();
        }

        /**
         * Iterates a snapshot array copied from the list, so later changes to the list do not show
         * up, and remove() throws.
         */
        public Iterator<Integer> getRetryAttemptsIterator()
        {
            Integer[] empty = new Integer[retryAttempts.size()];
            return new ArrayIterable<Integer>(retryAttempts.toArray(empty)).iterator();
        }
    }

    /**
     * Array wrapper whose iterator stops at the array end or at the first null element, whichever
     * comes first.
     */
    static class ArrayIterable<T> implements Iterable<T>
    {
        private T[] items;

        ArrayIterable(T[] items)
        {
            this.items = items;
        }

        int length()
        {
            return items.length;
        }

        @Override
        public Iterator<T> iterator()
        {
            return new Iterator<T>()
            {
                private int index = 0;

                @Override
                public boolean hasNext()
                {
                    // For example, items [5, null, 7] yield only 5.
                    return (index < length() && (items[index] != null));
                }

                @Override
                public T next()
                {
                    // Has no bounds check of its own: calling next past the end throws
                    // ArrayIndexOutOfBoundsException.
                    return items[index++];
                }

                @Override
                public void remove()
                {
                    throw new UnsupportedOperationException();
                }
            };
        }
    }

    /**
     * Example: with a network entry Cafe:AM_I_ON and a default for AM_I_ON, getTimeout("Cafe",
     * AM_I_ON) returns the network entry, while any other SSID gets the default. When neither
     * exists, the result is null.
     */
    public Timeout getTimeout(String ssid, Type type)
    {
        String key = buildKey(ssid, type);
        Timeout timeout = networkTimeouts.get(key);

        if (timeout == null)
        {
            timeout = defaultTimeouts.get(type);
        }

        return timeout;
    }

    public void initialize(Context context)
    {
        // Both maps are cleared, so a reload with fewer entries does not keep stale ones.
        defaultTimeouts.clear();
        networkTimeouts.clear();
        loadConfig(context);
    }
}
