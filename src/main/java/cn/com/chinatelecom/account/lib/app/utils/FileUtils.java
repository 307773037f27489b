/*
 * Serves the H5 resource-package flow. downloadToFile fetches a zip over HTTP and unzip expands it
 * into a folder. listFiles, getFileMd5 and getUnpackedMd5 let a caller compare each file's md5
 * with the folder's manifest, and deleteFile removes a folder tree. Failures come back as "",
 * "md5error" or false instead of exceptions; only readStream throws. Every stream copy goes
 * through one private 8 KB loop.
 */
package cn.com.chinatelecom.account.lib.app.utils;

import cn.com.chinatelecom.account.lib.app.crypto.AppKeyProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers for the H5 resource packages: read, md5, list, delete, unzip, download, and the
 * md5 manifest ({@link #MANIFEST}) that each resource folder carries.
 */
public class FileUtils {

    /** The manifest of a resource folder: relative path to signed md5, as JSON. */
    public static final String MANIFEST = "md5.txt";

    public static String readStream(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole stream is collected in memory, then the input is closed and the bytes are
        // decoded as UTF-8. An IOException reaches the caller.
        copy(in, out);
        in.close();
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream and may fill less than the buffer, so only the
        // first n bytes of each read are written.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** Lower-case hex md5 of a file's bytes, "" when it can't be read. */
    public static String getFileMd5(File file) {
        // Hashing in 8 KB chunks keeps memory use flat for large files. A file that can't be
        // opened or read is logged and gives "".
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return AppKeyProvider.hex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Adds the paths of all files below dir, the manifest left out, to list. */
    public static List listFiles(File dir, List list) {
        File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, and list then stays as it
        // was.
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    listFiles(file, list);
                } else if (!MANIFEST.equals(file.getName())) {
                    list.add(file.getPath());
                }
            }
        }
        return list;
    }

    /** The manifest text of a resource folder, or "md5error" when it can't be read. */
    public static String getUnpackedMd5(File dir) {
        try {
            // A missing manifest or any read failure gives the fixed text "md5error" instead of an
            // exception.
            return readStream(new FileInputStream(new File(dir, MANIFEST)));
        } catch (Exception e) {
            return "md5error";
        }
    }

    /** Deletes a file or a whole folder; true when nothing is left. */
    public static boolean deleteFile(File file) {
        // Children go first because File.delete can't remove a non-empty directory. For a plain
        // file listFiles returns null, so only the delete below runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // A file that was already gone counts as success, so deleting the same path twice returns
        // true both times.
        return file.delete() || !file.exists();
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    /**
     * Writes entries below dstDir in archive order, creating parent folders as needed and
     * overwriting files that already exist. Any failure returns false and can leave the folder
     * partly extracted.
     */
    public static boolean unzip(String zipPath, String dstDir) {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipPath))) {
            File root = new File(dstDir);
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    // copy reads zin only to the end of the current entry, so each file gets just
                    // its own bytes before getNextEntry moves on.
                    copy(zin, os);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses 5-second connect and read timeouts. Any status other than 200 returns false before the
     * file or its folders are created.
     */
    public static boolean downloadToFile(String address, File file) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // An existing file at this path is overwritten.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
