package com.fendatro.smartconnect;

/**
 * Notify the listener that we are done extracting the log data.
 */
public interface LogExtractionListener {
	
	/**
	 * Called to notify the listener that the log extraction has finished.
	 * 
	 * @param succeeded	Whether the extraction succeeded.
	 * @param fileName	output file name.
	 */
	void onLogExtracted(boolean succeeded, String fileName);
	
}
