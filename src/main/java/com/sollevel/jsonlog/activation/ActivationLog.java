/*
 * Static logger for the activation flow: each entry goes through Logger tagged with the current
 * transaction id, and collectLog hands a finished block of activation logs to JsonLogCollector
 * under that id. createInstance must set the context before incrementCounter or collectLog run.
 * incrementCounter starts a transaction by bumping a counter kept in ApplicationPrefs, and
 * collectLog ends it by clearing the id.
 */
package com.sollevel.jsonlog.activation;

import android.content.Context;
import android.util.Log;

import com.sollevel.data.ApplicationPrefs;
import com.sollevel.jsonlog.JsonLogCollector;
import com.sollevel.jsonlog.JsonLogConstants;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.Logger;

public class ActivationLog
{
  private static Context context;
  /**
   * Null until incrementCounter or resetTransactionId first runs, so entries logged before then
   * carry a null id.
   */
  private static String transactionId;

  private static void logWithTransaction(int priority, String tag, Object... messages)
  {
    Logger.log(priority, tag, ActivationLog.transactionId, messages);
  }

  public static void collectLog(String activationLogs)
  {
    JsonLogCollector.getInstance(context).collectLogs("activation", transactionId, activationLogs);
    // Cleared after collection, so entries logged from here on carry an empty id until the next
    // incrementCounter.
    resetTransactionId();
  }

  public static void createInstance(Context context)
  {
    ActivationLog.context = context;
  }

  public static void d(String tag, Object... messages)
  {
    logWithTransaction(Log.DEBUG, tag, messages);
  }

  public static void e(String tag, Object... messages)
  {
    logWithTransaction(Log.ERROR, tag, messages);
  }

  public static String getTransactionId()
  {
    return transactionId;
  }

  public static void i(int priority, String tag, Object... messages)
  {
    String concatenatedString = Logger.getConcatenatedString(messages);
    // The joined text is filtered by CoreUtil against priority, then logged at INFO with priority
    // passed as an extra message argument.
    String toLog = CoreUtil.getLogFilteredString(concatenatedString, priority);
    Logger.log(Log.INFO, tag, transactionId, toLog, priority);
  }

  public static void i(String tag, Object... messages)
  {
    logWithTransaction(Log.INFO, tag, messages);
  }

  public static synchronized void incrementCounter()
  {
    // Synchronized so two callers cannot read the same stored count; a stored 4 becomes 5, is
    // saved back, and the id becomes the ACTIVATION flow string followed by 5.
    int actLogCounter = ApplicationPrefs.getInstance(context).getActivationLogCounter() + 1;
    ApplicationPrefs.getInstance(context).addActivationLogCounter(actLogCounter);
    ActivationLog.transactionId = JsonLogConstants.TransactionFlow.ACTIVATION.toString() + actLogCounter;
  }

  public static void resetTransactionId()
  {
    ActivationLog.transactionId = "";
  }

  public static void v(String tag, Object... messages)
  {
    logWithTransaction(Log.VERBOSE, tag, messages);
  }

  public static void w(String tag, Object... messages)
  {
    logWithTransaction(Log.WARN, tag, messages);
  }

  // The long names that callers use; each one is the short form above.
  public static void error(String tag, Object... messages)
  {
    e(tag, messages);
  }

  public static void info(String tag, Object... messages)
  {
    i(tag, messages);
  }

}
