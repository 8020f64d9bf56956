package com.app.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ImageView;

import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileInputStream;
import com.github.mjdev.libaums.fs.UsbFileStreamFactory;
import com.dravitix.brows.FileOps;
import com.dravitix.newmain.UsbReceive;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * 文件类
 * 兼容java文件访问和usb文件访问两种类型
 */
public class BrowseFile {
	private File file = null;
	private UsbFile usbFile = null;
	/**
	 * Handles are opened lazily on the first seek/read/write and kept until close(). Reading and
	 * writing use separate handles, so each keeps its own position.
	 */
	private RandomAccessFile readFile = null;
	private UsbFileStream usbStream = null;
	private RandomAccessFile writeFile = null;
	private UsbFileOutputStream usbOutput = null;
	/**
	 * This mode is passed to RandomAccessFile for local files. For USB, a non-empty mode is what
	 * allows write/seekWrite to create and write the file.
	 */
	private String openMode = "";
	private String path = "";
	public int type = 0;
	/**
	 * These are instance fields, not constants. type is compared against them.
	 */
	public int TYPE_LOCAL = 1;
	public int TYPE_USB = 2;
	private static ImageLoader imageLoader;
	
	public BrowseFile(String fullpath) {
		this(fullpath, "r");
	}
	
	/**
	 * 读取文件
	 * @param fullpath 文件完整路径
	 * @param openMode 打开模式
	 */
	public BrowseFile(String fullpath, String openMode) {
		this.path = fullpath;	
		this.openMode = openMode;
		if (FileOps.isUsbPath(fullpath)) {
			// usbFile stays null when nothing is found. exists() is then false, and
			// createFile()/write() can resolve it later.
			usbFile = UsbReceive.findFile(fullpath);
			type = TYPE_USB;			
		} else {
			file = new File(fullpath);
			type = TYPE_LOCAL;						
		}		
	}
	
	/**
	 * openMode stays "" here, so USB write and seekWrite do nothing on instances built from a
	 * UsbFile.
	 */
	public BrowseFile(UsbFile usbFile) {
		this.path = UsbReceive.getFullPath(usbFile);
		this.usbFile = usbFile;
		type = TYPE_USB;			
	}

	
	public boolean exists() {
		if (type == TYPE_LOCAL && file != null && file.exists()) {
			return true;
		}
		if (type == TYPE_USB && usbFile != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * 创建目录
	 */
	public boolean makeDir() {
		boolean result = false;
		try {
			if (type == TYPE_LOCAL && file != null) {
				result = file.mkdir();
			}
			// The "/USB0" root is never created.
			if (type == TYPE_USB && !path.equals("/USB0")) {
				FileOps.resolveUsbFile(path, 1, 1);
				result = true;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 创建文件
	 */
	public boolean createFile() {
		boolean result = false;
		try {
			if (type == TYPE_LOCAL && file != null) {
				result = file.createNewFile();
			}
			if (type == TYPE_USB && !path.equals("/USB0")) {
				// This reports true even if the file already existed, unlike the local
				// createNewFile.
				usbFile = FileOps.resolveUsbFile(path, 0, 1);
				result = true;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}	
	
	public boolean rename(String name) {
		boolean result = false;
		try {
			if (type == TYPE_LOCAL && file != null) {
				// The new name stays in the same directory. path and file keep the old name
				// afterwards.
				String newPath = path.substring(0, path.lastIndexOf("/") + 1) + name;
				result = file.renameTo(new File(newPath));
			}
			if (type == TYPE_USB && usbFile != null) {
				usbFile.setName(name);
				result = true;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	public boolean delete() {
		boolean result = false;
		try {
			if (type == TYPE_LOCAL && file != null) {
				result = file.delete();
			}
			if (type == TYPE_USB && usbFile != null) {
				usbFile.delete();
				result = true;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}	
	
	public BrowseFile[] listFiles() {
		// This returns null for an empty directory as well as on failure, never an empty array.
		BrowseFile[] result = null;
		try {
			if (type == TYPE_LOCAL && file != null && file.exists()) {
				File[] listFiles = file.listFiles();
				int length = listFiles.length;
				if (length > 0) {
					result = new BrowseFile[length];
					for(int i=0; i<length; i++) {
						result[i] = new BrowseFile(listFiles[i].getPath());
					}
				}
			}
			if (type == TYPE_USB && usbFile != null) {
				UsbFile[] listFiles = usbFile.listFiles();
				int length = listFiles.length;
				if (length > 0) {
					result = new BrowseFile[length];
					for(int i=0; i<length; i++) {
						result[i] = new BrowseFile(listFiles[i]);
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}	
	
	public String getName() {
		String result = "";
		if (type == TYPE_LOCAL && file != null) {
			return file.getName();			
		}
		if (type == TYPE_USB && usbFile != null) {
			result = usbFile.getName();
		}
		return result;
	}
	
	public long getLength() {
		if (type == TYPE_LOCAL && file != null) {
			return file.length();			
		}
		if (type == TYPE_USB && usbFile != null) {
			return usbFile.getLength();
		}
		return 0;
	}	
	
	/**
	 * 是否目录
	 */
	public boolean isDirectory() {
		if (type == TYPE_LOCAL && file != null && file.isDirectory()) {
			return true;
		}
		if (type == TYPE_USB && usbFile != null && usbFile.isDirectory()) {
			return true;
		}
		return false;
	}	
	
	/**
	 * 获取文件路径
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Opens a stream for reading from this file.
	 * @return stream
	 */
	public InputStream openInputStream() {
		InputStream result = null;
		try {
			// A local stream is opened only for an existing file; otherwise the result is null.
			if (type == TYPE_LOCAL && file != null && file.exists()) {
				result = new FileInputStream(this.path);
			}
			if (type == TYPE_USB && usbFile != null) {
				result = new UsbFileInputStream(usbFile);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}	
	
	/**
	 * Opens a stream for writing from this file.
	 * @return stream
	 */
	public OutputStream openOutputStream() {
		OutputStream result = null;
		try {
			// Requires the local file to exist. Opening truncates it.
			if (type == TYPE_LOCAL && file != null && file.exists()) {
				result = new FileOutputStream(this.path);
			}
			if (type == TYPE_USB && usbFile != null) {
				result = UsbFileStreamFactory.createBufferedOutputStream(usbFile, UsbReceive.getFileSystem());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}		
	
	/**
	 * Sets the file pointer offset, measured from the beginning of this file,
	 * at which the next read or write occurs.	
	 * @param position offset from the beginning of the file
	 */
	public void seekRead(long position) {
		try {
			if (type == TYPE_LOCAL && file != null) {
				if (readFile == null) {
					readFile = new RandomAccessFile(this.file, this.openMode);	
				}
				readFile.seek(position);
			}
			if (type == TYPE_USB && usbFile != null) {
				if (usbStream == null) {
					usbStream = new UsbFileStream(usbFile);
				}
				// UsbFileStream.seek sets an absolute position, so position is absolute for both
				// types.
				usbStream.seek(position);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}	
	
	
	public int read(byte[] buffer) throws IOException {
		int result = -1;
		try {
			if (type == TYPE_LOCAL && file != null) {
				if (readFile == null) {
					readFile = new RandomAccessFile(this.file, this.openMode);	
				}
				result = readFile.read(buffer);
			}
			if (type == TYPE_USB && usbFile != null) {
				if (usbStream == null) {
					usbStream = new UsbFileStream(usbFile);
				}
				result = usbStream.read(buffer);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		return result;
	}
	
	
    /**Writes a sub array of bytes.
     * @param b - the bytes to be written
     * @param off - the start offset in the data
     * @param len - the number of bytes that are written
     */
	public void write(byte[] b,int off,int len) throws IOException {
		try {
			if (type == TYPE_LOCAL && file != null) {
				if (writeFile == null) {
					writeFile = new RandomAccessFile(this.file, this.openMode);	
				}
				writeFile.write(b, off, len);
			}
			//create if it doesn't exist
			if (type == TYPE_USB && !this.openMode.equals("")) {
				if (this.usbFile == null) {
					createFile();
				}
				if (usbOutput == null) {
					usbOutput = new UsbFileOutputStream(usbFile);
				}
				usbOutput.write(b, off, len);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}	
	
	
	/**Seek to the position
	 * @param pos offset from the beginning of the file
	 */
	public void seekWrite(long pos) {
		try {
			if (type == TYPE_LOCAL && file != null) {
				if (writeFile == null) {
					writeFile = new RandomAccessFile(this.file, this.openMode);	
				}
				writeFile.seek(pos);
			}
			//create if it doesn't exist
			if (type == TYPE_USB && !this.openMode.equals("")) {
				if (this.usbFile == null) {
					createFile();
				}
				if (usbOutput == null) {
					usbOutput = new UsbFileOutputStream(usbFile);
				}
				usbOutput.seek(pos);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void close() {
		try {
			if (type == TYPE_LOCAL) {
				if (readFile != null) {
					readFile.close();
				}
				if (writeFile != null) {
					writeFile.close();
				}				
			}
			if (type == TYPE_USB) {
				if (usbStream != null) {
					usbStream.close();
				}
				if (usbOutput != null) {
					usbOutput.close();
				}				
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Computes the path of the cache file
	 * @param fullpath source file path
	 * @param size source file size
	 * @return cache file path, empty on failure
	 */
	public static String getCachePath(String fullpath, long size) {
		String cachePath = "";
		try {
			String srcName = FileUtils2.getFileName(fullpath);			
			String srcNameWithoutExt = FileUtils2.stripExtension(srcName);
			String extension = FileUtils2.getFileExtension(srcName);		
			
			//short name made of the first and the last character of the name
			String shortName = srcNameWithoutExt.substring(0, 1);
			int strLength = srcNameWithoutExt.length();
			if (strLength > 1) {
				shortName = shortName + srcNameWithoutExt.substring(strLength-1, strLength);
			}
			
			cachePath = AppState.folderPaths[3] 
					+ "/" + shortName + size + extension;
			
		} catch(Exception ex) {
		
		}
		return cachePath;
	}
	
	/**
	 * Update the imageview with the usb image;
	 * new cache image file will be created if it does not exist
	 * @param usbPath source image path
	 * @param usbFileSize source image size
	 * @param imageView target view
	 */
	public static void displayImage(final String usbPath, long usbFileSize, 
			 final ImageView imageView) {
		if (imageLoader == null) {
			imageLoader = AppState.getImageLoader();
		}
		if (FileOps.isUsbPath(usbPath)) { //display usb file
			final String cacheFilePath = getCachePath(usbPath, usbFileSize);
			final File cacheFile = new File(cacheFilePath);
			// A zero-length cache file counts as missing and is rebuilt.
			if (cacheFile.exists() && cacheFile.length() > 0) { //load from cache file
				imageLoader.displayImage("file://" + cacheFile, imageView);						
			} else {
				//cache usb image and display
				new BackgroundTask() {
					@Override
					protected void onSuccess(Object result) {
						onDone((String)result);
					}	    				
					@Override
					public Object call() { //code is executed in background thread  
						return doInBackground();
					}
			
					public String doInBackground() {  		
						//copy cache file to local storage
						ImageUtils.compressImage(usbPath, cacheFile);						
										
						return "";
					}
					
		    		protected void onDone(String result) {
		    			//update view
		    			if (cacheFile.exists()) {
			    			imageLoader.displayImage("file://" + cacheFile, imageView);			    			
		    			}
		    		}	
				}.execute();	
			}
		} else {
			// Non-USB paths are displayed directly, without caching.
			imageLoader.displayImage("file://" + usbPath, imageView); //local compatibility
		}
	}	
	
	/**
	 * Returns the path to the file from cache storage
	 * @param usbPath source file path
	 * @param usbFileSize source file size
	 * @return cache file path, empty if not cached
	 */
    public static String getExistingCachePath(String usbPath, long usbFileSize) {
    	String path = "";
    	if (FileOps.isUsbPath(usbPath)) {
    		path = getCachePath(usbPath, usbFileSize);
    		File aFile = new File(path);
    		// Only a non-empty cache file counts. Non-USB paths are returned unchanged.
    		if (!aFile.exists() || aFile.length() <= 0) {
    			path = ""; //cache file does not exist
    		}
    	} else { //file path
    		path = usbPath;
    	}
    	return path;
    }	
    
    /**
     * Considers USB path and calls back with a local file path
     * @param context
     * @param path
     * @param callback
     */
	public static void openCached(final Context context, final String path, final AppState.ResultCallback callback) {
		if (FileOps.isUsbPath(path)) {
			final BrowseFile browseFile = new BrowseFile(path);
			long length = browseFile.getLength();
			// Same cache name as getExistingCachePath and ensureCached use for this file.
			final String cachePath = getCachePath(path, length);
			File cacheFile = new File(cachePath);
			if (cacheFile.exists() && cacheFile.length() > 0) {
				callback.onResult(cachePath); //open from cache
			} else {
				// The callback fires only after "继续" and only if the copy left a file. On cancel
				// it never fires.
				CustomDialog.messageBox(context, new String[]{"提示", "当前操作需要先将文件缓存到内存卡，是否继续？", "继续", "取消"},
				new DialogInterface.OnClickListener(){
		             public void onClick(DialogInterface dialog, int which) {
		                 dialog.dismiss();
		                 final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		                 loading.setCancelable(false);
		                 loading.show();		
		                 //cache path
		                 new BackgroundTask() {
		          	    		@Override
		          	    		protected void onSuccess(Object result) {
		          	    			onDone((String)result);
		          	    		}	    				
		          	    		@Override
		          	    		public Object call() { //code is executed in background thread  
		          	    			return doInBackground();
		          	    		}
		          			
		          	    		public String doInBackground() {  		
		          	    			//copy cache file to local storage
		          	    			FileOps fileOps = new FileOps();
									fileOps.copyFile(context, path, cachePath);
		          	    			return "";
		          	    		}
		          	    		
		              		protected void onDone(String result) {
		              			//update view
		              			loading.cancel();		              			
		              			File cachedCopy = new File(cachePath);
		                 		if (cachedCopy.exists()) {
		                 			callback.onResult(cachePath);
		                 		}
		              		}
		          		}.execute();
		             }
		        });
			}
		} else { //local file
			callback.onResult(path);
		}
	}	
	
	/**
	 * 检测文件列表是否已全部缓存
	 * 遇到第一个未缓存的文件时提示缓存并返回false
	 * @param context
	 * @param fInfoList
	 * @param callback
	 * @return
	 */
	public static boolean ensureCached(final Context context, final List<DataBean.FileInfo> fInfoList, final AppState.DownloadCompleteCallback callback) {
		// Only the first uncached USB file is prompted for, and the method returns false at once.
		// Remaining files are checked only on a later call.
		int nFilesCount = fInfoList.size();
		//find the first file that has not been cached
		for(int i=0; i<nFilesCount; i++) {
			String path = fInfoList.get(i).filepath;
			if (FileOps.isUsbPath(path)) {
				String cachePath = getCachePath(path, fInfoList.get(i).filesize);
				File cacheFile = new File(cachePath);			
				if (!cacheFile.exists() || cacheFile.length() <= 0) {
					CustomDialog.messageBox(context, new String[]{"提示", "当前操作需要先将文件(" + fInfoList.get(i).filename + ")缓存到内存卡，是否继续？", "继续", "取消"},
					new DialogInterface.OnClickListener(){
			             public void onClick(DialogInterface dialog, int which) {
			                 dialog.dismiss();
			                 final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			                 loading.setCancelable(false);
			                 loading.show();	
			                 //cache path
			                 new BackgroundTask() {
			          	    		@Override
			          	    		protected void onSuccess(Object result) {
			          	    			onDone((String)result);
			          	    		}	    				
			          	    		@Override
			          	    		public Object call() { //code is executed in background thread  
			          	    			return doInBackground();
			          	    		}
			          			
			          	    		public String doInBackground() {  		
			          	    			//copy cache file to local storage
			          	    			FileOps fileOps = new FileOps();
										fileOps.copyFile(context, path, cachePath);
			          	    			return "";
			          	    		}
			          	    		
			              		protected void onDone(String result) {
			              			//update view
			              			loading.cancel();
			              			// This fires after the copy whether or not it succeeded.
			              			callback.onDownloadComplete();
			              		}
			          		}.execute();
			             }
			        });
					return false;
				}				
			}
		}
		return true;
	}		
}
