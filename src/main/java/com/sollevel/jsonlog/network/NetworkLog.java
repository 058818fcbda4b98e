/*
 * Static logger for network characterization entries; each entry is tagged with the
 * NETWORK_CHARACTERIZATION flow string followed by the current counter, built when the entry is
 * logged. incrementCounter bumps the counter stored in ApplicationPrefs and keeps the new value in
 * memory, and createInstance must set the context before that.
 */
package com.sollevel.jsonlog.network;

import android.content.Context;
import android.util.Log;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.jsonlog.JsonLogConstants;
import com.sollevel.util.Logger;

public class NetworkLog
{
  private static Context context;
  /**
   * Zero until the first incrementCounter, so earlier entries end in 0; nothing resets it, so
   * later entries keep the last value.
   */
  private static int counter;

  private static void logWithCounter(int priority, String tag, Object... messages)
  {
    Logger.log(priority, tag, JsonLogConstants.TransactionFlow.NETWORK_CHARACTERIZATION.toString() + counter, Logger.getConcatenatedString(messages));
  }

  public static void createInstance(Context context)
  {
    NetworkLog.context = context;
  }

  public static void d(String tag, Object... messages)
  {
    logWithCounter(Log.DEBUG, tag, Logger.getConcatenatedString(messages));
  }

  public static void e(String tag, Object... messages)
  {
    logWithCounter(Log.ERROR, tag, Logger.getConcatenatedString(messages));
  }

  public static void i(String tag, Object... messages)
  {
    logWithCounter(Log.INFO, tag, Logger.getConcatenatedString(messages));
  }

  public static synchronized void incrementCounter()
  {
    NetworkLog.counter = ApplicationPrefs.getInstance(context).getNetworkLogCounter() + 1;
    ApplicationPrefs.getInstance(context).addNetworkLogCounter(counter);
  }

  public static void v(String tag, Object... messages)
  {
    logWithCounter(Log.VERBOSE, tag, Logger.getConcatenatedString(messages));
  }
}
