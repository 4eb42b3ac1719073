/*
 * Downloads HTTP resources through HttpURLConnection, either into memory or into files under the
 * app's external cache and files directories, and serves those files back. loadAndSave is the
 * shared file path: reloadLayoutJS and getMp3File each build a target path and call it.
 * getLayoutJS reads the cached script and falls back to a download when the file is absent. No
 * method checks whether a cached file is stale.
 */
package com.evteza.gp.music;

import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.utils.MD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileIOUtils {
    static String TAG="FILEUTILS";
    /**
     * Downloads the script again on each call and overwrites the copy in the external cache's js
     * folder; returns loadAndSave's result.
     */
    public static boolean reloadLayoutJS(){
        // A setting: the system property gp.layout_js points it elsewhere (runs and tests here).
        String url = System.getProperty("gp.layout_js", "https://cdn.vendor.example/xhr/makeLayout.js");
        String to = String.format("%s/js/makeLayout.js", XApp.self().getExternalCacheDir().getAbsolutePath());
        return loadAndSave(url,to);
    }

    /**
     * Streams the URL body into the file, creating parent directories first. Returns true only if
     * at least one byte was written and the body ended without an exception; else the file is
     * deleted.
     */
    public static boolean loadAndSave(String url,String filename){
        XLog.d(TAG,"Load and Save, FROM="+url+", TO="+filename);
        // Reads arrive in chunks of at most 16 KiB. totalLen sums them and also serves as the
        // success flag that finally checks.
        byte[] buffer = new byte[16*1024];
        InputStream is =null;
        FileOutputStream fos = null;
        File bf= new File(filename);


        File parent=bf.getParentFile();
        // mkdirs runs before the output file is opened, because FileOutputStream fails when the
        // folder is missing.
        if(!parent.exists()){
            parent.mkdirs();
        }
        int totalLen=0;
        try {
            // The target file is opened before the connection is made, so a failed connect still
            // leaves an empty file, which finally then deletes.
            fos = new FileOutputStream(bf);
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            is = connection.getInputStream();
            int len = 1;
            // Loops until read returns -1 at end of stream.
            while (len > 0) {
                len= is.read(buffer, 0, buffer.length);
                if(len>0){
                    fos.write(buffer,0,len);
                    totalLen+=len;
                }
            }
            fos.flush();
            fos.close();
            XLog.d(TAG,"SUCCESS :"+filename+"OK,totalLen="+totalLen);
        }catch (Exception e){
            e.printStackTrace();
            // a body cut short is no file to keep
            totalLen=0;
        }finally{
            // nothing (whole) was downloaded: drop the file and report failure
            if(totalLen==0){
                // fos may be null here if opening the file threw, or already closed after an empty
                // body; the empty catch absorbs either case.
                try{fos.close();}catch (Exception e){}
                bf.delete();
                return false;
            }
        }
        return true;
    }
    /**
     * Returns an open stream that the caller must close, or null when neither the cached file nor
     * a fresh download can be opened.
     */
    public static InputStream getLayoutJS()  {
        String filename=String.format("%s/js/makeLayout.js", XApp.self().getExternalCacheDir().getAbsolutePath());
        File file=new File(filename);
        if(file.exists()){
            try {
                return new FileInputStream(file);
            }catch (Exception e){
            }
        }

        if(reloadLayoutJS()){
            try {
                return new FileInputStream(file);
            }catch (Exception e){
            }
        }
        return null;
    }
    /**
     * Reads the whole body into memory. An empty body and any exception both give null.
     */
    public static byte[] loadFromUrl(String url){
        InputStream is =null;
        byte[] buffer=new byte[16*1024];

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            is = connection.getInputStream();
            int len = 1;
            int totalLen=0;
            while (len > 0) {
                len= is.read(buffer, 0, buffer.length);
                if(len>0){
                    bos.write(buffer,0,len);
                    totalLen+=len;
                }
            }
            if(totalLen>0){
                return bos.toByteArray();
            }
        }catch (Exception e){
        }

        return null;

    }
    /**
     * Caches downloads under the app files directory's music folder, keyed by the MD5 of the full
     * URL, so the same URL always maps to the same music/<md5>.mp3. An existing file is returned
     * without a download. A URL with query text after .mp3 fails the suffix test and returns null.
     */
    public static String getMp3File(String url){
        if(!url.endsWith(".mp3")){return null;}
        String md5= MD5.toMD5(url);
        String filename=XApp.self().getExternalFilesDir(null).getAbsolutePath()+"/music/"+md5+".mp3";
        File f=new File(filename);
        if(f.exists()){return filename;}
        if(loadAndSave(url, filename)){return filename;}
        return null;
    }

}
