package com.evteza.gp.cache;

import android.graphics.Bitmap;
import android.util.Log;

import com.evteza.gp.Global;
import com.evteza.gp.utils.DeviceUtils;
import com.evteza.gp.utils.FileUtil;
import com.evteza.gp.utils.MD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 缩略图缓存
 */
public class ThumbnailCache {
    /** 
     * Setting log tag
     */
    public static final String TAG = "ThumbnailCache";
    /** Disk cache usage tracker, created by doThumbnailCacheLimit. */
    protected ThumbnailCountLimitedDiskCacheLRU mThumbnailCountLimitedDiscCacheLRU = null;        
    
    /**
     * This is static, so it sums first-level bitmap bytes across every ThumbnailCache instance.
     */
    private static long mFirstLevCacheSize = 0;
    /** hard references for LRU memory cache. */    
    protected LinkedHashMap<String, Bitmap> mBitmapLinkedHashMap;
    /** Soft reference for memory cache overflow. */
    protected LinkedHashMap<String, ThumbnailBitmapSoftRef> mBitmapSoftReferenceLinkedHashMap;
    /** The soft reference queue.*/
    protected ReferenceQueue<Bitmap> mBitmapReferenceQueue;
    /** max number of bitmaps kept in the memory cache. */
    protected int mMemoryThreshold = 0;
    /** get the max persistence number of will be saved in persistence cache. */
    protected int mPersistanceThreshold = 0;  
    /** The default load factor. The map will resize when its capacity is exceeded. */
	private static final float DEFAULT_LOAD_FACTOR = 0.75f;
	/** lock object. */
    private Object mLock = new Object();
    /** Whether ThumbnailCache use the Internal Disk or not. */
    private boolean mUseInternalDisk = false;
    /** The disk threshold. */
    private static final int PERSISTANCE_FREESPACE_THRESHOLD = 30;
    
    String mCacheName;
    
    //Bitmap MAX SIZE 用于控制第一级缓存的大小
    private long MAXBITMAPSIZE = 4 * 1024;
    private float MAXBITMAPRATIO = (float) 0.05;
    private long totalBitmapSize ;
    
    /**
     * data encoding.
     * */
    public static final String mServerEncoding = "utf-8";
    
    /**
     * @param cacheName       缓存名称
     * @param cacheSubPath    缓存的子目录名称
     * @param memory          内存缓存的数量上限
     * @param persistance     磁盘缓存的数量上限
     * @param useInternalDisk true为Internal, false为DiskCache
     */
    public ThumbnailCache(String cacheName, String cacheSubPath, int memory, int persistance, boolean useInternalDisk) {
    	// The result is compared against totalBitmapSize / 1024, so it is a budget in KB. For
    	// example, a getMaxHeapSize() of 256 gives 256 * 1024 * 0.05 = 13107.
    	MAXBITMAPSIZE = (long)(DeviceUtils.getMaxHeapSize() * 1024 * MAXBITMAPRATIO);
        // Access order is true, so each get moves an entry to the tail and the head is the least
        // recently used. LinkedHashMap calls removeEldestEntry once per put, so at most one entry
        // leaves per insertion.
        mBitmapLinkedHashMap = new LinkedHashMap<String, Bitmap>(memory, DEFAULT_LOAD_FACTOR, true){
            private static final long serialVersionUID = 7L;
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            	// The byte budget is checked before the count limit. When it is exceeded, the
            	// eldest bitmap is dropped outright and is not moved to the soft map.
            	if(totalBitmapSize / 1024 > MAXBITMAPSIZE){
        			if (eldest != null && eldest.getValue() != null) {
        				// The bitmap's byte size. It must match what putThumbnail added, so the
        				// two running totals stay balanced.
        				long removedBitmapSize = eldest.getValue().getRowBytes() * eldest.getValue().getHeight();
            			totalBitmapSize -= removedBitmapSize;
            			mFirstLevCacheSize -= removedBitmapSize;
        			}
        			return true;
            	}
            	else if (size() > mMemoryThreshold) {
            		// Count overflow moves the bitmap to the soft map instead of losing it. It is
            		// registered on mBitmapReferenceQueue so cleanReferenceQueue can drop the key
            		// once the bitmap is collected.
            		// Its bytes leave the first level with it.
            		long movedBitmapSize = eldest.getValue().getRowBytes() * eldest.getValue().getHeight();
            		totalBitmapSize -= movedBitmapSize;
            		mFirstLevCacheSize -= movedBitmapSize;
            		ThumbnailBitmapSoftRef ref = new ThumbnailBitmapSoftRef(eldest.getKey(), eldest.getValue(), mBitmapReferenceQueue);
            		synchronized (mBitmapSoftReferenceLinkedHashMap) {
            			mBitmapSoftReferenceLinkedHashMap.put(eldest.getKey(), ref);
            		}
            		if (Global.ASSISTANT_DEBUG) {
						Log.d("GodFather", "ThumbnailCache mBitmapLinkedHashMap"
								+ " removeEldestEntry key is " + eldest.getKey()
								+ " add to mBitmapSoftReferenceLinkedHashMap");
					}
                    return true;
                }
                return false;
            }
        };
        // This map gets twice the initial capacity, but it trims to the same mMemoryThreshold
        // count as the hard map.
        mBitmapSoftReferenceLinkedHashMap = new LinkedHashMap<String, ThumbnailBitmapSoftRef>(memory * 2, DEFAULT_LOAD_FACTOR, true) {
            private static final long serialVersionUID = 8L;
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, ThumbnailBitmapSoftRef> eldest) {
                if (size() > mMemoryThreshold) {
                    return true;
                }
                return false;
            }
        };
        mBitmapReferenceQueue = new ReferenceQueue<Bitmap>();
        // This is set after both maps exist. That is fine because removeEldestEntry only runs on
        // put.
        mMemoryThreshold = memory;
        mPersistanceThreshold = persistance;
        mUseInternalDisk = useInternalDisk;
        mCacheName = cacheName;
        if (mUseInternalDisk) {        
            mInternalDiskCacheDirectory = FileUtil.getPath(FileUtil.getInternalCachePath() + "ThumbnailCache"
                        + File.separator + cacheSubPath, true);
        } else {
            mDiskCacheDirectory = FileUtil.getPath(FileUtil.getCommonRootDir() + File.separator + "ThumbnailCache"
                    + File.separator + cacheSubPath, true);
        }
    }

    
	/**
	 * get bitmap by a string id
	 * @param key the string id
	 * @return bitmap
	 */
    public Bitmap getThumbnail(String key) {
        if (key == null) {
            return null;
        }
        Bitmap retVal = null;
        // Both memory maps are keyed by the full disk path, not by the raw key. Callers must not
        // look them up with the raw key.
        String dest = getCachePath(key);
		if (Global.ASSISTANT_DEBUG) {
			Log.d("GodFather", "ThumbnailCache getThumbnail"
					+ " key is " + key
					+ " dest is " + dest);
		}
        try {        
            // get in LRU Cache
            if (mBitmapLinkedHashMap != null) {
                // A get on an access-ordered map reorders entries, so even reads need the lock.
                synchronized (mBitmapLinkedHashMap) {
                    retVal = mBitmapLinkedHashMap.get(dest);
        			if (Global.ASSISTANT_DEBUG) {
        				Log.d("GodFather", "ThumbnailCache getThumbnail"
        						+ " key is " + key
        						+ " dest is " + dest
        						+ " by mBitmapLinkedHashMap " + (retVal != null ? "get it" : "missing"));
        			}
                }
            }                	
            // get in soft ref cache
            if (retVal == null) {
                synchronized (mBitmapSoftReferenceLinkedHashMap) {
                    if (mBitmapSoftReferenceLinkedHashMap.containsKey(dest)) {
                        ThumbnailBitmapSoftRef sr = mBitmapSoftReferenceLinkedHashMap.get(dest);
                        // The soft reference may already be cleared. A stale entry is then removed
                        // so later lookups miss quickly.
                        retVal = sr.get();
                        if (retVal == null) {
            				if (Global.ASSISTANT_DEBUG) {
            					Log.d("GodFather", "ThumbnailCache getThumbnail"
            							+ " key is " + key
            							+ " dest is " + dest
            							+ " by mBitmapSoftReferenceLinkedHashMap Bitmap already released.");
            				}
                            mBitmapSoftReferenceLinkedHashMap.remove(dest);
                        } else {
            				if (Global.ASSISTANT_DEBUG) {
            					Log.d("GodFather", "ThumbnailCache getThumbnail"
            							+ " key is " + key
            							+ " dest is " + dest
            							+ " by mBitmapSoftReferenceLinkedHashMap Bitmap get it");
            				}
                        }
                        
                    } else {
        				if (Global.ASSISTANT_DEBUG) {
        					Log.d("GodFather", "ThumbnailCache getThumbnail"
        							+ " key is " + key
        							+ " dest is " + dest
        							+ " by mBitmapSoftReferenceLinkedHashMap missing");
        				}
                    }                                        
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	// The disk LRU usage is touched only on a memory hit.
        	if (null != retVal) {
	            if (mThumbnailCountLimitedDiscCacheLRU != null) {
	            	mThumbnailCountLimitedDiscCacheLRU.get(dest);
	            }
        	}
        }
        return retVal;
    }
    
    
    /**
     * Put thumbnail into the ThumbnailCache
     * @param key the id
     * @param thumbnail the target
     */
    public void putThumbnail(String key, Bitmap thumbnail) {
        if (thumbnail == null) {
            return;
        }
        // key must not be null. getCachePath calls key.toString() before the try block.
        String dest = getCachePath(key);        
		if (Global.ASSISTANT_DEBUG) {
			Log.d("GodFather", "ThumbnailCache putThumbnail"
					+ " key is " + key
					+ " dest is " + dest);
		}
        if (mThumbnailCountLimitedDiscCacheLRU != null){        
        	mThumbnailCountLimitedDiscCacheLRU.get(dest);
        }
        try {
        	// Collected soft entries are purged before inserting, so the soft map's count limit is
        	// not used up by dead references.
        	cleanReferenceQueue();
            if (mBitmapLinkedHashMap != null) {
                synchronized (mBitmapLinkedHashMap) {
                	// A duplicate key keeps the existing bitmap. Its bytes are not counted a
                	// second time.
                	if (mBitmapLinkedHashMap.containsKey(dest) == false) {
                        mBitmapLinkedHashMap.put(dest, thumbnail);
        				if (Global.ASSISTANT_DEBUG) {
        					Log.d("GodFather", "ThumbnailCache putThumbnail"
        							+ " key is " + key
        							+ " dest is " + dest
        							+ " add to mBitmapLinkedHashMap");
        				}
                        // The size is added after put, so the removeEldestEntry run triggered by
                        // this put sees the total without the new bitmap.
                        totalBitmapSize += (long)(thumbnail.getRowBytes() * thumbnail.getHeight());
                        mFirstLevCacheSize += (long)(thumbnail.getRowBytes() * thumbnail.getHeight());
                    }
                }
            } else {
                synchronized (mBitmapSoftReferenceLinkedHashMap) {
                	if (mBitmapSoftReferenceLinkedHashMap.containsKey(dest) == false) {
                        ThumbnailBitmapSoftRef ref = new ThumbnailBitmapSoftRef(dest, thumbnail, mBitmapReferenceQueue);
                        mBitmapSoftReferenceLinkedHashMap.put(dest, ref);
        				if (Global.ASSISTANT_DEBUG) {
        					Log.d("GodFather", "ThumbnailCache putThumbnail"
        							+ " key is " + key
        							+ " dest is " + dest
        							+ " add to mBitmapSoftReferenceLinkedHashMap");
        				}
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();            
        }
    }
    
    /**
     * clean reference queue
     */
	private void cleanReferenceQueue() {
        synchronized (mBitmapSoftReferenceLinkedHashMap) {
    		Reference reference = null;
			while ((reference = mBitmapReferenceQueue.poll()) != null) {
	            if (Global.ASSISTANT_DEBUG) {
	                Log.d("GodFather", "ThumbnailCache cleanReferenceQueue uri is " + ((ThumbnailBitmapSoftRef) reference).mURI + " remove from mBitmapSoftReferenceLinkedHashMap");
	            }
                // In this class only ThumbnailBitmapSoftRef instances are registered on this
                // queue, so the cast holds.
                mBitmapSoftReferenceLinkedHashMap.remove(((ThumbnailBitmapSoftRef) reference).mURI);
			}
        }
    }
    
    /**
     * Clear all thumbnail data.
     */
    public void clearThumbnailCache() {
    	// The hard map's lock first, in the order putThumbnail takes them.
    	synchronized (mBitmapLinkedHashMap) {
    	synchronized (mBitmapSoftReferenceLinkedHashMap) {
            mBitmapLinkedHashMap.clear();
            mBitmapSoftReferenceLinkedHashMap.clear();
            // The static total is shared across instances. Only this instance's share is
            // subtracted rather than resetting it to zero.
            mFirstLevCacheSize -= totalBitmapSize;
            totalBitmapSize = 0;
            // MAXBITMAPSIZE is derived only in the constructor, so this change does not alter the
            // current instance's byte budget.
            MAXBITMAPRATIO -= 0.0002;
      	} 
    	}
    }
    
    /**
     * Clear some percentage of all thumbnail data.
     */
    public void clearPercentCache(float percent){
    	// Values outside 0..1 are ignored.
    	if (percent > 1 || percent < 0){
    		return;
    	}
    	
    	// The soft map is emptied completely whatever the percent.
    	synchronized(mBitmapSoftReferenceLinkedHashMap){
    		mBitmapSoftReferenceLinkedHashMap.clear();
    	}
    	
    	synchronized(mBitmapLinkedHashMap){
    		// The result is truncated. For example, 7 entries at 0.5 removes 3, and fewer than 2
    		// entries at 0.5 removes none.
    		int needRemove = (int)(mBitmapLinkedHashMap.size() * percent);
    		// Iteration starts at the least recently used entry, so the coldest bitmaps go first.
    		Iterator<Bitmap> itor = mBitmapLinkedHashMap.values().iterator();
    		while (itor.hasNext()){
    			if (needRemove > 0){
    				needRemove--;
    				Bitmap removed = itor.next();
    				itor.remove();
    				long removedBitmapSize = removed.getRowBytes() * removed.getHeight();
    				totalBitmapSize -= removedBitmapSize;
    				mFirstLevCacheSize -= removedBitmapSize;
    			}else{
    				break;
    			}
    		}
    	}
    }
    
    /** Thumbnail disk cache. */
    private String mInternalDiskCacheDirectory;
    private String mDiskCacheDirectory;
    
    /** Normal disk, try to do cache limit for this cache path. */
    public void doThumbnailCacheLimit() {
        // A persistence threshold of zero or less turns off disk limiting. It does the same for
        // the key-based file methods below.
        if (mPersistanceThreshold <= 0) return;
        if (mThumbnailCountLimitedDiscCacheLRU == null) {
            File cacheDir = null;
            if (mUseInternalDisk) {
                cacheDir = new File(mInternalDiskCacheDirectory);
            } else {
                cacheDir = new File(mDiskCacheDirectory);            
            }
            if (Global.ASSISTANT_DEBUG) {
                Log.d("GodFather", "ThumbnailCache doThumbnailCacheLimit do"
                        + " ThumbnailCountLimitedDiskCacheLRU for " + cacheDir.getPath());            
            }
            // The tracker is created lazily on the first call. Later calls reload its data instead
            // of replacing it.
            mThumbnailCountLimitedDiscCacheLRU = new ThumbnailCountLimitedDiskCacheLRU(cacheDir, mPersistanceThreshold);        
        } else {
            mThumbnailCountLimitedDiscCacheLRU.reloadLRUData();
            if (Global.ASSISTANT_DEBUG) {
                Log.d("GodFather", "ThumbnailCache doThumbnailCacheLimit do ThumbnailCountLimitedDiskCacheLRU.reload"
                        + " for " + (mUseInternalDisk ? mInternalDiskCacheDirectory : mDiskCacheDirectory));
            }            
        }
    }
    
    /** Save URI last use data. */
    public void doThumbnailCacheLimitDataPersistance() {
        // This does nothing until doThumbnailCacheLimit has created the tracker.
        if (mThumbnailCountLimitedDiscCacheLRU != null) {
            mThumbnailCountLimitedDiscCacheLRU.lastUsageDataPersistance();
        }
    }
    
    /**
     * Get full describble disk path for this ThumbnailCache.
     * 
     * @return disk path
     */
    public String getCacheDir() {
        if (mUseInternalDisk) {
            return mInternalDiskCacheDirectory;
        }
        return mDiskCacheDirectory;
    }
    
    /**
     * Get full describable disk file path for the given key.
     * 
     * @param key
     * @return the full describable disk file path
     */
    public String getCachePath(String key) {
        String cachePath = null;
        if (mUseInternalDisk) {
            // Only the directory chosen by mUseInternalDisk is set by the constructor. The other
            // one stays null.
            cachePath = mInternalDiskCacheDirectory + File.separator + getFileNameForKey((key.toString()));
        } else {
            cachePath = mDiskCacheDirectory + File.separator + getFileNameForKey((key.toString()));
        }
        if (Global.ASSISTANT_DEBUG) {
            Log.d("GodFather", "ThumbnailCache getCachePath path is " + cachePath);
        }
        return cachePath;
    }
    
    /**
     * Get file path for the given key.
     * 
     * @param key the id
     * @return file path
     */
    public static String getFileNameForKey(String key) {
        // The MD5 of the key gives a fixed-length name whatever characters the key holds, so equal
        // keys always map to the same file.
        return MD5.toMD5(key);
    }
    
    /** @return Disk Cache Full Path. */
    public String getDiskCacheDirectory() {
        return mDiskCacheDirectory;
    }
    
    /** @return Internal Disk Cache Full Path. */
    public String getInternalDiskCacheDirectory() {
        return mInternalDiskCacheDirectory;
    }
    
    /**
     * Get the size in bytes of a file for the specified key.
     * 
     * @param key the read key.
     * @return the file size.
     */
    public long getFileSizeForKey(String key) {
        if (mPersistanceThreshold <= 0) return 0;
        String path = getCachePath(key);
        long fileSize = 0;
        // mLock serialises all file access of this instance. The memory maps use their own
        // monitors.
        synchronized (mLock) {
            fileSize = FileUtil.getFileSize(path);
        }
        if (Global.ASSISTANT_DEBUG) {
            Log.d("GodFather", "ThumbnailCache getFileSizeForKey key is " + key + " path is " + path + " fileSize is " + fileSize);
        }
        return fileSize;
    }
    
    /**
     * Read data from the file for the specified key.
     * 
     * @param key the read key.
     * @return the byte array.
     */
    public byte[] readDataForKey(String key) {
        if (mPersistanceThreshold <= 0) return null;
        String path = getCachePath(key);
        byte[] retVal = null;
        // This returns null when persistence is off or the read fails.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        synchronized (mLock) {
            if (FileUtil.readFile(path, baos)) {
                retVal = baos.toByteArray();
                if (Global.ASSISTANT_DEBUG) {
                    Log.d("GodFather", "ThumbnailCache readeDataForPath is " + path + (retVal != null ? " successful." : " failure."));
                }
            }        
            // The stream is closed in every case, including after a failed read.
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return retVal;        
    }
    
    /**
     * Read data from the file for the specified file path.
     * 
     * @param path the file path
     * @return the byte array.
     */
    public byte[] readeDataForPath(String path) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        synchronized (mLock) {
            byte[] retVal = null;
            if (FileUtil.readFile(path, baos)) {
                retVal = baos.toByteArray();
                if (Global.ASSISTANT_DEBUG) {
                    Log.d("GodFather", "ThumbnailCache readeDataForPath is " + path + (retVal != null ? " successful." : " failure."));
                }
            }        
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return retVal;
        }
    }
    
    /**
     * Write data to the file for the specified key.
     * 
     * @param key the write key.
     * @param data the byte array
     * @return true if the data was written.
     */
    public boolean writeFileForKey(String key, byte[] data) {
        if (mPersistanceThreshold <= 0) return false;
        String path = getCachePath(key);
        // Low free space is only logged. The write still proceeds.
        if (FileUtil.freeSpaceOnSd() < PERSISTANCE_FREESPACE_THRESHOLD) {
            if (Global.ASSISTANT_DEBUG) {
                Log.d("GodFather", "ThumbnailCache writeFileForkey key is " + key + " path is " + path + " SD Low Space : " + FileUtil.freeSpaceOnSd());            
            }
        }          
        // Null data writes nothing and returns false.
        if (data != null) {
            synchronized (mLock) {
                boolean retVal = FileUtil.write2File(data, path);
                if (Global.ASSISTANT_DEBUG) {
                    Log.d("GodFather", "ThumbnailCache writeFileForkey key is " + key + " path is " + path + (retVal ? " successful." : " failure."));
                }
                return retVal;
            }
        }
        return false;
    }
    
    /**
     * Delete file for the specified key.
     * 
     * @param key the delete key.
     * @return true if succeed.
     */
    public boolean deleteFileForKey(String key) {
        if (mPersistanceThreshold <= 0) return false;
        String path = getCachePath(key);
        synchronized (mLock) {
            boolean retVal = FileUtil.deleteFile(path);
            if (Global.ASSISTANT_DEBUG) {
                Log.d("GodFather", "ThumbnailCache deleteFileForkey key is " + key + " path is " + path + (retVal ? " successful." : " failure."));
            }
            return retVal;
        }
    }
    /**
     * This is the sum across all instances. It is not the size of any single cache.
     */
    public static long getFirstLevCacheSize(){
    	return mFirstLevCacheSize;
    }
}
