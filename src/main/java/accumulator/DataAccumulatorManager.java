package accumulator;

import android.content.Context;

import com.sollevel.util.CoreUtil;
import com.sollevel.util.NamedThread;
import com.sollevel.util.Logger;
import com.sollevel.util.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Manager to maintain all the Composite Accumulators
 */
public class DataAccumulatorManager {
	/**
	 * Created lazily by getInstance, which is synchronized; the accumulators map itself is not, so
	 * add, get and replace are not guarded against concurrent callers.
	 */
	private static DataAccumulatorManager instance = null;
	private HashMap< String, CompositeAccumulator> accumulators = new HashMap<>();

	private DataAccumulatorManager() {
	}

	/**
	 * Appends one filtered JSON line per call to OMDiagnostic.xml in the private LOG directory;
	 * any failure is only logged.
	 */
	private void writeDiagnostic(Context context, CompositeAccumulator ca) {
		if (ca == null) {
			return;
		}

		FileWriter fw;
		try {
			String logPath = context.getDir("LOG", Context.MODE_PRIVATE).getPath() +
					"/OMDiagnostic.xml";
			File f = new File(logPath);
			if (f.exists()) {
				// Once the file passes 2MB (2097152 bytes) it is recreated empty before this
				// append, so the file is cut at roughly that size rather than rotated.
				if (f.length() > 1024*1024*2){ //2MB limit
					f.delete();
					f.createNewFile();
				}
			} else {
				f.createNewFile();
			}
			fw = new FileWriter(f, true);

			BufferedWriter writer = new BufferedWriter(fw);
			writer.write(CoreUtil.getLogFilteredString(ca.toString(), 1));
			writer.newLine();
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("OM.DataAccumulator", e.getMessage());
		}
	}

	/**
	 * Singleton method
	 */
	public synchronized static DataAccumulatorManager getInstance() {
		if (instance == null) {
			instance = new DataAccumulatorManager();
			return instance;
		}
		return instance;
	}

	public boolean addAccumulator(CompositeAccumulator ca) {
		if (ca == null) {
			return false;
		}

		String name = ca.getName();
		if (StringUtils.isNullOrEmpty(name)) {
			Logger.e("OM.DataAccumulator","Failed to add accumulator as it does not contain a name");
			return false;
		}

		// Names are unique keys; a second accumulator under an existing name is rejected here, and
		// replaceAccumulator is the way to overwrite.
		if (accumulators.containsKey(name)) {
			Logger.e("OM.DataAccumulator",String.format("Failed to add accumulator %s as it already exists", name));
			return false;
		}

		accumulators.put(name, ca);
		Logger.i("OM.DataAccumulator", String.format("Added new accumulator %s", name));
		return true;
	}

	public CompositeAccumulator getAccumulator(String name) {
		return accumulators.get(name);
	}

	/**
	 * Adds a composite accumulator if the Accumulator with the same name does not already exist
	 * if it does, it will replace the old one.
	 *
	 * @param ca
	 */
	public void replaceAccumulator(String name, CompositeAccumulator ca) {
		// When the name is absent this defers to addAccumulator, which keys by ca.getName() rather
		// than the name argument and may reject a null or empty name.
		if (!accumulators.containsKey(name)) {
			addAccumulator(ca);
			return;
		}

		accumulators.remove(name);
		accumulators.put(name, ca);
		Logger.i("OM.DataAccumulator", String.format("replaced %s accumulator with new instance", name));
	}

	/**
	 * Serializes a CompositeAccumulator passed into it. Parses out any necessary information from the
	 * Composite Accumulator and creates a file to serialize the json content
	 *
	 * @param ca
	 */
	public void serializeAccumulator(final Context context, final CompositeAccumulator ca) {
		if (ca == null) {
			return;
		}

		// Only "ConnectionInfo" is written on a background thread as its own JSON file; every
		// other name is appended synchronously to the diagnostic file.
		if (ca.getName() != null && ca.getName().equals("ConnectionInfo")) {
			// A clone is handed off so later changes to the live accumulator do not race with the
			// writer thread.
			final CompositeAccumulator clone = ca.clone();
			new SerializerThread(context, clone).start();
		} else {
			final CompositeAccumulator clone = ca.clone();
			writeDiagnostic(context, clone);
		}
	}

	private class SerializerThread extends NamedThread {
		final CompositeAccumulator ca;
		final Context context;

		public SerializerThread(final Context context, final CompositeAccumulator ca) {
			super("OM.SerializerThread");
			this.ca = ca;
			this.context = context;
		}

		/**
		 * Deletes the ten oldest files (by last modification time) in the given directory.
		 * @param root the directory where the files are stored.
		 */
		private void trimOldFiles(String root) {
			File f;
			try {
				f = new File(root);
				File[] files = f.listFiles();
				// Sorted oldest first by last modification time, so the first ten entries are the
				// oldest.
				Arrays.sort(files, new Comparator<File>() {
					@Override
					public int compare(File file, File file2) {
						return (file.lastModified() > file2.lastModified() ? 1 : (file.lastModified() < file2.lastModified() ? -1 : 0));
					}
				});
				// copyOfRange pads with nulls when fewer than ten files exist, and file.delete()
				// on a null throws; the catch below then stops the loop. Only called once there
				// are at least 50 files.
				for (File file : Arrays.copyOfRange(files, 0, 10)) {
					file.delete();
				}
			} catch (Exception e) {
				Logger.e("OM.DataAccumulator", e.getMessage());
			}
		}

		/**
		 * Take the given accumulator timestamp ("MM/dd/yyyy HH:mm:ss") and format it to match the
		 * format "yyyyMMdd'T'HHmmss'Z'"
		 * Example: 11/11/2016 17:25:22 => 20161111T172522Z
		 * @param timestamp The given stored time in the accumulator
		 * @return The formatted version of the timestamp, or an empty string.
		 */
		private String formatTimestamp(String timestamp) {
			Date deviceTime;
			String omFileDate = "";
			if (!StringUtils.isNullOrEmpty(timestamp)) {
				try {
					// Parsed in the default locale, while output uses Locale.US; e.g. "11/11/2016
					// 17:25:22" becomes "20161111T172522Z". A parse failure leaves the name prefix
					// empty.
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					deviceTime = sdf.parse(timestamp);
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
					omFileDate = dateFormat.format(deviceTime);
				} catch (Exception e) {
					Logger.e("OM.DataAccumulator", e);
				}
			}
			return omFileDate;
		}

		private String sanitizeFileName(String fileName) {
			// Regular Expression- replaces all occurrences of special characters with underscores '_'
			fileName = fileName.replaceAll("[:\\\\/*\"?|<>]", "_");
			// Unlikely to happen, but just in case...
			if (fileName.length() >= 255) {
				// Cuts to 250 characters and re-adds ".json", giving 255 characters in total.
				fileName = fileName.substring(0, 250);
				fileName += ".json";
			}
			return fileName;
		}

		private void writeFile(String filePath) {
			try {
				FileWriter writer = new FileWriter(new File(filePath));
				BufferedWriter bufferedWriter = new BufferedWriter(writer);
				bufferedWriter.write(ca.toString());
				bufferedWriter.close();
			} catch (Exception e) {
				Logger.e("OM.DataAccumulator", e.getMessage());
			}
		}

		@Override
		public void run() {
			try {
				if (ca == null || StringUtils.isNullOrEmpty(ca.getName())) {
					return;
				}

				String path = context.getDir("LOG", Context.MODE_PRIVATE).getPath() + "/" + ca.getName();
				File d = new File(path);
				// Ensure the directory is created.
				boolean bCreatedPath = d.exists() ? true: d.mkdir();

				if (!bCreatedPath) {
					Logger.e("OM.DataAccumulator", "MKDIR result is false!");
					return;
				}

				File[] list = d.listFiles();
				// listFiles returns null when the path cannot be listed; in that case nothing is
				// written.
				if (list!=null){
					if (list.length >= 50) {
						trimOldFiles(path);
					}

					CompositeAccumulator networkCA = ca.getAccumulator("NetworkInfo");
					// Without network data, fall back to the diagnostic file.
					if (networkCA == null) {
						writeDiagnostic(context, ca);
						return;
					}
					// Missing ssid or baseSessionId become empty strings, so a name can look like
					// "20161111T172522Z--.json".
					String ssid = networkCA.getValue("ssid");
					String timestamp = ca.getValue("DeviceTime");
					String id = ca.getValue("baseSessionId");

					ssid = StringUtils.isNullOrEmpty(ssid) ? "" : ssid;
					ssid = CoreUtil.invalidCharacterCheck(ssid);
					id = StringUtils.isNullOrEmpty(id) ? "" : id;
					String fileName = ""+ formatTimestamp(timestamp)+"-"+ ssid +"-"+id+".json";

					fileName = sanitizeFileName(fileName);
					writeFile(path + "/" + fileName);
				}
			} catch (Exception e) {
				Logger.e("OM.DataAccumulator", e.getMessage());
			}
		}
	}
}
