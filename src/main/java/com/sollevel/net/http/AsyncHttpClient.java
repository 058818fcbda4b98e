/*
 * Sends HTTP GET and POST requests over HttpURLConnection and packs the outcome into an
 * HttpResponse. get passes to doRequest, which fills in default headers and parameters and runs a
 * RequestTask on the calling thread. execute builds the URL and content headers, opens the
 * connection, writes a POST body or follows GET redirects, then reads the status, headers and
 * body; I/O failures are retried up to the configured limit. Progress is reported as Handler
 * messages when the task has a handler, and one ClientConfig holds the timeouts, retry limit and
 * charset shared by every request of a client.
 */
package com.sollevel.net.http;

import android.os.Handler;
import android.os.Message;

import app.common.net.HttpsClient;
import app.net.UrlEncoder;

import com.sollevel.util.Constants;
import com.sollevel.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.message.BasicHeader;
import org.apache.http.util.ByteArrayBuffer;

public class AsyncHttpClient extends BaseHttpClient
{
  private static final String logTag = "OM. " + AsyncHttpClient.class.getSimpleName();
  private final ClientConfig config = new ClientConfig();
  /**
   * Read by each task when it stamps its response and messages; nextRequestId advances it.
   */
  private int requestCounter = 0;
  private HttpsClient httpClient;

  protected ConcurrentHashMap<Integer, WeakReference<Handler>> handlers = new ConcurrentHashMap<Integer,WeakReference<Handler>>();


  public static enum Method
  {
    GET,
    POST;
  }

  /**
   * State of one request; execute can call itself on a retry, so url, headers and retryCount carry
   * over between attempts.
   */
  class RequestTask
  {
    private final Method method;
    private String url;
    private final HttpHeaders headers;
    private final HttpParams params;
    /**
     * Incremented before each retry; any nonzero value marks a repeat attempt.
     */
    private int retryCount = 0;
    private HttpResponse response;
    /**
     * Checked before connecting, after setting headers, after sending and in each stream loop; a
     * cancelled request ends early and reports success.
     */
    private boolean cancelled = false;
    /**
     * May be null, as doRequest passes it; then sendMessage sends nothing.
     */
    private AsyncResponseHandler handler;


    protected RequestTask(Method method, String url, HttpHeaders headers, HttpParams params, AsyncResponseHandler handler)
    {
      this.method = method;
      this.url = url;
      this.headers = headers;
      this.params = params;
      this.response = null;
      this.handler = handler;
    }

    private HttpResponse execute()
    {
      // Each attempt, retries included, replaces the response field, so the outermost call returns
      // what the last attempt filled in.
      this.response = new HttpResponse(requestCounter, method, url);
      InputStream is = null;
      HttpURLConnection connection = null;
      try
      {
        // the query string and the content headers are added only once, not again on a retry
        if (method == Method.GET && retryCount == 0 && !params.urlParams.isEmpty())
        {
          url += "?" + params.getParamString();
        }

        if (method == Method.POST && retryCount == 0)
        {
          headers.addHeader("Accept-Charset", config.charset);

          if (params.hasMultipartParams())
          {
            MultipartBody multiPart = params.getMultipart();
            headers.addHeader("Content-Type", multiPart.getContentType());

          }
          else
          {
            headers.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=" + config.charset);
          }
        }

        if (cancelled)
        {
          // A cancellation is reported with the success message code and returns before any
          // connection is made.
          notifySuccess();
          return response;
        }

        String requestUrl = null;
        try
        {
          // The URI is built only to test the syntax; on a URISyntaxException the trimmed URL is
          // run through UrlEncoder and that form is used instead.
          requestUrl = url.trim();
          Logger.i(logTag, new Object[]{"requestUrl:" + requestUrl});
          URI uri = new URI(requestUrl);
        }
        catch (URISyntaxException e)
        {
          Logger.i(logTag, new Object[]{"requestUrl:" + e.getMessage()});
          UrlEncoder ue = new UrlEncoder();
          requestUrl = ue.encodeUrl(requestUrl);
          Logger.i(logTag, new Object[]{"encoded requestUrl:" + requestUrl});
        }
        
        // A URL that still cannot be parsed throws MalformedURLException, which is an IOException,
        // so it enters the retry path below.
        URL urlObject = new URL(requestUrl);
        
        connection = (HttpURLConnection) urlObject.openConnection();
        
        httpClient = new HttpsClient();

        // Start is signalled once the connection object exists but before anything is sent.
        notifyStart();

        if (method == Method.GET)
        {
          connection.setRequestMethod("GET");
        }
        else if (method == Method.POST)
        {
          connection.setRequestMethod("POST");
          // Output must be enabled before getOutputStream is called in the POST branch below.
          connection.setDoOutput(true);
          connection.setDoInput(true);
          connection.setUseCaches(false);
        }
        connection.setAllowUserInteraction(false);

        // Defaults are 10 s for reads and 15 s for connecting, both in milliseconds; the setters
        // change them for later requests.
        connection.setReadTimeout(config.readTimeout);
        connection.setConnectTimeout(config.connectTimeout);

        // Each value of a repeated header becomes its own request property, because
        // addRequestProperty adds rather than overwrites.
        for (Map.Entry<String, List<String>> entry : headers.getHeaders().entrySet())
        {
          for (String entryValue : entry.getValue())
          {
            connection.addRequestProperty(entry.getKey(), entryValue);
          }
        }

        if (cancelled)
        {
          try
          {
            connection.disconnect();
          }
          catch (Exception e)
          {
            // a failed disconnect of a cancelled request is ignored
          }
          notifySuccess();
          return response;
        }

        // Read before the request is sent, so these are the request headers set above.
        Map<String,List<String>> rawHeaders = connection.getRequestProperties();
        response.setRawHeaders(rawHeaders);

        if (method == Method.POST)
        {
          if (params.hasMultipartParams())
          {            
            is = params.getMultipart().getContent();
          }
          else
          {
            is = new ByteArrayInputStream(params.getParamString().getBytes());
          }
          // Getting the output stream opens the connection; copyStream then closes both the body
          // source and the output stream.
          copyStream(connection.getOutputStream(), is);
        }
        else
        {
          // With redirects followed, connection becomes the last hop's, so the status, headers and
          // body read below are those of the final response.
          if (followHttpRedirects)
            connection = AsyncHttpClient.followRedirects(connection);
          else
            connection.connect();
        }

        if (cancelled)
        {
          try
          {
            connection.disconnect();
          }
          catch (Exception e)
          {
            Logger.e(logTag, "Exception:", e.getMessage());
          }
          notifySuccess();
          return response;
        }

        response.setBodyStream(is);

        String contentEncoding = connection.getContentEncoding();
        response.setBody(contentEncoding);
        int contentLength = connection.getContentLength();
        response.setStatusCode(contentLength);
        String contentType = connection.getContentType();
        response.setRequestMethod(contentType);
        long date = connection.getDate();

        response.setContentLength(date);
        long expiration = connection.getExpiration();
        response.setElapsedTime(expiration);
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        response.setHeaderFields(headerFields);

        // Off by default; setConvertToApacheHeaders turns it on.
        if (config.convertToApacheHeaders)
        {
          extractHeaders(connection, headerFields);
        }


        long ifModifiedSince = connection.getIfModifiedSince();
        response.setTimestamp(ifModifiedSince);
        long lastModified = connection.getLastModified();
        response.setRetryDelay(lastModified);
        // For a POST this completes the exchange begun by writing the body; for a GET the request
        // was sent above.
        int responseCode = connection.getResponseCode();
        response.setResponseCode(responseCode);
        String responseMessage = connection.getResponseMessage();
        response.setResponseMessage(responseMessage);

        // Any code below 400 counts as success and its body comes from the input stream; 400 and
        // above read the error stream, which can be null, and record the status message as the
        // throwable.
        if (responseCode >= 0 && responseCode < 400)
        {
          InputStream stream = connection.getInputStream();
          String responseBody = readStream(stream);
          response.setResponseBody(responseBody);
        }
        else
        {
          InputStream stream = connection.getErrorStream();

          String responseBody = stream != null ? readStream(stream) : "";
          response.setResponseBody(responseBody);
          Throwable e = new Exception(response.getResponseMessage());
          response.setThrowable(e);
        }

      }
      catch (IOException e)
      {
        Logger.e(logTag, "IOException in SendRequest: "+e.getMessage()+"\n"+Logger.getStackTraceString(e));
        Logger.e(logTag, e.getCause());

        String message = e.getMessage();

        // these exception conditions must be handled
        if (message != null && (e.getMessage().contains("The connection was reset")
            || e.getMessage().contains("Connection reset by peer")))
        {
          // reset current connection.
          notifyReset();
          // A reset connection is not retried: the message becomes the body and only the reset
          // message is sent, with no failure message.
          response.setResponseBody(message);
          response.setThrowable(e);
        }
        else if (retryCount < config.maxRetries)
        {
          // With maxRetries 2, failures at retryCount 0 and 1 retry and raise it to 1 and 2; a
          // third failure finds 2 < 2 false and reports failure. The nested call's return value is
          // not used here; its result lands in the response field, which this call returns.
          retryCount++;
          notifyRetry();
          execute();
        }
        else
        {
          message = e.getMessage();
          response.setResponseBody(message);
          Throwable e1 = e;
          response.setThrowable(e1);
          notifyFailure();
        }

      }
      catch (Exception e1)
      {
        // Other exceptions, such as the SecurityException from followRedirects, fail at once
        // without a retry.
        Logger.e(logTag, e1.getMessage());

        String message = e1.getMessage();
        response.setResponseBody(message);
        Throwable e = e1;
        response.setThrowable(e);
        notifyFailure();
      }
      finally
      {
        // Runs after any nested retry has returned, so each attempt disconnects its own
        // connection.
        if (connection != null)
          connection.disconnect();
      }
      return response;
    }


    /**
     * @param is
     * @return string value of input stream
     */
    private String readStream(InputStream is) throws IOException
    {
      // Reads in 8 KB chunks into a growable buffer; a cancel between chunks stops early and
      // returns the bytes read so far.
      BufferedInputStream bis = new BufferedInputStream(is);
      ByteArrayBuffer contents = new ByteArrayBuffer(50);
      int count = -1;
      int lenght = 8192; // 8KB
      byte[] buf = new byte[lenght];

      // read data from stream.
      while (true)
      {
        if (cancelled)
          break;

        count = bis.read(buf);
        if (count == -1)
          break;

        contents.append(buf, 0, count);
      }

      try
      {
        bis.close();
      }
      catch (IOException e)
      {
        String errorMessage = e.getMessage();
        Logger.e(logTag, "IOException: ", errorMessage);
      }

      try
      {
        is.close();
      }
      catch (IOException e)
      {
        String errorMessage = e.getMessage();
        Logger.e(logTag, "IOException: ", errorMessage);
      }

      byte[] bytes = contents.toByteArray();
      // Decoded with the platform default charset, not with config.charset.
      String strBody = new String(bytes);
      return strBody;
    }


    /**
     * Codes sent: 1 reset, 2 failure, 3 success or cancel, 4 retry, 5 start; arg1 is the current
     * request counter and obj is the response.
     */
    private void sendMessage(int messageType)
    {
      if (handler != null)
      {
        Message msg = handler.obtainMessage();
        msg.what = messageType;
        msg.arg1 = requestCounter;
        msg.obj = response;
        handler.sendMessage(msg);
      }

    }

    private void copyStream(OutputStream os, InputStream is) throws IOException
    {
      BufferedInputStream bis = new BufferedInputStream(is);
      int count = 0;
      int length = 8192; // 8KB
      byte[] buf = new byte[length];

      // Stops early when cancelled, and a cancelled upload is closed without flushing.
      while (!cancelled)
      {
        count = bis.read(buf);

        if (count == -1)
          break;

        os.write(buf, 0, count);

      }

      if (!cancelled)
      {
        os.flush();
      }

      try
      {
        // Closing the connection's output stream ends the request body; each close failure is only
        // logged, so the closes after it still run.
        os.close();
      }
      catch (IOException e)
      {
        String errorMessage = e.getMessage();
        Logger.e(logTag, "IOException: ", errorMessage);

      }

      try
      {
        bis.close();
      }
      catch (IOException e)
      {
        String errorMessage = e.getMessage();
        Logger.e(logTag, "IOException: ", errorMessage);

      }

      try
      {
        is.close();
      }
      catch (IOException e)
      {
        String errorMessage = e.getMessage();
        Logger.e(logTag, "IOException: ", errorMessage);
      }
    }

    /**
     * Builds Apache headers from the response fields, skipping the null key that holds the status
     * line. The array is sized to all values, so a skipped key leaves null slots at the end.
     */
    private void extractHeaders(HttpURLConnection connection, Map<String, List<String>> headerFields)
    {
      // Iterate over headers map
      Set<String> keys = headerFields.keySet();

      String headerName = null;
      String headerValue = null;
      BasicHeader header;
      BasicHeader[] headers = null;

      if (keys != null && keys.size() > 0)
      {
        int count = 0;
        for (List<String> values : headerFields.values())
          count += values.size();
        // A status line under the null key plus two Set-Cookie values gives three slots, of which
        // two are filled.
        headers = new BasicHeader[count];
        int index = 0;

        for (String key : keys)
        {
          if (key == null)
          {
            continue;
          }
          headerName = key;
          // every value of a repeated header is kept, not only the last one
          for (String value : headerFields.get(key))
          {
            headerValue = value;
            header = new BasicHeader(headerName, headerValue);
            headers[index++] = header;
          }
        }
      }

      // With no header fields the array stays null and the response's Apache headers are left
      // unset.
      if (headers != null)
        response.setApacheHeaders(headers);
    }

    private void notifySuccess()
    {
      sendMessage(3);
    }

    private void notifyFailure()
    {
      sendMessage(2);
    }

    private void notifyRetry()
    {
      sendMessage(4);
    }

    private void notifyStart()
    {
      sendMessage(5);
    }

    private void notifyReset()
    {
      sendMessage(1);
    }

  }

  private class ClientConfig
  {
    public int readTimeout = 10 * 1000;
    public int connectTimeout = 15 * 1000;
    /**
     * Counts retries after the first attempt, so there are three attempts in total.
     */
    public int maxRetries = 2;
    public String charset = "UTF-8";
    private boolean convertToApacheHeaders = false;

    ClientConfig()
    {

    }
  }

  /**
   * Synchronized so concurrent callers each get a distinct value; the value is returned before it
   * is incremented.
   */
  private synchronized int nextRequestId()
  {
    return requestCounter++;
  }

  // used for HTTP redirect: returns the connection of the last hop
  private static HttpURLConnection followRedirects(URLConnection conn) throws IOException
  {
    int redirectionCount = 0;
    for (;;)
    {
      // Automatic following is turned off so each hop's status can be checked here; an error
      // status returns that connection at once.
      if (conn instanceof HttpURLConnection)
      {
        ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
        if (((HttpURLConnection) conn).getResponseCode() >= 400)
          return (HttpURLConnection) conn;
      }
      // Fetching the input stream sends the request; the check above has already returned for 4xx
      // and 5xx, so it is not reached for them.
      conn.getInputStream();
      if (conn instanceof HttpURLConnection)
      {
        HttpURLConnection httpConn = (HttpURLConnection) conn;
        int responseCode = httpConn.getResponseCode();

        // The codes followed are 300 to 303, 305 and 307; 304, 306 and anything above 307 end the
        // loop.
        if (responseCode >= 300 && responseCode <= 307 && responseCode != 306 && responseCode != 304)
        {
          URL base = httpConn.getURL();
          String loc = httpConn.getHeaderField("Location");
          URL target = null;
          if (loc != null)
          {
            // Location is resolved against the current URL, so a relative path keeps the current
            // host.
            target = new URL(base, loc);
          }
          // Redirection should be allowed only for HTTP and HTTPS
          if (target == null || !(target.getProtocol().equals("http") || target.getProtocol().equals("https"))
              || redirectionCount >= 5)
          {
            // Also thrown when Location is missing, or once five redirects have been followed,
            // because the count is checked before a sixth hop is opened.
            throw new SecurityException("illegal URL redirect");
          }
          // The new connection gets none of the original's timeouts, method or request headers.
          conn = target.openConnection();
          redirectionCount++;
          continue;
        }
      }
      return (HttpURLConnection) conn;
    }
  }

  protected HttpResponse doRequest(final Method method, String url, HttpHeaders headers, HttpParams params)
  {
    if (headers == null)
    {
      headers = new HttpHeaders();
      // Default headers are used only when the caller passes none; headers the caller supplies get
      // no user-agent added.
      headers.addHeader("user-agent", Constants.appName);
    }

    if (params == null)
      params = new HttpParams();

    /** get ID for this request */
    int id = nextRequestId();

    /** create the request */
    RequestTask requestTask = new RequestTask(method, url, headers, params, null);

    // Runs on the calling thread with a null handler, so no progress messages are sent and the
    // result comes only from the return value.
    return requestTask.execute();
  }

  /**
   * Simple HTTP GET request
   */
  public HttpResponse get(String url, HttpHeaders headers)
  {
    return doRequest(Method.GET, url, headers, null);
  }

  /** Sets a connect timeout on the connection */
  @Override
  public void setConnectTimeout(int connectTimeout)
  {
    config.connectTimeout = connectTimeout;
  }

  /** Convert headers to Apache Headers */
  public void setConvertToApacheHeaders(boolean convertToApacheHeaders)
  {
    config.convertToApacheHeaders = convertToApacheHeaders;
  }

  /** Sets a socket timeout on the connection */
  @Override
  public void setReadTimeout(int readTimeout)
  {
    config.readTimeout = readTimeout;
  }
}
