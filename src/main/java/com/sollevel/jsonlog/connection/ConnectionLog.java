/*
 * Static logger for the connection flow: entries go through Logger tagged with the current
 * transaction id, and two diagnostic methods add timestamped entries through Logger.logTS.
 * incrementCounter bumps a counter persisted in ApplicationPrefs and derives the id from it.
 * collectLog sends the accumulated connection data to JsonLogCollector under that id and then
 * clears it. The context from createInstance must be set before incrementCounter or collectLog are
 * called, and the long-name methods at the end forward to the one-letter forms.
 */
package com.sollevel.jsonlog.connection;

import android.content.Context;
import android.util.Log;

import accumulator.CompositeAccumulator;

import com.sollevel.constants.EnumConnectionStatus;
import com.sollevel.data.ApplicationPrefs;
import com.sollevel.jsonlog.JsonLogCollector;
import com.sollevel.jsonlog.JsonLogConstants;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.Logger;

public class ConnectionLog
{

  private static Context context;
  /**
   * Starts empty rather than null, so entries logged before the first incrementCounter carry an
   * empty id.
   */
  private static String transactionId = "";

  private static void logWithTransaction(int priority, String tag, Object... messages)
  {
    String concat = Logger.getConcatenatedString(messages);
    Logger.log(priority, tag, ConnectionLog.transactionId, concat);
  }
  /**
   * Same as logWithTransaction but routed through Logger.logTS, which also receives
   * useLegacyFormat.
   */
  private static void logWithTimestamp(int priority, boolean useLegacyFormat, String tag, Object... messages)
  {
    String concat = Logger.getConcatenatedString(messages);
    Logger.logTS(priority, useLegacyFormat, tag, ConnectionLog.transactionId, concat);
  }

  public static void collectLog(String logType, String sqmStats, CompositeAccumulator logData, EnumConnectionStatus connectionStatusEnum, int connectionStatus)
  {
    // Logged first, while transactionId still holds this connection's id.
    i("ConnectionLog", String.format("SQM ConnectionStatusCode=%s", connectionStatus));
    // Only a login success or a login failure marks the attempt complete; any other status, null
    // included, gives false.
    boolean isConnectCompete = connectionStatusEnum == EnumConnectionStatus.LOGIN_FAILED ||
        connectionStatusEnum == EnumConnectionStatus.LOGIN_SUCCESS;
    // A clone of logData is handed over instead of the caller's own accumulator.
    JsonLogCollector.getInstance(context).collectLogs("connection", transactionId, logType, sqmStats, null,
        logData.clone(), isConnectCompete, true);
    // Cleared after collection so later entries are not filed under the finished transaction.
    resetTransactionId();

  }

  public static void createInstance(Context context)
  {
    ConnectionLog.context = context;
  }

  public static void d(String tag, Object... messages)
  {
    logWithTransaction(Log.DEBUG, tag, Logger.getConcatenatedString(messages));
  }

  public static void e(String tag, Object... messages)
  {
    logWithTransaction(Log.ERROR, tag, Logger.getConcatenatedString(messages));
  }

  public static String getTransactionId()
  {
    return transactionId;
  }

  public static void i(int priority, String tag, Object... messages)
  {
    String concatenatedString = Logger.getConcatenatedString(messages);
    String toLog = CoreUtil.getLogFilteredString(concatenatedString, priority);
    // Always logged at INFO; priority only selects the filtering in CoreUtil and is appended as an
    // extra message argument.
    Logger.log(Log.INFO, tag, transactionId, toLog, priority);
  }

  public static void i(String tag, Object... messages)
  {
    logWithTransaction(Log.INFO, tag, Logger.getConcatenatedString(messages));
  }

  public static synchronized int incrementCounter()
  {
    // Synchronized read, increment and write of the stored count: a stored 7 becomes 8, is saved,
    // and the id becomes the CONNECTION flow string followed by 8.
    int connectionLogCounter = ApplicationPrefs.getInstance(context).getConnectionLogCounter() + 1;
    ApplicationPrefs.getInstance(context).addConnectionLogCounter(connectionLogCounter);
    ConnectionLog.transactionId = JsonLogConstants.TransactionFlow.CONNECTION.toString() + connectionLogCounter;
    return 0;
  }

  public static void logDiagInfo(String tag, Object... messages)
  {
    // Timestamped INFO entry; logDiagInfoEx differs only in asking Logger for its legacy format.
    logWithTimestamp(Log.INFO,false, tag, Logger.getConcatenatedString(messages));
  }

  public static void logDiagInfoEx(String tag, Object... messages)
  {
    logWithTimestamp(Log.INFO,true, tag, Logger.getConcatenatedString(messages));
  }

  public static void resetTransactionId()
  {
    transactionId = "";
  }

  public static void v(String tag, Object... messages)
  {
    logWithTransaction(Log.VERBOSE, tag, Logger.getConcatenatedString(messages));
  }

  public static void w(String tag, Object... messages)
  {
    logWithTransaction(Log.WARN, tag, Logger.getConcatenatedString(messages));
  }

  // The long names that callers use; each one is the short form above.
  public static void debug(String tag, Object... messages)
  {
    d(tag, messages);
  }

  public static void error(String tag, Object... messages)
  {
    e(tag, messages);
  }

  public static void info(String tag, Object... messages)
  {
    i(tag, messages);
  }

  public static void logFiltered(int priority, String tag, Object... messages)
  {
    // Despite its name, this logs at INFO through the filtered i overload.
    i(priority, tag, messages);
  }

  public static void verbose(String tag, Object... messages)
  {
    v(tag, messages);
  }

  public static void warning(String tag, Object... messages)
  {
    w(tag, messages);
  }

}
