/*
 * Loads the app's XML and JSON configuration files from a profile directory into parser objects
 * and exposes their values through getters. One instance serves the live profile (getInstance) and
 * another a downloaded update (getUpdateInstance); both are built by loadConfig, which runs
 * initConfigs first and then the remaining loaders. swapInstances later makes the update instance
 * live and moves its directory onto the profile directory. Each loader finds its file through
 * findConfigFile, which tries a caller-ordered list of Custom, Profile and Bundle locations and
 * takes the first hit. Locale change events reload the localized resource, contact info and VPN
 * configuration.
 */
package com.sollevel.data;

import android.content.Context;

import com.mazuma.wifi.R;
import app.event.EventCenter;
import app.handler.ServiceEventHandler;

import com.sollevel.auth.AuthNetworkRecordBuilder;
import com.sollevel.auth.fhis.data.FhisDbHelper;
import com.sollevel.auth.fhis.data.FhisV2DbHelper;
import com.sollevel.cmpolicy.CMPolicyManager;
import com.sollevel.cmpolicy.CustomCmPolicy;
import com.sollevel.conn.wlan.WiFiNetwork;
import com.sollevel.constants.EnumCredentialType;
import com.sollevel.database.WifiNetworkHelper;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.receiver.OMEventReceiver;
import com.sollevel.themis.ThemisUtil;
import com.sollevel.util.AmIOnEntry;
import com.sollevel.util.AppResources;
import com.sollevel.util.Constants;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;
import com.sollevel.util.ZipUtil;
import com.sollevel.util.iPassFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides apk's configuration components (xml files)
 **/
public class Config {
	private static final String TAG = "OM.Config";

	/**
	 * Stored only by the first getInstance call and shared by every instance; getUpdateInstance
	 * does not set it, so the update instance relies on the context getInstance already stored.
	 */
	private static Context appContext;
	/**
	 * Created lazily by getUpdateInstance; being static, it survives uninitialize.
	 */
	static File updateDir;
	/**
	 * Created lazily by getInstance and reused by swapInstances as the target of the directory
	 * rename.
	 */
	static File profileDir;

	private ServiceInterfaceParser sqmConfig;
	private ConnectionsProfilerXml connectionProfiler;
	private AccountsConfigParser accounts;
	private UiConfigParser brandingXml;
	private EngineXml engineXml;
	private ProfileXml profileXml;
	private CMPolicyXmlParser cmPolicy;
	/**
	 * Parsed directory files, replaced by a new list on every loadConfig; filled from disk when
	 * externalDir is true, else copied from WifiNetworkHelper.
	 */
	private ArrayList<NetworkDirectoryParser> directoryXmlList;
	/**
	 * Cached result of getFHISDirectory; fhisChecked tells a computed null apart from "not
	 * computed yet". loadConfig resets both.
	 */
	private IpassDirectoryRecord fhisDirectory;
	private boolean fhisChecked;
	private SignalThresholdParser omConfig;
	private ContactInfoParser contactInfo;
	private ServerConfigParser serverConfig;
	private FeaturesConfig featureConfig;
	private SqmFiltersParser sqmFilterConfig;
	private ResourceXmlParser localizeResource;
	private PreAuthXmlParser preAuthConfig;
	private CustomCmPolicy policyConfig;
	/**
	 * Set through disableSessionAutoConnect; when true, isAutoConnect returns false whatever
	 * engine xml or user preferences say. loadConfig does not reset it.
	 */
	private boolean sessionAutoConnectDisabled;
	private VpnConfiguration vpnConfig;

	/**
	 * Static placeholder records keyed by directory id and shared by both instances; filled on the
	 * first findDirectoryRecord lookup and filled again by swapInstances.
	 */
	private static HashMap<String, IpassDirectoryRecord> directoryRecords = new HashMap<String, IpassDirectoryRecord>();

	/**
	 * Becomes true only when loadConfig runs to its end; an early return or a caught exception
	 * leaves it false.
	 */
	private boolean valid;
	private static Config instance;
	private static Config updateInstance;
	/**
	 * Profile or update directory path ending in "/", set by the factory methods right after
	 * construction; every file lookup is relative to it, so it must be set before loadConfig runs.
	 */
	private String basePath;
	/**
	 * Loaded from resources on the first isBetaCustomer call and kept afterwards.
	 */
	private String[] betaCustomers = null;
	/**
	 * Created in initConfigs; server config, profile xml and service interface xml all write URLs
	 * and ids into it.
	 */
	private ProfileUrlConfig urlConfig;

	/**
	 * Root of a path in makeConfigPath: Custom is the "Custom" folder under basePath, Profile is
	 * basePath itself, Bundle is the app's private "bundle" directory.
	 */
	public enum EnumLocation {
		Custom, Profile, Bundle
	}

	/**
	 * Subfolder appended under a Custom or Bundle root; makeConfigPath ignores it for Profile.
	 */
	public enum EnumSubStore {
		None, OmClientConfig, OmConfig, PartnerConfig
	}

	/**
	 * Pairs of root and subfolder that findConfigFile turns into directory paths; callers pass
	 * them in the order they should be searched.
	 */
	public enum EnumFileLocation {
		AppProfile_PartnerConfig,
		AppProfile_OmConfig,
		AppProfile_Custom,
		AppProfile,
		AppBundle_PartnerConfig,
		AppBundle_OmConfig,
		AppBundle_OmClientConfig
	}

	public enum EnumResLocation {
		Res_Raw,
		Res_Xml,
		Assets
	}

	/**
	 * Each constructed Config subscribes its own receiver, so both the live and the update
	 * instance reload on a locale change. loadLocalizeResource reads accounts, so it depends on
	 * initConfigs having run.
	 */
	private class LocaleChangeReceiver extends OMEventReceiver<OMLocaleEvent> {
		@Override
		public void onEvent(OMLocaleEvent event) {
			Logger.i(TAG, new Object[] { "received local change" });
			loadLocalizeResource();
			loadContactInfoFile();
			loadVpnConfig();
		}
	}

	/**
	 * Only the factory methods construct; the subscription happens here, before basePath is set
	 * and before loadConfig runs.
	 */
	private Config() {
		EventCenter ec = EventCenter.getInstance();
		ec.subscribe(OMLocaleEvent.class, new LocaleChangeReceiver());
	}

	/**
	 * Fills the placeholder map on first use; only "-108", "-109" and "-111" are ever put into it,
	 * so any other id returns null.
	 */
	private IpassDirectoryRecord findDirectoryRecord(String directoryId) {
		if (directoryRecords.size() == 0) {
			initDefaultDirectories();
		}

		return directoryRecords.get(directoryId);
	}

	/**
	 * Appends the locale with underscores turned into hyphens, e.g. ContactInformation with
	 * Locale.US gives "ContactInformation-en-US"; a null locale keeps the bare base name.
	 */
	private PolicyFileName localizedFileRef(String basename, Locale locale) {
		String name = basename;
		if (locale != null) {
			name += ("-" + locale.toString().replace("_", "-"));
		}
		return new PolicyFileName(name, "XML");
	}

	/**
	 * Registers three placeholder records with the same icon name and auto-connect enabled; a put
	 * for an existing key replaces the record, so repeated calls still leave three entries.
	 */
	private static void initDefaultDirectories() {
		IpassDirectoryRecord uDirRec = new IpassDirectoryRecord(
				"-108", "", "", "",
				"themis_unknown_icon", true, "", false,
				EngineXml.DirectoryACValues.DIR_AC_ENABLED);
		directoryRecords.put("-108", uDirRec);

		IpassDirectoryRecord fDirRec = new IpassDirectoryRecord(
				"-109", "", "", "",
				"themis_unknown_icon", true, "", false,
				EngineXml.DirectoryACValues.DIR_AC_ENABLED);
		directoryRecords.put("-109", fDirRec);

		IpassDirectoryRecord cDirRec = new IpassDirectoryRecord(
				"-111", "", "", "",
				"themis_unknown_icon", true, "", false,
				EngineXml.DirectoryACValues.DIR_AC_ENABLED);
		directoryRecords.put("-111", cDirRec);
	}

	/**
	 * Searches only the Custom folder. A parsed file becomes the URL override, and absence clears
	 * any earlier override. A parse error is logged and leaves the previous override in place.
	 */
	private void loadServerConfig(Context _context) {
		FileInputStream iStream = null;
		try {
			File file = findConfigFile(
					new EnumFileLocation[] { EnumFileLocation.AppProfile_Custom },
					new PolicyFileName("ServerConfig", "XML"));
			if (file != null) {
				iStream = new FileInputStream(file);

				serverConfig = new ServerConfigParser();
				serverConfig.readXML(iStream);
				urlConfig.setOverrideConfig(serverConfig);
			} else {
				urlConfig.setOverrideConfig(null);
			}

		} catch (Exception e) {
			Logger.e(TAG, "Exception: ", e.getMessage());
		} finally {
			close(iStream);
		}
	}

	/**
	 * Parses into the contactInfo object created by loadContactInfoForLocale and marks it
	 * available only if readXML returns without throwing; the stream is closed here.
	 */
	private void loadContactInfo(File file, FileInputStream iStream)
			throws IOException, XmlPullParserException {
		iStream = new FileInputStream(file);
		try {
			contactInfo.readXML(iStream);
			contactInfo.setContactInfoAvailable(true);
		} finally {
			close(iStream);
		}
	}

	/**
	 * Looks for "<fName>.zip" in Profile_update, unzips it into the same directory and deletes the
	 * zip whether or not extraction worked. A missing zip counts as success, so false means only a
	 * failed unzip.
	 */
	private boolean extractProfileUpdate(Context context, String fName) {
		boolean status = true;

		String filename = fName + ".zip";
		File updatefile = new File(context.getDir("Profile_update", 0),
				filename);
		if (updatefile.exists()) {
			Logger.d(TAG,
					String.format("%s file found", new Object[] { filename }));
			Logger.d(TAG, String.format("extracting file %s",
					new Object[] { filename }));
			if (!ZipUtil.extractZipFile(context, "Profile_update", filename,
					"Profile_update")) {
				Logger.i(TAG, String.format("failed to unzip %s",
						new Object[] { filename }));
				status = false;
			} else {
				Logger.i(TAG, String.format("successfully unzipped %s",
						new Object[] { filename }));
			}
			updatefile.delete();
		} else {
			Logger.i(TAG,
					String.format("%s not found", new Object[] { filename }));
		}
		return status;
	}

	/**
	 * Each call replaces contactInfo with a fresh parser, so a failed attempt keeps no data from
	 * an earlier locale. The search order is profile root, then Custom, then the bundle's
	 * omclientconfig folder. Returns true only when a file was found and parsed.
	 */
	private boolean loadContactInfoForLocale(Locale locale) {
		boolean contactInfoLoaded = false;
		FileInputStream iStream = null;
		contactInfo = new ContactInfoParser();

		try {
			PolicyFileName contactInfoNameRef = localizedFileRef(
					"ContactInformation", locale);

			File file = this
					.findConfigFile(new EnumFileLocation[] {
							EnumFileLocation.AppProfile,
							EnumFileLocation.AppProfile_Custom,
							EnumFileLocation.AppBundle_OmClientConfig },
							contactInfoNameRef);

			if (file != null) {
				Logger.i(TAG, new Object[] { "Loading from path = "
						+ file.getPath() });
				loadContactInfo(file, iStream);
				contactInfoLoaded = true;
			}

		} catch (Exception ex) {
			Logger.e(TAG,
					"Failed to load ContactInfoConfig " + ex.getMessage());
			contactInfo.setContactInfoAvailable(false);
		} finally {
			close(iStream);
		}
		return contactInfoLoaded;
	}

	/**
	 * An engine xml that lists no directories counts as success; otherwise the result is
	 * readDirectoryFiles, with any exception turned into false. loadConfig returns before setting
	 * valid when this is false.
	 */
	private boolean ensureDirectories(boolean useTemp) {
		boolean status = false;
		try {
			status = (engineXml.getDirectoryList().size() == 0) ? true : readDirectoryFiles(useTemp);
		} catch (Exception ex) {
			Logger.e(TAG, "Exception:", ex.getMessage());
		}

		return status;
	}

	/**
	 * Fallback entry built from app resources and the app name, used by getAmIOnList when engine
	 * xml supplies none.
	 */
	private AmIOnEntry defaultAmIOnRecord() {
		String dfltAmIOnSearchURL = AppResources.getAmIOnUrl();
		String dfltAmIOnIgnoreStr = AppResources.getAmIOnResponse();
		String dfltAmIOnButtonStr = Constants.appName;

		return new AmIOnEntry(dfltAmIOnSearchURL, dfltAmIOnIgnoreStr,
				dfltAmIOnButtonStr);
	}

	/**
	 * For each record listed in engine xml, parses its directory file under basePath and appends
	 * the parser if it reports valid; an invalid file is logged and skipped. With verify true,
	 * each zip is first extracted from Profile_update and a failed unzip aborts. A missing file or
	 * a parse exception also returns false, and entries added before the failure stay in the list.
	 */
	private boolean readDirectoryFiles(boolean verify) {
		String dirFileName = null;
		boolean dirSuccess = false;
		try {
			Logger.i(TAG, new Object[] { "Creating DirectoryXmlList..." });
			for (IpassDirectoryRecord irec : engineXml.getDirectoryList()) {
				dirFileName = irec.getDirFileName();
				NetworkDirectoryParser ndp = new NetworkDirectoryParser(dirFileName);
				// The path uses the file name the parser derives, not the raw name from the
				// record.
				String dirFilePath = this.basePath + ndp.getFileName();

				Logger.i(TAG, new Object[] { "Creating List directory id ="
						+ irec.getDirectoryId() + ", filename = " + ndp.getFileName() });
				if (verify) {
					if (! extractProfileUpdate(appContext, dirFileName)) {
						Logger.e(TAG, "Invalid directory file : ", dirFileName);
						return dirSuccess;
					}
				}

				FileInputStream iStream = null;
				try {
					iStream = new FileInputStream(dirFilePath);
					ndp.readXML(iStream);
					if (ndp.isValid()) {
						directoryXmlList.add(ndp);
					} else {
						Logger.e(TAG, "Invalid directory entry : ",
								ndp.getFileName());
					}
				} catch (FileNotFoundException e) {
					Logger.e(TAG, "File not found: ",
							ndp.getFileName(), e.getMessage());
					return dirSuccess;
				} catch (Exception ex) {
					Logger.e(TAG, "Exception for file: ",
							ndp.getFileName(), ex.getMessage());
					return dirSuccess;
				} finally {
					close(iStream);
				}
			}
			dirSuccess = true;
		} catch (Exception ex) {
			Logger.e(TAG, "Exception: " + ex.getMessage());
		}
		return dirSuccess;
	}

	/**
	 * Always parses accounts xml. With auto-assigned credentials the parsed object is not adopted;
	 * selected values are passed to the existing accounts object, which initConfigs or
	 * createAccounts must already have created. Otherwise the parsed object replaces accounts.
	 */
	private void setupAccounts() {
        AccountsConfigParser inAccounts = loadAccountsXml();
		if (UserPreferences.getInstance(appContext).isAutoAssignedCredentials()) {
			Logger.i(TAG,
					new Object[] { "AutoAssigned credentials, skipping reading of accounts xml" });			
			UserPreferences up = UserPreferences.getInstance(appContext);
			String cusPrefix = inAccounts.getPrefix();
			boolean hasPrefix = !StringUtils.isNullOrEmpty(cusPrefix) ? true : false;
			// A stored domain made only of whitespace counts as no domain.
			boolean hasDomain = !StringUtils.isNullOrEmpty(up.getStoredDomain().trim()) ? true : false;
			// The ACA flag from accounts xml is used only for ACA_MIGRATED credentials; any other
			// credential type gives false.
			boolean isACA = up.getCredType() == EnumCredentialType.ACA_MIGRATED ? inAccounts
						.getIsAcaEnabled() : false;
			boolean isPreAuthEnabled = inAccounts.getIsPreAuthValidationEnabled();
			String cusAuthFormat = inAccounts.getAuthFormat();
			
			accounts.setUpAutoAssignedAccounts(hasPrefix, cusPrefix, hasDomain, isACA, isPreAuthEnabled, cusAuthFormat,
											inAccounts.getResourceFilename());
		} else {
			accounts = inAccounts;
		}
	}

	/**
	 * Acts on the live instance only, so getInstance must have run first.
	 */
	public static synchronized void clearDirectories() {
		instance.engineXml.clearDirectories();
	}

	/**
	 * Accepts null and logs close errors instead of throwing, so every loader can call it from its
	 * finally block.
	 */
	public static void close(InputStream aStream) {
		if (aStream != null) {
			try {
				aStream.close();
			} catch (IOException ex) {
				Logger.e(TAG, "IOException: ", ex.getMessage());
			}
		}
	}

	/**
	 * Creates fresh parsers and urlConfig before any loader uses them; urlConfig must exist before
	 * loadServerConfig, which writes to it. The loaders share one try block: profile, engine and
	 * service interface loaders rethrow, so for example a parse failure in profile xml leaves
	 * engine xml unread, accounts empty and features unparsed. The exception is caught here, so it
	 * does not stop loadConfig.
	 */
	private void initConfigs() {
		engineXml = new EngineXml();
		profileXml = new ProfileXml();
		accounts = new AccountsConfigParser();
		urlConfig = new ProfileUrlConfig(appContext);

		loadServerConfig(appContext);
		connectionProfiler = new ConnectionsProfilerXml();
		sqmConfig = new ServiceInterfaceParser();
		featureConfig = new FeaturesConfig();

		// Load file into memory
		try {
			loadProfileXml();
			loadEngineXml();
			loadSqmConfig();
			setupAccounts();
			loadConnectionsProfiler();
			loadFeatureConfig();
		} catch (FileNotFoundException e) {
			Logger.e(TAG, "File not found: " + e.getMessage());
		} catch (Exception ex) {
			Logger.e(TAG,
					"failed to load XML configuration files: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Searches only the profile root. A missing file resets the parser; a read error is logged as
	 * a warning and leaves the parser as readXML left it.
	 */
	private void loadCmPolicyXml() {
		FileInputStream iStream = null;
		try {
			File file = findConfigFile(
					new EnumFileLocation[] { EnumFileLocation.AppProfile },
					CMPolicyXmlParser.policyFileName);
			if (file != null) {
				iStream = new FileInputStream(file);
				cmPolicy.readXML(iStream);
			} else {
			    Logger.i(TAG, new Object[] { "File not found, fileName = "
						+ CMPolicyXmlParser.policyFileName });
				cmPolicy.reset();
			}
		} catch (Exception ex) {
			Logger.w(
					TAG,
					String.format("%s not included in profile",
							new Object[] { CMPolicyXmlParser.policyFileName }));
		} finally {
			close(iStream);
		}
	}

	/**
	 * Custom takes precedence over the profile root, which takes precedence over the bundle's
	 * omclientconfig; if none is found, the fresh parser from initConfigs stays unread.
	 */
	private void loadConnectionsProfiler() {
		FileInputStream iStream = null;
		try {
			File file = findConfigFile(
					new EnumFileLocation[] {
							EnumFileLocation.AppProfile_Custom,
							EnumFileLocation.AppProfile,
							EnumFileLocation.AppBundle_OmClientConfig },
					ConnectionsProfilerXml.LOG);

			if (file == null) {
				Logger.i(TAG, new Object[] { "File not found, fileName = "
						+ ConnectionsProfilerXml.LOG });

				return;

			}
			Logger.i(TAG, new Object[] { "Loading from path = "
					+ file.getPath() });

			iStream = new FileInputStream(file);

			connectionProfiler.readXML(iStream);

		} catch (Exception ex) {
			Logger.e(TAG,
					"failed to load connections profiler: ", ex.getMessage());
		} finally {
			close(iStream);
		}
	}

	/**
	 * Falls back from the default locale to Locale.US to the unsuffixed name. For a fr_FR device
	 * it tries ContactInformation-fr-FR, then ContactInformation-en-US, then ContactInformation.
	 * Each attempt replaces contactInfo, so after three failures availability is marked false on
	 * the last empty parser.
	 */
	private void loadContactInfoFile() {
		Logger.i(TAG,
				new Object[] { "Loading ContactInformation file for current locale" });
		// Try current locale
		if (loadContactInfoForLocale(Locale.getDefault())) {
			Logger.i(TAG,
					new Object[] { "ContactInformation file successfully loaded for "
							+ Locale.getDefault().toString() });
		} else {
			Logger.i(TAG,
					new Object[] { "Loading ContactInformation file for default locale" });
			// Try default locale
			if (loadContactInfoForLocale(Locale.US)) {
				Logger.i(TAG,
						new Object[] { "Default ContactInformation file successfully loaded" });
			} else {
				Logger.i(TAG,
						new Object[] { "Loading old ContactInformation file" });
				// Try old file name
				if (loadContactInfoForLocale((Locale) null)) {
					Logger.i(TAG,
							new Object[] { "Old ContactInformation file successfully loaded" });
				} else {
					Logger.i(TAG,
							new Object[] { "ContactInformation file not loaded" });
					contactInfo.setContactInfoAvailable(false);
				}
			}
		}
	}

	/**
	 * Null until the first getInstance call has created the profile directory.
	 */
	public static String getProfilePath() {
		String path = null;
		if (profileDir != null) {
			path = profileDir.toString();
		}
		return path;
	}

	/**
	 * Creates and loads the live instance on first call only; later contexts are ignored.
	 * loadConfig runs with externalDir true and testonly false, so directory files are read from
	 * disk without extracting zips. The whole load runs under the class lock.
	 */
	public static synchronized Config getInstance(Context context) {
		if (instance == null) {
			appContext = context;
			instance = new Config();
			if (profileDir == null) {
				profileDir = context.getDir("Profile", Context.MODE_PRIVATE);
			}
			instance.basePath = profileDir.toString() + "/";
			instance.loadConfig(true, false);
		}
		return instance;
	}

	/**
	 * Builds a second instance rooted in Profile_update without replacing the live one, under the
	 * same class lock as getInstance.
	 */
	public static synchronized Config getUpdateInstance(Context context) {
		if (updateInstance == null) {
			updateInstance = new Config();
			if (updateDir == null) {
				updateDir = context.getDir("Profile_update",
						Context.MODE_PRIVATE);
			}
			updateInstance.basePath = updateDir.toString() + "/";
			updateInstance.loadConfig(true, false);
			Logger.i(TAG, new Object[] { "PATH: " + updateDir.toString() });
		}
		return updateInstance;
	}

	/**
	 * Searches only the Custom folder; a missing file resets the policy, and a read error is
	 * logged as a warning.
	 */
	private void loadPolicyConfig() {
		FileInputStream iStream = null;
		try {
			File file = findConfigFile(
					new EnumFileLocation[] { EnumFileLocation.AppProfile_Custom },
					CustomCmPolicy.policyFile);
			if (file != null) {
				iStream = new FileInputStream(file);
				policyConfig.readXML(iStream);
			} else {
				Logger.i(TAG, new Object[] { "File not found, fileName = "
						+ CustomCmPolicy.policyFile });
				policyConfig.reset();
			}
		} catch (Exception ex) {
			Logger.w(TAG, String.format("%s not included in profile",
					new Object[] { CustomCmPolicy.policyFile }));
		} finally {
			close(iStream);
		}
	}

	/**
	 * Searches only the profile root. A missing file is logged and leaves the parser empty without
	 * throwing; open and parse errors go to the caller.
	 */
	private void loadEngineXml() throws IOException, XmlPullParserException {
		FileInputStream iStream = null;
		try {
			File file = findConfigFile(
					new EnumFileLocation[] { EnumFileLocation.AppProfile },
					EngineXml.componentTag);
			if (file != null) {
				iStream = new FileInputStream(file);
				engineXml.readXML(iStream);
			} else {
				Logger.e(TAG, "File not found, fileName = "
						+ EngineXml.componentTag);
				iStream = null;
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			close(iStream);
		}
	}

	/**
	 * A features file in the Custom folder takes precedence; otherwise the bundled features.json
	 * asset is parsed. Any failure, including a missing asset, is logged as a warning and leaves
	 * featureConfig as it was.
	 */
	private void loadFeatureConfig() {
		InputStream iStream = null;
		try {
			File entitlement = findConfigFile(new EnumFileLocation[] { EnumFileLocation.AppProfile_Custom },
					FeaturesConfig.FEATURES_FILE);

			if (entitlement == null) {
				Logger.i(TAG, new Object[] { "File not found in Custom Attachment = "
						+ FeaturesConfig.FEATURES_FILE });

				// fall back to the features file bundled in the assets
				iStream = appContext.getResources().getAssets().open("features.json", Context.MODE_PRIVATE);

				if (iStream != null) {
					featureConfig.parse(iStream);
				}

			} else {
				iStream = new FileInputStream(entitlement);
				featureConfig.parse(iStream);
			}
		} catch (Exception ex) {
			Logger.w(TAG, String.format("%s not found",
					new Object[] { FeaturesConfig.FEATURES_FILE }));
		} finally {
			close(iStream);
		}
	}

	/**
	 * Custom first, then the profile root; absence is only logged, leaving the fresh parser
	 * loadConfig created.
	 */
	private void loadPreAuthXml() {
		FileInputStream iStream = null;
		try {
			File file = findConfigFile(
					new EnumFileLocation[] {
							EnumFileLocation.AppProfile_Custom,
							EnumFileLocation.AppProfile },
					PreAuthXmlParser.preAuthFileType);
			if (file != null) {
				Logger.i(TAG, new Object[] { "Loading...",
						PreAuthXmlParser.preAuthFileType });
				iStream = new FileInputStream(file);
				preAuthConfig.readXML(iStream);
			} else {
				Logger.i(TAG, new Object[] { "File not found, fileName = ",
						PreAuthXmlParser.preAuthFileType });
			}
		} catch (Exception ex) {
			Logger.e(TAG, "Error while Pre auth XML");
		} finally {
			close(iStream);
		}
	}

	/**
	 * Searches only the profile root. Profile and account ids go into urlConfig only after a
	 * successful parse; errors go to the caller.
	 */
	private void loadProfileXml() throws IOException, XmlPullParserException {
		FileInputStream iStream = null;
		try {
			File file = findConfigFile(
					new EnumFileLocation[] { EnumFileLocation.AppProfile },
					ProfileXml.PROFILE_FILE);
			if (file != null) {
				iStream = new FileInputStream(file);
				profileXml.readXML(iStream);
				urlConfig.setProfileId(profileXml.getProfileId());
				urlConfig.setCompanyId(profileXml.getAccountId());
			} else {
				Logger.e(TAG, "File not found, fileName = "
						+ ProfileXml.PROFILE_FILE);
				iStream = null;
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			close(iStream);
		}
	}

	/**
	 * Replaces the live instance's engine xml with a newly parsed one; an error is logged and
	 * leaves the new parser in place. It does not touch directoryXmlList or the cached
	 * getFHISDirectory result.
	 */
	public static synchronized void loadDirectories() {
		try {
			instance.engineXml = new EngineXml();
			instance.loadEngineXml();
		} catch (Exception ex) {
			Logger.e(TAG, ex.getMessage());
		}
	}

	/**
	 * Searches only the Custom folder; a missing or unreadable file clears the filter records so
	 * no partly read filters remain.
	 */
	private void loadSqmFilters() {
		FileInputStream iStream = null;
		sqmFilterConfig = new SqmFiltersParser();
		try {
			File file = findConfigFile(
					new EnumFileLocation[] { EnumFileLocation.AppProfile_Custom },
					SqmFiltersParser.fileInfo);
			if (file != null) {
				iStream = new FileInputStream(file);
				sqmFilterConfig.readXML(iStream);
			} else {
				Logger.i(TAG, new Object[] { "File not found, fileName = "
						+ SqmFiltersParser.fileInfo });
				sqmFilterConfig.clearFilterRecord();
			}
		} catch (Exception ex) {
			Logger.e(TAG,
					"failed to load XML SQMFilters " + ex.getMessage());
			sqmFilterConfig.clearFilterRecord();
		} finally {
			close(iStream);
		}
	}

	/**
	 * Reads the service interface xml and passes its SQM and ISEEL URLs on
	 * to the URL configuration.
	 *
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private void loadSqmConfig() throws IOException, XmlPullParserException {
		FileInputStream iStream = null;
		try {
			File file = findConfigFile(
					new EnumFileLocation[] { EnumFileLocation.AppProfile },
					ServiceInterfaceParser.serviceInterfaceInfo);
			// A missing file does not throw here; the URL setters below then copy whatever the
			// unread parser returns.
			if (file != null) {
				iStream = new FileInputStream(file);
				sqmConfig.readXML(iStream);
			} else {
				Logger.e(
						TAG,
						"File not found, fileName = "
								+ ServiceInterfaceParser.serviceInterfaceInfo);
				iStream = null;
			}

			Logger.i(TAG, new Object[] { "useDogFoodUrl is disabled" });
			String sqmClientUrl = sqmConfig.getSqmClientUrl();
			urlConfig.setSQMClientURL(sqmClientUrl);
			String sqmUrl = sqmConfig.getSqmConnectionQualityUrl();
			urlConfig.setSQMConnectionQualityURL(sqmUrl);
			sqmUrl = sqmConfig.getSqmUrl();
			urlConfig.setSQMFalsePositiveURL(sqmUrl);
			sqmUrl = sqmConfig.getSqmConnectionUrl();
			urlConfig.setSQMConnectionUrl(sqmUrl);
			sqmUrl = sqmConfig.getSqmFhisUrl();
			urlConfig.setSQMFhisUrl(sqmUrl);
			urlConfig.setISEELVerificationURL(sqmConfig.getISEELVerificationURL());
			// Runs after the other URL setters and takes no argument.
			urlConfig.setAidFeedUrl();
		} catch (Exception ex) {
			throw ex;
		} finally {
			close(iStream);
		}
	}

	/**
	 * Starts a fresh parser on every call, then searches Custom, the profile root and the bundle's
	 * omclientconfig folder in that order.
	 */
	private void loadOmConfig() {
		FileInputStream iStream = null;
		omConfig = new SignalThresholdParser();

		try {
			File file = findConfigFile(
					new EnumFileLocation[] {
							EnumFileLocation.AppProfile_Custom,
							EnumFileLocation.AppProfile,
							EnumFileLocation.AppBundle_OmClientConfig },
					SignalThresholdParser.signalThresholdInfo);

			if (file == null) {
				Logger.i(TAG, new Object[] { "File not found, fileName = "
						+ SignalThresholdParser.signalThresholdInfo });

				return;

			}
			Logger.i(TAG, new Object[] { "Loading from path = "
					+ file.getPath() });

			iStream = new FileInputStream(file);
			omConfig.readXML(iStream);

		} catch (Exception ex) {
			Logger.e(TAG,
					"failed to load XML configuration files: " + ex.getMessage());
		} finally {
			close(iStream);
		}
	}

	/**
	 * Searches only the profile root; absence is logged, and a read error is logged as a warning.
	 */
	private void loadBrandingXml() {
		FileInputStream iStream = null;
		try {
			File file = findConfigFile(
					new EnumFileLocation[] { EnumFileLocation.AppProfile },
					UiConfigParser.uiConfigFile);
			if (file != null) {
				iStream = new FileInputStream(file);
				brandingXml.readXML(iStream);
			} else {
				Logger.i(TAG, new Object[] { "File not found, fileName = "
						+ UiConfigParser.uiConfigFile });
			}
		} catch (Exception ex) {
			Logger.w(TAG, String.format("%s does not exist",
					new Object[] { UiConfigParser.uiConfigFile }));
		} finally {
			close(iStream);
		}
	}

	/**
	 * Always returns a parser, never null; a missing or unreadable file yields whatever state
	 * readXML reached.
	 */
	private AccountsConfigParser loadAccountsXml() {
		FileInputStream iStream = null;
		AccountsConfigParser aParser = new AccountsConfigParser();
		try {
			File file = findConfigFile(
					new EnumFileLocation[] { EnumFileLocation.AppProfile },
					AccountsConfigParser.configFile);
			if (file != null) {
				iStream = new FileInputStream(file);
				aParser.readXML(iStream);
			} else {
				Logger.e(TAG, "File not found, fileName = "
						+ AccountsConfigParser.configFile);
			}
		} catch (Exception ex) {
			Logger.e(TAG, ex.getMessage());
		} finally {
			close(iStream);
		}
		return aParser;
	}

	/**
	 * Makes the update instance live and points its basePath at the profile directory. It then
	 * deletes the old profile directory and renames Profile_update onto it, so loaded data and
	 * files on disk match again. Finally it clears the update slot, re-registers the placeholder
	 * records and reloads the server config override. It uses the profileDir created by
	 * getInstance, and errors are logged.
	 */
	public static synchronized void swapInstances(Context context) {
		Logger.i(TAG, new Object[] { "Swapping instances" });
		try {
			instance = updateInstance;
			// Must be set before loadServerConfig below, which searches relative to basePath.
			instance.basePath = profileDir.toString() + "/";

			File updateFile = context.getDir("Profile_update",
					Context.MODE_PRIVATE);
			File profileFile = new iPassFile(context.getDir("Profile",
					Context.MODE_PRIVATE).toString());
			// Deleted first so the renamed update directory can take its path.
			profileFile.delete();
			updateFile.renameTo(profileFile);

			updateInstance = null;

			initDefaultDirectories();
			instance.loadServerConfig(context);
		} catch (Exception ex) {
			Logger.e(TAG, "Exception: " + ex.getMessage());
		}
	}

	/**
	 * Drops both instances so the next getInstance reloads. The static directories, context and
	 * placeholder records stay.
	 */
	public static synchronized void uninitialize() {
		instance = null;
		updateInstance = null;
	}

	/**
	 * Delegates to the custom policy, which loadPolicyConfig resets when no file exists.
	 */
	public boolean allowedInSecureLogin(String policyName) {
		return policyConfig.allowedInSecureLogin(policyName);
	}

	/**
	 * Starts from an empty parser, so the auto-assigned branch of setupAccounts writes onto fresh
	 * state.
	 */
	public void createAccounts() {
		try {
			accounts = new AccountsConfigParser();
			setupAccounts();
		} catch (Exception e) {
			Logger.e(TAG,
					"createAccounts: exception while creating accounts",
					e.getMessage());
		}

	}

	public void disableSessionAutoConnect(boolean disable) {
		sessionAutoConnectDisabled = disable;
	}

	/**
	 * Maps each requested location to a directory with makeConfigPath and an empty file name, then
	 * searches them in the caller's order; the first non-null file wins, and null means no
	 * location had it. For {AppProfile_Custom, AppProfile} it checks basePath + "Custom/" before
	 * basePath itself. An empty array returns null.
	 */
	public File findConfigFile(EnumFileLocation[] shelfLocations,
			PolicyFileName policyFileName) {
		LinkedList<String> locs = new LinkedList<String>();

		int elIdx = 0;
		int loopcount = shelfLocations.length;
		for (elIdx = 0; elIdx < loopcount; elIdx++) {
			EnumFileLocation theFileLoc = shelfLocations[elIdx];
			String loc = "";
			switch (theFileLoc) {
			case AppProfile_PartnerConfig:
				loc = makeConfigPath(EnumLocation.Custom,
						EnumSubStore.PartnerConfig, "");
				break;
			case AppProfile_OmConfig:
				loc = makeConfigPath(EnumLocation.Custom,
						EnumSubStore.OmConfig, "");
				break;
			case AppProfile_Custom:
				loc = makeConfigPath(EnumLocation.Custom, EnumSubStore.None, "");
				break;
			case AppProfile:
				loc = makeConfigPath(EnumLocation.Profile, EnumSubStore.None,
						"");
				break;
			case AppBundle_PartnerConfig:
				loc = makeConfigPath(EnumLocation.Bundle,
						EnumSubStore.PartnerConfig, "");
				break;
			case AppBundle_OmConfig:
				loc = makeConfigPath(EnumLocation.Bundle,
						EnumSubStore.OmConfig, "");
				break;
			case AppBundle_OmClientConfig:
				loc = makeConfigPath(EnumLocation.Bundle,
						EnumSubStore.OmClientConfig, "");
				break;
			}
			locs.add(loc);
		}

		File file = null;
		for (String loc : locs) {
			file = policyFileName.searchIgnoringExtnCase(loc);
			if (file != null) {
				Logger.i(TAG, new Object[] { "File found: "
						+ policyFileName + " at: " + file.getPath() });
				break;
			}
		}

		return file;
	}

	public String getACAMigrationURL() {
		return urlConfig.getACAMigrationURL();
	}

	public String getAcaReissueURL() {
		return urlConfig.getACACredReissueURL();
	}

	public AccountsConfigParser getAccounts() {
		return accounts;
	}

	public String getActivationConfirmURL() {
		return urlConfig.getActivationRecordPostURL();
	}

	public String getActivationLoginURL() {
		return urlConfig.getActivationLoginURL();
	}

	public String getAidFeedUrl() {
		return urlConfig.getAidFeedUrl();
	}

	/**
	 * Never returns null or an empty list: a null list is replaced by a new one, and an empty list
	 * gets the default entry.
	 */
	public ArrayList<AmIOnEntry> getAmIOnList() {
		ArrayList<AmIOnEntry> rtn = engineXml.getAmIOnList();
		if (rtn == null) {
			rtn = new ArrayList<AmIOnEntry>();
		}

		if ((rtn.size() == 0)) {
			rtn.add(defaultAmIOnRecord());
		}

		return rtn;
	}

	public String getAmIOnUrl() {
		return AppResources.getAmIOnUrl();
	}

	public String getAppName() {
		return brandingXml.getTitle();
	}

	/**
	 * A non-empty format on the directory record wins; otherwise the accounts-wide format is used,
	 * including for unknown directory ids.
	 */
	public String getAuthFormat(String dirId) {
		IpassDirectoryRecord drec = engineXml.getDirInfo(dirId);
		if (drec != null) {
			String format = drec.getAuthFormat();
			if ((format != null) && (format.length() > 0)) {
				return format;
			}
		}
		return accounts.getAuthFormat();
	}

	public String getAuthorizationUrl() {
		return urlConfig.getAuthorizationURL();
	}

	public CMPolicyXmlParser.NetworkRule getCMPolicy(String networkName) {
		return cmPolicy.getRule(networkName);
	}

	public String getCfcRegistrationCheckURL() {
		return urlConfig.getCfcRegistrationCheckURL();
	}

	public String getCompanyID() {
		return urlConfig.getCompanyID();
	}

	public ConnectionsProfilerXml getConnectionProfiler() {
		return connectionProfiler;
	}

	public String getCredentialsCheckURL() {
		return urlConfig.getCredentialsCheckURL();
	}

	public String getCustomerAuthPrefix() {
		return accounts.getPrefix();
	}

	public String getDSRegistrationUrl() {
		return urlConfig.getDSRegistrationURL();
	}

	public String getDialerIdUrl() {
		return urlConfig.getDialerIdURL();
	}

	public ArrayList<IpassDirectoryRecord> getDirectoryList() {
		return engineXml.getDirectoryList();
	}

	/**
	 * Null or empty ids skip the placeholder lookup and go straight to engine xml.
	 */
	public IpassDirectoryRecord getDirectoryRecord(String directoryId) {
	    
	    // Themis directories have no directory records of their own; use the
	    // default placeholder records instead.
	    if (!StringUtils.isNullOrEmpty(directoryId) && ThemisUtil.isThemisAuthDirectoryId(directoryId)) {
	        return findDirectoryRecord(directoryId);
	    }
	    
		return engineXml.getDirInfo(directoryId);
	}

	public ArrayList<NetworkDirectoryParser> getDirectoryXmlList() {
		return directoryXmlList;
	}

	/**
	 * Computed once per loadConfig. It scans every directory record for a file name containing any
	 * name from the fhis_directories resource array; if several match, the last one in list order
	 * is kept. A null result is cached too, so later calls return null without rescanning.
	 */
	public synchronized IpassDirectoryRecord getFHISDirectory() {
		if (fhisChecked) {
			return fhisDirectory;
		}

		fhisDirectory = null;
		String[] fhisDirNames = appContext.getResources().getStringArray(R.array.fhis_directories);

		for (IpassDirectoryRecord drec : engineXml.getDirectoryList()) {
			for (String fhisName : fhisDirNames) {
				// A substring match, so a name only needs to appear somewhere in the directory
				// file name.
				if (drec.getDirFileName().contains(fhisName)) {
					fhisDirectory = drec;
				}
			}
		}

		if (fhisDirectory == null) {
			Logger.e(TAG, "FHIS directory not present. Will not read FHIS2 DB");
		}

		fhisChecked = true;
		return fhisDirectory;
	}

	public String getHotspotFinderUrl() {
		return engineXml.getHotspotFinderUrl();
	}

    public String getISEELAlgorithm() {
        return engineXml.getISEELAlgorithm();
    }
    
    public String getISEELKeyVersion() {
        return engineXml.getISEELKeyVersion();
    }
    
    public String getISEELPublicKey() {
        return engineXml.getISEELPublicKey();
    }
    
    public String getISEELVerificationURL() { 
        return urlConfig.getISEELVerificationURL();
    }

    public String getKronosDnsHostNameSuffix() {
        return urlConfig.getKronosDnsHostNameSuffix();
    }

    public String getKronosEcdhKeyExchangeUrl() {
        return urlConfig.getKronosKeyExchangeUrl();
    }

    public String getKronosRestAPQueryApi() {
        return urlConfig.getKronosRestAPQueryApi();
    }
    
	public String getLogServiceUrl() {
		return urlConfig.getLogServiceUrl();
	}

	public String getOaaAuthRequestURL() {
		return urlConfig.getOaaAuthRequestUrl();
	}

	public String getOaaSessionStopURL() {
		return urlConfig.getOaaSessionStopUrl();
	}

	public String getPlatform() {
		return profileXml.getPlatform();
	}

	public List<String> getPolicyFilesList() {
		return engineXml.getPolicyFiles();
	}

	public String getProfileFinderURL() {
		return urlConfig.getProfileFinderURL();
	}

	public String getProfileID() {
		return urlConfig.getProfileID();
	}

    public boolean getProfileISEELSupported() {
        return engineXml.getProfileISEELSupported();
    }
    
	public boolean getProfileUSIDEnabled() {
		return engineXml.getProfileUSIDEnabled();
	}

	public String getProfileVersion() {
		return profileXml.getVersion();
	}

	public SqmFiltersParser getSQMFilterConfig() {
		return sqmFilterConfig;
	}

	public String getSdkActivationServerURL() {
		return urlConfig.getSdkActivationServerUrl();
	}

    public String getSplashScreen() {
        return brandingXml.getSplashScreen();
    }
	
	public String getSqmClientUrl() {
		return urlConfig.getSQMClientURL();
	}

	public String getSqmConnectionQualityUrl() {
		return urlConfig.getSQMConnectionQualityURL();
	}

	public String getSqmConnectionUrl() {
		return urlConfig.getSQMConnectionUrl();
	}

	public String getSqmFalsePositiveUrl() {
		return urlConfig.getSQMFalsePositiveURL();
	}

	public String getSqmFhisUrl() {
		return urlConfig.getSQMFhisUrl();
	}

	public String getTitle() {
		return brandingXml.getTitle();
	}

	public String getUpdateURL() {
		return urlConfig.getProfilePinURL();
	}

	/**
	 * Starts from the service interface update URL and appends, in order, one
	 * "&phonebookid=<id>.V<version>" per loaded directory file, then policy ids, contract id,
	 * notifications version, bundle version and the two DB versions as their sources return them.
	 * Two directories with ids 1 and 2 at versions 5 and 7 add
	 * "&phonebookid=1.V5&phonebookid=2.V7". Any exception yields an empty string.
	 */
	public String getUpdateUrl(String apkType, ServiceEventHandler eventHandler) {
		String updateUrl = "";
		String dirStr = "";

        try {
            if (directoryXmlList != null) {
                for (NetworkDirectoryParser ndp : directoryXmlList) {
                    dirStr = dirStr + "&phonebookid=" + ndp.getId() + ".V" + ndp.getVersion();
                }
            } else {
                Logger.e(TAG, "mDirectoryXmlList is null");
            }

            String policyIdStr = CMPolicyManager.getInstance().getPolicyIds();

            String contractIdStr = AuthNetworkRecordBuilder.getInstance().getContractId();

            String notifications = "";

            // Without an event handler the notifications part is empty.
            if (eventHandler != null) {
                notifications = eventHandler.getNotificationsVersion();
            }

            String bundleVersion = PreAuthXmlParser.getVersion(appContext, EnumFileLocation.AppProfile);
            
            String fhisDBVersion = FhisV2DbHelper.getInstance(appContext).getVersion();
            Logger.i(TAG, new Object[] { "FHIS2 DB version = ", fhisDBVersion });

            String fhisDBVersionV1 = FhisDbHelper.getInstance(appContext).getVersion();
            Logger.i(TAG, new Object[] { "FHIS DB version = ", fhisDBVersionV1 });

            updateUrl = sqmConfig.getUpdateUrl(apkType, profileXml.getProfileId(),
                    profileXml.getVersion(), profileXml.isTestProfile())
                    + dirStr + policyIdStr + contractIdStr + notifications + bundleVersion
                    + fhisDBVersionV1 + fhisDBVersion;

        } catch (Exception ex) {
			Logger.e(TAG, "Exception occured in getUpdateUrl " + ex);
		}

		return updateUrl;
	}

	public VpnConfiguration getVpnConfig() {
		return vpnConfig;
	}

	public String getiPassNetworkIcon() {
		return "ipass.png";
	}

	public boolean hasForceAutoConnectDir() {
		return engineXml.hasForceAutoConnectDirectory();
	}

	public boolean isACAEnaledInAccounts() {
		return accounts.getIsAcaEnabled();
	}

	/**
	 * Session-only autoConnect has highest priority, then the admin control
	 * in engine xml, then the user preference.
	 * @return true if autoConnect intent is ON; false otherwise
	 */
	public boolean isAutoConnect() {

		UserPreferences userPrefs = UserPreferences.getInstance(appContext);
		boolean isAutoConnect = false;

		// session-only autoConnect overrides engine xml and user preference
		if (isSessionAutoConnectDisabled()) {
			return false;
		}
		// When admin controlled, engine xml gives the default value.
		if (engineXml.isAutoConnectAdminCotrolled()) {
			isAutoConnect = engineXml.isWifiAutoConnectEnabled();
			// If the control is hidden, any stored user choice is removed; if it is shown, an
			// existing user choice overrides the engine default.
			if (!engineXml.showAutoConnectForWiFi()) {
				userPrefs.removeAutoconnectPref();
			} else if (userPrefs.autoConnectPrefExists()) {
				isAutoConnect = userPrefs.isAutoconnect();
			}
		} else {
			isAutoConnect = userPrefs.isAutoconnect();
		}
		return isAutoConnect;
	}

	/**
	 * Goes through getInstance, so it reads the live instance even when called on the update
	 * instance.
	 */
	public boolean isAutoConnectEnabledinDir(String dirId) {

		IpassDirectoryRecord irec = getInstance(appContext).getDirectoryRecord(dirId);

		if (irec != null) {
			// True only for DIR_AC_ENABLED; placeholder records are created with that value, so
			// they count as enabled.
			return irec.getDirAutoConnect().equals(EngineXml.DirectoryACValues.DIR_AC_ENABLED);
		} else {
			return false;
		}
	}

	/**
	 * Compares the profile account id with each entry of the beta_customer resource array; an
	 * empty or missing account id is never a beta customer.
	 */
	public boolean isBetaCustomer() {
		boolean status = false;
		String accountId = profileXml.getAccountId();

		if (betaCustomers == null)
			betaCustomers = appContext.getResources().getStringArray(
					R.array.beta_customer);

		if (!StringUtils.isNullOrEmpty(accountId) && betaCustomers != null) {
			for (String beta : betaCustomers) {
				if (beta.equals(accountId)) {
					status = true;
					break;
				}
			}
		}
		return status;
	}

	/**
	 * Needs both the accounts cache-edit permission and the engine xml credentials check.
	 */
	public boolean isCheckCredEnabled() {
		boolean status = false;
		boolean credentialsCheck = engineXml.getCredentialsCheck();
		if (getAccounts().allowEditCache() && credentialsCheck) {
			status = true;
		}

		return status;
	}

	/**
	 * Any auto-connect value other than DIR_NO_AUTOCONNECT counts as defined, and an unknown
	 * directory gives false. Like isAutoConnectEnabledinDir, it reads the live instance.
	 */
	public boolean isDirAutoConnectDefined(WiFiNetwork nt) {


		IpassDirectoryRecord irec = getInstance(appContext).getDirectoryRecord(
				nt.getDirID());

		if (irec != null) {
			Logger.i(TAG, new Object[] { "Directory auto connect type is "
					+ irec.getDirAutoConnect() });

			if (irec.getDirAutoConnect().equals(
					EngineXml.DirectoryACValues.DIR_NO_AUTOCONNECT)) {
				return false;
			} else {
				return true;
			}

		} else {
			return false;
		}
	}

	public boolean isDirUsidEnabled(String dirid) {
		IpassDirectoryRecord dirRec = engineXml.getDirInfo(dirid);
		if (dirRec != null) {
			return dirRec.isUsidEnabled();
		}
		return false;
	}

	public boolean isSessionAutoConnectDisabled() {
		return sessionAutoConnectDisabled;
	}

	public boolean isTestProfile() {
		return profileXml.isTestProfile();
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Case-insensitive match on "Android"; a missing profile xml or an empty platform is invalid.
	 */
	public boolean isValidPlatform() {
		String platform = profileXml != null ? profileXml.getPlatform() : null;
		boolean status = true;

		if (StringUtils.isNullOrEmpty(platform)
				|| !platform.equalsIgnoreCase("Android")) {
			Logger.e(TAG, platform + " profile request is invalid");
			status = false;
		}

		return status;
	}

	/**
	 * Rebuilds this instance: it resets validity and the FHIS cache and creates the parsers the
	 * loaders below fill. initConfigs must come first because later steps read accounts and
	 * urlConfig. With externalDir true, directory files are parsed from basePath, and testonly
	 * true also extracts their zips first; false copies them from WifiNetworkHelper. A failed
	 * directory load returns early and skips pre-auth, AuthNetworkRecordBuilder and VPN setup.
	 */
	public void loadConfig(boolean externalDir, boolean testonly) {
		Logger.d(TAG, "loadConfig: " + Arrays.toString(Thread.currentThread().getStackTrace()));
		valid = false;
		fhisDirectory = null;
		fhisChecked = false;

		brandingXml = new UiConfigParser();
		cmPolicy = new CMPolicyXmlParser(appContext);
		directoryXmlList = new ArrayList<NetworkDirectoryParser>();

		preAuthConfig = new PreAuthXmlParser();
		policyConfig = new CustomCmPolicy();

		// Load file into memory
		try {
			initConfigs();
			loadLocalizeResource();
			loadOmConfig();
			loadContactInfoFile();

			loadSqmFilters();
			loadCmPolicyXml();
			loadBrandingXml();
			loadPolicyConfig();

			if (externalDir == true) {
				if (ensureDirectories(testonly) == false) {
					return;
				}
			} else {
				List<NetworkDirectoryParser> _directorXmlList = WifiNetworkHelper
						.getInstance(appContext).getDirectoryXmlList();

				directoryXmlList.addAll(_directorXmlList);
			}

			loadPreAuthXml();

			// Initialised with this instance's basePath, which for the update instance is the
			// Profile_update path.
			AuthNetworkRecordBuilder.init(basePath);
			loadVpnConfig();
			valid = true;
		} catch (Exception ex) {
			Logger.e(TAG,
					"failed to load XML configuration files: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Replaces the parser, then tries "<resource>-<locale>" with hyphens, a name built from the
	 * language, and finally "<resource>-en-US", all under basePath. For a language other than en
	 * or ja, the second name repeats the language in upper case, so "de" gives "<resource>-de-DE".
	 * If none exists, opening a null file throws, and the parser stays empty.
	 */
	public void loadLocalizeResource() {
		FileInputStream iStream = null;

		try {
			localizeResource = new ResourceXmlParser();

			// Without a resource file name in accounts, nothing is loaded and the new parser stays
			// empty.
			if ( StringUtils.isNullOrEmpty(accounts.getResourceFilename()) ) {
				Logger.i(TAG,
						new Object[] { "loadLocalizeResource: Resource file is Not specified" });
				return;
			}

			String lang = Locale.getDefault().toString();
			String newLang = lang.replace("_", "-");

			String fileName = accounts.getResourceFilename() + "-" + newLang;
			PolicyFileName nameRef = new PolicyFileName(fileName, "XML");

			if (nameRef.searchIgnoringExtnCase(this.basePath) == null) {
				Logger.i(TAG, new Object[] { nameRef + " Not present" });
				String language = Locale.getDefault().getLanguage();
				if (language.equalsIgnoreCase("en")) {
					language = lang + "-US";
				} else if (!language.equalsIgnoreCase("ja")) {
					language = (new StringBuilder(String.valueOf(language))).append("-")
						.append(language.toUpperCase(Locale.ENGLISH)).toString();
				} else {
					language = lang + "-JP";
				}
				fileName = accounts.getResourceFilename() + "-" + language;
			}

			Logger.i(TAG, new Object[] { nameRef });
			nameRef = new PolicyFileName(fileName, "XML");
			// Whichever candidate is tried last, the en-US name is used when the current name is
			// not present.
			if (nameRef.searchIgnoringExtnCase(this.basePath) == null) {
				fileName = accounts.getResourceFilename() + "-en-US";
			}

			File file = (new PolicyFileName(fileName, "XML")).searchIgnoringExtnCase(this.basePath);
			iStream = new FileInputStream(file);
			localizeResource.readXML(iStream);
		} catch (Exception ex) {
			Logger.e(TAG, "failed to load XML configuration files: " + ex.getMessage());
		} finally {
			close(iStream);
		}
	}

	/**
	 * Recreates the VPN configuration from this instance on every call, including on locale
	 * change.
	 */
	public void loadVpnConfig() {
		Logger.i(TAG, new Object[] { "loadVpnConfig" });
		vpnConfig = new VpnConfiguration(appContext, this);
	}

	/**
	 * Profile returns basePath + fileName directly and ignores subLocation. Custom and Bundle
	 * build a root and append the subfolder name in lower case, so (Bundle, OmClientConfig, "")
	 * gives "<bundle dir>/omclientconfig/". The local basePath shadows the field, which is read as
	 * this.basePath.
	 */
	public String makeConfigPath(EnumLocation localeType,
			EnumSubStore subLocation, String fileName) {
		String path = "";

		String basePath = "";
		switch (localeType) {
		case Custom:
			basePath = basePath + this.basePath + "Custom" + File.separatorChar;
			break;
		case Profile:
			path = this.basePath + fileName;
			return path;
		case Bundle:
			File appBundleDir = appContext.getDir("bundle",
					Context.MODE_PRIVATE);
			basePath = basePath + appBundleDir.getPath() + File.separatorChar;
		}
		
		switch (subLocation) {
		case OmClientConfig:
			path += (basePath + "omclientconfig" + File.separatorChar + fileName);
			break;
		case PartnerConfig:
			path += (basePath + "partnerconfig" + File.separatorChar + fileName);
			break;
		case OmConfig:
			path += (basePath + "omconfig" + File.separatorChar + fileName);
			break;
		case None:
			path += (basePath + fileName);
			break;
		}

		return path;
	}

	/**
	 * Needs both the app resource flag and engine xml to allow showing the control.
	 */
	public boolean showAutoConnect() {
		return appContext.getResources().getBoolean(
				R.bool.show_auto_connect_control)
				&& engineXml.showAutoConnectForWiFi();
	}

	/**
	 * Lists selected getters only when valid; an invalid instance prints a single line, so parsers
	 * that may not be loaded are not read.
	 */
	@Override
	public String toString() {
		if (!valid) {
			return "### Config (not valid)\n";
		}

		return "### Config\n" + 
				"getCompanyID="
				+ (StringUtils.isNullOrEmpty(getCompanyID()) ? "" : getCompanyID().toString())
				+ "\n" + "getAmIOnList=" + getAmIOnList().toString() + "\n"
				+ "getAppName=" + getAppName() + "\n"
				+ "getCustomerAuthPrefix=" + getCustomerAuthPrefix() + "\n"
				+ "getDialerIdUrl=" + getDialerIdUrl() + "\n"
				+ "getDSRegistrationUrl=" + getDSRegistrationUrl() + "\n"
				+ "getHotspotFinderUrl=" + getHotspotFinderUrl() + "\n"
				+ "getiPassNetworkIcon=" + getiPassNetworkIcon() + "\n"
				+ "getSplashScreen=" + getSplashScreen() + "\n"
				+ "getSqmClientUrl=" + getSqmClientUrl() + "\n"
				+ "getSqmConnectionUrl=" + getSqmConnectionUrl() + "\n"
				+ "getTitle=" + getTitle() + "\n" + "isTestProfie="
				+ (isTestProfile() ? "true" : "false") + "\n" + "isValid="
				+ (!(isValid()) ? "false" : "true") + "\n";

	}
}
