/*
 * Uploads the record files of one subdirectory to the configured connection-quality URL, one
 * blocking HTTP request per file. uploadRecords first trims the directory when it holds more than
 * 50 entries. It then sorts the files by modification time and hands each one to sendFile, which
 * wraps the text in an sqmList element and posts it through the inner SqmSender. currentFile is
 * set before each send and read by SqmSender afterwards, which deletes that file on HTTP 200. The
 * volatile cancelled flag is set to true when a run starts, checked before each file, and cleared
 * by cancel().
 */
package com.sollevel.demeter;

import android.content.Context;

import app.net.HttpCallback;
import app.net.OMHttpRequest;
import app.net.OMHttpClient;
import com.sollevel.data.Config;
import com.sollevel.util.CoreUtil;
import com.sollevel.util.Logger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

class DemeterUploader
{
    private static final String TAG = "SMC.DemeterUploader";
    private Context context;
    private volatile boolean cancelled;
    private File currentFile = null;

    DemeterUploader(Context context)
    {
        this.context = context;
    }

    /**
     * Sorts the names lexicographically, reordering the caller's array, and deletes the first
     * length - max of them. It returns length minus one per attempted delete, whether or not the
     * delete succeeds. For example, 30 names with max 25 deletes the 5 lowest names and returns
     * 25; 20 names with max 25 deletes nothing and returns 20.
     */
    private int trimFiles(String[] files, String dir, int max)
    {
        int length = files.length;

        if (length > max)
        {
            Arrays.sort(files);

            String[] array = Arrays.copyOfRange(files, 0, length - max);
            if (array.length > 0)
            {
                for (int i = 0; i < array.length; i++)
                {
                    new File(dir + File.separator + array[i]).delete();
                    length--;
                }
            }
        }

        return length;
    }

    /**
     * Does nothing at 50 entries or fewer. Active records keep up to 25 files, and inactive
     * records get whatever is left of the 50. With 40 active and 20 inactive, 15 active files are
     * deleted and all 20 inactive fit under the limit of 25. With 10 active and 55 inactive, the
     * active files are untouched and 15 inactive files are deleted, leaving 40.
     */
    private void trimDirectory(File dir)
    {
        try
        {
            if ((dir == null) || (!dir.exists()) || (!dir.isDirectory()))
            {
                return;
            }

            String[] array = dir.list();
            if ((array == null) || (array.length <= 50))
            {
                return;
            }

            ArrayList<String> activeRecords = new ArrayList<String>();
            ArrayList<String> inactiveRecords = new ArrayList<String>();

            for (String file : array)
            {
                // A name counts as inactive when it contains DemeterManager.inactiveRecordType
                // anywhere; every other entry, subdirectories included, counts as active.
                if (file.contains(DemeterManager.inactiveRecordType))
                {
                    inactiveRecords.add(file);
                }
                else
                {
                    activeRecords.add(file);
                }
            }

            String[] aFiles = activeRecords.toArray(new String[activeRecords.size()]);
            String[] iaFiles = inactiveRecords.toArray(new String[inactiveRecords.size()]);

            int activeLimit = 25;

            // the inactive records get the room left by the active ones
            int displacedLimit = 50 - trimFiles(aFiles, dir.getPath(), activeLimit);

            // trim inactive records
            trimFiles(iaFiles, dir.getPath(), displacedLimit);
        }
        catch (Exception e)
        {
            Logger.error(TAG, e.getMessage());
        }
    }

    private void closeReader(FileReader fileReader)
    {
        if (fileReader != null)
        {
            try
            {
                fileReader.close();
            }
            catch (IOException e)
            {
                Logger.error(TAG, "IOException: ", e.getMessage());
            }
        }
    }

    /**
     * Sorts the array in place by ascending last-modified time, so earlier files come first; an
     * exception during sorting is only logged.
     */
    private void sortByModified(File[] files)
    {
        try
        {
            Arrays.sort(files, new Comparator<File>()
            {
                @Override
                public int compare(File arg0, File arg1)
                {
                    if(arg0.lastModified() > arg1.lastModified())
                        return 1;
                    else if(arg0.lastModified() < arg1.lastModified())
                        return -1;
                    return 0;
                }
            });
        }
        catch (Exception e)
        {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns false at once when the file is missing or its existence check is denied. Otherwise
     * it reads the whole file in 1024-char chunks and posts it as text/xml in a blocking request.
     * Deleting the file is left to SqmSender.processResponse, which finds it through currentFile.
     * A read or send failure is logged and leaves the file on disk.
     */
    private boolean sendFile(File f)
    {
        boolean status = false;

        try
        {
            status = f.exists();
        }
        catch(java.lang.SecurityException e)
        {
            Logger.error(TAG, e.getMessage());
            return status;
        }
        if (status == false)
        {
            return false;
        }

        StringBuffer sb = new StringBuffer((int) f.length() + 100);
        sb.append("<sqmList>");
        FileReader fileReader = null;
        try
        {
            fileReader = new FileReader(f);
            char[] buffer = new char[1024];
            int read;
            while ((read = fileReader.read(buffer)) > 0)
            {
                sb.append(buffer, 0, read);
            }
            
            sb.append("</sqmList>");
            closeReader(fileReader);

            String url = Config.getInstance(context).getSqmConnectionQualityUrl();

            SqmSender sender = new SqmSender("iPassSQM");
            sender.getHttpClient().setContentType("text/xml");
            sender.setPrintStackTrace(false);
            sender.sendHttpRequest(url, 1, sb.toString(), true, 20);
        }
        catch (Exception e)
        {
            Logger.error(TAG, String.format("sendSQMRecords: buffer creation failed %s", e.getMessage()));
        }

        return false;
    }

    /**
     * Wraps an OMHttpClient whose callback does nothing; responses are handled only in
     * processResponse, which sendHttpRequest calls itself when the request is blocking.
     */
    private class SqmSender implements HttpCallback
    {
        OMHttpClient httpClient = null;

        public SqmSender(String appName)
        {
            httpClient = new OMHttpClient(this, appName);
        }

        @Override
        public void httpInterfaceCallback(OMHttpRequest request)
        {
            // do nothing
        }

        /**
         * On HTTP 200, deletes currentFile, the file the outer loop just sent. Any other status
         * logs the code and the response body and keeps the file for a later run.
         */
        public void processResponse()
        {
            if (httpClient.getStatusCode() == HttpURLConnection.HTTP_OK)
            {
                try
                {
                    if (currentFile != null)
                    {
                        Logger.debug(TAG, "Successfully sent demeter  record ", currentFile.getName());
                        if (!currentFile.delete())
                        {
                            Logger.error(TAG, String.format(
                                    "Unable to delete %s", currentFile.getName()));
                        }
                    }
                }
                catch (SecurityException e)
                {
                    Logger.error(TAG, String.format("SecurityException %s", e.getMessage()));
                }
                Logger.info(TAG, "Successfully sent demeter records");
            }
            else
            {
                Logger.error(TAG, String.format("Failed to upload demeter record: HTTP status=%d", httpClient.getStatusCode()));
                if (httpClient.getResponseData() != null)
                {
                    Logger.error(TAG, httpClient.getResponseData());
                }
            }
        }

        public void sendHttpRequest(String url, int type, String data, boolean blocking, int timeout)
        {
            boolean status = httpClient.sendHttpRequest(url, type, data, blocking, 20);

            if (status)
            {
                Logger.info(TAG, new Object[] { "sendHttpRequest return value=", status });
            }

            if (blocking)
                processResponse();
        }

        public OMHttpClient getHttpClient()
        {
            return httpClient;
        }
        
        public void setPrintStackTrace(boolean enable)
        {
            httpClient.printStackTrace(enable);
        }
    }

    /**
     * Clears the flag that uploadRecords sets at start. The loop stops before the next file once
     * it reads false, but a request already under way still completes.
     */
    void cancel()
    {
        cancelled = false;
    }

    void uploadRecords(String recordType, String recordsDir)
    {
        try
        {
            // Set before any work so that a cancel() from an earlier run does not stop this one.
            cancelled = true;

            File sqmRecordDir = CoreUtil.getSubDirectory(context, recordType, recordsDir);
            trimDirectory(sqmRecordDir);

            if ((sqmRecordDir == null) || (!sqmRecordDir.exists()))
                return;

            File[] sqmFiles = sqmRecordDir.listFiles();
            if ((sqmFiles == null) || (sqmFiles.length <= 0))
            {
                return;
            }
            // send the files oldest first
            sortByModified(sqmFiles);

            currentFile = null;
            for (File f : sqmFiles)
            {
                if (!cancelled)
                {
                    Logger.info(TAG, new Object[] {"Cancelling upload"});
                    return;
                }

                if (f.isDirectory())
                    continue;

                // currentFile must be assigned before sendFile, because the response handler
                // deletes whatever file this field holds when the upload succeeds.
                currentFile = f;
                sendFile(f);
            }
        }
        catch (Exception e)
        {
            Logger.error(TAG, e.getMessage());
        }
    }
}
