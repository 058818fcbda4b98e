package com.cytaren.iSEEL;

import android.util.Log;

/**
 * Holds the native functions for Spap Encryption
 * 
 * 
 */
public class SpapJniHelper {

	// result of calling System.loadLibrary (should be <code>true</code> if the library was loaded successfully )
	private static boolean libraryLoaded;
	
	// reference to singleton instance
	static SpapJniHelper instance;
	
	// private constructor to block other SpapJniHelper objects
	private SpapJniHelper(){}
	
	/**
	 * Lazily creates and returns the singleton instance
	 * 
	 * @return reference to singleton SpapJniHelper instance
	 */
	public static SpapJniHelper getInstance () {
		// Double-checked locking: the inner test stops two threads that both saw null from making
		// two instances.
		if (instance==null) {
			synchronized (SpapJniHelper.class) {
				if (instance==null) {
					instance = new SpapJniHelper();
				}
			}
		}
		return instance;
	}
	
    // Load the iSEEL library. This needs to be done only once as the static
    // initialization code is executed by the first thread 
    static {
        // An UnsatisfiedLinkError leaves libraryLoaded false, so spapEncrypt returns an empty
        // result instead of calling the native method.
        try {
            System.loadLibrary("IpSpap");
            libraryLoaded=true;
            Log.i("OM.SpapJniHelper", "iSEEL library loaded successfully");
        } catch (UnsatisfiedLinkError ule) {
        	libraryLoaded=false;
        }
    }

    public native int SetSpapLogConfig (String logLocation, int logLevel); 

    public native IpSpapReturnInfo encrypt(String algorithm, String publicKey,
            String password, String ecc, String counter, String smartcard,
            String point);

    public native IpSpapReturnInfo decrypt(String algorithm, String publicKey,
            String password, String ecc, String point);

	
    public IpSpapReturnInfo spapEncrypt(String algorithm, String publicKey,
            String password, String ecc, String counter, String smartcard,
            String point) {
    	
    	// When the library did not load this empty object is returned, with retCode 0
    	// (SPAP_SUCCESS) and a null ecc string; callers must check getEccString for null rather
    	// than the code.
    	IpSpapReturnInfo returnInfo=new IpSpapReturnInfo();
    	if (libraryLoaded) {
    		returnInfo=encrypt(algorithm,publicKey,password, ecc, counter, smartcard,point);
    	}
    	return returnInfo;
    }
    
}
