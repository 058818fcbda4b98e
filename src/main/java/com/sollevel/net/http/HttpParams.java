package com.sollevel.net.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters of AsyncHttpClient: the query or form fields, or a multipart body.
 */
public class HttpParams
{
    /**
     * Insertion-ordered, so the encoded string lists the parameters in the order they were put.
     */
    public final Map<String, String> urlParams = new LinkedHashMap<String, String>();
    private MultipartBody multipart;

    public HttpParams()
    {
    }

    public HttpParams(MultipartBody multipart)
    {
        this.multipart = multipart;
    }

    /** The url-encoded "name=value&..." string of urlParams. */
    public String getParamString()
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            for (Map.Entry<String, String> entry : urlParams.entrySet())
            {
                // The separator goes only between pairs, so an empty map gives an empty string.
                if (sb.length() > 0)
                {
                    sb.append('&');
                }
                // Form encoding turns a space into '+'. A null key or value makes URLEncoder throw
                // here.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // The JVM always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    public boolean hasMultipartParams()
    {
        return multipart != null;
    }

    public MultipartBody getMultipart()
    {
        return multipart;
    }
}
