/*
 * Displays a document in the X5 TbsReaderView, either from a local path or after fetching it from
 * a URL. showFile reads the URL and PARAM extras and puts the file name in the title. It stops
 * with a toast if the reader cannot be built or rejects the file's extension. Without a URL, the
 * file at fileInfo.filePath opens directly. With a URL, a local copy in folderPaths[3] is reused
 * when its size matches, and otherwise it is downloaded on a background task before opening.
 */
package com.dravitix.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.dravitix.newmain.LaunchChecker;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

public class OpenFileActivity extends Activity  
{  
	private ViewTitle titleView;	
	private FrameLayout tbsContainer;
    /**
     * Index 0 holds the file name, used for the title and the extension. Index 1 holds the path
     * handed to the reader; for URL opens it is replaced by the local download target.
     */
    private String[] filePaths = new String[2];   	
    private TbsReaderView readerView  	= null; 
    /**
     * Computed when the activity object is constructed, so storagePaths must already be set by
     * then.
     */
    private String tempDir		= AppState.storagePaths[0] + "/TbsTemp";
    private DataBean.CloudFileInfo fileInfo = null; 
    
    @Override  
    protected void onCreate(Bundle savedInstanceState)  
    {  
    	super.onCreate(savedInstanceState);
    	LaunchChecker.getInstance().checkLaunch(this);
    	setContentView(R.layout.activity_openfile);
    	
		//底部状态色
    	StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.main_title_font));
    	//设置状态字的颜色
    	StatusBarUtil.setStatusBarDarkMode(this, true);

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		showFile();				
    }
    
    @Override
    protected void onDestroy() 
    {  
    	super.onDestroy();
		// readerView stays null when its construction failed, and the stop is then skipped.
		if (readerView != null) 
		{			
			readerView.onStop();
		}
    }

    private void showFile()
    {    	    	    	    
    	Bundle bundle = getIntent().getExtras();	
    	
    	String url = bundle.getString("URL");   
    	// PARAM must be a CloudFileInfo; a missing extras bundle or a missing PARAM throws here.
    	fileInfo = (DataBean.CloudFileInfo) bundle.get("PARAM");
    	
		filePaths[0] 	= fileInfo.fileName;	
		filePaths[1] 	= fileInfo.filePath;

    	tbsContainer = findViewById(R.id.tbsview);  
    	
    	titleView = findViewById(R.id.open_title);
		titleView.setText(filePaths[0]);
    	try {
    	readerView = new TbsReaderView(this,new TbsReaderView.ReaderCallback() 
    	{
    		@Override
    		public void onCallBackAction(Integer actionType, Object arg1, Object arg2) {
    			
    		}
    	});   
		tbsContainer.addView(readerView);
    	} catch (IllegalAccessError e) {
    		// tbssdk 44286 没有X5文档阅读内核: TbsReaderView构造即报IllegalAccessError,与preOpen为false一样按不支持处理
    	}
		
    	// Support is decided from the extension alone, for example pdf for Report.PDF.
    	if( readerView == null || readerView.preOpen(getFileExtension(), false) == false )
    	{
    		Toast.makeText(this, "不支持该格式文件!", Toast.LENGTH_SHORT).show();
    		return;
    	}      

		File dirFile = new File(tempDir);
		if (!dirFile.exists()) 
		{
			// mkdir creates only the last folder level, so its parent must already exist.
			dirFile.mkdir();
		}
		
    	if( url == null )
    	{
    		openInReader();
    	}
    	else 
    	{
			//先把文件保存到本地
			filePaths[1] = AppState.folderPaths[3] + "/" +   filePaths[0];
			File file = new File(filePaths[1]);
			// A size mismatch forces a new download, for example a 1000-byte local copy when
			// fileInfo says 2048.
			if (!file.exists() || file.length() != fileInfo.fileSize ) {
				downloadAndOpen(url);
			} else {
				openInReader();
			}
		}
    } 	    

	/**
	 * 用阅读器打开
	 */
    private void  openInReader()
    {
		Bundle bundleData = new Bundle();  
		bundleData.putString("filePath", filePaths[1]);  
		bundleData.putString("tempPath", tempDir);  
		// Checked again because this method also runs after a download; an unsupported type leaves
		// the view empty.
		if ( readerView.preOpen(getFileExtension(), false) )
		{  
			readerView.openFile(bundleData); 
		}  
    }

	/**
	 * 获取文件的扩展名，无扩展名时返回空串
	 */
	private String getFileExtension()
	{
		String ext = "";
    	// The last dot is used, so a.tar.gz gives gz and Report.PDF gives pdf. A name ending in a
    	// dot, or with no dot at all, gives an empty string.
    	int pos = filePaths[0].lastIndexOf(".");	
    	if( pos >= 0 )
    	{
    		pos += 1;  	
    		ext = filePaths[0].substring(pos, filePaths[0].length()).toLowerCase();
    	}
    	return ext;
	}
	
    private void downloadAndOpen(final String url)
    {
		final Loading loading = new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCanceledOnTouchOutside(false);		
		loading.show();
		// 异步执行下载文件
		BackgroundTask downFileTask = new BackgroundTask() {
			@Override
			protected void onSuccess(Object result) {
				String sResult = (String) result;
				// 下载结束
				onDownloaded(sResult);
			}

			@Override
			public Object call() {		
				return downloadFile();
			}
			
			@Override
			protected void dispatchException(Exception e)
			{
				// On failure the loading dialog is closed and nothing opens.
				super.dispatchException(e);
				loading.cancel();	
			}

			/** 下载文件到本地 */
			public String downloadFile() {	
				Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
				String para = GSON.toJson(fileInfo);
				// The file info is sent along as JSON. The call's outcome is not returned;
				// onDownloaded judges success by whether the target file exists.
				HttpApi.downloadFile(true, para, url, filePaths[1], null);
				return "";
			}

			/** 下载结束方法 */
			protected void onDownloaded(String filePath) {

				loading.cancel();
				// 判断文件是否下载成功
				File downloadedFile = new File(filePaths[1]);

				// Existence alone counts as success; the file size is not compared here.
				if (downloadedFile.exists()) {
					// 用阅读器打开
					openInReader();
				} else {
					Toast.makeText(OpenFileActivity.this, "加载文件错误!", Toast.LENGTH_SHORT).show();
				}
			}

		};
		// 执行后台异步任务，开始下载文件
		downFileTask.execute();
    }

}
