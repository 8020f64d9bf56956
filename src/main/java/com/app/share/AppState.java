/*
 * Holds the app's process-wide static state and the routines that fill it from the HTTP API. This
 * state covers storage paths, MIME types, the login session, the current user, data-change and
 * system-parameter results. Login encrypts the password, posts it, and stores the returned token,
 * expiry and hosts in userSession and HttpApi before loading user info and data changes;
 * checkLoginStatus decides whether to re-login or only refresh the user. Each network routine
 * subclasses BackgroundTask, whose call() runs doInBackground and whose onSuccess passes the
 * string result to handleResult. busyFlags keep login and user refresh from overlapping.
 */
package com.app.share;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.LoginActivity;
import com.dravitix.mycenter.header.ConstantSet;
import com.dravitix.signalr.ConnectivityUtil;
import com.dravitix.updown.FileTransfer;
import com.dravitix.updown.ProgressView;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class AppState {
	// 收集程序在运行过程中用到的全局静态变量
	// 配合ImageLoader处理图片
	public static int[] screenMetrics = new int[3];

	public static float scale = 1;

	public static String[] storagePaths = null;
	public static boolean[] storageWritable = null;

	// 常量
	public static String[] storageLabels = { "我的手机", "内部存储", "外部存储", "外部存储B", "外部存储C" };
	public static Map<String, Uri> uriCache = new HashMap<String, Uri>();
	/**
	 * These are relative paths; index 3 is both the image disk cache directory and the folder APK
	 * updates are downloaded into.
	 */
	public static String[] folderPaths = { "wlkjmedia/video", "wlkjmedia/sound", "wlkjmedia/picture", "wlkjmedia/cache",
			"wlkjmedia/data" };
	/**
	 * Keys are lower-case extensions with their leading dot, such as ".pdf"; the map is empty
	 * until initMimeTypes fills it.
	 */
	public static Map<String, String> mimeTypes = new HashMap<String, String>();
	public static String remoteErrorMsg = "远程服务错误";
	public static String selectAtLeastOneFileMsg = "至少选择一个文件";
	public static String selectOnlyOneFileMsg = "只能选择一个文件";
	public static String selectAtLeastOneUserMsg = "至少选择一个用户";
	public static String selectOnlyOneUserMsg = "只能选择一个用户";
	public static String permissionDeniedMsg = "权限不足，请在应用管理中手动开启当前应用权限!";
	public static String recycleFolderPath = "/2896bd79f2bacd1379bfbd91a139b6ca";

	/**
	 * Each row pairs a preference key (column 0) with its live value (column 1). The rows are 0
	 * name, 1 token, 2 password and 3 token expiry. An empty token in row 1 is what ensureLogin
	 * treats as logged out.
	 */
	public static String[][] userSession = {
			// 用户名，令牌，密码，令牌过期时间
			{ "username", "" }, { "usertoken", "" }, { "userpass", "" }, { "expiretime", "" } };
	public static DataBean.UserInfo currentUser = new DataBean.UserInfo();
	public static DataBean.GetDataChangeResult dataChangeResult = new DataBean.GetDataChangeResult();

	/**
	 * requestCodeLogin is the code ensureLogin passes when it opens LoginActivity, so
	 * onActivityResult handlers compare against it.
	 */
	public static int requestCodeLogin = 30, requestCodeSelect = 40, requestCodeUpload = 50, requestCodeOther = 60;
	/**
	 * 1024 * 1024 = 1,048,576 bytes, i.e. one MiB per chunk.
	 */
	public static int chunkSize = 1024 * 1024;
	public static SQLiteDatabase database = null;
	/**
	 * Index 1 is parsed as an integer version code by login and checkAppVersion. While it stays
	 * "-1", checkAppVersion never offers an update because it requires a positive current code.
	 */
	public static String[] appVersion = { "1.0.0", "-1" };
	public static DataBean.GetSysParamResult sysParams = null;
	/**
	 * Index 0 is set while a login request runs and index 1 while a user-info refresh runs; each
	 * is cleared when its task finishes.
	 */
	public static boolean[] busyFlags = { false, false };
	public static String[] requiredPermissions = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
			android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION };

	/**
	 * Clearing first resets the map to exactly this table even when called again. Lookups must use
	 * the dotted lower-case form, e.g. ".MP4" finds nothing.
	 */
	public static void initMimeTypes() {
		mimeTypes.clear();
		mimeTypes.put(".3gp", "video/3gpp");
		mimeTypes.put(".apk", "application/vnd.android.package-archive");
		mimeTypes.put(".asf", "video/x-ms-asf");
		mimeTypes.put(".avi", "video/x-msvideo");
		mimeTypes.put(".bin", "application/octet-stream");
		mimeTypes.put(".bmp", "image/bmp");
		mimeTypes.put(".c", "text/plain");
		mimeTypes.put(".class", "application/octet-stream");
		mimeTypes.put(".conf", "text/plain");
		mimeTypes.put(".cpp", "text/plain");
		mimeTypes.put(".doc", "application/msword");
		mimeTypes.put(".docx",
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		mimeTypes.put(".exe", "application/octet-stream");
		mimeTypes.put(".gif", "image/gif");
		mimeTypes.put(".gtar", "application/x-gtar");
		mimeTypes.put(".gz", "application/x-gzip");
		mimeTypes.put(".h", "text/plain");
		mimeTypes.put(".htm", "text/html");
		mimeTypes.put(".html", "text/html");
		mimeTypes.put(".jar", "application/java-archive");
		mimeTypes.put(".java", "text/plain");
		mimeTypes.put(".jpeg", "image/jpeg");
		mimeTypes.put(".jpg", "image/jpeg");
		mimeTypes.put(".js", "application/x-javascript");
		mimeTypes.put(".log", "text/plain");
		mimeTypes.put(".m3u", "audio/x-mpegurl");
		mimeTypes.put(".m4a", "audio/mp4a-latm");
		mimeTypes.put(".m4b", "audio/mp4a-latm");
		mimeTypes.put(".m4p", "audio/mp4a-latm");
		mimeTypes.put(".m4u", "video/vnd.mpegurl");
		mimeTypes.put(".m4v", "video/x-m4v");
		mimeTypes.put(".mov", "video/quicktime");
		mimeTypes.put(".mp2", "audio/x-mpeg");
		mimeTypes.put(".mp3", "audio/x-mpeg");
		mimeTypes.put(".mp4", "video/mp4");
		mimeTypes.put(".mpc", "application/vnd.mpohun.certificate");
		mimeTypes.put(".mpe", "video/mpeg");
		mimeTypes.put(".mpeg", "video/mpeg");
		mimeTypes.put(".mpg", "video/mpeg");
		mimeTypes.put(".mpg4", "video/mp4");
		mimeTypes.put(".mpga", "audio/mpeg");
		mimeTypes.put(".msg", "application/vnd.ms-outlook");
		mimeTypes.put(".ogg", "audio/ogg");
		mimeTypes.put(".pdf", "application/pdf");
		mimeTypes.put(".png", "image/png");
		mimeTypes.put(".pps", "application/vnd.ms-powerpoint");
		mimeTypes.put(".ppt", "application/vnd.ms-powerpoint");
		mimeTypes.put(".pptx",
				"application/vnd.openxmlformats-officedocument.presentationml.presentation");
		mimeTypes.put(".prop", "text/plain");
		mimeTypes.put(".rar", "application/x-rar-compressed");
		mimeTypes.put(".rc", "text/plain");
		mimeTypes.put(".rmvb", "audio/x-pn-realaudio");
		mimeTypes.put(".rtf", "application/rtf");
		mimeTypes.put(".sh", "text/plain");
		mimeTypes.put(".tar", "application/x-tar");
		mimeTypes.put(".tgz", "application/x-compressed");
		mimeTypes.put(".txt", "text/plain");
		mimeTypes.put(".wav", "audio/x-wav");
		mimeTypes.put(".aac", "audio/x-aac");
		mimeTypes.put(".amr", "audio/x-amr");
		mimeTypes.put(".wma", "audio/x-ms-wma");
		mimeTypes.put(".wmv", "audio/x-ms-wmv");
		mimeTypes.put(".wps", "application/vnd.ms-works");
		mimeTypes.put(".xls", "application/vnd.ms-excel");
		mimeTypes.put(".xlsx",
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		mimeTypes.put(".xml", "text/plain");
		mimeTypes.put(".z", "application/x-compress");
		mimeTypes.put(".zip", "application/zip");
		mimeTypes.put(".tif", "image/tiff");
		mimeTypes.put(".tiff", "image/tiff");
	}

	public static void initImageLoader(Context context) {
		File cacheDir = new File(folderPaths[3]);
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving decoded bitmap
		// memory. Memory caching is off by default while disk caching is on.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory(false).build();
		// Three worker threads; LIFO order makes the most recently requested image load first,
		// which suits fast scrolling lists.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(3).threadPriority(3)
				.denyCacheImageMultipleSizesInMemory().discCache(new UnlimitedDiskCache(cacheDir))
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.memoryCacheExtraOptions(AppState.screenMetrics[0], AppState.screenMetrics[1])
				.memoryCache(new WeakMemoryCache()).defaultDisplayImageOptions(options).build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Does not initialise the loader; if it was already initialised, every call empties its memory
	 * cache before returning it.
	 */
	public static ImageLoader getImageLoader() {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (imageLoader.isInited()) {
			imageLoader.clearMemoryCache();
		}
		return imageLoader;
	}

	/**
	 * When the token is empty, starts LoginActivity for a result and returns false so the caller
	 * stops. The context must be an Activity because of the cast.
	 */
	public static boolean ensureLogin(Context context) {
		if (FileUtils2.isEmpty(AppState.userSession[1][1])) {
			Intent intent = new Intent(context, LoginActivity.class);
			((Activity) context).startActivityForResult(intent, AppState.requestCodeLogin);
			return false;
		}
		return true;
	}

	/**
	 * Fragment variant, so the login result is delivered to the fragment's own onActivityResult.
	 */
	public static boolean ensureLogin(Fragment fragment) {
		if (FileUtils2.isEmpty(AppState.userSession[1][1])) {
			Intent intent = new Intent(fragment.getActivity(), LoginActivity.class);
			fragment.startActivityForResult(intent, AppState.requestCodeLogin);
			return false;
		}
		return true;
	}

	/**
	 * authInfo[0] is the user name and authInfo[1] the plain password. If a login is already
	 * running, this returns at once and the callback is never called.
	 */
	public static void login(final Context context, final String[] authInfo,
			final ResultCallback callback) {
		if (busyFlags[0]) {
			return;
		}
		busyFlags[0] = true;
		final DataBean.LoginParam p = new DataBean.LoginParam();
		final String userPass = authInfo[1];
		p.name = authInfo[0];
		// The password is AES-encrypted to Base64, then '=', '+' and '/' are replaced so the value
		// survives transport.
		p.password = CryptoUtil.transformUrlSafe(true,
				CryptoUtil.encryptWithDefaultKey(authInfo[1]));
		p.TerminalType = 0;
		p.AppCode = Integer.parseInt(appVersion[1]);
		final PreferenceStore prefStore = new PreferenceStore(context);
		// Not cancelable, so the user cannot dismiss the dialog while busyFlags[0] is held.
		final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCancelable(false);
		loading.show();
		new BackgroundTask() {
			@Override
			protected void onSuccess(Object obj) {
				handleResult((String) obj);
			}

			@Override
			public Object call() {
				return doInBackground();
			}

			@Override
			protected void dispatchException(Exception e) {
				// On any failure all four session values are wiped and the busy flag released, so
				// no partial session survives. The callback is not called on this path.
				super.dispatchException(e);
				AppState.userSession[0][1] = "";
				AppState.userSession[1][1] = "";
				AppState.userSession[2][1] = "";
				AppState.userSession[3][1] = "";
				loading.cancel();
				busyFlags[0] = false;
			}

			public String doInBackground() {
				try {
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
					String result = HttpApi.postJson(false, gson.toJson(p), HttpApi.authTokenUrl);
					// A null or empty response is returned unchanged, so the callback receives it
					// as-is.
					if (result != null && !result.equals("")) {
						DataBean.LoginResult obj = gson.fromJson(result, DataBean.LoginResult.class);
						// 100 is the success code checked by every response parser here.
						if (obj.errCode == 100) {
							// The token and hosts are stored before fetchUserInfo runs, so that
							// call sees the new session.
							AppState.userSession[1][1] = obj.data.accessToken;
							AppState.userSession[3][1] = obj.data.expiresIn;
							HttpApi.apiHost = obj.data.dataAddress;
							HttpApi.cloudHost = obj.data.fileAddress;
							if (AppState.fetchUserInfo()) {
								AppState.userSession[0][1] = p.name;
								AppState.userSession[2][1] = userPass;
								prefStore.putString(AppState.userSession[0][0],
										AppState.userSession[0][1]);
								prefStore.putString(AppState.userSession[1][0],
										AppState.userSession[1][1]);
								prefStore.putString(AppState.userSession[2][0],
										AppState.userSession[2][1]);
								prefStore.putString(AppState.userSession[3][0],
										AppState.userSession[3][1]);
								// The callback gets "true" only after token, user info and
								// preferences all succeed; otherwise it gets the server's raw
								// JSON. The fetchDataChange outcome does not affect the result.
								result = "true";
								AppState.fetchDataChange();
							} else {
								// Only token and expiry are dropped here; name and password keep
								// whatever values they held before.
								AppState.userSession[1][1] = "";
								AppState.userSession[3][1] = "";
							}
						} else {
							AppState.userSession[0][1] = "";
							AppState.userSession[1][1] = "";
							AppState.userSession[2][1] = "";
							AppState.userSession[3][1] = "";
						}
					}
					return result;
				} catch (Exception e) {
					throw e;
				}
			}

			// Runs for any result that was not an exception, including failed logins. It also
			// starts the connectivity service and releases the busy flag.
			protected void handleResult(String result) {
				if (callback != null) {
					callback.onResult(result);
				}
				loading.cancel();
				ConnectivityUtil.startServiceIfLoggedIn(context);
				busyFlags[0] = false;
			}
		}.execute();
	}

	/**
	 * Skips when a refresh is already running; the fetched outcome is discarded and only
	 * currentUser changes.
	 */
	public static void refreshUserInfoAsync() {
		if (busyFlags[1]) {
			return;
		}
		busyFlags[1] = true;
		new BackgroundTask() {
			@Override
			protected void onSuccess(Object obj) {
				handleResult((String) obj);
			}

			@Override
			public Object call() {
				return doInBackground();
			}

			public String doInBackground() {
				AppState.fetchUserInfo();
				return "";
			}

			protected void handleResult(String result) {
				busyFlags[1] = false;
			}
		}.execute();
	}

	/**
	 * Returns true only for errCode 100. Any exception, including a JSON parse error, yields false
	 * and leaves currentUser unchanged.
	 */
	public static boolean fetchUserInfo() {
		boolean result = false;
		try {
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
			String info = HttpApi.postJson(true, "", HttpApi.userInfoUrl);
			if (info != null && !info.equals("")) {
				DataBean.GetUserInfoResult obj = gson.fromJson(info,
						DataBean.GetUserInfoResult.class);
				if (obj.errCode == 100) {
					AppState.currentUser = obj.data;
					result = true;
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * The callback always receives "", so callers read dataChangeResult itself to learn the
	 * outcome.
	 */
	public static void fetchDataChangeAsync(final ResultCallback callback) {
		new BackgroundTask() {
			@Override
			protected void onSuccess(Object obj) {
				handleResult((String) obj);
			}

			@Override
			public Object call() {
				return doInBackground();
			}

			public String doInBackground() {
				AppState.fetchDataChange();
				return "";
			}

			protected void handleResult(String result) {
				if (callback != null)
					callback.onResult(result);
			}
		}.execute();
	}

	/**
	 * The request body is built by string concatenation with the current user's Id.
	 */
	public static boolean fetchDataChange() {
		boolean result = false;
		try {
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
			String data = HttpApi.postJson(false, "{\"UserId\":\"" + AppState.currentUser.Id + "\"}",
					HttpApi.dataChangeUrl);
			if (data != null && !data.equals("")) {
				// dataChangeResult is replaced even when errCode is not 100; the boolean return is
				// what tells success apart.
				AppState.dataChangeResult = gson.fromJson(data, DataBean.GetDataChangeResult.class);
				if (AppState.dataChangeResult.errCode == 100) {
					result = true;
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 检查更新
	 *
	 * @param context
	 *            上下文信息
	 * @param showTip
	 *            是否显示提示
	 * @param progressHandler
	 *            下载进度Handler
	 * @param callback
	 *            回调
	 */
	public static void checkAppVersion(final Context context, final boolean showTip,
			final Handler progressHandler, final ProgressViewCallback callback) {
		final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		if (showTip) {
			loading.show();
		}
		new BackgroundTask() {
			String checkFailedMsg = "检测失败!";

			@Override
			protected void onSuccess(Object obj) {
				handleResult((String) obj);
			}

			@Override
			public Object call() {
				return doInBackground();
			}

			@Override
			protected void dispatchException(Exception e) {
				super.dispatchException(e);
				if (showTip) {
					Toast.makeText(context, checkFailedMsg, Toast.LENGTH_SHORT).show();
				}
			}

			public String doInBackground() {
				try {
					String data = HttpApi.postJson(false, "{\"AppType\":0}", HttpApi.newVersionUrl);
					return data;
				} catch (Exception e) {
					throw e;
				}
			}

			// A null or empty response does nothing, not even a toast.
			protected void handleResult(String result) {
				if (result != null && !result.equals("")) {
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
					final DataBean.AppVersionResult obj = gson.fromJson(result,
							DataBean.AppVersionResult.class);
					if (obj.errCode == 100) {
						int currentVersion = Integer.parseInt(appVersion[1]);
						Log.e("版本信息：", "当前" + appVersion[1] + ":远程：" + obj.AppCode);
						// For example, current 12 and remote 13 shows the dialog. Current -1 never
						// does, because the code must also be positive.
						if (obj.AppCode > currentVersion && currentVersion > 0) {
							String[] messages = new String[] { "发现新版本", obj.UpdateDetail,
									"升级", "取消" };
							// When IsUpdate is 1, the cancel label is omitted, so only the upgrade
							// button is offered.
							if (obj.IsUpdate == 1) {
								messages = new String[] { "发现新版本", obj.UpdateDetail, "升级" };
							}
							CustomDialog.messageBox(context, messages,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											ProgressView loadingView = AppState.downloadAppUpdate(
													context, obj, progressHandler);

											if (callback != null) {
												callback.onProgressViewReady(loadingView);
											}
										}
									});
						} else {
							if (showTip) {
								Toast.makeText(context, "当前已经是最新版本了!", Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						if (showTip) {
							Toast.makeText(context, checkFailedMsg, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}

			// Cancels the dialog whether or not it was shown.
			@Override
			protected void onComplete() {
				loading.cancel();
			}
		}.execute();
	}

	/**
	 * Returns null when a complete APK is already present and installation starts at once.
	 * Otherwise it returns the download's ProgressView.
	 */
	public static ProgressView downloadAppUpdate(final Context context, final DataBean.AppVersionResult info,
			final Handler handler) {
		ProgressView pv = null;
		// lastIndexOf keeps the slash, e.g. "x/y/app.apk" gives "/app.apk", so path becomes
		// "wlkjmedia/cache/app.apk".
		String localName = info.AppFile.substring(info.AppFile.lastIndexOf("/"));
		final String path = AppState.folderPaths[3] + localName;
		File f = new File(path);
		// A file counts as complete only when its byte length equals AppSize. The same check runs
		// again after download, so a short or oversized file is not installed.
		if (f.exists() && f.length() == info.AppSize) {
			FileUtils2.installApk(context, path);
		} else {
			pv = FileTransfer.showLoadingView(context, false, HttpApi.buildFileJson(info.AppFile),
					HttpApi.appFileUrl, path, handler, new FileTransfer.DoneCallback() {
						@Override
						public void onComplete() {
							File f = new File(path);
							if (f.exists() && f.length() == info.AppSize) {
								FileUtils2.installApk(context, path);
							}
						}
					});
		}
		return pv;
	}

	/**
	 * destFolder true sends isSaveData "0", false sends "1". The listener gets a SelectFile whose
	 * ErrCode holds the server's raw response string.
	 */
	public static ProgressView uploadFile(final Context context, final boolean destFolder,
			String srcPath, final String destPath, final android.os.Handler handler, final ConstantSet.FileSelectListener listener) {
		ProgressView loadingView = new ProgressView(context, true);
		final String boundary = "----" + UUID.randomUUID().toString();
		final ProgressMultipartEntity httpEntity;
		final String fileName;
		File srcFile = new File(srcPath);
		// sizes[0] holds bytes sent and sizes[1] the total; File.length() is 0 for a missing file.
		final long sizes[] = { 0, srcFile.length() };
		try {
			httpEntity = new ProgressMultipartEntity(boundary,
					new ProgressMultipartEntity.ProgressListener() {
						@Override
						public void onProgress(long progress) {
							if(handler != null){
								sizes[0] = progress;
								// Each message uses what = 200 and carries the same shared array,
								// so the handler reads whatever values it holds when the message
								// is processed.
								Message msg = handler.obtainMessage(200, sizes);
								handler.sendMessage(msg);
							}
						}
					});
			Charset charset = Charset.forName("UTF-8");
			String fullName = FileUtils2.getFileName(srcPath);
			fileName = fullName;
			httpEntity.addPart("Authorization", new StringBody("Bearer " + AppState.userSession[1][1],
					charset));
			httpEntity.addPart("upType", new StringBody("flash", charset));
			httpEntity.addPart("fileName", new StringBody(fullName, charset));
			httpEntity.addPart("destPath", new StringBody(destPath, charset));
			httpEntity.addPart("fileSize", new StringBody(String.valueOf(sizes[1]), charset));
			if (destFolder) {
				httpEntity.addPart("isSaveData", new StringBody("0", charset));
			} else {
				httpEntity.addPart("isSaveData", new StringBody("1", charset));
			}
			httpEntity.addPart("file", new FileBody(srcFile, ContentType.APPLICATION_OCTET_STREAM, fullName));
            String message = "正在上传，请耐心等候...";
            // The dialog hosts loadingView and is dismissed in onComplete once the upload task
            // finishes.
            final CustomDialog.Builder dialog = CustomDialog.messageBox(context, new String[]{message, null},
                    null, null, null, loadingView);
            new BackgroundTask() {
				@Override
				protected void onSuccess(Object obj) {
					handleResult((String) obj);
				}

				@Override
				public Object call() {
					return doInBackground();
				}

				public String doInBackground() {
					return HttpApi.postMultipartEntity(false, httpEntity, HttpApi.uploadFileUrl);
				}

				protected void handleResult(String result) {
					if (listener != null) {
                        ConstantSet.SelectFile file = new ConstantSet.SelectFile();
                        file.ErrCode = result;
                        file.FileName = fileName;
                        // For example, destPath "docs" and file "a.txt" give "docs/a.txt".
                        file.FilePath = destPath + "/" + file.FileName;
                        file.FileSize = sizes[1];
						listener.onFileSelected(file);
					}
				}

                @Override
                protected void onComplete() {
                    dialog.mDialog.dismiss();
                }
            }.execute();
		} catch (Exception e) {

		}
		// If building the request throws, no upload or dialog starts, but the unattached
		// ProgressView is still returned.
		return loadingView;
	}

	/**
	 * The callback receives "true" or "false" by errCode, or the raw null/empty response.
	 */
	public static void fetchSysParams(final ResultCallback callback) {
		new BackgroundTask() {
			@Override
			protected void onSuccess(Object obj) {
				handleResult((String) obj);
			}

			@Override
			public Object call() {
				return doInBackground();
			}

			public String doInBackground() {
				try {
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
					String mac = FileUtils2.getMacAddress();
					String result = HttpApi.postJson(false, "{\"Mac\":\"" + mac + "\"}",
							HttpApi.sysParamUrl);
					if (result != null && !result.equals("")) {
						AppState.sysParams = gson.fromJson(result,
								DataBean.GetSysParamResult.class);
						// sysParams is replaced by the parsed object even when the result is
						// "false".
						if (AppState.sysParams.errCode == 100) {
							result = "true";
						} else {
							result = "false";
						}
					}
					return result;
				} catch (Exception e) {
					throw e;
				}
			}

			protected void handleResult(String result) {
				if (callback != null)
					callback.onResult(result);
			}
		}.execute();
	}

	/**
	 * Re-logs in with the stored name and password, without a callback, when the expiry has passed
	 * or when the token is empty. Otherwise, if a token exists but currentUser has no Id, it
	 * refreshes user info only.
	 */
	public static void checkLoginStatus(Context context) {
		boolean isLogout = false;
		// With name, password and expiry all set, an expiry one minute in the past gives now >=
		// expiry, so a re-login is triggered.
		if (!FileUtils2.isEmpty(AppState.userSession[0][1])
				&& !FileUtils2.isEmpty(AppState.userSession[2][1])
				&& !FileUtils2.isEmpty(AppState.userSession[3][1])) {
			Date nowDate = new Date();
			Date tokenDate = DateUtil.parseDateTime(AppState.userSession[3][1]);
			if (nowDate.getTime() >= tokenDate.getTime()) {
				isLogout = true;
			} else {
				isLogout = false;
			}
		} else if (!FileUtils2.isEmpty(AppState.userSession[0][1])
				&& !FileUtils2.isEmpty(AppState.userSession[2][1])
				&& FileUtils2.isEmpty(AppState.userSession[1][1])) {
			// Saved credentials with no token mean the session was dropped, so log in again.
			isLogout = true;
		}
		Log.e("登录状态", String.valueOf(isLogout));
		if (isLogout) {
			AppState.login(context, new String[] { AppState.userSession[0][1],
					AppState.userSession[2][1] }, null);
		} else if (FileUtils2.isEmpty(AppState.currentUser.Id)
				&& !FileUtils2.isEmpty(AppState.userSession[1][1])) {
			AppState.refreshUserInfoAsync();
		}
	}

	/**
	 * Receives the raw string each task produced; its meaning differs per caller, as described at
	 * each method.
	 */
	public static interface ResultCallback {
		void onResult(String result);
	}

	public static interface ProgressViewCallback {
		void onProgressViewReady(ProgressView pv);
	}

	public static interface DownloadCompleteCallback {
		void onDownloadComplete();
	}
}
