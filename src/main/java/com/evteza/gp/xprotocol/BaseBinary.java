/*
 * Wraps a byte array, either read whole from a file or passed in with a name, as a NoHttp upload
 * body. getLength reports the array size, and onWriteBinary writes the whole array to the given
 * stream in one call and then flushes. The MIME type is looked up from the file name, falls back
 * to "application/octet-stream" when the lookup is empty, and is null when there is no name.
 */
package com.evteza.gp.xprotocol;

import android.text.TextUtils;

import com.evteza.gp.utils.FileUtil;
import com.yolanda.nohttp.Binary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 类描述：二进制数据
 */
public class BaseBinary implements Binary {
	private byte[] bytes;
	private String fileName;

	/**
	 * The whole file is buffered in memory before sending, so the length is known in advance; if
	 * nothing is written to byteOut, bytes is an empty array and getLength returns 0.
	 */
	public BaseBinary(File file) {
		fileName = file.getName();
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		FileUtil.readFile(file.getAbsolutePath(), byteOut);
		bytes = byteOut.toByteArray();
		try {
			byteOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The array is stored by reference, so later changes by the caller change what is sent.
	 */
	public BaseBinary(byte[] data, String name) {
		fileName = name;
		bytes = data;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public String getMimeType() {
		if (!TextUtils.isEmpty(fileName)) {
			String type = com.yolanda.nohttp.tools.FileUtil.getMimeTypeByUrl(fileName);
			if (TextUtils.isEmpty(type)) {
				type = "application/octet-stream";
			}
			return type;
		}
		return null;
	}

	@Override
	public long getLength() {
		// A null array reports length 0 rather than throwing.
		if (bytes == null) {
			return 0;
		} else {
			return bytes.length;
		}
	}

	@Override
	public boolean isFinished() {
		return false;
	}

	@Override
	public void finish(boolean removeFile) {
	}

	@Override
	public void toggleFinish() {
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	public void cancel(boolean removeFile) {
	}

	@Override
	public void toggleCancel() {

	}

	@Override
	public void onWriteBinary(OutputStream out) {
		// An IOException is printed and swallowed, so the caller is not told that the write
		// failed.
		try {
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
