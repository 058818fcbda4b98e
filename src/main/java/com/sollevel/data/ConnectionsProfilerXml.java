/*
 * Builds a quality profile and speed-test server lists from a connections-profiler XML document
 * that is fed event by event through processXml. Start tags whose element path matches one of the
 * path arrays add application minima, score ranges, QoS params with their grades, server URLs and
 * manual, mini and full test settings to qualityProfile or the server lists. End tags close out a
 * Param and attach element text to the test settings. currentParam carries state from a Param
 * start tag through its Grade start tags to the Grades end tag, so those must arrive in that
 * nesting order. Callers read the results through the getters once parsing is done.
 */
package com.sollevel.data;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.sollevel.data.Param.QosParamType;
import com.sollevel.util.Logger;
import com.sollevel.util.NumberParser;
import com.sollevel.util.StringUtils;

public class ConnectionsProfilerXml extends XmlConfigParser
{
	public static final PolicyFileName LOG = new PolicyFileName("ConnectionsProfiler", "XML");
	/**
	 * Param being filled while its Grade elements are parsed; replaced at each Param start tag and
	 * added to the profile at the Grades end tag.
	 */
	private Param currentParam = null;
	PolicyData qualityProfile = new PolicyData();
	/**
	 * URLs are kept in document order; a malformed one is logged and left out.
	 */
	private ArrayList<URL> downloadServers = new ArrayList<URL>();
    private ArrayList<URL> uploadServers = new ArrayList<URL>();

	/**
	 * Element-name paths from the root that processXml tests through isCurrentPath to decide which
	 * element a parser event belongs to.
	 */
	private final String[] monitorQualityPath = {"ConnectionsProfiler", "MonitorQuality"};
    private final String[] applicationsPath = {"ConnectionsProfiler", "ProfilerProperties", "Quality", "Applications", "Application"};
    private final String[] rangePath = {"ConnectionsProfiler", "ProfilerProperties", "Quality", "Range", "Value"};
    private final String[] paramsPath = {"ConnectionsProfiler", "ProfilerProperties", "Quality", "Params", "Param"};
    /**
     * gradesPath is tested only on end tags and gradePath only on start tags.
     */
    private final String[] gradesPath = {"ConnectionsProfiler", "ProfilerProperties", "Quality", "Params", "Param", "Grades"};
    private final String[] gradePath = {"ConnectionsProfiler", "ProfilerProperties", "Quality", "Params", "Param", "Grades", "Grade"};
    private final String[] downloadServersPath = {"ConnectionsProfiler", "ProfilerProperties", "SpeedTestConfig", "Providers", "HTTP", "DownloadServers", "Server"};
    private final String[] uploadServersPath = {"ConnectionsProfiler", "ProfilerProperties", "SpeedTestConfig", "Providers", "HTTP", "UploadServers", "Server"};
    private final String[] manualTestPath = {"ConnectionsProfiler", "ProfilerProperties", "SpeedTestConfig", "Providers", "HTTP", "ManualTest"};
    private final String[] miniTestPath = {"ConnectionsProfiler", "ProfilerProperties", "SpeedTestConfig", "Providers", "HTTP", "MiniTest"};
    private final String[] fullTestPath = {"ConnectionsProfiler", "ProfilerProperties", "SpeedTestConfig", "Providers", "HTTP", "FullTest"}; 

    public enum ApplicationType {NONE, EMAIL, WEBBROWSING, VOICE, VIDEO}
	public enum QosUnit {NONE, MEGABITSPERSEC, MILLISEC, PERCENT}

	public enum TestType {Auto, Manual, Mini, Full }


	/**
	 * Multiplies before dividing, e.g. 512 gives 512*1024/8 = 65536; the product must fit in an
	 * int, so inputs up to 2,097,151 are exact.
	 */
	private int kilobitsToBytes(int kilobits) {
	    return kilobits * 1024 / 8;
	}

	/**
	 * For example, 5 gives 5*1048576 = 5242880; inputs up to 2047 fit in an int.
	 */
	private int megabytesToBytes(int megabytes) {
        return megabytes * 1024 * 1024;
    }

	/**
	 * Looks the attribute up with no namespace; XmlPullParser returns null when the attribute is
	 * absent, which is why callers check for null or empty.
	 */
	public String getAttributeValue(XmlPullParser xpp, String attributeName)
	{
		return xpp.getAttributeValue(null, attributeName);
	}
	
	/**
	 * Returns the field itself, so callers see later additions and their own changes affect this
	 * list.
	 */
	public ArrayList<URL> getDownloadServerList() {
        return downloadServers;
    }
	
	/**
	 * Linear scan that returns the first Param of the given type in list order, or null if none
	 * matches.
	 */
	public Param getParameter(QosParamType paramType)
	{
		for (Param param : qualityProfile.getParamList())
		{
			if (paramType == param.getType())
			{
				return (param);
			}
		}
		return (null);
	}
	
	public PolicyData getQualityProfile() {
        return qualityProfile;
    }

	public ArrayList<URL> getUploadServerList() {
        return uploadServers;
    }
	
    @Override
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
	{
		// The event the parser currently sits on; event types other than start and end tags match
		// no case and are ignored.
		int eventType = xpp.getEventType();
		switch (eventType)
		{
		// Each start tag is handled by at most one branch, the first path in this else-if chain
		// that isCurrentPath accepts.
		case XmlPullParser.START_TAG:
            URL serverURL;
			long downloadTime;
			long uploadTime;
            if (isCurrentPath(monitorQualityPath))
			{
				xpp.getAttributeValue(null, "EnableManualTest").equalsIgnoreCase("no");
			}
            else if (isCurrentPath(applicationsPath))
			{
				// Type is matched case-insensitively against the enum names, e.g. "Video" gives
				// VIDEO; any other text leaves NONE, and the attribute must be present because
				// equalsIgnoreCase is called on it.
				ApplicationType appType = ApplicationType.NONE;
				// determine which top level application type
				String appTypeStr = getAttributeValue(xpp, "Type");
				String appTypeEmail = ApplicationType.EMAIL.toString();
				String appTypeVideo = ApplicationType.VIDEO.toString();
				String appTypeVoice = ApplicationType.VOICE.toString();
				String appTypeWeb = ApplicationType.WEBBROWSING.toString();
				if (appTypeStr.equalsIgnoreCase(appTypeEmail)) {
                    appType  = ApplicationType.EMAIL;
                } else if (appTypeStr.equalsIgnoreCase(appTypeVideo)) {
                    appType = ApplicationType.VIDEO;
                } else if (appTypeStr.equalsIgnoreCase(appTypeVoice)) {
                    appType = ApplicationType.VOICE;
                } else if (appTypeStr.equalsIgnoreCase(appTypeWeb)) {
                    appType = ApplicationType.WEBBROWSING;
                }

                String downloadStr = ConnectionsProfilerXml.this.getAttributeValue(xpp, "MinDownloadKilobitsPerSecond");
                String uploadStr = ConnectionsProfilerXml.this.getAttributeValue(xpp, "MinUploadKilobitsPerSecond");
                String packetLossStr = ConnectionsProfilerXml.this.getAttributeValue(xpp, "MaxPktLossPercent");
                String latencyStr = ConnectionsProfilerXml.this.getAttributeValue(xpp, "MaxLatencyMS");

                // Attributes that are absent keep ConnectionSettings.noValue instead of a parsed
                // number.
                int maxLatency = ConnectionSettings.noValue;
                int minDownload = ConnectionSettings.noValue;
                int minUpload = ConnectionSettings.noValue;
                int maxPacketLoss = ConnectionSettings.noValue;

                // convert kilobits to bytes
                if (downloadStr != null) {
                    // For example, MinDownloadKilobitsPerSecond="512" is stored as 65536 bytes;
                    // upload gets the same conversion below.
                    minDownload = kilobitsToBytes(NumberParser.getInteger(downloadStr));
                }

                if (!StringUtils.isNullOrEmpty(uploadStr)) {
                    minUpload = kilobitsToBytes(NumberParser.getInteger(uploadStr));
                }

                if (!StringUtils.isNullOrEmpty(packetLossStr)) {
                    // Packet loss and latency are stored unconverted, unlike the two rates.
                    maxPacketLoss = NumberParser.getInteger(packetLossStr);
                }

                if (!StringUtils.isNullOrEmpty(latencyStr)) {
                    maxLatency = NumberParser.getInteger(latencyStr);
                }

                // One ConnectionSettings is appended per Application element, in document order,
                // with no check for repeated types.
                ConnectionSettings app = new ConnectionSettings(appType, maxLatency, minDownload, minUpload, maxPacketLoss);
                qualityProfile.getApplicationList().add(app);
			}
            else if (isCurrentPath(rangePath))
			{
				// Each Value element appends one ScoreRange holding its Type text as given and its
				// MinScore.
				String rangeStr = getAttributeValue(xpp, "Type");
				int minScore = NumberParser.getInteger(getAttributeValue(xpp, "MinScore"));
				qualityProfile.getRangeList().add(new ScoreRange(rangeStr, minScore));
			}
            else if (isCurrentPath(paramsPath))
            {
                // Type is matched case-insensitively, e.g. "latency" gives LATENCY; unmatched text
                // leaves NONE.
                QosParamType paramType = QosParamType.NONE;
                // determine which QosParamType
                String typeStr = getAttributeValue(xpp, "Type");
                float weight = NumberParser.getFloat(getAttributeValue(xpp, "Weight"));
                String download = QosParamType.DOWNLOAD.toString();
                String upload = QosParamType.UPLOAD.toString();
                String latency = QosParamType.LATENCY.toString();
                String packetLoss = QosParamType.PACKETLOSS.toString();
                if (typeStr.equalsIgnoreCase(download)) {
                    paramType = QosParamType.DOWNLOAD;
                } else if (typeStr.equalsIgnoreCase(upload)) {
                    paramType = QosParamType.UPLOAD;
                } else if (typeStr.equalsIgnoreCase(latency)) {
                    paramType = QosParamType.LATENCY;
                } else if (typeStr.equalsIgnoreCase(packetLoss)){
                    paramType = QosParamType.PACKETLOSS;
                }

                // Replaces any earlier Param; the new one collects the Grade elements that follow
                // until the Grades end tag adds it to the profile.
                currentParam = new Param(paramType, weight);
            }
            else if (isCurrentPath(gradePath))
            {
                // determine which QosUnit
                String minThresholdStr = getAttributeValue(xpp, "MinThreshold");
                // Grade thresholds are kept in the unit given, not converted to bytes as
                // application minima are.
                String gradePointsStr = getAttributeValue(xpp, "Score");
                String unit = getAttributeValue(xpp, "Unit");
                float minThreshold = NumberParser.getFloat(minThresholdStr);
                int gradePoints = NumberParser.getInteger(gradePointsStr);

                QosUnit qosUnit = QosUnit.NONE;

                // Unit must be present; "MEGABITSPERSECOND", "ms" and "PERCENT" match in any
                // letter case, and anything else gives NONE.
                if (unit.equalsIgnoreCase("MEGABITSPERSECOND")) {
                    qosUnit = QosUnit.MEGABITSPERSEC;
                } else if (unit.equalsIgnoreCase("ms")) {
                    qosUnit = QosUnit.MILLISEC;
                } else if (unit.equalsIgnoreCase("PERCENT")) {
                    qosUnit = QosUnit.PERCENT;
                }
                QosThreshold qosThreshold = new QosThreshold(minThreshold, gradePoints, qosUnit);
                // Appends to currentParam, so a Grade must sit inside a Param whose start tag has
                // already been handled.
                currentParam.getGradeList().add(qosThreshold);
            }
            else if (isCurrentPath(downloadServersPath))
			{
				String attr = getAttributeValue(xpp, "URL");
				try {
                    serverURL = new URL(attr);
                    downloadServers.add(serverURL);
                } catch (MalformedURLException mue) {
					// The bad entry is dropped, and later Server elements are still read.
					Logger.error("OM.ConnectionProfiler", "MalformedURLException", mue.getMessage());
				}
			}
            else if (isCurrentPath(uploadServersPath))
			{
				String attr = getAttributeValue(xpp, "URL");
				try {
					serverURL = new URL(attr);
					uploadServers.add(serverURL);
				} catch (MalformedURLException mue) {
					Logger.error("OM.ConnectionProfiler", "MalformedURLException", mue.getMessage());
				}
			}
            else if (isCurrentPath(manualTestPath))
			{
				// -1 stands for an absent value here; parseTimeMillis also returns -1 when a time
				// fails to parse.
				downloadTime = -1;
				uploadTime = -1;
				String downloadTimeStr = getAttributeValue(xpp, "MaxDownloadTime");
				if (!StringUtils.isNullOrEmpty(downloadTimeStr))
				{
					downloadTime = parseTimeMillis(downloadTimeStr);
				}
				
				String uploadTimeStr = getAttributeValue(xpp, "MaxUploadTime");
                if (!StringUtils.isNullOrEmpty(uploadTimeStr)) {
                    uploadTime = parseTimeMillis(uploadTimeStr);
                }
				
				// file sizes are in megabytes
				int downloadSize = -1;
				int uploadSize = -1;
				
				String downloadSizeStr = getAttributeValue(xpp, "DownloadSizeMB");
				if (!StringUtils.isNullOrEmpty(downloadSizeStr))
				{
					// For example, DownloadSizeMB="5" becomes 5242880 bytes.
					downloadSize = megabytesToBytes(NumberParser.getInteger(downloadSizeStr));
				}

                String uploadSizeStr = getAttributeValue(xpp, "UploadSizeMB");
                if (!StringUtils.isNullOrEmpty(uploadSizeStr)) {
                    uploadSize = megabytesToBytes(NumberParser.getInteger(uploadSizeStr));
                }

				// Only the manual test is built with sizes; the mini and full tests go through
				// parseTestConfig, which reads just the two times.
				qualityProfile.manualTestParams = new ProfilerTestConfig(TestType.Manual, downloadTime, uploadTime, downloadSize, uploadSize);				
			}
			else if (isCurrentPath(miniTestPath))
			{
				qualityProfile.miniTestParams = parseTestConfig(xpp, TestType.Mini);
			}
			else if (isCurrentPath(fullTestPath))
			{
				qualityProfile.fullTestParams = parseTestConfig(xpp, TestType.Full);
			}
			break;
		case XmlPullParser.END_TAG:
            // End tags of the three test elements attach the element text from getText as the
            // download resource of the config built at the matching start tag, so that start tag
            // must have been handled first.
            ProfilerTestConfig testParams;
            if (isCurrentPath(manualTestPath))
            {
                testParams = qualityProfile.manualTestParams;
            }
            else if (isCurrentPath(miniTestPath))
            {
                testParams = qualityProfile.miniTestParams;
            }
            else if (isCurrentPath(fullTestPath))
            {
                testParams = qualityProfile.fullTestParams;
            }
            else if (isCurrentPath(gradesPath))
            {
                // Closing Grades hands the finished Param to the profile; a Param with no Grades
                // element is never added.
                qualityProfile.getParamList().add(currentParam);
                break;
            }
            else
                break;

            testParams.setDownloadResource(getText());
            break;
        }
        // Returns true for every event, whichever branch ran.
        return true;
    }

	/**
	 * Same time handling as the manual branch: absent or unparsable times become -1; no sizes are
	 * read, so the three-argument ProfilerTestConfig is used.
	 */
	private ProfilerTestConfig parseTestConfig(XmlPullParser xpp, TestType downloadTestType) {
		long downloadTime;
		downloadTime = -1;
		 long uploadTime = -1;
		 ProfilerTestConfig params = null;
         String downloadTimeStr = getAttributeValue(xpp, "MaxDownloadTime");
        if (!StringUtils.isNullOrEmpty(downloadTimeStr)) {
            downloadTime = parseTimeMillis(downloadTimeStr);
        }

        String uploadTimeStr = getAttributeValue(xpp, "MaxUploadTime");
        if (!StringUtils.isNullOrEmpty(uploadTimeStr)) {
            uploadTime = parseTimeMillis(uploadTimeStr);
        }
        params = new ProfilerTestConfig(downloadTestType, downloadTime, uploadTime);

        return params;
    }

	/**
	 * Reads an HH:mm:ss value as milliseconds: with the date fields left at the epoch and the zone
	 * set to UTC, getTime is the time since midnight, e.g. "00:01:30" gives 90000.
	 * SimpleDateFormat is lenient by default, so "00:90:00" gives 5400000; a parse failure is
	 * logged and yields -1.
	 */
	private long parseTimeMillis(String timeStr) {
		long milliseconds = -1;
		
		try {
			DateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.US);
			// Without UTC the default zone's offset would shift the result by hours.
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
                Date date = df.parse(timeStr);
                milliseconds = date.getTime();
            } catch (ParseException e) {
				Logger.error("OM.ConnectionProfiler", "Exception: ", e.getMessage());
			} 
		}
		catch (IllegalArgumentException iae) {
			Logger.info("OM.ConnectionProfiler", "IllegalArgumentException: ", iae.getMessage());
		}
		
		return milliseconds;
	}
}
