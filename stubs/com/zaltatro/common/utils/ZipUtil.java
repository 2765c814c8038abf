/* Stand-in for the host's zip extractor (also called ZipExtractor): unpacks a zip file or stream into a directory. */
package com.zaltatro.common.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /** Unpacks every entry (or those the filter accepts) under destDir; false on any failure. */
    public boolean unzip(String zipPath, String destDir, FileFilter filter) {
        try {
            return unzip(new FileInputStream(zipPath), destDir, filter);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean unzip(InputStream in, String destDir, FileFilter filter) {
        ZipInputStream zip = new ZipInputStream(in);
        try {
            String root = new File(destDir).getCanonicalPath() + File.separator;
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    continue; // an entry may not leave destDir
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                if (filter != null && !filter.accept(out)) {
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = zip.read(buf)) != -1) {
                        os.write(buf, 0, n);
                    }
                } finally {
                    os.close();
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            FileUtil.close(zip);
        }
    }
}
