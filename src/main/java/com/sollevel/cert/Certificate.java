package com.sollevel.cert;

import com.sollevel.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Scanner;

/*
 * Certificate
 *
 * A wrapper around a certificate object
 *
 * The certificate is created either from a File object or from a
 * byte array.
 *
 */
public class Certificate {

    /* Uname associated with this certificate */
	private String uname;

    /* Prefix derived from the issuer name */
	private String prefix;

    /* Contains the byte array representation of the certificate */
    private byte[] bytes;

    /* X509Certificate representation of the certificate */
	private X509Certificate x509Cert;

    /* Supporting certificate states */
	private enum CertValidity {
		CERT_EXPIRED, CERT_VALID, CERT_NOT_YET_VALID
	}

	/**
	 * Reads the file twice through separate streams: once to parse the X.509 certificate and once
	 * to keep its raw bytes.
	 */
	Certificate(File certFile) {

		uname = null;
        x509Cert = null;
		prefix = null;
        bytes = null;

		logEntry("Certificate(): ");

        /* Check the file */
        if (check(certFile) == false) {
            String error = "TAG" + DELIM + "File is invalid";
            logError("Certificate(): ", "File is invalid");
            throw new RuntimeException(error);
        }

		FileInputStream fisCert = null, fisRead = null;

		try {

			fisCert = new FileInputStream(certFile);
            fisRead = new FileInputStream(certFile);
            // Length is cast to int, so a file over 2 GB would give a wrong size; certificate
            // files are far below that.
            int size = (int) certFile.length();

            /* Generate the certificate */
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
            x509Cert = (X509Certificate) cf.generateCertificate(fisCert);

            /* Save the byte array representation of the certificate */
            bytes = new byte[size];
            // A single read() may return fewer bytes than the file length, leaving the tail of
            // bytes as zeros; the count is only logged.
            logDebug("Certificate(): ", "Read: " + fisRead.read(bytes) +
                     " bytes");

            // Runs only after x509Cert is set, since the prefix comes from the issuer name.
            setPrefix();

        } catch (FileNotFoundException fnf) {
            String errMsg = "File not found: " + certFile.getName();
            logError("Certificate(): ", errMsg);
            logError("Certificate(): ", fnf.getMessage());
            fnf.printStackTrace();
            String error = "TAG" + DELIM + errMsg;
            throw new RuntimeException(error);

		} catch (CertificateException ce) {
            String errMsg = "getInstance()/generateCertificate() failed: " +
                certFile.getName();
			logError("Certificate(): ", errMsg);
            logError("Certificate(): ", ce.getMessage());
            ce.printStackTrace();
            String error = "TAG" + DELIM + errMsg;
            throw new RuntimeException(error);

        } catch (IOException ioe) {
            String errMsg = "File read failed: " + certFile.getName();
			logError("Certificate(): ", errMsg);
            logError("Certificate(): ", ioe.getMessage());
            ioe.printStackTrace();
            String error = "TAG" + DELIM + errMsg;
            throw new RuntimeException(error);

        } finally {
            // Both streams are closed on every path, including the rethrown errors.
            closeStream(fisCert);
            closeStream(fisRead);
            logExit("Certificate(): ");
        }
    }

    /**
     * This constructor is used where we have the cert as a byte array.
	 * @param cBytes - byte array containing the DER format representation of
	 * 				   a certificate
     */
	Certificate(byte [] cBytes) {

		ByteArrayInputStream bais = null;
		x509Cert = null;
		uname = null;
		prefix = null;
        bytes = null;

        logEntry("Certificate(byte []): ");

		try {

			bais = new ByteArrayInputStream(cBytes);

			/* Generate the certificate */
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
            x509Cert = (X509Certificate) cf.generateCertificate(bais);

            /* Save byte array representation of the certificate */
            bytes = cBytes;

		} catch (CertificateException ce) {
			logError("Certificate(byte []): ",
                     "getInstance()/generateCertificate() failed");
            logError("Certificate(byte []): ", ce.getMessage());
			ce.printStackTrace();
            String error = "TAG" + DELIM +
                "getInstance()/generateCertificate() failed";
			throw new RuntimeException(error);

        } finally {
            closeStream(bais);
            // Runs in finally, so on a parse failure x509Cert is still null and this throws a
            // NullPointerException that replaces the RuntimeException raised above.
            setPrefix();
            logExit("Certificate(byte []): ");
		}
	}

	/* Get the certificate's issuer name */
	private String getIssuerName() {
    	return x509Cert.getIssuerDN().getName();
	}

	/* Get the certificate's subject name */
    private String getSubjectName() {
    	return x509Cert.getSubjectDN().getName();
	}

	/* Get the certificate's valid from in ms since the epoch */
	public long getValidFromLong() {
    	return x509Cert.getNotBefore().getTime();
	}

	/* Get the certificate's serial number */
	private BigInteger getSerialNumber() {
        return x509Cert.getSerialNumber();
	}

	public X509Certificate getX509Certificate() {
		return x509Cert;
	}

	/*
	 * Check this certificate's validity.
	 */
	private CertValidity getValidity() {

		logEntry("checkValidity(): ");

		try {
			x509Cert.checkValidity();
			logExitWith("checkValidity(): ", "Cert valid");
			return CertValidity.CERT_VALID;

		} catch (CertificateExpiredException cee) {

			/* CERT_EXPIRED */
			logExitWith("checkValidity(): ", "Cert expired");
			return CertValidity.CERT_EXPIRED;

		} catch (CertificateNotYetValidException cne) {

			/* CERT_NOT_YET_VALID */
			logExitWith("checkValidity(): ",
                        "Cert not valid yet");
			return CertValidity.CERT_NOT_YET_VALID;
		}
	}

	/* Return true if the certificate is valid, false otherwise */
	public boolean isValid() {

		// Validity is checked against the current clock, so the same certificate can change result
		// over time.
		if (CertValidity.CERT_VALID == getValidity()) {
			return true;

		} else {
			return false;
		}
	}

	/* Helper method to compare two attribute names */
	private boolean attributeMatches(String s1, String s2) {

        /* If the lengths don't match, return false */
        if (s1.length() != s2.length()) {
            return false;

		/* The lengths match, compare the characters */
        } else {
            return s1.regionMatches(0, s2, 0, s1.length());
		}
	}

	/* Helper method to close InputStream */
	private void closeStream(InputStream ips) {

		if (ips == null) {
			logExitWith("close(): ", "Input stream is null");
			return;
		}

		try {
			ips.close();

		} catch (IOException ioe) {
			logError("close(): ", "Unable to close InputStream");
			logError("close(): ", ioe.getMessage());
			ioe.printStackTrace();
		}
	}

	/**
	 * This method compares the serial numbers and issuer
	 * names of the two certificates.
	 * @param that
	 * @return
	 */
	public boolean equals(Certificate that) {

		if (null == that) {
			return false;
		}

		boolean serialNumOK;
		// compareTo is used because BigInteger values must not be compared by reference.
		if (this.getSerialNumber().compareTo(that.getSerialNumber()) == 0) {
			serialNumOK = true;
		} else {
			serialNumOK = false;
		}

		boolean issuerNameOK = this.getIssuerName().equals(
				that.getIssuerName());

		Logger.i(TAG, new Object[]{"Comparing certificate serial nums, " +
				"certificate#1 serial num: " + this.getSerialNumber().toString(16) +
				", certificate#2 serial num: " + that.getSerialNumber().toString(16) +
				" res = " + serialNumOK});

		if (serialNumOK && issuerNameOK) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * This method returns the byte array representation of the certificate.
     */
	public byte[] getBytes() {
        // Throws NullPointerException if construction failed before bytes was set.
        logDebug("getBytes(): ", "Getting " + bytes.length + " bytes");
        return bytes;
	}

	/**
	 * This method generates a CertKey from this certificate's
     * issuedBy and subject name.
	 */
	public CertKey getCertKey() {
	    return new CertKey(getIssuerName(), getSubjectName());
    }

    /* Return this certificate's prefix */
	public String getPrefix() {
		return prefix;
	}

	/* Return this certificate's Uname */
	public String getUname() {
        return uname;
	}

	/* Returns true if the given key matches this certificate's key */
	public boolean match(CertKey key) {

		if (key == null) {
			return false;
		}

		return new CertKey(getIssuerName(), getSubjectName()).equals(key);
	}

	/**
	 * Prefix is the issuer's CN, else OU, else O, else the whole issuer name, cut to at most 63
	 * characters.
	 */
	private void setPrefix() {

		logEntry("setPrefix(): ");

        /* Return early if the prefix is already set to an empty string */
        if ((prefix != null) && (prefix.length() == 0)) {
            logExitWith("setPrefix(): ", "Prefix: " + prefix);
            return;
        }

        /* Get the issued by field, split into tokens separated by ',' */
        String issuer = new String(getIssuerName());
		// Split on ',' only where it is not escaped with a backslash, so values keep their commas.
		Scanner issuerScanner = new Scanner(issuer).useDelimiter("(?<!\\\\),");

        String CN = null, OU = null, O = null;

        /* Search for the issuer name */
        while (issuerScanner.hasNext()) {

        	/* Split each element, separated by '=' */
        	String element = issuerScanner.next();
        	logDebug("setPrefix(): ", "Element: " + element);
        	Scanner scanner = new Scanner(element).useDelimiter("=");

            /* We'll take the CN, OU or O */
        	while (scanner.hasNext()) {
        		String next = scanner.next();
        		// Spaces are removed from the attribute name only, so " CN" matches CN; the value
        		// keeps its spaces.
        		next = next.replaceAll(" ","");
        		logDebug("setPrefix(): ", "Attribute: " + next);

            	/* Take CN first */
            	if (attributeMatches("CN", next)) {
            		// scanner.next() throws NoSuchElementException for an element like "CN"
            		// without '='.
            		CN = scanner.next();
        			logDebug("setPrefix(): ", "Found CN= " + CN);
        			// CN ends the scan of this element; a later CN in the issuer still overwrites
        			// it, so the last CN wins.
        			break;

            	/* Followed by OU */
            	} else if (attributeMatches("OU", next)) {
            		OU = scanner.next();
        			logDebug("setPrefix(): ", "Found OU= " + OU);

            	/* Followed by O */
            	} else if (attributeMatches("O", next)) {
            		O = scanner.next();
        			logDebug("setPrefix(): ", "Found O= " + O);

            	} else {
        			logDebug("setPrefix(): ", "Skipping " + scanner.next());
            	}
        	}

        	scanner.close();
        }

        issuerScanner.close();

        if (CN != null) {
        	prefix = CN;
        } else if (OU != null) {
        	prefix = OU;
        } else if (O != null) {
        	prefix = O;
        } else {
        	prefix = getIssuerName();
        }

        /* The prefix can only be 64 characters long */
        if (prefix.length() > 64) {
            logDebug("setPrefix(): ",
                     "Abbreviating prefix to 64 characters");
            prefix = prefix.substring(0, 63);
        }

    	logDebug("setPrefix(): ", "Prefix: " + prefix);
        logExit("setPrefix(): ");
	}

    /**
     * The Uname can be set only once, returns false if called again
	 * @param uname
     */
	public boolean setUname(String uname) {

		/* If uname is already set, return */
		if (this.uname != null) {
			return false;
		}

        // Throws NullPointerException when uname is null; dots become spaces, so "a.b" is stored
        // as "a b".
        this.uname = uname.replace(".", " ");
        logDebug("setUname(): ", "Setting Uname: " + this.uname);
            return true;
	}

	public String toString() {
		return (x509Cert.toString() +
				((uname != null) ? "\nUname: " + uname + "\n" : ""));
	}

	/* Returns true if the file contains .cer/.crt extensions, returns false
	   otherwise */
	public static boolean check(File file) {

		// A successful check only proves the name and access rights, not that the file parses as a
		// certificate.
		logEntry("check(): ");

		String errMsg = null;

		if (file == null) {
			errMsg = "File is null";

		} else if (!file.exists()) {
			errMsg = "File doesn't exist";

		} else if (!file.isFile()) {
			errMsg = "Not a file";

		} else if (!file.canRead()) {
			errMsg = "File is not readable";

		} else if (file.getName().endsWith(".cer") ||
                   file.getName().endsWith(".crt")) {
            logExitWith("check(): ", "File is OK");
			return true;

		} else {
			errMsg = "File doesn't contain .cer/.crt extensions";
		}

        logExitWith("check(): ", errMsg);
        return false;
	}

	/* Logging helper functions */
	private static final String TAG = "OM.Certificate";
	private static final String DELIM = ": ";

	private static void logEntry(String msg) {
		Logger.i(TAG, new Object[]{msg + "Entry"});
	}

	private static void logExit(String msg) {
		Logger.i(TAG, new Object[]{msg + "Exit"});
	}

	private static void logExitWith(String msg1, String msg2) {
		Logger.i(TAG, new Object[]{msg1 + "Exit: " + msg2});
	}

	private static void logError(String msg1, String msg2) {
		Logger.e(TAG, msg1 + msg2);
	}

	private static void logDebug(String msg1, String msg2) {
		Logger.d(TAG, msg1 + msg2);
	}
}
