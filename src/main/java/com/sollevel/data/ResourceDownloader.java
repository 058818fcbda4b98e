package com.sollevel.data;

import android.content.Context;

import com.sollevel.net.http.HttpUtils;
import com.sollevel.util.Logger;
import com.sollevel.util.ZipUtil;

import java.io.File;

/**
 * Downloads one resource file into a private app directory and later unzips it from there; the two
 * calls share the file name remembered in a field.
 */
public class ResourceDownloader
{

    private String resourceDir;

    private Context context;

    private String fileName = "";

    public ResourceDownloader(Context context, String resourceDir)
    {
        super();
        this.resourceDir = resourceDir;
        this.context = context;
    }
    /**
     * This method extracts the resource file name from the url  
     */
    private String extractFileName(String url)
    {
        // Extract last parts of the url that contains 
        // the resource file name. e.g. 'xxxx-xxxx.zip'
        int tmpIdx = url.lastIndexOf('/');

        if (tmpIdx >= 0)
        {
            // With no slash the field keeps its previous value, which starts as "", so a bare name
            // never replaces an earlier one.
            fileName = url.substring(tmpIdx + 1);
        }

        return fileName;
    }

    /**
     * De compresses the downloaded .zip file and extracts the contents into the application data directory
     * 
     * @return true on success and false on failure.
     */
    public boolean deCompressResource()
    {
        // Uses the name stored by the last downloadToInternalMemory call, so this must run after
        // it on the same instance.
        return ZipUtil.extractZipFile(context, resourceDir, fileName, "Profile_update");
    }

    /** 
     * Downloads a resource file to the application data directory
     */
    public boolean downloadToInternalMemory(String httpURL)
    {
        // Extract the path to the directory to store the resource files
        File dir = new File(context.getDir(resourceDir, 0), "");
        // Context.getDir creates the directory when it is missing, so this only fails when that
        // creation did.
        if (!dir.exists())
        {
            // Failed to create folder specified
            Logger.e("ResourceDownloader", "Failed to create directory");
            return false;
        }

        // Specify the destination path and download the file
        extractFileName(httpURL);
        String destPath = dir.getAbsolutePath() + "/" + fileName;

        boolean ret = HttpUtils.downloadFile(httpURL, destPath);

        if (ret)
        {
            Logger.i("ResourceDownloader", "Downloaded " + destPath);
        }
        else
        {
            Logger.e("ResourceDownloader", "FAILED TO DOWNLOAD " + destPath);
        }

        return ret;
    }
}
