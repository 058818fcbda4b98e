/*
 * Keeps two per-device stores: a SharedPreferences file that maps each SSID to a script and a
 * credential id, and a KeyStore file that holds a username and password for each credential id.
 * The constructor opens the preferences first and then loads the keystore from app file storage.
 * Each credential set or delete rewrites the whole keystore file through credStoreSave. Values are
 * wrapped in CredKey, which encrypts the text on storage, and extractSecret reverses that on
 * reading. Callers link the stores by passing the id from scriptStoreGetCredentialId to the
 * credStoreGet methods.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class HotspotScriptStore {

	/**
	 * One entry password is shared by every credential entry, so set and get must both pass this
	 * same array.
	 */
	private final static char KEY_PASSWORD[] = CoreUtils.md5("akerue").toCharArray();
	private final static String SCRIPT_STORE = "script-store";
	private final static String KEYSTORE_FILE = "creds.keystore";
	private final static String CREDS_PASSWORD_RANDOM_STRING = "eureka";

	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mPrefsEditor;
	private Context mContext;

	private KeyStore keyStore;
	private File keyStoreFile;
	private char[] keyStorePassword;

	/**
	 * Key whose encoded form is the payload encrypted with DES; the cipher and key are static, so
	 * all instances and extractSecret use the same ones.
	 */
	private final static class CredKey implements Key {

		private static final long serialVersionUID = 1L;
		private static Cipher cipher;
		private static Key cipherKey;
		private String payload;

		static {
			// substring(0, 8) needs deviceId to be at least six characters long, or the class
			// fails to initialize.
			String encKey = ("eu" + Hotspot.deviceId()).substring(0, 8);
			cipherKey = new SecretKeySpec(encKey.getBytes(), "DES");
			try {
				// If the cipher cannot be created it stays null, and both getEncoded and
				// extractSecret then use the plain bytes, so stored and read values still match.
				cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			} catch (NoSuchAlgorithmException e) {
				// suppress exception
			} catch (NoSuchPaddingException e) {
				// suppress exception
			}
		}

		CredKey(String payload) {
			this.payload = payload;
		}

		@Override
		public String getAlgorithm() {
			return "DES";
		}

		@Override
		public byte[] getEncoded() {
			try {
				if (cipher != null) {
					// The shared cipher is re-initialized on every call because extractSecret may
					// have left it in decrypt mode.
					cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
					return cipher.doFinal(payload.getBytes());
				}
				return payload.getBytes();
			} catch (InvalidKeyException e) {
				return null;
			} catch (IllegalBlockSizeException e) {
				return null;
			} catch (BadPaddingException e) {
				return null;
			}
		}

		@Override
		public String getFormat() {
			return "RAW";
		}
	}

	/**
	 * If the cast fails, no store is opened, so every public method returns false, null or -1.
	 */
	public HotspotScriptStore(Object ctx) {
		try {
			mContext = (Context) ctx;
		} catch (ClassCastException e) {
			return;
		}
		scriptStoreInit();
		credStoreInit();
	}

	private void credStoreInit() {
		try {
			this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e) {
			return;
		}
		// The keystore password comes from the device id, so a file written under a different id
		// will not load.
		this.keyStorePassword = CoreUtils.md5(Hotspot.deviceId() + 
				CREDS_PASSWORD_RANDOM_STRING).toCharArray();
		// The keystore file sits inside the path returned for "ixvirio", so saving needs that
		// directory to exist.
		this.keyStoreFile = new File(mContext.getFileStreamPath("ixvirio").getAbsolutePath()
				+ "/" + KEYSTORE_FILE);
		FileInputStream keyStoreStream = null;
		try {
			// With no file the stream stays null, and load(null, password) starts an empty
			// keystore.
			if (this.keyStoreFile.exists()) {
				keyStoreStream = new FileInputStream(this.keyStoreFile);
			}
			this.keyStore.load(keyStoreStream, this.keyStorePassword);
		} catch (NoSuchAlgorithmException e) {
		} catch (CertificateException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Writes the whole in-memory keystore to the file; any I/O or keystore error gives false.
	 */
	private boolean credStoreSave() {
		if (this.keyStoreFile == null) {
			return false;
		}
		if (!this.keyStoreFile.exists()) {
			try {
				this.keyStoreFile.createNewFile();
			} catch (IOException e) {
				return false;
			}
		}
		FileOutputStream keyStoreOutStream = null;
		try {
			keyStoreOutStream = new FileOutputStream(this.keyStoreFile);
		} catch (FileNotFoundException e) {
			return false;
		}
		try {
			this.keyStore.store(keyStoreOutStream, this.keyStorePassword);
		} catch (KeyStoreException e) {
			return false;
		} catch (NoSuchAlgorithmException e) {
			return false;
		} catch (CertificateException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * Decrypts with the same static cipher and key that CredKey used to encrypt.
	 */
	private static String extractSecret(Key key) {
		if (key == null) {
			return null;
		}
		try {
			if (CredKey.cipher != null) {
				CredKey.cipher.init(Cipher.DECRYPT_MODE, CredKey.cipherKey);
				byte[] data = CredKey.cipher.doFinal(key.getEncoded());
				return new String(data);
			}
			return new String(key.getEncoded());
		} catch (InvalidKeyException e) {
			return null;
		} catch (IllegalBlockSizeException e) {
			return null;
		} catch (BadPaddingException e) {
			return null;
		}
	}

	private void scriptStoreInit() {
		mPrefs = mContext.getSharedPreferences(SCRIPT_STORE,
		    0);
		if (mPrefs != null) {
		    mPrefsEditor = mPrefs.edit();
		}
	}

	/**
	 * Removes both aliases for the id, for example "3-username" and "3-password" for id 3, then
	 * saves the file.
	 */
	public boolean credStoreCredDelete(int credId) {
		if (this.keyStore == null) {
			return false;
		}
		try {
			this.keyStore.deleteEntry(credId + "-username");
			this.keyStore.deleteEntry(credId + "-password");
		} catch (KeyStoreException e) {
			return false;
		}
		return credStoreSave();
	}

	/**
	 * Adds or replaces the two entries for the id; they are only in memory until credStoreSave
	 * succeeds.
	 */
	public boolean credStoreCredSet(String username, String password, int credId) {
		if (this.keyStore == null) {
			return false;
		}
		try {
			this.keyStore.setKeyEntry(credId + "-username", new CredKey(username),
			    HotspotScriptStore.KEY_PASSWORD, null);
			this.keyStore.setKeyEntry(credId + "-password", new CredKey(password),
			    HotspotScriptStore.KEY_PASSWORD, null);
		} catch (KeyStoreException e) {
			return false;
		}
		return credStoreSave();
	}

	/**
	 * Returns null if the alias is missing, the key cannot be recovered, or decryption fails.
	 */
	public String credStoreGetPassword(int credId) {
		if (this.keyStore == null) {
			return null;
		}
		Key key = null;
		try {
			key = this.keyStore.getKey(credId + "-password", HotspotScriptStore.KEY_PASSWORD);
		} catch (UnrecoverableKeyException e) {
			return null;
		} catch (KeyStoreException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		return extractSecret(key);
	}

	public String credStoreGetUsername(int credId) {
		if (this.keyStore == null) {
			return null;
		}
		Key key = null;
		try {
			key = this.keyStore.getKey(credId + "-username", HotspotScriptStore.KEY_PASSWORD);
		} catch (UnrecoverableKeyException e) {
			return null;
		} catch (KeyStoreException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		return extractSecret(key);
	}

	/**
	 * Removes every script and credential id, but leaves the keystore credentials in place.
	 */
	public boolean scriptStoreClearScripts() {
		if (mPrefs == null) {
			return false;
		}
		mPrefsEditor.clear();
		mPrefsEditor.commit();
		return true;
	}

	/**
	 * Returns -1 both when the SSID has no entry and when the preferences were never opened.
	 */
	public int scriptStoreGetCredentialId(String ssid) {
		if (mPrefs == null) {
			return -1;
		}
		return mPrefs.getInt(ssid + "-credential-id", -1);
	}

	public String scriptStoreGetScript(String ssid) {
		if (mPrefs == null) {
			return null;
		}
		return mPrefs.getString(ssid + "-script", null);
	}

	/**
	 * Overwrites any earlier script and id for the SSID; commit writes the change before the
	 * method returns.
	 */
	public boolean scriptStoreSet(String ssid, String script, int credId) {
		if (mPrefs == null) {
			return false;
		}
		mPrefsEditor.putString(ssid + "-script", script);
		mPrefsEditor.putInt(ssid + "-credential-id", credId);
		mPrefsEditor.commit();
		return true;
	}
}
