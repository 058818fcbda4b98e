/*
 * Stores HTTP headers with several values per name: addHeader appends each value under its key,
 * and getHeaders hands out a read-only snapshot that the client iterates to set request
 * properties. toString prints one key=value line for each value.
 */
package com.sollevel.net.http;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class HttpHeaders implements Serializable
{
  /**
   * Keys are matched exactly, so names that differ in case stay separate; the value lists are
   * plain ArrayLists, guarded by the synchronized methods rather than by the map.
   */
  private final ConcurrentMap<String, List<String>> headers = new ConcurrentHashMap<String, List<String>>();

  public synchronized void addHeader(String key, String value)
  {
    List<String> list = headers.get(key);

    if (list != null)
    {
      list.add(value);
    }
    else
    {
      list = new ArrayList<String>();
      list.add(value);
      headers.put(key, list);
    }
  }

  public synchronized Map<String, List<String>> getHeaders()
  {
    // Copies each list, so callers get a fixed snapshot that later addHeader calls do not change.
    Map<String, List<String>> values = new HashMap<String, List<String>>();

    for (Map.Entry<String, List<String>> entry : headers.entrySet())
    {
      List<String> unmodifiableValues = new ArrayList<String>();

      unmodifiableValues.addAll(entry.getValue());

      values.put(entry.getKey(), Collections.unmodifiableList(unmodifiableValues));
    }
    return Collections.unmodifiableMap(values);

  }

  @Override
  public synchronized String toString()
  {
    StringBuffer sb = new StringBuffer();

    Map<String,List<String>> values = this.getHeaders();
    Set<Entry<String,List<String>>> set = values.entrySet();

    for (Iterator<Entry<String,List<String>>> i = set.iterator(); i.hasNext();)
    {
      Map.Entry<String,List<String>> me = i.next();
      List<String> value = me.getValue();

      for (String val : value)
      {
        sb.append(me.getKey() + "=" + val + "\n");
      }

    }
    return sb.toString();
  }
}
