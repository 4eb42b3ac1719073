package com.evteza.gp.utils;

import android.os.StatFs;

import com.evteza.gp.XApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's folders, all under its own storage, and plain file helpers.
 */
public class FileUtil {

    /** The app's own folder on external storage, or its internal files folder without one. */
    public static String getCommonRootDir() {
        File dir = XApp.self().getExternalFilesDir(null);
        if (dir == null) {
            dir = XApp.self().getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /** The internal cache folder, ending with a separator. */
    public static String getInternalCachePath() {
        return XApp.self().getCacheDir().getAbsolutePath() + File.separator;
    }

    public static String getPicDir() {
        return getPath(getCommonRootDir() + File.separator + "pic", true);
    }

    public static String getCacheDir() {
        return getPath(getCommonRootDir() + File.separator + "cache", true);
    }

    public static String getUserCacheDir() {
        return getPath(getCommonRootDir() + File.separator + "user", true);
    }

    public static String getWebViewCacheDir() {
        return getPath(getInternalCachePath() + "webview", true);
    }

    /** The path itself; with create, its folder is made when missing. */
    public static String getPath(String path, boolean create) {
        if (create) {
            new File(path).mkdirs();
        }
        return path;
    }

    public static String read(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return readFile(path, out) ? new String(out.toByteArray(), StandardCharsets.UTF_8) : null;
    }

    public static boolean write(String path, String content) {
        return write2File(content.getBytes(StandardCharsets.UTF_8), path);
    }

    public static boolean readFile(String path, OutputStream out) {
        try (InputStream in = new FileInputStream(path)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean write2File(byte[] data, String path) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteDir(f);
            }
        }
        dir.delete();
    }

    /** Deletes a cached file, or a whole cached folder. */
    public static void deleteCacheByPath(String path) {
        deleteDir(new File(path));
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    /** 0 when the file isn't there. */
    public static long getFileLastModified(String path) {
        return new File(path).lastModified();
    }

    /** Free space, in MB, where the app keeps its files. */
    public static long freeSpaceOnSd() {
        StatFs stat = new StatFs(getCommonRootDir());
        return stat.getAvailableBytes() / 1024 / 1024;
    }
}
