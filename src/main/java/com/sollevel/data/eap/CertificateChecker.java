package com.sollevel.data.eap;

import com.sollevel.util.Logger;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * <p>
 * This class checks whether a CA is installed in the Android trusted credential store.
 * The credential store has subjectDN field that displays like 
 * CN=CA Name, ...
 *</p>
 */
public class CertificateChecker
{
	private static String TAG = "SMC.CertificateInfo";
		
	/*
	** 
	* Function to check the existence of a CA
	* return true - if the CA is installed otherwise return false
	*/
	public static boolean isCertExist(String[] caNames)
	{
		// A null array is rejected up front; an empty array passes this check and simply matches
		// nothing, returning false.
		if (caNames == null) {
			Logger.e(TAG, "no ca specified");
			return false;
		}
		try
		{
			KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
			if (keyStore != null)
			{
				// An Android CA store must be loaded before use; it takes no stream or password,
				// so both are null.
				keyStore.load(null, null);
				Enumeration<String> aliases = keyStore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);

					String fullDN = cert.getSubjectDN().getName();
					for (String caName: caNames) {
						// This substring test is only a cheap filter; the CN check below must
						// match the whole name exactly, so "Root" alone will not match "CN=Example
						// Root CA".
						if (fullDN.contains(caName)) {
							String commonName;
							String[] dnFieldStrings = fullDN.split(",");
							for (String dnFieldString : dnFieldStrings) {
								if (dnFieldString.contains("CN=")) {
									String[] dnValueStrings = dnFieldString.split("=");
									// A CN value that itself holds '=' splits into more than two
									// parts and is treated as no match.
									if (dnValueStrings.length == 2)
										commonName = dnValueStrings[1];
									else
										commonName = null;
									
									if (commonName != null && commonName.equals(caName)) {
										Logger.i(TAG, commonName, "is installed");
										return true;
									}
								}
							}
						}
					}
				}
			}
		}
		catch(IOException e)
		{
			Logger.e(TAG, "IOException:", e.getMessage());
		}
		catch(KeyStoreException e)
		{
			Logger.e(TAG, "KeyStoreException:", e.getMessage());
		}
		catch(NoSuchAlgorithmException e)
		{
			Logger.e(TAG, "NoSuchAlgorithmException:", e.getMessage());
		}
		catch(CertificateException e)
		{
			Logger.e(TAG, "CertificateException:", e.getMessage());
		}
		catch(Exception e)
		{
			Logger.e(TAG, "Exception:", e.getMessage());
		}
		// Any failure to open or read the store is logged and reported the same as "not
		// installed".
		return false;
	}
}
