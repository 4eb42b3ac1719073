/*
 * Tracks last-use timestamps for the files in one thumbnail cache directory and keeps the file
 * count under a limit by deleting the least recently used half. A reload reads a binary .dirinfo
 * record of path and timestamp pairs. It then scans the directory to add files the record lacks,
 * using each file's modification time, and re-sorts newest first when any were added. The
 * synchronized map holds path to timestamp, the list holds paths in recency order with index 0
 * newest, and the map object also serves as the lock guarding the list. Changes are written back
 * through a temporary .dirinfo_bak file that is renamed over .dirinfo.
 */
package com.evteza.gp.cache;

import android.util.Log;

import com.evteza.gp.Global;
import com.evteza.gp.utils.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * thumbnail DiskCache LRU control by count
 */
public class ThumbnailCountLimitedDiskCacheLRU {

	public static final String TAG = "ThumbnailCountLimitedDiskCacheLRU";

	// 时间戳数据字段id
	public static final int THUMBNAIL_DISKCACHE_LRU_FIELD_URI = 0;
	public static final int THUMBNAIL_DISKCACHE_LRU_FIELD_TIMESTAMP = 1;

	/**
	 * Entry-count threshold: trimming starts once the list holds at least this many paths.
	 */
	private final int mSizeLimit;
	/**
	 * Sum of getSize over tracked files; since getSize returns 1 unless overridden, this is a file
	 * count.
	 */
	private final AtomicLong mCacheSize;

	protected File mCacheDir;// 数据文件夹

	// 数据文件数据 map 和arrray 这里不应该用 uri 而应该是文件的完整路径
	private Map<String, Long> mLastUsageDataMap = Collections.synchronizedMap(new HashMap<String, Long>());
	/**
	 * Index 0 is the newest path and the tail the oldest; trimming removes from the tail.
	 */
	private ArrayList<String> mLastUsageDataArrayList = new ArrayList<String>();
	/**
	 * Set only at the end of a reload; while false, get and lastUsageDataPersistance do nothing.
	 */
	private boolean mLastUsageDataLoaded = false;

	public ThumbnailCountLimitedDiskCacheLRU(File cacheDir, int sizeLimit) {
		this.mCacheDir = cacheDir;
		this.mSizeLimit = sizeLimit;
		mCacheSize = new AtomicLong();
		// The constructor does disk I/O: the full load, merge, trim and write happen before it
		// returns.
		reloadLRUData();
	}

	public void reloadLRUData() {

		// Resetting first keeps stale entries out of the reload; the scan must follow the load so
		// only files missing from the record get their modification time as timestamp.
		reset();
		doLoadLastUsageData();
		doScanDirAndMergeLastUsageData();

	}

	/**
	 * Returns true only when the directory holds a path not yet in the map. It sets mCacheSize
	 * from the scan, skipping paths ending in .nomedia and the usage record.
	 */
	private boolean scanDirFillLastUsageData() {
		boolean bNeedSave = false;
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			long currentSize = 0;
			for (File f : files) {
				// The usage record (.dirinfo and its _bak) is no cache entry.
				if (!f.getPath().endsWith(".nomedia") && !f.getName().startsWith(".dirinfo")) {
				// Every scanned file is counted, whether or not it was in the record, and the
				// total replaces the count set by the load.
				currentSize += getSize(f.getPath());
				if (mLastUsageDataMap.get(f.getPath()) == null) {
					// A file unknown to the record gets its modification time as last use, so it
					// sorts among the others by that time.
					mLastUsageDataMap.put(f.getPath(), f.lastModified());
					bNeedSave = true;
					if (Global.ASSISTANT_DEBUG)
						Log.d("RiverFox", TAG + " do scanDirFillLastUsageData have new file add " + f.getPath() + " lastModified is " + f.lastModified() + " to mLastUsageDataMap.size is " + mLastUsageDataMap.size());
				}
				}
			}
			mCacheSize.set(currentSize);
			if (Global.ASSISTANT_DEBUG)
				Log.d("RiverFox", TAG + " do scanDirFillLastUsageData mCacheSize is " + mCacheSize.get());
		}
		return bNeedSave;
	}

	// .dirinfo: record count, then per record (key, len, value) units for uri and timestamp
	private boolean doLoadLastUsageData() {

		// Without a .dirinfo file the FileInputStream constructor throws and the method returns
		// false with nothing loaded; the directory scan then supplies every entry.
		boolean encounterError = false;
		boolean bNoProblem = true;

		String s_dirinfo = mCacheDir + "/" + ".dirinfo";

		DataInputStream dis = null;

		long currentSize = 0;

		try {

			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(s_dirinfo)));

			String strFileUri = null;
			long lTimeStamp = 0;

			// Format: an int record count, then per record two units of (int key, int length,
			// payload); the URI payload is length bytes, the timestamp payload is read as an
			// 8-byte long whatever length was stored.
			int iRecordNum = dis.readInt();

			if (Global.ASSISTANT_DEBUG)
				Log.d("RiverFox", TAG + " do lastUsageLoad for " + mCacheDir + " recordNum is " + iRecordNum + "");

			for (; iRecordNum != 0 && bNoProblem; --iRecordNum) {
				for (int unitFetchedCount = 0; unitFetchedCount != 2 && bNoProblem; ++unitFetchedCount) {

					int unitKey = dis.readInt();
					int unitLen = dis.readInt();

					if (unitLen > 0) {
						switch (unitKey) {
						case THUMBNAIL_DISKCACHE_LRU_FIELD_URI:
							byte[] data = new byte[unitLen];
							int unitLenByRead = dis.read(data);
							// A short read counts as a corrupt record and stops the whole load;
							// entries already added stay in the map.
							if (unitLen == unitLenByRead) {
								strFileUri = new String(data);
							} else {
								// encounter weird unit len
								if (Global.ASSISTANT_DEBUG)
									Log.d("RiverFox", TAG + " do lastUsageLoad for " + mCacheDir + " have problem when recordNum is " + iRecordNum + " unitKey is " + unitKey + " unitLen is " + unitLen + " mismatch unitLenByRead" + unitLenByRead + "");
								bNoProblem = false;
							}

							break;
						case THUMBNAIL_DISKCACHE_LRU_FIELD_TIMESTAMP:
							lTimeStamp = dis.readLong();
							break;

						default:
							// encounter weird key
							if (Global.ASSISTANT_DEBUG)
								Log.d("RiverFox", TAG + " do lastUsageLoad for " + mCacheDir + " have problem when recordNum is " + iRecordNum + " invalid unitKey is " + unitKey + "");
							bNoProblem = false;
							break;
						}
					} else {
						// encounter weird unit len
						if (Global.ASSISTANT_DEBUG)
							Log.d("RiverFox", TAG + " do lastUsageLoad for " + mCacheDir + " have problem when recordNum is " + iRecordNum + " unitKey is " + unitKey + " invalid unitLen is " + unitLen + "");
						bNoProblem = false;
					}
				}

				// Records for files no longer on disk are dropped; list order follows the record
				// order, which is the list order at the last write.
				if (bNoProblem && FileUtil.getFileLastModified(strFileUri) != 0) {
					synchronized (mLastUsageDataMap) {
						mLastUsageDataMap.put(strFileUri, lTimeStamp);
						mLastUsageDataArrayList.add(strFileUri);
					}
					currentSize += getSize(strFileUri);
					if (Global.ASSISTANT_DEBUG) {
						synchronized (mLastUsageDataMap) {
							Log.d("RiverFox", TAG + " do lastUsageLoad add " + strFileUri + " last access timestamp is " + lTimeStamp + " to mLastUsageDataMap.size is " + mLastUsageDataMap.size());
						}
					}
				}
			}
		} catch (Exception e) {
			encounterError = true;
			if (Global.ASSISTANT_DEBUG)
				e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					if (Global.ASSISTANT_DEBUG)
						e.printStackTrace();
				}
			}
			// mCacheSize is taken from the load only when the whole record parsed.
			if (!encounterError && bNoProblem) {
				synchronized (mLastUsageDataMap) {
					mCacheSize.set(currentSize);
				}
				if (Global.ASSISTANT_DEBUG)
					Log.d("RiverFox", TAG + " do lastUsageLoad mCacheSize is " + mCacheSize.get());
			}
		}
		return !encounterError && bNoProblem;
	}

	/**
	 * Marks a path as just used by moving it, or adding it if unknown, to the head of the list
	 * with the current time. It never trims, so the count can pass mSizeLimit until the next
	 * reload; removing from the list by value is a linear search.
	 */
	public void get(String strUri) {
		if (mLastUsageDataLoaded) {
			long lcurrentTimestap = System.currentTimeMillis();
			synchronized (mLastUsageDataMap) {
				if (mLastUsageDataMap.get(strUri) != null) {
					// override
					if (Global.ASSISTANT_DEBUG)
						Log.d("RiverFox", TAG + " do get for " + mCacheDir + " remove uri " + strUri + " lastmodified is " + mLastUsageDataMap.get(strUri) + "");
					mLastUsageDataMap.remove(strUri);
					mLastUsageDataArrayList.remove(strUri);
				}

				// Removing before adding keeps each path in the list only once.
				mLastUsageDataArrayList.add(0, strUri);
				mLastUsageDataMap.put(strUri, lcurrentTimestap);
				if (Global.ASSISTANT_DEBUG)
					Log.d("RiverFox", TAG + " do get for " + mCacheDir + " set uri " + strUri + " lastmodified to " + lcurrentTimestap + "");
			}
		} else {
			if (Global.ASSISTANT_DEBUG)
				Log.d("RiverFox", TAG + " do get for " + mCacheDir + " uri " + strUri + " for " + mCacheDir + " LRU not ready");
		}
	}

	/**
	 * Deletes every file in the directory, .dirinfo and .nomedia included, and leaves the loaded
	 * flag false, so get and persistence do nothing until reloadLRUData runs again.
	 */
	public void clear() {
		reset();
		synchronized (mLastUsageDataMap) {
			File[] files = mCacheDir.listFiles();
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
		}

	}

	private void reset() {
		synchronized (mLastUsageDataMap) {
			mLastUsageDataMap.clear();
			mLastUsageDataArrayList.clear();
			mCacheSize.set(0);
			mLastUsageDataLoaded = false;
		}
	}

	private void doScanDirAndMergeLastUsageData() {

		SimpleDateFormat lastModifiedSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		synchronized (mLastUsageDataMap) {
			// The list is rebuilt from the map, sorted newest first, only when new files were
			// found; otherwise it keeps the record's order.
			if (scanDirFillLastUsageData()) {
				ArrayList<fileInfo> fileInfoList = new ArrayList<fileInfo>();
				Iterator<String> it = (Iterator<String>) mLastUsageDataMap.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					long lastModified = mLastUsageDataMap.get(key);
					fileInfoList.add(new fileInfo(key, lastModified));
					if (Global.ASSISTANT_DEBUG)
						Log.d("RiverFox", TAG + " doScanDirAndMergeLastUsageData for " + mCacheDir + " file is " + key + " lastModified is " + lastModified + " date is " + lastModifiedSdf.format(lastModified) + "");
				}

				mLastUsageDataArrayList.clear();

				Collections.sort(fileInfoList);

				if (Global.ASSISTANT_DEBUG)
					Log.d("RiverFox", TAG + " doScanDirAndMergeLastUsageData for " + mCacheDir + " do Collections.sort (fileInfoList) size is " + fileInfoList.size() + "");

				for (fileInfo sortedListUnit : fileInfoList) {
					if (Global.ASSISTANT_DEBUG)
						Log.d("RiverFox", TAG + " doScanDirAndMergeLastUsageData for " + mCacheDir + " after orded file is " + sortedListUnit.mFileUri + " lastModified is " + sortedListUnit.mLastModified + " date is " + lastModifiedSdf.format(sortedListUnit.mLastModified) + "");
					mLastUsageDataArrayList.add(sortedListUnit.mFileUri);
				}
				fileInfoList.clear();
			}

			if (Global.ASSISTANT_DEBUG)
				Log.d("RiverFox", TAG + " doScanDirAndMergeLastUsageData for " + mCacheDir + " mLastUsageDataArrayList.size is " + mLastUsageDataArrayList.size() + " mSizeLimit is " + mSizeLimit + "");

			// over the limit: drop the older half from the tail, the newest entry stays
			if (mSizeLimit <= mLastUsageDataArrayList.size()) {
				// Example: a limit of 100 with 120 entries gives deleteCount 60, removing indices
				// 119 down to 60 and leaving 60. The loop stops above index 0, so a single entry
				// is never deleted.
				int deleteCount = mLastUsageDataArrayList.size() / 2;
				int indexToDelete = mLastUsageDataArrayList.size() - 1;
				while (indexToDelete > 0 && deleteCount > 0) {
					if (Global.ASSISTANT_DEBUG)
						Log.d("RiverFox", TAG + " doScanDirAndMergeLastUsageData for " + mCacheDir + " delete file is " + mLastUsageDataArrayList.get(indexToDelete) + " lastModified is " + mLastUsageDataMap.get(mLastUsageDataArrayList.get(indexToDelete)) + " date is " + lastModifiedSdf.format(mLastUsageDataMap.get(mLastUsageDataArrayList.get(indexToDelete))) + "");
					FileUtil.deleteFile(mLastUsageDataArrayList.get(indexToDelete));
					// The path is read from the list before its removal at the end of this step,
					// so map removal and size update use the same entry; removing at the tail
					// shifts no earlier index.
					mLastUsageDataMap.remove(mLastUsageDataArrayList.get(indexToDelete));
					mCacheSize.set(mCacheSize.get() - getSize(mLastUsageDataArrayList.get(indexToDelete)));
					if (Global.ASSISTANT_DEBUG)
						Log.d("RiverFox", TAG + " doScanDirAndMergeLastUsageData after remove file " + mLastUsageDataArrayList.get(indexToDelete) + " mCacheSize is " + mCacheSize.get());
					mLastUsageDataArrayList.remove(indexToDelete);
					--indexToDelete;
					--deleteCount;
				}
			}

			// Set inside the lock before persisting, since lastUsageDataPersistance returns early
			// while this flag is false.
			mLastUsageDataLoaded = true;
		}

		lastUsageDataPersistance();
	}

	/**
	 * Writes the map and list to .dirinfo in list order, newest first; an empty map or an
	 * unfinished load writes nothing and keeps the old file.
	 */
	public void lastUsageDataPersistance() {
		// 持久化数据
		String s_dirinfo = mCacheDir + "/" + ".dirinfo";
		String s_dirinfoBak = mCacheDir + "/" + ".dirinfo_bak";

		if (!mLastUsageDataLoaded) {
			if (Global.ASSISTANT_DEBUG)
				Log.d("RiverFox", TAG + " lastUsageDataPersistance for " + mCacheDir + " LRU not ready");
			return;
		}

		synchronized (mLastUsageDataMap) {
			if (mLastUsageDataMap.size() == 0) {
				if (Global.ASSISTANT_DEBUG)
					Log.d("RiverFox", TAG + " lastUsageDataPersistance for " + mCacheDir + " have no file");
				return;
			}
		}

		ArrayList<LRUObject> lRUObjectList = new ArrayList<LRUObject>();
		int size = 0;
		int recordNum = 0;
		synchronized (mLastUsageDataMap) {
			// Snapshot under the lock so the write below runs without holding it; recordNum comes
			// from the map, records come from list entries found in the map, and null slots keep
			// indexes aligned with size.
			recordNum = mLastUsageDataMap.size();

			size = mLastUsageDataArrayList.size();

			for (int index = 0; index != size; ++index) {

				if (mLastUsageDataMap.get(mLastUsageDataArrayList.get(index)) != null) {
					LRUObject lRUObject = new LRUObject();
					lRUObject.url = mLastUsageDataArrayList.get(index);
					lRUObject.time = mLastUsageDataMap.get(lRUObject.url);
					lRUObjectList.add(lRUObject);
					if (Global.ASSISTANT_DEBUG)
						Log.d("RiverFox", TAG + " lastUsageDataPersistance for " + mCacheDir + " write to " + s_dirinfoBak + " uri is " + lRUObject.url + " timestamp is " + lRUObject.time + "");
				} else {
					lRUObjectList.add(null);
				}
			}
		}

		DataOutputStream dos = null;

		try {
			// Writing goes to .dirinfo_bak, then .dirinfo is deleted and the backup renamed into
			// place; an exception leaves the old .dirinfo unless it was already deleted.
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(s_dirinfoBak)));

			dos.writeInt(recordNum);

			for (int index = 0; index != size; ++index) {

				LRUObject lRUObject = lRUObjectList.get(index);
				if (lRUObject != null) {
					dos.writeInt(THUMBNAIL_DISKCACHE_LRU_FIELD_URI);
					// getBytes uses the platform default charset, matching new String(data) in the
					// loader.
					dos.writeInt(lRUObject.url.getBytes().length);
					dos.write(lRUObject.url.getBytes());
					dos.writeInt(THUMBNAIL_DISKCACHE_LRU_FIELD_TIMESTAMP);
					// The timestamp unit's stored length is 64; the loader only checks that it is
					// positive and then reads a long.
					dos.writeInt(64);
					dos.writeLong(lRUObject.time);
				}
			}
			FileUtil.deleteFile(s_dirinfo);
			new File(s_dirinfoBak).renameTo(new File(s_dirinfo));

			if (Global.ASSISTANT_DEBUG)
				Log.d("RiverFox", TAG + " lastUsageDataPersistance for " + mCacheDir + " rename " + s_dirinfoBak + " to " + s_dirinfo);

		} catch (Exception e) {
			if (Global.ASSISTANT_DEBUG)
				e.printStackTrace();
		} catch (Error e) {
			// On an Error the partial backup still replaces .dirinfo before the Error is rethrown.
			FileUtil.deleteFile(s_dirinfo);
			new File(s_dirinfoBak).renameTo(new File(s_dirinfo));

			if (Global.ASSISTANT_DEBUG)
				Log.d("RiverFox", TAG + " lastUsageDataPersistance for " + mCacheDir + " rename " + s_dirinfoBak + " to " + s_dirinfo);
			throw e;
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (IOException e) {
				if (Global.ASSISTANT_DEBUG)
					e.printStackTrace();
			}
		}
	}

	/**
	 * Every file counts as 1, making mCacheSize a file count; a subclass can override this to
	 * measure files.
	 */
	protected int getSize(String path) {
		return 1;
	}

	/**
	 * Pairs a path with its timestamp so the merge can sort them.
	 */
	private class fileInfo implements Comparable<fileInfo> {

		public String mFileUri = null;
		public Long mLastModified = (long) 0;

		public fileInfo(String fileUri, Long lastModified) {
			mFileUri = fileUri;
			mLastModified = lastModified;
		}

		/**
		 * Negating the comparison reverses the order: timestamps 100, 300, 200 sort to 300, 200,
		 * 100, so the oldest path ends at the tail, where trimming removes.
		 */
		@Override
		public int compareTo(fileInfo another) {
			// newest first
			return -mLastModified.compareTo(another.mLastModified);
		}

	}

	/**
	 * A path and timestamp copied out under the lock for the write.
	 */
	private final class LRUObject {
		public String url;
		public long time;
	}

}
