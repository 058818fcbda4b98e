/*
 * Blocking helpers over HttpURLConnection: HttpGet returns a URL's body as text, downloadFile
 * streams it into a local file, and convertStreamToString drains any stream line by line. Both
 * network helpers issue a GET with 20000 ms connect and read timeouts and log the URL. They report
 * failure by returning null or false instead of throwing. They block the calling thread until the
 * transfer ends.
 */
package com.sollevel.net.http;

import com.sollevel.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    
    public static String HttpGet(String url) {
        Logger.info("OM.HttpGet", new Object[] { "HttpGet: " + url });
        try {
            // Any failure, including a malformed URL, a refused connection, a timeout or an error
            // status raised by getInputStream, lands in the catch and yields null.
            HttpURLConnection httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setRequestMethod("GET");
            httpConnection.setConnectTimeout(20000);
            httpConnection.setReadTimeout(20000);
            httpConnection.connect();

            BufferedReader in = null;
            StringBuilder buffer = new StringBuilder();
            in = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            char bf[] = new char[4096];
            int cnt;
            // Reads 4096-char chunks until read returns -1; the bytes are decoded with the
            // platform default charset.
            while ((cnt = in.read(bf)) > 0) {
                buffer.append(bf, 0, cnt);
            }
            httpConnection.disconnect();
            return buffer.toString();

        } catch (Exception e) {
            Logger.error("OM.HttpGet", String.format("HttpGet url exception %s", e.getMessage()));
            return null;
        }
    }

    /**
     * Appends a newline after every line, so "a\r\nb" becomes "a\nb\n", and an empty stream gives
     * an empty string. A read error is printed and the text read so far is returned. The stream is
     * closed in every case.
     */
    public static String convertStreamToString(InputStream is) {
        InputStreamReader ir = new InputStreamReader(is);
        BufferedReader bir = new BufferedReader(ir);
        
        StringBuilder sb = new StringBuilder();
        try {
            try {
                String line;
                while ((line = bir.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
    
    public static boolean downloadFile(String url, String file) {
        Logger.info("OM.HttpGet", new Object[] { "HttpGetToFile: " + url + " " + file });
        HttpURLConnection httpConnection = null;
        try {
            httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setRequestMethod("GET");
            httpConnection.setConnectTimeout(20000);
            httpConnection.setReadTimeout(20000);
            httpConnection.connect();

            // false means overwrite: any existing file is truncated before the bytes are written.
            FileOutputStream out = new FileOutputStream(file, false);
            BufferedInputStream in = new BufferedInputStream(httpConnection.getInputStream());
            byte bf[] = new byte[4096];
            int cnt;
            // Bytes are copied unchanged, in chunks of up to 4096.
            while ((cnt = in.read(bf)) > 0) {
                out.write(bf, 0, cnt);
            }
            out.close();
            in.close();
            return true;
            
        } catch (Exception e) {
            Logger.error("OM.HttpGet", String.format("HttpGet url exception %s", e.getMessage()));
            return false;
        } finally {
            // Runs on both the success and failure paths.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

}
