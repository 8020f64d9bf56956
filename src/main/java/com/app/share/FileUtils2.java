/*
 * Static helpers for a file browser: formatting sizes, names and times, picking icons, opening,
 * viewing and sharing files through intents, keeping the Media Store in step, checking
 * permissions, drawing QR codes and finding the local network address. Mime types come from the
 * shared AppState.mimeTypes map. Its keys are lower-case extensions with the leading dot, so
 * getFileExtension feeds most lookups. From Android N, file URIs given to other apps are replaced
 * by FileProvider content URIs with a read grant; shared images use Media Store URIs instead. Many
 * methods catch their own failures, either silently or with a toast.
 */
package com.app.share;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.github.mjdev.libaums.fs.UsbFile;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.dravitix.R;
import com.dravitix.photoview.DisplayImageActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class FileUtils2
{
	/**
	 * Filled on the first hasPermission call and reused afterwards, whatever context is passed
	 * later.
	 */
	private static PackageManager packageManager;
	private static String packageName;
	
	public static String[] getStoragePaths(Context context)
	{
		// Returns a one-element array holding the primary external storage root; the context
		// argument is not used.
		String[] paths = new String[]{""};
		paths[0] = Environment.getExternalStorageDirectory().getAbsolutePath();
		return paths;
	}
	
	public static String formatFileSize(long filesize)
	{
		String fsize = null;
		
		// Uses binary units: below 1024 plain bytes, one decimal for K and M, two for G. For
		// example, 1536 gives 1536/1024.0 = 1.5, so "1.5K"; 3221225472 gives "3.00G".
		// String.format uses the default locale, so the decimal separator can vary.
		if(filesize >= 0 && filesize < 1024)
			fsize = String.valueOf(filesize) + "B";
		else if(filesize >= 1024 && filesize < 1024*1024)
			fsize = String.format("%.1f",filesize/1024.0) +"K";
		else if(filesize >= 1024*1024 && filesize<1024*1024*1024)
			fsize = String.format("%.1f",filesize/(1024*1024.0)) +"M";
		else
			fsize = String.format("%.2f",filesize/(1024*1024*1024.0)) +"G";
		
		return fsize;
	}
	
	public static Drawable getFileIcon(Context context,String contentType,String apkfilePath)
	{
		// The generic file icon is kept whenever neither branch finds an icon or anything throws.
		Drawable icon = context.getResources().getDrawable(R.mipmap.ico_file);
		
		try{
			if(contentType.equals("application/vnd.android.package-archive"))
			{
				PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkfilePath,PackageManager.GET_ACTIVITIES);
				if(packageInfo != null)
				{
					ApplicationInfo appInfo = packageInfo.applicationInfo;
					// Pointing both source paths at the archive lets loadIcon read the icon from
					// the APK file itself rather than from an installed package.
					appInfo.sourceDir = apkfilePath;
					appInfo.publicSourceDir = apkfilePath;
					icon = appInfo.loadIcon(context.getPackageManager());
				}
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// An empty file URI carrying the given type asks which activities would view that
				// type. The first match's icon is used, so the result follows the resolver's
				// ordering.
				Uri u = Uri.fromParts("file", "",null);
				intent.setDataAndType(u, contentType);
				
				PackageManager pm= context.getPackageManager();
				List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
				if(resolveInfos!=null && resolveInfos.size()>0)
					icon = resolveInfos.get(0).activityInfo.loadIcon(pm);
			}
		}
		catch(Exception e){}
		
		return icon;
	}
	
	public static String getFileExtension(String filename)
	{
		// Takes everything from the last dot, lower-cased and including the dot, so "Photo.JPG"
		// gives ".jpg". A name with no dot gives an empty string.
		int p = filename.lastIndexOf(".");
		String extername = "";
		
		if(p >= 0)
			extername=filename.substring(p,filename.length()).toLowerCase();
		
		return extername;
	}
	
	public static String stripExtension(String filename)
	{
		// Keeps case and drops everything from the last dot, so "a.tar.gz" gives "a.tar".
		int p = filename.lastIndexOf(".");
		if(p >= 0)
			filename = filename.substring(0,p);
		return filename;
	}
	
	public static String getFileName(String filepath)
	{
		// When there is no slash, lastIndexOf gives -1, so the whole string is returned.
		return filepath.substring(filepath.lastIndexOf("/")+1);
	}
	
	public static void openFile(final Context context,final String filepath)
	{
		// Every failure is caught and shown as the same toast. Examples are no activity for the
		// type, or a path that getUriForFile rejects.
		try{
			String extername = getFileExtension(filepath);
			String mimetype = AppState.mimeTypes.get(extername);
			if(mimetype==null || mimetype.equals(""))
				mimetype = "*/*";
			Intent it=new Intent();
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.setAction(Intent.ACTION_VIEW);
			File file = new File(filepath);
			Uri uri = null;
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				uri = FileProvider.getUriForFile(context,"com.dravitix.fileprovider",file);
				it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			else
				uri = Uri.fromFile(file);
			it.setDataAndType(uri,mimetype);
			context.startActivity(it);
		}
		catch(Exception e){Toast.makeText(context, "没有安装对应的程序打开", Toast.LENGTH_SHORT).show();}
	}
	
	public static void viewFile(final Context context,final String filepath,List<DataBean.FileInfo> filelist)
	{
		// Images open in the in-app viewer along with the other images in the list. Any other file
		// is handed to BrowseFile.openCached, whose callback result is opened through openFile.
		String mimetype = AppState.mimeTypes.get(getFileExtension(filepath));
		
		// 图片采用app内置 浏览
		if(mimetype != null && mimetype.indexOf("image/") >= 0)
		{
			ArrayList<String> imageList = new ArrayList<String>();
			int idx = 0, curIdx= 0;
			
			// Builds the image list in list order, skipping directories and non-images. idx counts
			// only kept entries, so curIdx is the clicked file's position among images. For
			// example, [dir, a.jpg, b.txt, c.png] with c.png clicked gives two entries and curIdx
			// 1. If the clicked path is not in the list, curIdx stays 0.
			for(int i=0,total=filelist.size(); i<total; i++)
			{
				// 目录不处理
				if(filelist.get(i).isdir)
					continue;
				// 图片之外不处理
				mimetype = AppState.mimeTypes.get(filelist.get(i).extername);
				if(mimetype == null || mimetype.indexOf("image/") < 0)
					continue;
				
				// 获取缓存路径
				String cachepath = BrowseFile.getExistingCachePath(filelist.get(i).filepath, filelist.get(i).filesize);
				cachepath = "file://" + cachepath;
				
				// 添加至列表
				if(filelist.get(i).filepath.equals(filepath))
					curIdx = idx;
				imageList.add(cachepath);
				idx ++;
			}
			
			Intent it = new Intent(context,DisplayImageActivity.class);
			it.putStringArrayListExtra("FILELIST", imageList);
			it.putExtra("CURINDEX", curIdx);
			((Activity)context).startActivityForResult(it,AppState.requestCodeUpload);
		}
		else
			BrowseFile.openCached(context, filepath,new AppState.ResultCallback()
			{
				public void onResult(String result)
				{
					openFile(context, result);
				}
			});
	}
	
	public static void shareFiles(Context context,List<DataBean.FileInfo> filelist)
	{
		try{
			ArrayList<Uri> uriList = new ArrayList<Uri>();
			// mimetypes[0] holds the previous file's type and mimetypes[1] the current one. After
			// the loop, [1] is the type of the last non-directory file.
			String[] mimetypes = new String[]{"",""};
			File file = null;
			boolean sameType = true;
			
			for(int i=0,total=filelist.size(); i<total; i++)
			{
				// Each directory is skipped with its own toast; the remaining files are still
				// shared.
				if(filelist.get(i).isdir) 
				{
					Toast.makeText(context, "不支持目录分享!", Toast.LENGTH_SHORT).show();
					continue;
				}
				
				// Shares the copy at the cache path returned for the entry's path and size, not
				// the entry's original path.
				String cachepath = BrowseFile.getExistingCachePath(filelist.get(i).filepath, filelist.get(i).filesize);
				file = new File(cachepath);
				mimetypes[1] = AppState.mimeTypes.get(filelist.get(i).extername);
				if(mimetypes[1] == null)
					mimetypes[1] = "";
				
				Uri uri = null;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					// Images get a Media Store content URI from findOrInsertImageUri; other files
					// get a FileProvider URI.
					if(mimetypes[1].indexOf("image/") >= 0)
						uri = findOrInsertImageUri(context,file);
					else
						uri = FileProvider.getUriForFile(context.getApplicationContext(),"com.dravitix.fileprovider",file);
				}
				else
					uri = Uri.fromFile(file);
				uriList.add(uri);
				
				// sameType turns false once any file has no known type, or has a type different
				// from the previous typed file. For example, image/jpeg followed by image/png
				// clears it.
				if(mimetypes[1].equals(""))
					sameType = false;
				else
				{
					if(!mimetypes[0].equals("") && !mimetypes[0].equals(mimetypes[1]))
						sameType = false;
				}
				
				mimetypes[0] = mimetypes[1];
			}
			
			Intent it = new Intent();
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			// A single URI uses ACTION_SEND with that file's type. If every entry was a directory,
			// the list is empty, get(0) throws, and the catch shows the failure toast.
			if(uriList.size() <= 1)
			{
				it.setAction(Intent.ACTION_SEND);
				it.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
				it.setType(mimetypes[1]);
			}
			else
			{
				it.setAction(Intent.ACTION_SEND_MULTIPLE);  
				it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
				if(sameType && mimetypes[1].indexOf("image/") >= 0)
				{
					mimetypes[1] = mimetypes[1].split("/")[0] + "/*";
					it.setType(mimetypes[1]);
				}
				else
					it.setType("*/*");
			}
			
			((Activity)context).startActivityForResult(Intent.createChooser(it, "分享给"), AppState.requestCodeSelect);
		}catch(Exception e){Toast.makeText(context, "分享失败!", Toast.LENGTH_SHORT).show();}
	}
	
	public static void shareText(Context context,String text)
	{
		// Plain-text share through a chooser with no result expected, unlike the file share above.
		Intent it = new Intent();
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.setAction(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_TEXT,text);
		it.setType("text/plain");
		context.startActivity(Intent.createChooser(it, "分享给")); 
	}
	
	public static String getFileModifiedTime(File f) {
		long time = f.lastModified();
		// Uses the default time zone, a 24-hour clock and a year-month-day order.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(time);
		return format.format(date);
	}
	
	public static String getUsbFileModifiedTime(UsbFile f) {
		long time = f.lastModified();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(time);
		return format.format(date);
	}
	
	
	public static String generateFileName(int type)
	{
		// Builds the name from the current local time to the second, as four-digit year then two
		// digits each for month, day, hour, minute and second. It goes under
		// AppState.folderPaths[type].
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(System.currentTimeMillis());
		String filename = AppState.folderPaths[type] +"/" +String.format("%04d%02d%02d%02d%02d%02d",
				date.get(Calendar.YEAR),date.get(Calendar.MONTH)+1,
				date.get(Calendar.DAY_OF_MONTH),
				date.get(Calendar.HOUR_OF_DAY),
				date.get(Calendar.MINUTE),
				date.get(Calendar.SECOND));
		
		// Only types 0, 1 and 2 get an extension (.mp4, .mp3, .jpg); any other valid index gets a
		// bare timestamp name.
		if(type == 0)
			filename += ".mp4";
		else if(type == 1)
			filename += ".mp3";
		else if(type == 2)
			filename += ".jpg";
		
		return filename;
	}
	
	public static boolean hasPermission(Context context,String permission)
	{
		int res;
		
		if(packageManager == null)
			packageManager = context.getPackageManager();
		if(packageName == null)
			packageName = context.getPackageName();
		
		// Checks the grant for this package through the cached PackageManager.
		res = packageManager.checkPermission(permission,packageName);
		return res == PackageManager.PERMISSION_GRANTED;
	}
	
	public static boolean checkStoragePermissions(Context context)
	{
		boolean pass = true;
		
		// Below Android M the check passes without lookups. From M, all three entries of
		// AppState.requiredPermissions must be granted. Any denial shows
		// AppState.permissionDeniedMsg as a long toast.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			boolean[] permissons = new boolean[3];
			permissons[0] = hasPermission(context,AppState.requiredPermissions[0]);
			permissons[1] = hasPermission(context,AppState.requiredPermissions[1]);
			permissons[2] = hasPermission(context,AppState.requiredPermissions[2]);
			
			pass = permissons[0] && permissons[1] && permissons[2];
		}
		
		if(!pass)
			Toast.makeText(context,AppState.permissionDeniedMsg,Toast.LENGTH_LONG).show();
		
		return pass;
	}
	
	public static boolean checkOverlayPermission(Context context)
	{
		boolean pass = true;
		
		// Before KitKat there is no overlay check here, so it reports allowed.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return true;
		
		// android 6.0以下需要特殊处理
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			try
			{
				// Between KitKat and M, AppOpsManager.checkOp is reached through reflection and
				// its result is compared with MODE_ALLOWED. Any reflection failure counts as not
				// allowed.
				Class<?> contextClass = Class.forName("android.content.Context");
				Field field = contextClass.getDeclaredField("APP_OPS_SERVICE");
				field.setAccessible(true);
				Object object = field.get(contextClass);
				if (!(object instanceof String))
					return false;
				String operationStr = (String) object;
				Method method = contextClass.getMethod("getSystemService", String.class);
				Object invoke2 = method.invoke(context,operationStr);
				
				Class<?> managerClass = Class.forName("android.app.AppOpsManager");
				field = managerClass.getDeclaredField("MODE_ALLOWED");
				field.setAccessible(true);
				final int ret = field.getInt(managerClass);
				// 24 = OP_SYSTEM_ALERT_WINDOW
				method = managerClass.getMethod("checkOp", int.class, int.class, String.class);
				// Outside an incoming binder call, getCallingUid returns this process's own uid.
				Object invoke = method.invoke(invoke2, 24, Binder.getCallingUid(), context.getPackageName());
				pass = (Integer) invoke == ret;
			}
			catch (Exception e)
			{
				pass = false;
			}
			
			return pass;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			if (appOpsMgr == null)
				return false;
			int mode = appOpsMgr.checkOpNoThrow("android:system_alert_window", android.os.Process.myUid(),
					context.getPackageName());
			// From O, the grant counts if canDrawOverlays says so, or if the app-op mode is
			// MODE_ALLOWED or MODE_IGNORED. Between M and O, only canDrawOverlays decides.
			pass = Settings.canDrawOverlays(context) || mode == AppOpsManager.MODE_ALLOWED
					|| mode == AppOpsManager.MODE_IGNORED;
		}
		else
			pass = Settings.canDrawOverlays(context);
		
		return pass;
	}
	
	
    public static Bitmap createQrCode(String text,int width,int height)
	{
		Bitmap bitmap = null;
		
		try {
			// Null or empty text returns null without encoding.
			if(text == null || "".equals(text) || text.length() < 1)
				return null;

			// 生成二维矩阵,编码时要指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			// Declares UTF-8 so non-ASCII text is encoded in that charset.
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

			com.google.zxing.qrcode.QRCodeWriter qrCodeWriter = new com.google.zxing.qrcode.QRCodeWriter();
			com.google.zxing.common.BitMatrix matrix = 
					qrCodeWriter.encode(text, BarcodeFormat.QR_CODE,width,height,hints);
			
			// Row-major ARGB buffer: set modules become opaque black, the rest opaque white. The
			// index y*width+x matches the stride width passed to setPixels.
			int []pixels = new int[width*height];
			for(int y = 0;y < height;y++)
			{
				for(int x = 0;x < width;x++)
				{
					if(matrix.get(x,y))
						pixels[y*width + x] = 0xff000000;
					else
						pixels[y*width + x] = 0xFFFFFFFF ;
				}
			}
			
			bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		} 
		catch (Exception e) { e.printStackTrace(); }
		
		// Also null when encoding or bitmap creation throws, since the exception is only printed.
		return bitmap;
	}
	
	
	/**
	 * Hands the APK to the system installer, using a FileProvider URI with a read grant from
	 * Android N. Exceptions from startActivity reach the caller.
	 */
	public static void installApk(Context context,String apkfilepath)
	{
		File file = null;
		Uri uri = null;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		file = new File(apkfilepath);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)  // android 7.0之后  
		{  
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			uri = FileProvider.getUriForFile(context,"com.dravitix.fileprovider",file);  
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
		}
		else  
		{  
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			uri = Uri.fromFile(file);  
		}  
		
		intent.setDataAndType(uri, "application/vnd.android.package-archive");  
		context.startActivity(intent);
	}
	
	public static String getMacAddress()
	{
		String macAddress = "";
		
		try
		{
			// Uses the interface that owns the first non-loopback IPv4 address found by
			// getLocalIpAddress. Any failure, including no such address, leaves the empty string.
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(getLocalIpAddress());
			byte[] macAddr = networkInterface.getHardwareAddress();
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < macAddr.length; i++)
			{
				if (i != 0)
					buf.append(':');
				String str = Integer.toHexString(macAddr[i] & 0xFF);
				// 0 + str concatenates the digit 0, padding single hex digits. For example, byte
				// 0x0A gives "a", then "0a", upper-cased later to "0A".
				buf.append(str.length() == 1 ? 0 + str : str);
            }
			macAddress = buf.toString().toUpperCase();
		} catch (Exception e) {}
		
		return macAddress;
	}
	
	public static InetAddress getLocalIpAddress()
	{
		InetAddress ipaddress = null;
		
		try
		{
			// 返回所有网络接口的一个枚举实例
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements())
			{
				NetworkInterface nif = en.nextElement();
				// Loopback addresses and any address whose text contains ':' are rejected, and
				// rejected ones are reset to null. A kept address breaks the inner loop, and the
				// non-null value then stops the outer one.
				for (Enumeration<InetAddress> enumIpAddr = nif.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					// 得到与此网络接口绑定的IP地址
					ipaddress = enumIpAddr.nextElement();
					if (!ipaddress.isLoopbackAddress() && ipaddress.getHostAddress().indexOf(":") == -1)
						break;
					else
						ipaddress = null;
				}
				
				if (ipaddress != null)
					break;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Null when no interface has a qualifying address or enumeration throws.
		return ipaddress;
	}
	
	public static String sanitizeFileName(String filename)
	{
		// Trims the name, then removes spaces, +, &, %, ?, full-width ？, #, = and backslashes.
		// "//" is removed only as a pair, so single slashes stay: "a b/c?.txt" becomes "ab/c.txt".
		return filename.trim().replaceAll(" ", "").replaceAll("\\+", "").replaceAll("&", "")
			.replaceAll("%", "").replaceAll("\\?", "").replaceAll("？", "").replaceAll("#", "")
			.replaceAll("//", "").replaceAll("=", "").replaceAll("\\\\", "");
	}
	
	public static int getFileIconRes(String ext)
	{
		if(ext == null)
			ext = "";
		ext = ext.toLowerCase();

		// An empty or null extension is treated as a folder.
		if(ext.equals(""))
			return R.mipmap.df_folder;
		// Membership is a substring search in a comma list: ".3gp" is found in ".mp4,.3gp,". The
		// .doc, .xls and .ppt tests below also match longer extensions such as .docx.
		if(".mp4,.3gp,".indexOf(ext) >= 0)
			return R.mipmap.df_video;
		if(".mp3,.wav,".indexOf(ext) >= 0)
			return R.mipmap.tab02_sound2;
		if(".png,.jpg,.tif,.gif,.bmp,".indexOf(ext) >= 0)
			return R.mipmap.df_image;
		if(ext.indexOf(".doc") >= 0)
			return R.mipmap.df_doc;
		if(ext.indexOf(".xls") >= 0)
			return R.mipmap.df_xls;
		if(ext.indexOf(".ppt") >= 0)
			return R.mipmap.df_ppt;
		if(ext.equals(".pdf"))
			return R.mipmap.df_pdf;
		if(ext.equals(".txt"))
			return R.mipmap.df_txt;

		return R.mipmap.df_file;
	}
	
	public static String[] filterMediaPaths(String[] paths)
	{
		// Keeps paths whose mime type is image, video or audio, in input order. It returns null
		// rather than an empty array when none match, which both media callers test for.
		String mimetype = null;
		List<String> filterPathList = new ArrayList<String>();
		
		for(String path : paths)
		{
			mimetype = AppState.mimeTypes.get(getFileExtension(path));
			// 只保留媒体文件
			if(mimetype != null && (mimetype.indexOf("image/") >= 0 
					|| mimetype.indexOf("video/") >= 0 
					|| mimetype.indexOf("audio/") >= 0))
				filterPathList.add(path);
		}
		
		return (filterPathList.size() > 0) ? 
				filterPathList.toArray(new String[filterPathList.size()]) : null;
	}
	
	
	// 添加媒体文件
	public static void scanMediaFile(Context context,String filepath)
	{
		scanMediaFiles(context,new String[]{filepath});
	}

	public static void scanMediaFiles(final Context context,String[] filepath)
	{
		try{
			String[] mediaPaths = filterMediaPaths(filepath);
			
			if(mediaPaths == null)
				return;
			
			// Null mime types let the scanner infer them; the completion callback does nothing.
			MediaScannerConnection.scanFile(context,mediaPaths, null,
				new MediaScannerConnection.OnScanCompletedListener()
				{     
					public void onScanCompleted(String path, Uri uri)
					{}
				}
			);
		}
		catch(Exception e) {}
	}
	
	// 删除媒体文件
	public static void deleteMediaFile(Context context,String filepath)
	{
		deleteMediaFiles(context,new String[]{filepath});
	}
	
	public static void deleteMediaFiles(Context context,String[] filepath)
	{
		try{
			String[] mediaPaths = filterMediaPaths(filepath);
			if(mediaPaths == null)
				return;
			
			// Each media path's row is deleted from the Media Store table for its top-level type,
			// matched on the _data path column.
			String[] mimetypes = new String[mediaPaths.length];
			for(int i=0; i<mediaPaths.length; i++)
			{
				mimetypes[i] = AppState.mimeTypes.get(getFileExtension(mediaPaths[i]));
				if(mimetypes[i] != null)
				{
					if(mimetypes[i].indexOf("image/") >= 0)
						context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
								"_data=?", new String[]{mediaPaths[i]});
					else if(mimetypes[i].indexOf("video/") >= 0)
						context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
								"_data=?", new String[]{mediaPaths[i]});
					else if(mimetypes[i].indexOf("audio/") >= 0)
						context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
								"_data=?", new String[]{mediaPaths[i]});
				}
			}
		}
		catch(Exception e) {}
	}
	
	// 更新媒体文件
	public static void updateMediaStore(Context context,String oldpath,String newpath)
	{
		updateMediaStore(context,new String[]{oldpath},new String[]{newpath});
	}
	
	public static void updateMediaStore(Context context,String[] oldpath,String[] newpath)
	{
		// The new paths are scanned first; both steps drop non-media paths through
		// filterMediaPaths.
		scanMediaFiles(context,newpath);
		// 删除旧文件的媒体记录
		deleteMediaFiles(context,oldpath);
	}
	
	// 查询图片在媒体库中的Uri，不存在则插入
	public static Uri findOrInsertImageUri(Context context,File imageFile)
	{
		Uri uri = null;
		String filepath = imageFile.getAbsolutePath();
		
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				new String[]{MediaStore.Images.ImageColumns._ID}, 
				MediaStore.Images.ImageColumns.DATA+"=? ",
				new String[]{filepath}, null);
		if(cursor != null && cursor.moveToFirst())
		{
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)); 
			Uri baseUri = Uri.parse("content://media/external/images/media"); 
			uri = Uri.withAppendedPath(baseUri, "" + id);
			cursor.close();
		}
		else
		{
			if (imageFile.exists())
			{  
				ContentValues values = new ContentValues();  
				values.put(MediaStore.Images.ImageColumns.DATA, filepath);
				uri = context.getContentResolver().insert(  
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);  
			}
		}
		
		return uri;
	}
	
	/**
	 * Null and the empty string count as empty; whitespace-only text does not.
	 */
	public static boolean isEmpty(String text)
	{
		if(text == null)
			return true;
		
		return text.equals("");
	}


}
