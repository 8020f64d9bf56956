/*
 * Reports the total and the free bytes of the filesystem that holds a path, multiplying block size
 * by block count through StatFs.
 */
package com.app.share;

import android.os.Build;
import android.os.StatFs;

public class StorageUtils {
	private static final String TAG = "s";

	// 获取存储卡的总共大小
	public static long getTotalSize(String storagePath) {
		try {
			StatFs statFs = new StatFs(storagePath);
			long blockSize = 0;
			long totalBlocks = 0;
	        // The long getters exist from API 18; older releases have only the int getters, whose
	        // results are widened to long before multiplying.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = statFs.getBlockSizeLong();
                totalBlocks = statFs.getBlockCountLong();
            } else {
                blockSize = statFs.getBlockSize();
                totalBlocks = statFs.getBlockCount();
            }
			return blockSize * totalBlocks;
		} catch (Exception e) {
			// Any failure, such as a path that StatFs rejects, is logged and reported as 0 bytes.
			e.printStackTrace();
		}
		return 0;
	}

	// 获取存储卡可用容量
	public static long getAvailableSize(String storagePath) {
		try {
			StatFs statFs = new StatFs(storagePath);
			long blockSize = 0;
            long availableBlocks = 0;
            // Counts only the blocks available to applications, not every free block.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = statFs.getBlockSizeLong();
                availableBlocks = statFs.getAvailableBlocksLong();
            } else {
                blockSize = statFs.getBlockSize();
                availableBlocks = statFs.getAvailableBlocks();
            }
			return blockSize * availableBlocks;
		} catch (Exception e) {
			// As above, a failure yields 0, so callers cannot tell an error from a full
			// filesystem.
			e.printStackTrace();
		}
		return 0;
	}

}
