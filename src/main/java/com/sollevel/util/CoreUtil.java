package com.sollevel.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.mazuma.wifi.R;

import com.sollevel.data.UserPreferences;
import com.sollevel.themis.HexUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Core Utility class. Can be used for general utility methods.
 */
public class CoreUtil {

	private static final String LC = "OM.Core.Util";
	
	/**
	 * Non-greedy, so each !!!...!!! pair is matched separately instead of spanning from the first
	 * to the last delimiter.
	 */
	private static final String DOMAIN_NAME_WITH_DELIMITER_REGEX = "!!!.*?!!!";
	private static final String DOMAIN_NAME_WITH_DELIMITER = "!!!";
	
	/**
	 * Wraps the string in encryption delimiters.
	 * @param string
	 * @return
	 */
	public static String addEncDelimiter(String string){
		// A null string is wrapped as an empty value, giving "!!!!!!".
		return DOMAIN_NAME_WITH_DELIMITER + StringUtils.null2Empty(string)
				+ DOMAIN_NAME_WITH_DELIMITER; 
	}
		
	/**
	 * Checks whether the regex is found in the string.
	 */
	private static boolean matches(String regex,String string){
		boolean result = false;
		
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(string);

		// Check for the match
		if (matcher.find()) {
			result = true;
		}
		return result;
	}

	
	
	/**
	 * Cached on first call; later calls return it whatever context is passed.
	 */
	private static String appId;

	/**
	 * This method is used to return unique appid for called application.
	 * 
	 * @param context
	 * @return application id
	 */
	public static String getAppId(Context context) {
		if (StringUtils.isNullOrEmpty(appId))
			appId = context.getPackageName();
		return appId;
	}

	@TargetApi(18)
	/**
	 * Returns available free memory in internal storage.
	 * 
	 * @return long free available memory in bytes
	 */
	public static long getFreeInternalMemoryInKB() {
		StatFs stat = new StatFs(Environment.getDataDirectory()
				.getAbsolutePath());
		long bytesAvailable;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bytesAvailable = stat.getAvailableBytes();
		} else {
			bytesAvailable = (long) stat.getAvailableBlocks()
					* stat.getBlockSize();
		}
		Logger.info(LC, "free memory of internal storage : ",
				bytesAvailable);
		return bytesAvailable;
	}

	/**
	 * Returns available free memory in internal storage.
	 * 
	 * @return long free available memory in MB
	 */
	public static long getFreeInternalMemoryInMB() {
		// getFreeInternalMemoryInKB already returns bytes, so this is a plain bytes-to-MB
		// conversion.
		long bytesAvailable = getFreeInternalMemoryInKB();
		long megAvailable = convertBytesToMB(bytesAvailable);
		Logger.info(LC, "free memory of internal storage in MB's: ",
				megAvailable);
		return megAvailable;
	}

	/**
	 * Returns App name for the input context
	 * 
	 * @param context
	 */
	public static String getProductName(Context context) {
		String appName;

		try {
			String packageName = context.getPackageName();
			ApplicationInfo app = context.getPackageManager()
					.getApplicationInfo(packageName, 0);
			appName = app != null ? (String) context.getPackageManager()
					.getApplicationLabel(app) : "unknown";
		} catch (PackageManager.NameNotFoundException e) {
			appName = "not found";
			Logger.error(LC, "NameNotFoundException", e.getMessage());
		}

		return appName;
	}

	/**
	 * Returns the application's version name.
	 * 
	 * @param context
	 * @return String Version
	 */
	public static String getProductVersion(Context context)
	{
		String version;
		
		try
		{
			version = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			version = "not found";
			Logger.error(LC, "NameNotFoundException", e.getMessage());
		}
		
		return version;
	}

	/**
	 * Returns SDK version
	 * 
	 * @return String Version
	 */
	public static String getSDKVersion() {
		return "1.12.1.813";
	}

	/**
	 * @param context
	 * @param parentDir
	 *            - general parent directory such as files, cache, data etc.
	 * @param dirName
	 *            - directory or sub directory name under parent
	 * @return File object
	 */
	public static File getSubDirectory(Context context, String parentDir,
			String dirName) {
		File subDir = null;

		try {
			subDir = context.getDir(parentDir, Context.MODE_PRIVATE);
			if (!StringUtils.isNullOrEmpty(dirName)) {
				subDir = new File(subDir, dirName);

				try {
					if (!subDir.exists()) {
						subDir.mkdirs();
					}
				} catch (Exception e) {
					// ignored, the directory is returned anyway
				}
			} else {
				subDir = null;
			}
		} catch (Exception e) {
			subDir = null;
		}

		return subDir;
	}

	/**
	 * Returns the target android version
	 * 
	 * @param context
	 * @return version
	 */
	public static int getTargetVersion(Context context) {
		int targetVersion = 0;
		try {
			targetVersion = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).applicationInfo.targetSdkVersion;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(LC, e.getMessage());
		}
		return targetVersion;
	}

	/**
	 * converts total device memory in B to MB
	 * 
	 * @return devices's total physical storage in MB's
	 */
	@TargetApi(18)
	public static long totalInternalMemoryInMB() {
		long totalMem = 0;
		StatFs stat = new StatFs(Environment.getDataDirectory()
				.getAbsolutePath());
		long bytesTotal;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bytesTotal = stat.getTotalBytes();
			totalMem = convertBytesToMB(bytesTotal);
		}
		return totalMem;
	}

	/**
	 * converts the the long value in Bytes to MBytes
	 * 
	 * @param valueInBytes
	 * @return
	 */
	private static long convertBytesToMB(long valueInBytes) {
		// Integer division truncates, e.g. 1572864 bytes gives 1 MB.
		long valueInKBytes = valueInBytes / (1024 * 1024); // convert
		return valueInKBytes;
	}
	
	public static boolean isDebuggable(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		}
		return false;
	}

	public static boolean isAnalyticsDisabled(Context context) {
		String packageName = context.getPackageName();
		boolean result = false;
		try {
			String[] packages = context.getResources().getStringArray(
					R.array.packages_analytic_off);
			List<String> packageNames = Arrays.asList(packages);
			result = packageNames.contains(packageName);
		} catch (Exception e) {
			Logger.error(LC, e.getMessage());
		}
		return result;
	}
	
	/**
	 * Branded means the package is not listed in packages_ipass; if the resource lookup fails, the
	 * result is false.
	 */
	public static boolean isBranded(Context context) {
		boolean result;
		String packageName = context.getPackageName();
		
		try {
			String[] ipassPackages = context.getResources().getStringArray(
					R.array.packages_ipass);
			List<String> packageNames = Arrays.asList(ipassPackages);
			if (packageNames.contains(packageName)) { 
				result = false;
			} else {
				result = true;
			}
		} catch (Exception e) {
			Logger.error(LC, e.getMessage());
			result = false;
		}
		return result;
	}

	/**
	 * Identify sensitive info in logs
	 * @param message
	 * @return
	 */
	public static String getLogFilteredString(String message, int encType) {

		try {
			if (StringUtils.isNullOrEmpty(message)) {
				message = "";
				return message;
			}

			// identify domain name
			if (CoreUtil.matches(DOMAIN_NAME_WITH_DELIMITER_REGEX, message)) {
				Pattern p = Pattern.compile(DOMAIN_NAME_WITH_DELIMITER_REGEX);
				Matcher m = p.matcher(message);

				while (m.find()) {

					String originalData = m.group();
					String plainData = originalData.replaceAll(
							DOMAIN_NAME_WITH_DELIMITER, "");

					// encrypt data here
					String encryptedData = plainData;

					switch (encType) {

					case 1: // AES
						encryptedData = EncryptionUtil.encryptLogUsingAESWithPasswordIV(plainData);
						break;
					case 2: // SHA-256
						// sha256 hashing and encode it as base64 string
						encryptedData = android.util.Base64.encodeToString(
								HexUtils.getInstance().getSha256Digest(
										plainData.getBytes()),
								android.util.Base64.NO_WRAP);
						break;
					default:
						break;
					}

					String base64Data = DOMAIN_NAME_WITH_DELIMITER
							+ encryptedData + DOMAIN_NAME_WITH_DELIMITER;
					// replace changes every occurrence of the delimited text, so repeated values
					// are replaced at once.
					message = message.replace(originalData, base64Data);

				}
			} else {
				switch (encType) {

				case 1: // AES
					message = EncryptionUtil.encryptLogUsingAESWithPasswordIV(message);
					break;
				case 2: // SHA-256

					// sha256 hashing and encode it as base64 string
					message = android.util.Base64.encodeToString(HexUtils
							.getInstance().getSha256Digest(message.getBytes()),
							android.util.Base64.NO_WRAP);
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			// silent
			String warn = e.getMessage();
			Logger.error(LC, warn);
		}

		return message;
	}

	/**
	 * Strings with any of the listed characters are hex-encoded as a whole; null becomes "".
	 */
	public static String invalidCharacterCheck(String str) {
		String invalidChar = "[?/<>|*:\"{\\\\}]";
		try {
			if(str != null){
				if (str.matches(".*" + invalidChar + ".*"))
					str = StringUtils.asciiToHex(str);
			} else
				str = "";
		} catch (NullPointerException e) {
			Logger.error(e.getMessage());
			
		}
		return str;
	}

	public static String obfuscateParam(String inputStr, String param,
			int encType, boolean addDelimiter) {

		String base64Data = param;

		if (!StringUtils.isNullOrEmpty(inputStr)
				&& !StringUtils.isNullOrEmpty(param)) {

			try {
				switch (encType) {

				case 1: // AES
					base64Data = EncryptionUtil.encryptLogUsingAESWithPasswordIV(param);
					break;
				case 2: // SHA-256
					base64Data = android.util.Base64.encodeToString(
							HexUtils.getInstance().getSha256Digest(
									param.getBytes()),
							android.util.Base64.NO_WRAP);
					break;
				default:
					break;
				}

				if (addDelimiter)
					base64Data = DOMAIN_NAME_WITH_DELIMITER + base64Data
							+ DOMAIN_NAME_WITH_DELIMITER;

				// Every occurrence of param is replaced. If either argument is empty, the input is
				// returned unchanged, with null mapped to "".
				inputStr = inputStr.replace(param, base64Data);
			} catch (Exception e) {
				// silent
				String warn = e.getMessage();
				Logger.error(LC, warn);
			}

			return inputStr;
		} else {
			return StringUtils.null2Empty(inputStr);
		}

	}

	public static String obfuscateUsername(String inputStr, int encType ,boolean addDelimiter,Context context) {
		String username = UserPreferences.getInstance(context).getUserName();
		return obfuscateParam(inputStr, username , encType, addDelimiter);
	}

}
