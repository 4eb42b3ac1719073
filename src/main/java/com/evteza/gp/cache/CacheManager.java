/*
 * Loads images by URI through three tiers: an in-memory thumbnail cache, a disk cache and a
 * download. getImage returns a memory hit at once. On a miss it records a request id for the URI
 * in table and reads the disk on a background thread. If the disk has nothing, it asks CallServer
 * to download the image, and the download callbacks find the URI again by that id. Each bitmap
 * stored sends UI_EVENT_CACHE_UPDATE with its URI so callers can ask again, and the id entry is
 * removed when the load ends.
 */
package com.evteza.gp.cache;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.utils.CommonUtil;
import com.evteza.gp.utils.ImageUtils;
import com.evteza.gp.utils.TemporaryThreadManager;
import com.evteza.gp.xprotocol.CallServer;
import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.download.DownloadListener;

import java.util.Hashtable;

public class CacheManager {

    private ThumbnailCache cache = null;
    // 缓存 缓存编号 和 uri
    private Hashtable<Integer, String> table = new Hashtable<>();
    // 下载状态监听 ，用于下载网络图片时回调
    private DownloadListener list = new DownloadListener() {
        @Override
        public void onDownloadError(int i, Exception e) {
            table.remove(i);
        }

        @Override
        public void onStart(int i, boolean b, long l, Headers headers, long l1) {

        }

        @Override
        public void onProgress(int i, int i1, long l) {
        }

        @Override
        public void onFinish(int i, String s) {
            synchronized (CacheManager.this) {
                // s is the path of the downloaded file, which is decoded here.
                Bitmap b = ImageUtils.getBitmap(s,-1,-1);
                XLog.d("CacheManager getBitmap in thread"+b);
                if( b != null ) {
                    String uri = table.remove(i);
                    XLog.d("CacheManager getBitmap in thread "+uri);
                    // 1888 fires on any successful decode. UI_EVENT_CACHE_UPDATE with the URI fires only
                    // when the ID still maps to a URI.
                    XApp.sendEvent(1888);
                    if( !TextUtils.isEmpty(uri)) {
                        CacheManager.this.cache.putThumbnail(uri,b);
                        XApp.sendEvent(EventDispatcherEnum.UI_EVENT_CACHE_UPDATE, uri);

                    }
                }

            }
            // Removed again outside the lock so a failed decode also clears the pending entry; a
            // key already removed just returns null.
            table.remove(i);
        }

        @Override
        public void onCancel(int i) {
            table.remove(i);
        }
    };

    private CacheManager() {
        init();
    }

    private static CacheManager instance;

    public static CacheManager getInstance() {
        if( instance == null ) {
            instance= new CacheManager();
        }
        return instance;
    }

    /**
     * Maximum heap in whole megabytes.
     */
    public static final int getMaxHeapSize() {
        return (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
    }

    /**
     * Scales cache sizes against a 48 MB heap: a 96 MB heap gives 2.0 and a 64 MB heap about 1.33.
     */
    public static final float getHeapModulus() {
        return getMaxHeapSize() / 48f;
    }

    public void init() {
        // A second call keeps the existing cache, so the sizes are computed only once.
        if( cache != null ) {
            return;
        }
        float hp = getHeapModulus();
        // With a 64 MB heap, hp is about 1.33, so m becomes 106 and n 800 after truncation.
        int m = (int) (80L * hp);
        int n = (int) (600L * hp);


        cache =  new ThumbnailCache("img_cache", "img_cache", m, n, false);
    }

    public String getCacheDir() {
        return cache.getCacheDir();
    }

    public String getCacheName(String uri) {
        return ThumbnailCache.getFileNameForKey(uri);
    }

    /**
     * 获取图片，内存缓存未命中时在后台读取本地缓存或下载，此时返回 null
     */
    public Bitmap getImage(final String uri) {
        if( TextUtils.isEmpty(uri) ) {
            XLog.d( "CacheManager getImageFrom "+ uri );
            return null;
        }
        Bitmap b = cache.getThumbnail(uri);
        if( b != null ) {
            return b;
        }
        // containsValue scans every pending entry, so this check takes time linear in the number
        // of loads in flight.
        if (table.containsValue(uri)) {
            XLog.d( "getImage :"+ uri+" "+ System.currentTimeMillis());
            return null;
        }

        final int id = CommonUtil.getUniqueId();
        table.put(id, uri);
        TemporaryThreadManager.get().start(new Runnable() {
            @Override
            public void run() {
                // If disk data is found but cannot be decoded, the request still ends here without
                // a download.
                byte[] data = cache.readDataForKey(uri);
                if( data != null ) {
                    Bitmap b = ImageUtils.getBitmap(data);
                    XLog.d("CacheManager getBitmap "+ uri +"."+ b);
                    if( b != null ) {
                        cache.putThumbnail(uri,b);
                        XApp.sendEvent(EventDispatcherEnum.UI_EVENT_CACHE_UPDATE, uri);
                    }
                    table.remove(id);
                    return ;
                }
                CallServer.getRequestInstance().requestImageToCache(id, uri, list);
            }
        });

        // A cache miss returns null. Event UI_EVENT_CACHE_UPDATE carrying the URI signals that it is
        // now cached.
        return null;
    }

}
