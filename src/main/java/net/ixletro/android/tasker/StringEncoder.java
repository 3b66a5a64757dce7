/*
 * Builds and extracts zip archives with the java.util.zip streams, and percent-encodes text with
 * Uri.encode. zip walks each given file recursively through addEntry, unzip reads entries one at a
 * time, and both move bytes through copy. Each of them logs any failure and returns false instead
 * of throwing.
 */
package net.ixletro.android.tasker;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips and unzips files, and encodes a task's output for a broadcast extra.
 */
public final class StringEncoder {

    /**
     * Uri.encode percent-encodes characters outside letters, digits and -_.!~*'(), so "a b"
     * becomes "a%20b".
     */
    public static String encode(String text) {
        return Uri.encode(text);
    }

    // Directories are stored with their contents, entry names relative to each given file's parent.
    public static boolean zip(File[] files, File archive, int level) {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(archive));
            // Levels run from 0, stored, to 9, smallest; -1 keeps the default.
            out.setLevel(level);
            for (int i = 0; i < files.length; i++)
                addEntry(out, files[i], files[i].getName());
            out.close();
            return true;
        } catch (Exception e) {
            TaskerLog.logError("StringEncoder", "zip " + archive + ": " + e.toString());
            if (out != null) {
                try { out.close(); } catch (IOException ignored) { }
            }
            // Removes the partly written archive so a failure does not leave a truncated zip.
            archive.delete();
            return false;
        }
    }

    private static void addEntry(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            // The trailing slash makes ZipEntry.isDirectory true on extraction, so empty
            // directories survive the round trip.
            out.putNextEntry(new ZipEntry(name + "/"));
            out.closeEntry();
            // listFiles gives null on an I/O error or when the directory cannot be read; such a
            // directory is stored empty.
            File[] children = file.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++)
                    addEntry(out, children[i], name + "/" + children[i].getName());
            }
        } else {
            out.putNextEntry(new ZipEntry(name));
            InputStream in = new FileInputStream(file);
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            out.closeEntry();
        }
    }

    // Extracts every entry that filter accepts (all when it is null) below targetDir.
    public static boolean unzip(File archive, File targetDir, FilenameFilter filter) {
        ZipInputStream in = null;
        try {
            in = new ZipInputStream(new FileInputStream(archive));
            // Canonical paths resolve ".." and symbolic links, so an entry named "../x" lands
            // outside base and ends the extraction with false; entries already written stay.
            String base = targetDir.getCanonicalPath();
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(targetDir, entry.getName());
                String path = target.getCanonicalPath();
                if (!path.equals(base) && !path.startsWith(base + File.separator))
                    throw new IOException("entry outside target directory: " + entry.getName());
                if (filter != null && !filter.accept(target.getParentFile(), target.getName()))
                    continue;
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parents are made here too, because an archive need not hold directory
                    // entries before its files.
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        // copy stops at the end of the current entry, because ZipInputStream.read
                        // returns -1 at each entry boundary.
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                }
            }
            in.close();
            return true;
        } catch (Exception e) {
            TaskerLog.logError("StringEncoder", "unzip " + archive + ": " + e.toString());
            if (in != null) {
                try { in.close(); } catch (IOException ignored) { }
            }
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }
}
