/*
 * File subclass that adds recursive copy and recursive delete. copyDir recreates the tree of
 * toCopy under this path, making directories as it goes and streaming each regular file through
 * copyFile. delete removes a directory's contents depth first before the directory itself.
 */
package com.sollevel.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class iPassFile extends File {

    public iPassFile(String path) {
        super(path);
    }

    public boolean copyDir(File toCopy) throws IOException {
        mkdirs();
        File[] subDirs = toCopy.listFiles();
        // Each child keeps its name under this directory. Subdirectories recurse, and files are
        // copied byte for byte.
        for (File cur : subDirs) {
            if (cur.isDirectory()) {
                iPassFile newFile = new iPassFile(getAbsolutePath() + "/" + cur.getName());
                if (!newFile.copyDir(cur))
                    Logger.e("iPassFile", "Failed to copy sub directory");
            } else {
                iPassFile newFile = new iPassFile(getAbsolutePath() + "/" + cur.getName());
                newFile.copyFile(cur);
            }
        }
        return true;
    }

    public boolean copyFile(File toCopy) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(toCopy);
            // The destination is created or truncated. Data is copied in 4096-byte chunks until
            // read returns a non-positive count, and both streams are closed in finally, output
            // first.
            out = new FileOutputStream(this);

            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
        return false;
    }

    /**
     * A path that is neither a file nor a directory, such as a missing one, reports true without
     * deleting anything.
     */
    @Override
    public boolean delete() {
        if (this.isFile()) {
            return super.delete();
        } else if (this.isDirectory()) {
            for (File file : this.listFiles()) {
                if (file.isFile())
                    file.delete();
                else if (file.isDirectory()) {
                    iPassFile directory = new iPassFile(file.getAbsolutePath());
                    directory.delete();
                }
            }
        } else {
            return true;
        }
        return super.delete();
    }
}
