/*
 * Writes a bitmap to a JPEG file at quality 100, creating the target directory first. It returns
 * nothing, so a caller cannot tell whether the write succeeded; the stream, once opened, is closed
 * in finally.
 */
package com.dravitix.mycenter.header;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapSaver {

	/**
	 * 把图片以JPEG写到 dir/name，目录不存在时先建立；失败只打印异常。
	 */
	public static void saveBitmap(String dir, String name, Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			File folder = new File(dir);
			if (!folder.exists()) {
				// The mkdirs result is ignored; if it fails, opening the file throws and the
				// exception is caught below.
				folder.mkdirs();
			}
			out = new FileOutputStream(new File(folder, name));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
