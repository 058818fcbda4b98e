package com.fendatro.smartconnect.connection.speedtest;

/**
 * Receives download progress and the final byte count, elapsed time and success flag.
 */
interface DownloadProgressListener {
	/**
	 * @param bytesComplete
	 * @param currentTime
	 * @param progress
	 */
	void onDownloadProgress(long bytesComplete, long currentTime,
			int progress);
	/**
	 * @param bytesReceived
	 * @param timeTaken
	 * @param status
	 */
	void onDownloadTestComplete(long bytesReceived , long timeTaken, boolean status);

}
