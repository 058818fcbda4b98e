/*
 * Reads a policy XML file through a LogUploadPolicyParser and returns the error codes the parser
 * collected. Call initialize with the file first, then getCommonErrors.
 */
package com.sollevel.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.sollevel.util.Logger;

public class CmPolicyLoader {
	private String TAG = CmPolicyLoader.class.getName();
	public static final PolicyFileName globalCmPolicy = new PolicyFileName("GlobalCMPolicy","XML");
	LogUploadPolicyParser parser;
	private List<Integer> commonErrors;
	
	public CmPolicyLoader(){
		commonErrors = new ArrayList<Integer>(); 
		parser = new LogUploadPolicyParser();
	}
	
	private void parseFile(File f) {	
		// A null or absent file leaves the list untouched, which after initialize means empty.
		if (f == null || !f.exists()) {
			return;
		}
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(f);
			parser.readXML(fin);		
		} catch (Exception e) {
			Logger.error(TAG, "Exception:", e.getMessage());			
		} finally {
			closeStream(fin);
		}
	}
	
	private void closeStream(FileInputStream fin){
		if (fin!= null){
			try{
				fin.close();
			}
			catch(IOException e)
			{
				Logger.error(TAG, "IOException:", e.getMessage());
			}
		}
	}

	public List<Integer> getCommonErrors() {
		// Replaces the field with the parser's own list, so every later initialize clears that
		// list before parsing.
		return commonErrors = parser.getTempErrorsList();
	}
	
	public void initialize(File f) {
		commonErrors.clear();
		parseFile(f);
	}
	
	
}
