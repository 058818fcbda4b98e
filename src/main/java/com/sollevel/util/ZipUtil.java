/*
 * Builds zip archives from files and directories, extracts archives into directories, and
 * gzip-compresses strings. zip passes each source path to addFileToZip, which recurses into
 * directories and filters files by extension and path label, while addFilesToZipFile stores every
 * file under one directory with names relative to it. extractZipFile and extractZipResource locate
 * or copy an archive and pass it to unzip, which checks every entry with resolveEntry so nothing
 * is written outside the target directory. Failures are mostly logged and reported through a
 * boolean rather than thrown.
 */
package com.sollevel.util;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil
{
	public static boolean addFileToZip(File file, ZipOutputStream zos,
			String fileExt[], String[] dirLabels) {

		boolean success = false;
		int BUFFER = 4 * 1024;
		byte[] data = new byte[BUFFER];

		try {
			// A file is skipped when its name ends with one of fileExt and no dirLabel occurs in
			// its path. For example, with {".log"} and {"crash"}, /d/app.log is skipped but
			// /d/crash/app.log is kept.
			if (file.isFile()) {
				// skip files with one of the extensions unless their path contains one of the labels
				if (!pathContainsAny(file, dirLabels) && hasAllowedExtension(file, fileExt)) {
					// A skipped file counts as success.
					return true;
				}

				FileInputStream fi = new FileInputStream(
						file.getAbsolutePath());
				String absFileName = file.getAbsolutePath();
				String reference = absFileName.substring(1,
						absFileName.length());
				ZipEntry entry = new ZipEntry(reference);
				zos.putNextEntry(entry);

				int count;
				while ((count = fi.read(data)) > 0) {
					zos.write(data, 0, count);
				}
				fi.close();

				zos.closeEntry();

			} else if (file.isDirectory()) {
				String[] children = file.list();
				// Child results are ignored, so one failing child does not change this call's
				// result. If the directory cannot be listed, the resulting exception is caught and
				// false is returned.
				for (String child : children)
					addFileToZip(new File(file.getAbsoluteFile() + "/" + child), zos,
							fileExt, dirLabels);
			}
			success = true;
		} catch (Exception ex) {
			Logger.error("OM.ZipUtil", "addFileToZip failed "
					+ ex.getMessage());
		}
		return success;
	}


	/**
	 * 
	 * @param inputDir
	 * @param zipFileDir
	 */
	public static void addFilesToZipFile(File inputDir, String zipFileDir) {
		try {
			String parentFolder = inputDir.getAbsolutePath();

			// Only regular files are collected, so empty directories produce no entries.
			List<String> filesListInDir = listFilesRecursive(inputDir);

			// now zip files one by one
			// create ZipOutputStream to write to the zip file
			FileOutputStream fos = new FileOutputStream(zipFileDir);
			ZipOutputStream zos = new ZipOutputStream(fos);

			for (String filePath : filesListInDir) {

				// Entry names are made relative to inputDir: with /a/b and /a/b/c/d.txt, replace
				// gives /c/d.txt and substring(1) gives c/d.txt.
				String reference = filePath.replace(parentFolder, "");

				ZipEntry ze = new ZipEntry(reference.substring(1,
						reference.length())); // creating zip entry.
				zos.putNextEntry(ze);

				// read the file we want to add to ZIP file

				FileInputStream in = new FileInputStream(filePath);

				// Write the contents
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					zos.write(buf, 0, len);
				}

				// Complete the entry
				in.close();
				zos.closeEntry();

			}

			// Closing the ZipOutputStream writes the archive's central directory; the file stream
			// is closed after it.
			zos.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A close failure is only logged, so it cannot override the result unzip returns from its
	 * finally block.
	 */
	private static void closeZipFile(ZipFile zipFile) {
		if( zipFile != null )
		{
			try {
				zipFile.close();
			} catch (IOException ex) {
				Logger.error("OM.ZipUtil", "Exception at close :", ex.getMessage());
			}
		}
	}
	
	/**
	 * Copies until read returns -1 and then closes both streams, so callers must not reuse them.
	 */
	public static final void copyInputStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int len;

		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}

		in.close();
		out.close();
	}

	/**
	 * extract zip content from a zip file in a private directory
	 * 
	 * @param context
	 * @param sourceDir
	 *            - name of the parent directory to look for zip source file.
	 * @param zipFileName
	 *            - source zip file name
	 * @param targetDirectory
	 *            - name of the parent directory to extract contents
	 */
	public static boolean extractZipFile(Context context, String sourceDir,
			String zipFileName, String targetDirectory) {
		try {

			// sourceDir and targetDirectory are names passed to Context.getDir, which resolves
			// them to private app directories.
			File fileToExtract = new File(context.getDir(sourceDir,
					context.MODE_PRIVATE), zipFileName);

			if (!fileToExtract.exists()) {
				Logger.error("OM.ZipUtil", String.format("%s not found",
						zipFileName));
				return false;
			}

			File targetDirFile = context.getDir(targetDirectory,
					context.MODE_PRIVATE);

			// mkdirs is attempted only when the directory is missing; false is returned if it
			// still cannot be made.
			if (!(targetDirFile.exists() || targetDirFile.mkdirs())) {
				Logger.error("OM.ZipUtil", String.format("mkdirs failed for %s", targetDirectory));
				return false;
			}
			if (!unzip(fileToExtract.toString(), targetDirFile.toString())) {
				Logger.error("OM.ZipUtil", String.format("failed to unzip %s to %s",zipFileName,targetDirectory));
				return false;
			}

			Logger.debug("OM.ZipUtil", "extractZipFile succeeded");
			return true;
		} catch (Exception e) {
			Logger.error("OM.ZipUtil", String.format("extractZipFile failed: %s", e.getMessage()));
			return false;
		}
	}

	/**
	 * extract zip content from the resource file
	 * 
	 * @param context
	 * @param resourceId
	 *            - Integer ID of the zip file to be extracted in res/raw
	 *            package
	 * @param directory
	 *            - path of the zip file; its parent directory receives the contents
	 */
	public static void extractZipResource(Context context, int resourceId,
			String directory) {

		InputStream inputStream = null;

		// directory is the path of the zip file itself: for /x/y/assets.zip, the archive is
		// written to /x/y/assets.zip and its contents are extracted into /x/y.
		File toDirectory = new File(directory);
		File f = new File(toDirectory.getParent());
		String zipName = toDirectory.getName();
		if (!f.exists()) {
			f.mkdirs();
		}
		FileOutputStream fstrm = null;
		try {
			inputStream = context.getResources().openRawResource(resourceId);
			if (inputStream != null) {
				byte buf[] = new byte[0x1000]; // Read in 4k
				int numRead = 0;

				while ((numRead = inputStream.read(buf)) > 0) {
					// The output file is opened only on the first non-empty read, so an empty
					// resource creates no file and nothing is extracted.
					if (fstrm == null) {
						File file = new File(f, zipName);
						fstrm = new FileOutputStream(file);
					}
					fstrm.write(buf, 0, numRead);
				}
				if (fstrm != null) {
					fstrm.close();
				}
			}
		} catch (Exception e) {
			Logger.error("OM.ZipUtil", e.getMessage());
		}

		// The unzip result is ignored; the zip is deleted whenever it exists.
		File target = new File(f.getPath(), zipName);
		if (target.exists()) {
			// unzip all the assets 
			unzip(target.toString(), f.toString());
			
			// delete the zip file to save space
			target.delete();
		}
	}

	private static boolean hasAllowedExtension(File file, String[] allowedExt) {

		// Only the file name is lowercased, so entries in allowedExt must already be lowercase to
		// match.
		String extString = file.getName().toLowerCase();
		if (allowedExt != null) {
			for (String ext : allowedExt) {
				if (extString.endsWith(ext))
					return true;
			}
		}
		return false;
	}

	private static List<String> listFilesRecursive(File inputDir) {
		List<String> filesList = new ArrayList<String>();

		File[] content = inputDir.listFiles();
		for (File f : content) {
			if (f.isFile()) {
				filesList.add(f.getAbsolutePath());
			} else if (f.isDirectory()) {
				List<String> nestedFiles = listFilesRecursive(f);
				filesList.addAll(nestedFiles);
			}
		}
		return filesList;

	}

	private static boolean pathContainsAny(File file, String[] dirLabels) {
		if (file != null) {

			String filePath = file.getAbsolutePath().toLowerCase();
			if (dirLabels != null) {
				for (String label : dirLabels) {
					// Case-insensitive substring test against the whole absolute path.
					if (filePath.contains(label.toLowerCase()))
						return true;
				}
			}
		}
		return false;
	}

	public static byte[] compress(String data) {
		// Null or empty input returns an empty array, not a gzip stream.
		if (data == null || data.length() == 0)
			return new byte[] {};

		ByteArrayOutputStream data2 = new ByteArrayOutputStream();

		try {
			GZIPOutputStream gout = new GZIPOutputStream(data2);
			gout.write(data.getBytes("UTF-8"));
			gout.close();

		} catch (Exception ex) {
			Logger.error("OM.ZipUtil", ex.getMessage());
		}
		// After an exception this returns whatever bytes were already written, which may be an
		// incomplete stream.
		return data2.toByteArray();

	}
	
	/**
	 * Try our best to unzip the "zipName" file to the "path" directory.  Caller
	 * can delete the zip file after.
	 * @param zipName
	 * @param path
	 */
	public static boolean unzip(String zipName, String path) {
		ZipFile zipFile = null;

		try {
			File dir = new File(path);
			
			if(!dir.exists()) {
				dir.mkdirs();
			}

			zipFile = new ZipFile(zipName);

			for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				String filename = entry.getName();
				// Used only to test whether the entry name has a parent component.
				File file = new File(filename);

				// An entry that resolves outside dir makes resolveEntry throw, which aborts the
				// whole unzip with false; files already written stay on disk.
				File outFile = resolveEntry(dir, filename);

				// Entry names ending in "/" denote directories.
				if (filename.endsWith("/")) {
					outFile.mkdirs();
				} else {
					File parentFile = file.getParentFile();
					
					if (parentFile != null)
						outFile.getParentFile().mkdirs();
					
					InputStream is = zipFile.getInputStream(entry);
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile));
					
					copyInputStream(is, bos);
				}
			}
		} catch (Exception ex) {
			Logger.error("OM.ZipUtil", String.format("unzip failed %s", ex.getMessage()));
			return false;
		} finally {
			closeZipFile(zipFile);
		}

		return true;
	}

	private static File resolveEntry(File dir, String entryName) throws IOException {
		// Canonical paths resolve ".." and symbolic links. For dir /d/t, entry "../t2/a" gives
		// /d/t2/a, which fails the check; appending the separator keeps /d/t2 from passing as a
		// child of /d/t.
		String basePath = dir.getCanonicalPath();
		File target = new File(dir, entryName);
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath)
				&& !targetPath.startsWith(basePath + File.separator)) {
			throw new IOException("entry outside target directory: " + entryName);
		}
		return target;
	}

	public static boolean zip(String[] srcPaths, String zipFileName,
			String[] extensions, String[] dirLabels) {

		boolean bSuccess = false;
		try {

			// create ZipOutputStream to write to the zip file
			FileOutputStream fos = new FileOutputStream(zipFileName);
			ZipOutputStream zos = new ZipOutputStream(fos);

			for (String filePath : srcPaths) {
				File src = new File(filePath);
				// Per-source results are ignored, so bSuccess reflects only opening and closing
				// the archive.
				addFileToZip(src, zos, extensions, dirLabels);
			}
			zos.close();
			bSuccess = true;

		} catch (Exception ex) {
			Logger.error("OM.ZipUtil", "Error creating zip: " + ex.getMessage());
		}
		return bSuccess;
	}

}
