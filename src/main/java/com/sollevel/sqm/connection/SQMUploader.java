/*
 * Uploads queued SQM connection record files from a subdirectory, oldest first, on an AsyncTask.
 * startUpload launches a fresh UploadTask unless one is running. The task lists and sorts the
 * files, then for each file sets the shared currentFile and sends its full text with a blocking
 * HTTP request. After the blocking send, SQMHttpSender checks the status and deletes currentFile
 * only on HTTP 200, so files that fail to upload stay queued for the next run. cancelUpload stops
 * the loop before the next file.
 */
package com.sollevel.sqm.connection;

import android.content.Context;
import android.os.AsyncTask;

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
import java.util.Arrays;
import java.util.Comparator;

/**
 *         Uploads queued SQM connection record files to the configured SQM server.
 */
class SQMUploader {
	
	private static final String TAG = "SMC.SQMUploader";
	
	private Context context;
	/**
	 * Kept so startUpload can see whether a run is still going and cancelUpload can reach it.
	 */
	private UploadTask uploadTask;
    
    //file being uploaded
    private File currentFile = null;

    SQMUploader(Context context) {
    	uploadTask = null;
        this.context = context;
    }
    
    private void closeReader(FileReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                Logger.error(TAG, "IOException: ", e.getMessage()); 
            }
        }
    }
    
    /**
     * Sorts in place by ascending lastModified, e.g. times 200 and 100 compare as 1, so the file
     * at 100 moves first and older records are uploaded first.
     */
    private void sortByModifiedTime(File[] files) {
		try {
			Comparator<File> fileModifedDateComparator = new Comparator<File>() {
				public int compare(File file1, File file2) {
					if (file1.lastModified() > file2.lastModified())
						return 1;
					else if (file1.lastModified() < file2.lastModified())
						return -1;
					else
						return 0;
				}
		    };
			Arrays.sort(files, fileModifedDateComparator);
		} catch (Exception exception) {
			Logger.error(TAG, exception.getMessage());
		}
	}
    
    /**
     * Reads the whole file into memory and sends it as the request body; a missing file, an
     * unreadable file or a read failure ends without sending.
     */
    private boolean uploadRecordFile(File _file) {
        int bufferSize = 1024;
        FileReader reader = null;
            
        boolean fileExists = false;
        try {
            fileExists = _file.exists();
        } catch (SecurityException se) {
            Logger.error(TAG, se.getMessage());
            return false;
        }
            
        if (!fileExists ) {
            return false;
        }

        // Sizes the buffer to the file length plus some slack so appending rarely has to grow it.
        StringBuilder buf = new StringBuilder((int)_file.length() + 100);

        try {
            reader = new FileReader(_file);
            char[] charBuff = new char[bufferSize];
            int bytesRead;
            while ((bytesRead = reader.read(charBuff)) > 0) {
                buf.append(charBuff, 0, bytesRead);
            }
            closeReader(reader);
            String sqmUrl = Config.getInstance(context).getSqmConnectionUrl();
            SQMHttpSender sender = new SQMHttpSender("ExampleSQM");
			sender.getHttpClient().setContentType("text/xml");
			sender.setPrintStackTrace(false);
			// The send is blocking, so handleUploadResult runs right after it, on this background
			// thread, before the next file is read.
			sender.sendHttpRequest(sqmUrl, 1, buf.toString(), true);
        } catch (Exception exc) {
            Logger.error(TAG, String.format("sendSQMRecords: buffer creation failed %s", exc.getMessage()));
            return false;
        }
        return false;
    }

    private class SQMHttpSender implements HttpCallback {

    	OMHttpClient httpClient = null;
    	
		public SQMHttpSender(String userAgent) {
			httpClient = new OMHttpClient(this, userAgent);
		}

    	//results are handled in handleUploadResult after a blocking send
		@Override
		public void httpInterfaceCallback(OMHttpRequest _request) {
		}
		
		public OMHttpClient getHttpClient() {
			return httpClient;
		}
		
		public void setPrintStackTrace(boolean trace) {
			httpClient.printStackTrace(trace);
		}
		
		/**
		 * Relies on currentFile still pointing at the file just sent; the upload loop sets it
		 * before every upload.
		 */
		void handleUploadResult() {
			//Should only be called if the request is pushed with a blocking call
			int httpStatus = httpClient.getStatusCode();
			// Only HTTP 200 deletes the file; any other status logs the status and response,
			// leaving the file for a later upload run.
			if (httpStatus == HttpURLConnection.HTTP_OK)
			{
	            try {
	                if (currentFile != null) {
	                    if (!currentFile.delete()) {
	                        Logger.error(TAG, String.format("Unable to delete %s", currentFile.getName()));
	                    }
	                }
	            } catch (SecurityException e) {
	                Logger.error(TAG, String.format("SecurityException %s", e.getMessage()));
	            }
			}
			else {
				Logger.error(TAG, String.format("Failed to upload SQM connection record: HTTP status=%d", httpStatus));
				if(httpClient.getResponseData() != null)
					Logger.error(TAG, httpClient.getResponseData());
			}
		}

		public void sendHttpRequest(String url, int method, String requestBody,
				boolean blocking) {
			httpClient.sendHttpRequest(url, method, requestBody, blocking, 20);
			if(blocking)
				handleUploadResult();
		}
    }

	/**
	 * An AsyncTask can execute only once, so a new UploadTask is created whenever no task exists
	 * or the previous one is no longer running.
	 */
	void startUpload() {
		if ((uploadTask == null) || ((uploadTask != null) && 
				(uploadTask.getStatus() != UploadTask.Status.RUNNING))) {
		    
			Logger.info(TAG, "Starting SQM connection record upload");
		    
		    // Passed as the two task parameters: the SQM home directory, then the record path
		    // inside it.
		    String[] directories = { "SQM", "Queued/SQMConnection" };
	        uploadTask = new UploadTask(context);
	        uploadTask.execute(directories);
		}
	}
	
	void cancelUpload() {
		// cancel the upload
		if ((uploadTask != null) && 
				(uploadTask.getStatus() == UploadTask.Status.RUNNING)) {
			// Passing true may interrupt the thread, but the loop itself only checks isCancelled
			// before each file, so a send already in progress is left to finish.
			uploadTask.cancel(true);
		}
	}

    private class UploadTask extends AsyncTask<String, Void, Void> {

		private Context context;
    	
    	UploadTask(Context context) {
    		this.context = context;
    	}
    	
		@Override
		protected Void doInBackground(String... params) {
			String sqmHome = null;
	        File sqmRecordDir = null;        
	        File [] files = null;
	
	        // Any parameter count other than two does nothing and returns null.
	        if (params.length == 2) {
	            sqmHome = params[0];
	            String sqmRecordPath = params[1];

	            try {
	                sqmRecordDir = CoreUtil.getSubDirectory(context, sqmHome, sqmRecordPath);
	                if (sqmRecordDir != null && sqmRecordDir.exists()) {
	                    files = sqmRecordDir.listFiles();
	                    if (files != null && files.length > 0) {
	                        sortByModifiedTime(files);
	                        currentFile = null;
	                        for (File file : files) {
	                            // Stop if the upload has been cancelled
	                        	if(isCancelled()) {
	                        		Logger.info(TAG, "Stopping SQM connection record upload");
	                        		break;
	                        	}
	                            if (!file.isDirectory()) {
	                            	// Directories are skipped, and currentFile is set just before
	                            	// the upload so a successful send deletes this file.
	                            	currentFile = file;
	                                uploadRecordFile(file);
	                            }
	                        }
	                        if(!isCancelled()) {
		                        Logger.info(TAG, "SQM connection record upload complete");
	                        }
	                    }
	                }
	            } catch (Exception e) {
	                Logger.error(TAG, e.getMessage());
	            }
	        }
	        return null;
		}
    }
}
