/*
 * Holds one downloadable resource's name, compressed flag and URL, and downloads it into an
 * app-private directory. The file name is taken before spaces in the URL are encoded, so "x/a
 * b.xml" is saved as "a b.xml" but fetched as "x/a%20b.xml".
 */
package com.sollevel.data;

import android.content.Context;

import com.sollevel.net.http.HttpUtils;
import com.sollevel.util.Logger;

import java.io.File;

public class ResourceXmlDownloader
{
    private String name;
    private boolean compressed;
    private String url;
    private String filename;


    public ResourceXmlDownloader(String name, boolean compressed, String url)
    {
        this.name = name;
        this.compressed = compressed;

        // With no '/', the whole URL becomes the file name.
        int tmpIdx = url.lastIndexOf('/');
        if (tmpIdx >= 0) {
            filename = url.substring(tmpIdx+1);
        }
        else {
            filename = url;
        }

        // Only spaces are percent-encoded; every other character is kept as given.
        this.url = url.replace(" ", "%20");
    }

    /**
     * context.getDir with mode 0 (MODE_PRIVATE) creates the directory if it is missing. The exists
     * check only guards against that failing. The result is the boolean returned by
     * HttpUtils.downloadFile.
     */
    public boolean downloadToInternalMemory(Context context, String resource)
    {
        // Extract the path to the directory to store the resource files
        File dir = new File(context.getDir(resource, 0), "");
        if (! dir.exists())
        {
            // Failed to create folder specified
            Logger.e("OM.ResourceXml", "Failed to create directory");
            return false;
        }

        // Specify the destination path and download the file
        String destPath = dir.getAbsolutePath() + "/" + filename;

        boolean ret = HttpUtils.downloadFile(url, destPath);

        if (ret) {
            Logger.i("OM.ResourceXml", "Downloaded " + destPath);
        }
        else {
            Logger.e("OM.ResourceXml", "FAILED TO DOWNLOAD " + destPath);
        }

        return ret;
    }

    public String getFilename()
    {
        return filename;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }

    public boolean isCompressed()
    {
        return compressed;
    }
}
