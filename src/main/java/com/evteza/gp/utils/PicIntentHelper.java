/*
 * Turns picture URIs from the gallery or document picker into file paths, manages the temporary
 * JPEG files a camera writes into, and encodes request codes as type * 1000 + id. The obtain
 * methods hand out codes from one shared, wrapping counter; getUniqueIdByBizCode recovers the id,
 * and the id names the file camera_image<id>.jpg under FileUtil.getPicDir(). createCameraImageFile
 * leaves that file empty before capture. startCheckImageFileStateTask later polls it until it is
 * non-empty, shrinks it if it is large, and dispatches an event with its path.
 */
package com.evteza.gp.utils;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.event.EventDispatcherEnum;

import java.io.File;
import java.io.IOException;

public class PicIntentHelper {

	public static final String sImageNamePrefix = "camera_image";
	public static final String sImageNameSuffix = ".jpg";

	/**
	 * Counter shared by the three obtain methods that need a fresh id; it is changed only inside
	 * synchronized methods and stays within 0..999.
	 */
	protected static volatile int mUniqueId = 0;
	/**
	 * Width of each code range: type = code / 1000 and id = code - type * 1000, so ids run from 0
	 * to 999.
	 */
	public static final int BIZ_CODE_MAX_SCOPE = 1000;
	public static final int BIZ_CODE_TYPE_PICK_PICTURE = 1; // 选取照片
	public static final int BIZ_CODE_TYPE_TAKE_PHOTO = 2; // 通过相机拍照
	public static final int BIZ_CODE_TYPE_CROP_PHOTO = 3; // 裁剪照片
	public static final int BIZ_CODE_TYPE_TAKE_PHOTO_FOR_CROP = 4; // 拍照后裁剪


	/**
	 * <br> Description: 处理拍照返回的指定 uri
	 *
	 * @param context
	 * @param uri
	 */
	public static String handleImageBeforeKitKat(Context context, Uri uri) {
		// Queries the URI itself with no selection and reads its DATA column, so the result is
		// null when the provider returns no row.
		return getImagePath(context, uri, null);
	}

	/**
	 * <br> Description: 处理选择照片返回
	 *
	 * @param context
	 * @param uri
	 */
	@TargetApi(19)
	public static String handleImageOnKitKat(Context context, Uri uri) {
		// Stays null for a document URI whose authority is neither the media nor the downloads
		// provider.
		String imagePath = null;
		// 如果是document类型的Uri，则通过document id处理
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				// A media document id has the form type:number, e.g. "image:123" gives "123",
				// which becomes the selection _id=123 against the external images table.
				String id = docId.split(":")[1];// 解析出数字格式的id
				String selection = MediaStore.Images.Media._ID + "=" + id;
				imagePath = getImagePath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
			} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				// Newer downloads ids are "raw:<path>" or a token such as "msf:12", not a number.
				if (docId.startsWith("raw:")) {
					// Drops the four-character prefix, e.g. "raw:/sdcard/a.jpg" yields
					// "/sdcard/a.jpg".
					imagePath = docId.substring(4);
				} else if (android.text.TextUtils.isDigitsOnly(docId)) {
				Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
						Long.valueOf(docId));
				imagePath = getImagePath(context, contentUri, null);
				} else {
					// Any other download id falls back to querying the document URI exactly as
					// given.
					imagePath = getImagePath(context, uri, null);
				}
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			imagePath = getImagePath(context, uri, null);
		} else {
			imagePath = uri.getPath();
		}
		XLog.d(imagePath);
		return imagePath;
	}

	/**
	 * <br> Description: 从指定路径获取图片
	 *
	 * @param context
	 * @param uri
	 * @param selection
	 */
	public static String getImagePath(Context context, Uri uri, String selection) {
		String path = null;
		// 通过Uri和selection来获取真实的图片路径
		Cursor cursor = null;
		try {
			// A null projection returns all columns; only the first row's DATA value is read, so
			// any further matching rows are ignored.
			cursor = context.getContentResolver().query(uri, null, selection, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				}
				cursor.close();
			}
		} catch (Throwable e) {
			// Any Throwable from the query or the read is printed and swallowed, which leaves path
			// null.
			e.printStackTrace();
			// ignore
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * <br> Description: 获取拍照时临时图片的路径
	 *
	 * @param bizCode
	 */
	public static String getCameraImagePathByBizCode(final int bizCode) {
		// Example: bizCode 2042 gives id 42 and therefore the path of camera_image42.jpg in the
		// picture directory.
		return Uri.fromFile(getCameraImageFile(getUniqueIdByBizCode(bizCode))).getPath();
	}

	/**
	 * <br> Description: 这里创建的是拍照时临时的图片文件
	 *
	 * @param bizCode
	 */
	public static File createCameraImageFile(final int bizCode) {
		File cameraImage = getCameraImageFile(getUniqueIdByBizCode(bizCode));
		try {
			// Recreating the file makes it start empty, so the length poll in
			// startCheckImageFileStateTask succeeds only after the camera has written new data.
			if (cameraImage.exists()) {
				// 如果临时文件已经存在，则需要删除，然后再创建
				cameraImage.delete();
			}
			cameraImage.createNewFile();
		} catch (IOException e) {
			// On IOException the File object is still returned, though the file may not exist on
			// disk.
			e.printStackTrace();
		}
		return cameraImage;
	}

	/**
	 * <br> Description: 获取拍照后临时保存的图片
	 *
	 * @param requestCode
	 */
	public static File getCameraImageFile(final int requestCode) {
		// The argument becomes the numeric part of the name, so callers pass the id rather than
		// the full code; id 42 gives camera_image42.jpg.
		File pic = new File(FileUtil.getPicDir(), getImageNameWithReqId(requestCode));
		return pic;
	}

	/**
	 * <br> Description: 根据requestId获取图片名
	 *
	 * @param requestCode
	 */
	private static String getImageNameWithReqId(final int requestCode) {
		return sImageNamePrefix + requestCode + sImageNameSuffix;
	}

	/**
	 * <br> Description: 根据图像路径获取requestId，失败时返回-1
	 *
	 * @param path
	 */
	public static int getRequestIdByPath(final String path) {
		// Takes the number between the prefix and the first ".jpg", e.g. ".../camera_image42.jpg"
		// gives 42, which is the id rather than the full request code.
		int requestCode = -1;
		String subStr = "";
		try {
			subStr = path.substring(path.indexOf(sImageNamePrefix) + sImageNamePrefix.length(),
					path.indexOf(sImageNameSuffix));
			requestCode = Integer.parseInt(subStr);
		} catch(Exception e) {
			// A null path, a missing suffix or non-numeric text ends up here; the result stays -1
			// and the partial text is shown in a toast.
			e.printStackTrace();
			ToastUtil.toastMsg("subStr:" + subStr
					+ "----------------" + "requestCode:" + requestCode);
		}
		return requestCode;
	}

	/**
	 * <br> Description: 等待相机写入图片文件，写入后压缩过大的图片并发送事件
	 *
	 * @param imgPath
	 */
	public static void startCheckImageFileStateTask(final String imgPath) {
		TemporaryThreadManager.get().start(new Runnable() {
			@Override
			public void run() {
				boolean isWriteFinish = false;
				File cameraImage = new File(imgPath);
				// Checks once per second up to 15 times, so the wait lasts about 15 seconds at
				// most; an interrupted sleep is printed and polling continues.
				final int checkTimeoutTicks = 15;// timeout ticks
				for (int ticks = 0; !isWriteFinish && ticks < checkTimeoutTicks; ticks++) {
					long fileSize = cameraImage.length();
					XLog.d(imgPath + "----------sCameraImage.length()" + fileSize);
					isWriteFinish = fileSize > 0;
					if (isWriteFinish) {
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// If the file is still empty after the last check, no event is sent.
				if (isWriteFinish) {
					// 当图片大小大于64K的时候，压缩图片大小
					if (cameraImage.length() > 64 * 1024) {
						// The image is decoded into memory first, which lets the file be deleted
						// and rewritten at the same path; if decoding returns null, the oversized
						// file is kept as it is.
						Bitmap originalBitmap = ImageUtils.getBitmap(imgPath, -1, -1);
						if (originalBitmap != null) {
							cameraImage.delete();
							ImageUtils.compressBitmap(originalBitmap, imgPath, 80);
							// Recycled only after compressBitmap has finished using it.
							originalBitmap.recycle();
						}
					}
					// Sent whether or not compression happened; listeners always receive the
					// original path.
					XApp.sendEvent(EventDispatcherEnum.UI_EVENT_IMAGE_FILE_WRITE_COMPLETE, imgPath);
				}
			}
		});
	}

	public static boolean isPickPictureRequest(final int requestCode) {
		// Integer division picks the type, e.g. codes 1000 to 1999 are pick requests; any code
		// below 1000 matches none of the four checks.
		return BIZ_CODE_TYPE_PICK_PICTURE == requestCode / BIZ_CODE_MAX_SCOPE;
	}

	public static boolean isTakePhotoRequest(final int requestCode) {
		return BIZ_CODE_TYPE_TAKE_PHOTO == requestCode / BIZ_CODE_MAX_SCOPE;
	}

	public static boolean isCropPhotoRequest(final int requestCode) {
		return BIZ_CODE_TYPE_CROP_PHOTO == requestCode / BIZ_CODE_MAX_SCOPE;
	}

	public static boolean isTakePhoto4CropRequest(final int requestCode) {
		return BIZ_CODE_TYPE_TAKE_PHOTO_FOR_CROP == requestCode / BIZ_CODE_MAX_SCOPE;
	}

	public synchronized static int obtainPickPictureBizCode() {
		// Always returns 1000, which is id 0; it does not advance the shared counter.
		return BIZ_CODE_TYPE_PICK_PICTURE * BIZ_CODE_MAX_SCOPE;
	}

	public synchronized static int obtainTakePhotoBizCode() {
		// Increments first and then wraps: from 41 this returns 2042, while from 999 the counter
		// wraps to 0 and returns 2000.
		mUniqueId++;
		if (mUniqueId >= BIZ_CODE_MAX_SCOPE) {
			mUniqueId = 0;
		}
		return BIZ_CODE_TYPE_TAKE_PHOTO * BIZ_CODE_MAX_SCOPE + mUniqueId;
	}

	public synchronized static int obtainCropPhotoBizCode() {
		mUniqueId++;
		if (mUniqueId >= BIZ_CODE_MAX_SCOPE) {
			mUniqueId = 0;
		}
		return BIZ_CODE_TYPE_CROP_PHOTO * BIZ_CODE_MAX_SCOPE + mUniqueId;
	}

	public synchronized static int obtainCropPhotoBizCodeByOld(final int requestCode) {
		// Keeps the id of an earlier code and swaps in the crop type, e.g. 4042 becomes 3042, so
		// both codes refer to camera_image42.jpg.
		return BIZ_CODE_TYPE_CROP_PHOTO * BIZ_CODE_MAX_SCOPE + getUniqueIdByBizCode(requestCode);
	}

	public synchronized static int obtainTakePhoto4CropBizCode() {
		// Draws from the same counter as the take-photo and crop codes, so ids differ across the
		// three types until the counter wraps.
		mUniqueId++;
		if (mUniqueId >= BIZ_CODE_MAX_SCOPE) {
			mUniqueId = 0;
		}
		return BIZ_CODE_TYPE_TAKE_PHOTO_FOR_CROP * BIZ_CODE_MAX_SCOPE + mUniqueId;
	}

	public static int getUniqueIdByBizCode(final int requestCode) {
		// Stays 0 for codes whose type is none of the four, e.g. 5042 or any negative code.
		int uniqueId = 0;
		if (isPickPictureRequest(requestCode)) {
			uniqueId = requestCode - BIZ_CODE_TYPE_PICK_PICTURE * BIZ_CODE_MAX_SCOPE;
		} else if (isTakePhotoRequest(requestCode)) {
			uniqueId = requestCode - BIZ_CODE_TYPE_TAKE_PHOTO * BIZ_CODE_MAX_SCOPE;
		} else if (isCropPhotoRequest(requestCode)) {
			uniqueId = requestCode - BIZ_CODE_TYPE_CROP_PHOTO * BIZ_CODE_MAX_SCOPE;
		} else if (isTakePhoto4CropRequest(requestCode)) {
			uniqueId = requestCode - BIZ_CODE_TYPE_TAKE_PHOTO_FOR_CROP * BIZ_CODE_MAX_SCOPE;
		}
		return uniqueId;
	}

}
