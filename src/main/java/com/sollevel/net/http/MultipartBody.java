package com.sollevel.net.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A ready-made multipart request body and its content type (with the boundary).
 */
public class MultipartBody
{
    private final String contentType;
    private final byte[] content;

    public MultipartBody(String contentType, byte[] content)
    {
        this.contentType = contentType;
        this.content = content;
    }

    public String getContentType()
    {
        return contentType;
    }

    public InputStream getContent()
    {
        // A new stream over the same array on each call, so the body can be read more than once.
        return new ByteArrayInputStream(content);
    }
}
