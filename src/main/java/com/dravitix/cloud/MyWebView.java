/*
 * Extends the X5 WebView into a host for the app's own server pages and exposes a JavaScript
 * bridge named javaObj. Through the bridge a page can read session data, pick, upload, download
 * and open files, share links and control the activity. Work the host must do goes out as Handler
 * messages tagged with the HANDLER_CODE values. Results come back to the page through callJs,
 * which calls a named page function with a JSON argument. File requests store a listener in
 * MySelectCallBack, and each new request replaces the previous one. Without setHandler, the
 * handler-based bridge calls do nothing.
 */
package com.dravitix.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.LoginActivity;
import com.dravitix.R;
import com.dravitix.brows.FileMainActivity;
import com.dravitix.mycenter.header.ConstantSet;
import com.dravitix.mycenter.header.SelectImagesFromLocalActivity;
import com.dravitix.photoview.DisplayImageActivity;
import com.app.share.AppState;
import com.app.share.DataBean;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.dravitix.signalr.ConnectivityUtil;
import com.dravitix.updown.FileTransfer;
import com.dravitix.updown.ProgressView;
import com.dravitix.video.SelectVideoActivity;
import com.dravitix.wxapi.WxShare;
import com.dravitix.wxapi.WxToolsView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MyWebView extends WebView 
{
	/**
	 * Message what codes sent to the handler set by setHandler. showTitle sends 300 with the type
	 * in arg1. upLoadFile sends 301 and downLoadFile sends 302, each with a String array as obj.
	 */
	public static int HANDLER_CODE_SHOWTITLE	= 300; //显示标题
	public static int HANDLER_CODE_UPFILE 		= 301; //上传文件
	public static int HANDLER_CODE_DOWNFILE		= 302; //下载文件
	
	/**
	 * The bar is only created and sized here and is not added to any parent in this class, so the
	 * host has to place it in a layout before it can show.
	 */
	public ProgressBar progressbar;
	
	/**
	 * Null when the view is built with the one-argument constructor; picker activities are then
	 * started from the context, which must be an Activity.
	 */
	private Fragment myFragment = null;  //包含本webview的fragment页面对象
	/**
	 * setUrlParam replaces the whole array. getParam reads index 1, so any replacement needs at
	 * least two elements. The default array returns null there.
	 */
	private String[] myUrl	= new String[3];
	private Context myContext; 
	/**
	 * Shared by every JSON conversion in this class, both for page arguments parsed here and for
	 * results sent back to the page; dates use the year-month-day form.
	 */
	private Gson  GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
	private ImageLoader imageLoader; 

	private Handler mHandler = null;
	/**
	 * Holds only the listener of the latest file request. Upload, download and the picker calls
	 * each overwrite it, so an earlier pending request's page callback can no longer be reached
	 * through this field.
	 */
	public ConstantSet.FileSelectListener MySelectCallBack = null;
	public ProgressView mProgressView = null;
	private WxToolsView mWxToolsView = null;
	/**
	 * Name of a page function registered from JavaScript. Empty means none is registered, and
	 * checkCloseCallBack calls it only when it is set.
	 */
	private String CloseFunction = ""; //关闭窗口时的回调函数
	
	//初始化 
	public MyWebView(Context context)
	{
		// A null fragment makes picker results go to the Activity instead of a fragment.
		this(context,null);
	}
		
	public MyWebView(Context context, Fragment fragment)
    {
		super(context);	
		myContext = context;
		myFragment  = fragment;		
        initControl();
        initWxTools();
    }
	
	private void initControl() 
	{
		imageLoader = AppState.getImageLoader();		
		//设置进度条
    	progressbar = new ProgressBar(myContext, null, android.R.attr.progressBarStyleHorizontal);
    	
    	// Full width and 5 pixels high, pinned to the top-left of a RelativeLayout parent.
    	RelativeLayout.LayoutParams layLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 5);
		layLayout.leftMargin = 0;
		layLayout.topMargin  = 0;
		progressbar.setLayoutParams(layLayout);
		
		Drawable drawable = getResources().getDrawable(R.drawable.progress_bar_states);
		progressbar.setProgressDrawable(drawable);
		
		//设置webview
		WebSettings webSettings = getSettings();
		
		// JavaScript must be enabled for both the javaObj bridge and callJs to work.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		//设置js
        this.addJavascriptInterface(new JsBridge(), "javaObj");
		
        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) 
            {            	            	
            	super.onPageStarted(webView, url, bitmap);
            	onLoadStart(webView,url,bitmap);
            }

            @Override
			public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(webView, request, error);
				onLoadErr(webView);
			}

			@Override
            public void onPageFinished(WebView webView, String url) 
            {
            	super.onPageFinished(webView, url);
            	onLoadFinished(webView,url);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //只有本应用服务器的页面在本窗口打开（可用javaObj接口），其他网站交给系统浏览器
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                // Hosts are compared exactly, so a subdomain, or a URL whose getHost is null, goes
                // to the external viewer. Returning false keeps the page in this view; returning
                // true means the intent has already handled it.
                if (HttpApi.host.equals(host) || HttpApi.apiHost.equals(host) || HttpApi.cloudHost.equals(host)) {
                    return false;
                }
                myContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
        });
        this.setWebChromeClient(new WebChromeClient(){
        	
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);

				// Server error pages are detected by their title. A title containing 404, 500,
				// error in any case, or the not-found text counts as a load failure, so onLoadErr
				// can run twice for one page: once from here and once from onReceivedError.
				if ((title.contains("404") || (title.contains("500") || (title.toLowerCase().contains("error") || title.contains("无法找到资源") )))) {
					onLoadErr(view);
				}
			}

			//覆盖调用window.alert(),显示窗口
        	@Override
        	public boolean onJsAlert(WebView view, String url, String message,
        			final JsResult result) {
        		
        		// Shows window.alert as a native dialog. Returning true tells the view the alert
        		// is handled here, so the page's alert call waits until result.confirm is called.
        		AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
        		builder.setTitle("提示");
        		builder.setMessage(message);
        		builder.setPositiveButton(android.R.string.ok, 
        										new DialogInterface.OnClickListener() {
        											public void onClick(DialogInterface dialog,
        															int which) {
        												result.confirm(); 
        											}
        										});
        		
        		// Not cancelable, so the dialog can only close through its button and the JsResult
        		// is always answered.
        		builder.setCancelable(false);
        		builder.create().show();
        				
        		return true;
        	}
        	
        	//覆盖调用window.confirm()
        	@Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                
                AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
                
                builder.setTitle("确认");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        result.confirm();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });
                
                // With cancelling disabled, only OK (the page sees true) or Cancel (the page sees
                // false) can close the dialog, so every confirm gets an answer.
                builder.setCancelable(false);
                builder.create().show();
                return true;
            }
            
            //载入进度改变而触发
        	@Override
        	public void onProgressChanged(WebView view, int newProgress) {
        		
        		// At 100 the bar hides. Any lower value shows it again and sets the level; for
        		// example, progress 40 after a finished load makes the bar visible at 40.
        		if( newProgress == 100 )
        		{
        			progressbar.setVisibility(GONE);
        		}
        		else 
        		{
        			if (progressbar.getVisibility() == GONE)
        			{
        				progressbar.setVisibility(VISIBLE);
        			}
        			progressbar.setProgress(newProgress);
        		}        		
        		super.onProgressChanged(view, newProgress);
        	}
        });
        
        //此处处理下载状态
        this.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				
		        // Every download is handed to whichever app handles the URL through ACTION_VIEW;
		        // contentDisposition, mimetype and size are not used.
		        Uri uri = Uri.parse(url);
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        myContext.startActivity(intent);		
			}
		});
    }

    private void initWxTools() {
		//微信对话框
		mWxToolsView = new WxToolsView(myContext) {
			@Override
			protected void onMenuSelected(int menu) {

				// shareMsgInfo is filled by the bridge's shareLink, so a menu chosen before any
				// share does nothing.
				if( shareMsgInfo == null )
				{
					return;
				}

				String title = shareMsgInfo.title;
				String httpurl = shareMsgInfo.httpurl;
				String app_name = myContext.getString(R.string.app_name);
				String myname =  app_name;
				// The display name falls back to the app name when the user has no MyName. For
				// example, with text hello the message becomes 【name】hello; with empty text a
				// fixed share phrase is used instead.
				if( !FileUtils2.isEmpty(AppState.currentUser.MyName) )
				{
					myname = AppState.currentUser.MyName;
				}
				String text = "";
				if( shareMsgInfo.text != null && !shareMsgInfo.text.equals("") )
				{
					text = String.format("【%s】%s",myname,shareMsgInfo.text);
				}
				else
				{
					text = String.format("【%s】 给你分享的私货",myname);
				}

				Bitmap bmp = shareMsgInfo.bmp;

				switch (menu) {
					case WxToolsView.MENU_SESSION:
						WxShare.sendLinkUrl(httpurl, title, text, WxShare.SHARETYPE_SESSION, bmp); //微信好友
						break;
					case WxToolsView.MENU_TIMELINE:
						WxShare.sendLinkUrl(httpurl, title, text, WxShare.SHARETYPE_TIMELINE, bmp); //微信朋友圈
						break;
					case WxToolsView.MENU_FAVORITE:
						WxShare.sendLinkUrl(httpurl, title, text, WxShare.SHARETYPE_FAVORITE, bmp); //微信收藏
						break;
					case WxToolsView.MENU_OTHER:
						// The generic share path ignores the user name and sends the app name,
						// title and URL as plain text, in the form 【app】title( url ).
						String s = String.format("【%s】%s( %s )",app_name,title,httpurl);
						FileUtils2.shareText(myContext, s);
						break;
				}
			}
		};
	}
	
	/**
	 * 加载js方法 
	 */
	private void callJs(String sFun, String sParam) 
	{
		callJs(sFun,sParam,null);
	}
	
	//加载交互文件
	private void callJs(String sFun, String sParam, ValueCallback<String> valueSuccess) 
	{
		// Builds a javascript: call. For example, sFun onDone with a JSON object gives
		// javascript:onDone({...}), and an empty sParam gives onDone(). sParam is inserted as-is,
		// so plain strings would need quoting, while Gson object JSON needs none.
		String str = "javascript:" + sFun + "(" + sParam + ")";
		
		// Below API 18 the call is made by loading the URL and no result comes back. Otherwise
		// evaluateJavascript runs it and passes its result to the callback.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			this.loadUrl(str);
		} 
		else 
		{
			if( valueSuccess == null )
			{
				// A null callback from the caller is replaced by an empty one that discards the
				// result.
				valueSuccess = new ValueCallback<String>(){
					@Override
					public void onReceiveValue(String str) {

					}
				};
			}
			this.evaluateJavascript(str,valueSuccess);
		}
	}	
	
	//设置变量参数 
	public void setUrlParam(String[] param)
	{
		myUrl = param;
	}
	
	//设置处理句柄 
	public void setHandler(Handler handler)
	{
		mHandler  = handler;
	}
	
	//刷新页面
	public void refreshPage()
	{
		// Clearing the cache first makes reload fetch page resources again instead of reusing
		// cached copies.
		this.clearCache(true);
		this.reload();	
	}
	
	//上传文件-打开带进度的输入框
	public void upFile(String remotePath, String filePath, final String sfun)
	{		
		// The page function sfun receives the SelectFile as JSON whenever the upload reports a
		// result through this listener.
		MySelectCallBack	= new ConstantSet.FileSelectListener() 
		{
			@Override
			public void onFileSelected(ConstantSet.SelectFile sFile) {
				String json = GSON.toJson(sFile);
				callJs(sfun,json);
			}
		};

		// Keeps the returned progress view so the host can reach the running transfer.
		mProgressView = AppState.uploadFile(myContext, true, remotePath, filePath, mHandler, MySelectCallBack);
	}
	
	//下载文件-打开带进度的输入框
	public void downFile(final String fileServer,final String remotePath, String locPath, final String sfun)
	{		
		
		MySelectCallBack	= new ConstantSet.FileSelectListener() 
		{
			@Override
			public void onFileSelected(ConstantSet.SelectFile sFile) {
				String json = GSON.toJson(sFile);
				callJs(sfun,json);
			}
		};
		
		mProgressView	= FileTransfer.showLoadingView(myContext, false, locPath, fileServer, remotePath, mHandler, new FileTransfer.DoneCallback() 
		{			
			@Override
			public void onComplete() 
			{							
				// The listener is read when the download completes, not when it started. If a
				// later request has replaced it, the result goes to that newer page function; if
				// it is null, no page function is told.
				if (MySelectCallBack == null )
				{
					return;
				}				
				
				ConstantSet.SelectFile sFile = new ConstantSet.SelectFile();
				sFile.ErrCode = "100";
				sFile.FileName = FileUtils2.getFileName(remotePath);
				sFile.FilePath = remotePath;
				// File.length is 0 when remotePath does not exist locally, so the page then
				// receives a size of 0.
				sFile.FileSize = new File(sFile.FilePath).length();
					
				MySelectCallBack.onFileSelected(sFile);
			}
		});		
	}
	
	//js调用关闭,完成后执行注册的回调函数
	public boolean checkCloseCallBack()
	{
		boolean ret = false;
		
		// The registered name is never cleared here, so every later call invokes it again and
		// returns true. The page function is called with no arguments.
		if( !CloseFunction.equals(""))
		{
			callJs(CloseFunction,"");
			ret = true;
		}
		
		return ret;
	}	
	
	/**
	 * Exposed to the page as javaObj. Each method annotated with JavascriptInterface can be called
	 * from page JavaScript, with arguments converted by the WebView.
	 */
	class JsBridge
	{
        @JavascriptInterface
        public String getParam()
        {
        	return myUrl[1];
        }
        
        @JavascriptInterface
        public String getToken()
        {       
        	// Returns the session token at userSession[1][1], the same value getUserInfo checks to
        	// decide whether a user is logged in.
        	return AppState.userSession[1][1];
        }
        
        @JavascriptInterface
        public String getFileServer()
        {       
        	return HttpApi.cloudHost;
        }
        
        @JavascriptInterface
        public void quit()
        {       
    		// Requires the view to have been built with an Activity context; any other Context
    		// throws ClassCastException here and in setScreen.
    		Activity activity = (Activity) myContext;
        	activity.finish();
        }
        
        @JavascriptInterface
        public void setScreen( boolean isShowImage )
        {
    		Activity activity = (Activity) myContext;
        	
        	// true requests landscape and false requests portrait; the request stays in effect
        	// until it is changed again.
        	if( isShowImage )
        	{
        		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	}
        	else 
        	{
        		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	}
        }   
        
        @JavascriptInterface
        public void openLinkImage(String jsonString,String imageID)
        {      		
    		try 
    		{
    			// A parse failure, a null data list or a missing Id throws and is caught below, in
    			// which case nothing opens.
    			DataBean.getLinkFilesResult retData = GSON.fromJson(jsonString, DataBean.getLinkFilesResult.class);
            	   	
        		String fileUrlPrefix = HttpApi.linkFileUrl + "&param=";
        		
        		ArrayList<String> filelist = new ArrayList<String>();
        		
        		int index = 0;
        		int curIndex = 0;
        		
        		 //组合出文件缩列
    			for(int i = 0,len=retData.data.size(); i<len;i++)		
    			{       				
    				// Only non-folder entries whose PlayType equals the image type become gallery
    				// items. For example, entries of a folder, image A, a document and image B,
    				// with imageID set to B, give a list of two and a current index of 1.
    				if( ! retData.data.get(i).isFolder  && retData.data.get(i).PlayType == ConstantSet.imageType)
    				{      	
    					//转一下赋值
    					retData.data.get(i).userId = retData.AuthorUserId;
    					retData.data.get(i).OpenType = 0;
    					retData.data.get(i).linkId= retData.LinkId;
                		retData.data.get(i).fileId = retData.data.get(i).Id;
                		
        				// Each item is the entry's JSON, with the link owner, link id and file id
        				// copied in, URL-encoded as the value of the param query.
        				String viewFile = fileUrlPrefix + Uri.encode(GSON.toJson(retData.data.get(i)));
    				    			
    					//设置当前点击的图标位置
    					if( retData.data.get(i).Id.equals(imageID))
    					{
    						// index counts only kept images, so curIndex is a position within the
    						// gallery list. If no Id matches, the gallery opens at 0.
    						curIndex = index;
    					}				   
    	    			filelist.add(viewFile);
    	    			index++;    	    				    					
    				}	    				
    			}   			

    			// 打开一个图片对应的activity
        		Intent intent = new Intent(myContext, DisplayImageActivity.class);  					
    			//传送变量
        		intent.putStringArrayListExtra("FILELIST",filelist);
        		intent.putExtra("CURINDEX", curIndex);
        		
        		myContext.startActivity(intent);  
    			
    		} catch (Exception e) 
    		{
    			e.printStackTrace();
    		} 
        }
        
        //选择本地手机文件
        @JavascriptInterface
        public void selectLocalFile(int intentType,final String sfun)
        {      		
        	// Replaces any earlier pending listener; the chosen file comes back to the page
        	// function sfun as JSON.
        	MySelectCallBack	= new ConstantSet.FileSelectListener() 
			{
				@Override
				public void onFileSelected(ConstantSet.SelectFile sFile) {
					String json = GSON.toJson(sFile);
					callJs(sfun,json);
				}
			};        	        	
        	
    		// Request code 2 is the code onActivityResult receives, in the fragment when one is
    		// set and otherwise in the Activity.
    		Intent intent = new Intent(myContext, SelectImagesFromLocalActivity.class);
    		intent.putExtra("FileType", intentType);
    		
    		if( myFragment == null )
    		{
    			((Activity) myContext).startActivityForResult(intent, 2);
    		}
    		else
    		{
    			myFragment.startActivityForResult(intent, 2);  
    		}
        }    
        
        //拍照
        @JavascriptInterface
        public void takeCamera(int actionType,final String sfun)
        { 
        	// Without storage permission the call returns at once and sfun is never called.
        	if( !FileUtils2.checkStoragePermissions(myContext))
        	{
        		return;
        	}
        	
        	MySelectCallBack	= new ConstantSet.FileSelectListener() 
			{
				@Override
				public void onFileSelected(ConstantSet.SelectFile sFile) {
					String json = GSON.toJson(sFile);
					callJs(sfun,json);
				}
			};        
			
    		// Request code 1 separates the camera result from the local picker (2) and the cloud
    		// selection (5).
    		Intent intent = new Intent(myContext, SelectVideoActivity.class);
    		intent.putExtra("ActionType", actionType);			
    		if( myFragment == null )
    		{
    			((Activity) myContext).startActivityForResult(intent, 1);
    		}
    		else
    		{
    			myFragment.startActivityForResult(intent, 1); 
    		}
        }        
       
        //上传文件
        @JavascriptInterface
        public void upLoadFile(String sourcePath,String fileServer,final String sfun)
        { 
        	// Uploads need a host handler; without one the call is ignored and the page gets no
        	// answer.
        	if( mHandler == null )
        	{
        		return;
        	}
        	
        	// The size limit comes from Param4 of the second system parameter. A null value
        	// becomes 0, which rejects any non-empty file.
        	String strMaxSize = AppState.sysParams.data.get(1).Param4;

        	String str = "0";
        	if( strMaxSize != null )
            {
                str = strMaxSize;
            }
        	long[] nums = {0,0};
        	nums[0] = new File(sourcePath).length();
        	nums[1] = Long.parseLong(str);
        	
    		// Files over the limit are answered with an error to the page, for example a
    		// 5000000-byte file against a limit of 2097152. A non-numeric limit makes
    		// Long.parseLong throw. A missing source file has length 0 and passes the check.
    		if( nums[0] > nums[1] )
    		{
    			final ConstantSet.SelectFile sFile = new ConstantSet.SelectFile();
    			sFile.ErrCode = "103";  //限制传送容量
    			sFile.FileName = FileUtils2.getFileName(sourcePath);
    			sFile.FilePath = fileServer + "/" + sFile.FileName;
    			sFile.FileSize = nums[0];
    			final String json = GSON.toJson(sFile);
    			// The reply goes through mHandler.post, so callJs runs on the handler's thread
    			// rather than the caller's.
    			mHandler.post(new Runnable() {					
    				@Override
    				public void run() 
    				{
    					callJs(sfun,json);
    				}
    			});
    		}
    		else
    		{
	        	// The message obj carries the source path, the server folder and the callback
	        	// name, in that order.
	        	String[] strs = {sourcePath, fileServer, sfun};
	        	Message message = mHandler.obtainMessage(HANDLER_CODE_UPFILE, strs);
	        	mHandler.sendMessage(message);				
    		}           
        }
        
        //下载文件
        @JavascriptInterface
        public void downLoadFile(String fileServer,String sourcePath,String sSize,String sfun)
        { 
        	if( mHandler == null )
        	{
        		return;
        	}
        	
        	//创建目录   
        	String downdir = AppState.storagePaths[0] + "/Download"; 				
			// mkdirs also creates any missing parent folders.
			File outpath = new File(downdir );
			if (!outpath.exists()) 
			{
				outpath.mkdirs();
			}
			
			//保存的文件必须在下载目录之内
			try {
				// The resolved target must lie strictly inside the download folder. For example, a
				// sourcePath of ../x resolves outside and the call returns silently. An empty
				// path, which resolves to the folder itself, also fails because of the trailing
				// separator.
				if (!new File(outpath, sourcePath).getCanonicalPath().startsWith(outpath.getCanonicalPath() + File.separator)) {
					return;
				}
			} catch (IOException e) {
				return;
			}
			// The message obj carries the server, the full local target, the size text and the
			// callback name, in that order.
			String[] strs = {fileServer, downdir + "/" +  sourcePath, sSize, sfun};
			
        	Message message = mHandler.obtainMessage(HANDLER_CODE_DOWNFILE, strs);
        	mHandler.sendMessage(message);        	
        }
        
        //选择云端文件
        @JavascriptInterface
        public void selectCloudFile(int intentType,final String sfun)
        {      		
        	MySelectCallBack	= new ConstantSet.FileSelectListener() 
			{
				@Override
				public void onFileSelected(ConstantSet.SelectFile sFile) {
					String json = GSON.toJson(sFile);
					callJs(sfun,json);
				}
			};        	        	
        	
    		// Request code 5 marks a cloud selection result.
    		Intent intent = new Intent(myContext, CloudMediaActivity.class);
    		intent.putExtra("FileType", intentType);
    		
    		if( myFragment == null )
    		{
    			((Activity) myContext).startActivityForResult(intent, 5);
    		}
    		else
    		{
    			myFragment.startActivityForResult(intent, 5);  
    		}
        }    
        
        @JavascriptInterface
        public String getUserInfo()
        { 
        	// Stays an empty string when no token is stored, so the page can test for a logged-out
        	// user.
        	String ret = "";
        	
        	if( !FileUtils2.isEmpty(AppState.userSession[1][1]))
        	{
        		DataBean.CurUserInfo curUser = new DataBean.CurUserInfo();
        		curUser.Id = AppState.currentUser.Id;
        		// The account's Name field is sent as Phone and MyName is sent as Name; ExpiresIn
        		// comes from userSession[3][1].
        		curUser.Phone = AppState.currentUser.Name; //电话号码
        		curUser.Name = AppState.currentUser.MyName; //姓名
        		curUser.Token = AppState.userSession[1][1]; //提取用户的userSession
        		curUser.ExpiresIn = AppState.userSession[3][1];
        		
        		ret = GSON.toJson(curUser); 
        	}
        	
        	return ret;        	
        } 
 
        //登录
        @JavascriptInterface
        public void userLogin()
        { 			        
        	Intent localIntent = new Intent(myContext, LoginActivity.class);
            myContext.startActivity(localIntent); 

        }   
        
        //打开一个新窗口
        @JavascriptInterface
        public void openWindow(String sUrl)
        { 		        
        	// Each call opens a separate WebBrowsActivity for the given URL.
        	Intent localIntent = new Intent(myContext, WebBrowsActivity.class);      	
        	localIntent.putExtra("URL", sUrl);
        	localIntent.putExtra("ISSTATUS", true); //title加入状态栏        	
            myContext.startActivity(localIntent);        	
        }    
        
        //分享对话
        @JavascriptInterface
        public void shareLink(String httpurl,String icourl,String title,String text,String userid)
        { 
			// One ShareMsgInfo is created on first use and then overwritten field by field, so the
			// menu always shares the latest link.
			if( mWxToolsView.shareMsgInfo == null)
			{
				mWxToolsView.shareMsgInfo = new WxToolsView.ShareMsgInfo();
			}
		
			if( icourl == null || icourl.equals(""))
			{
				mWxToolsView.shareMsgInfo.bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.sys_ico);
			}
			else
			{    							
				String bmpUrl = HttpApi.getFileThumbUrl(userid, icourl);
				// loadImageSync blocks this call until the thumbnail is fetched and decoded. It
				// returns null on failure, which leaves the share without a bitmap.
				mWxToolsView.shareMsgInfo.bmp = imageLoader.loadImageSync(bmpUrl);
			} 

			mWxToolsView.shareMsgInfo.httpurl = httpurl;
			mWxToolsView.shareMsgInfo.icourl = icourl;
			mWxToolsView.shareMsgInfo.title = title;
			mWxToolsView.shareMsgInfo.text = text;
			mWxToolsView.shareMsgInfo.userid = userid;
			
			//对话框在界面线程显示
			post(new Runnable() {
				@Override
				public void run() {
					mWxToolsView.showTools();
				}
			});
        }

        //刷新
        @JavascriptInterface
        public void webRefresh()
        { 		        
        	//WebView的方法须在界面线程调用
        	post(new Runnable() {
				@Override
				public void run() {
					refreshPage();
				}
			});
        }    
        
        //标题显示
        @JavascriptInterface
        public void showTitle(int type)
        { 		        
        	if( mHandler == null )
        	{
        		return;
        	}
        	
        	// The title type travels in arg1; arg2 is unused.
        	Message message = mHandler.obtainMessage(HANDLER_CODE_SHOWTITLE, type, 0);
        	mHandler.sendMessage(message);
        } 
        
        //关闭窗口
        @JavascriptInterface
        public void setCloseCallBack(String sfun)
        { 		        
        	// Null or empty names are ignored, so a page cannot clear a registered close function
        	// this way.
        	if( sfun != null && !sfun.equals(""))
        	{
        		CloseFunction = sfun;
        	}
        }    
        
        //本地文件操作
        @JavascriptInterface
        public void openFile(int type,String sourcePath)
        { 		
        	File file = new File(sourcePath);
    		// Paths that do not exist are ignored for both types.
    		if( !file.exists())
    		{
    			return;
    		}
    		
        	// type 1 opens a regular file with another app and ignores folders. type 2 browses the
        	// containing folder. Any other type does nothing.
        	if( type == 1 )
        	{
        		if( file.isFile())
            	{
            		FileUtils2.openFile(myContext, sourcePath);
            	}
        	}
        	else if( type == 2 )
        	{
        		if( file.isFile())
    			{
    				// For example, /sdcard/docs/a.txt becomes /sdcard/docs. A file path without a
    				// slash throws at this substring call.
    				sourcePath = sourcePath.substring(0, sourcePath.lastIndexOf("/"));
    			}		 
        		
        		Intent intent = new Intent(myContext, FileMainActivity.class);
    			String[] brow = new String[3];
    			brow[0] = sourcePath;	
    			// The file browser is labelled with the second storage label and opened with the
    			// type card.
    			brow[1] = AppState.storageLabels[1];
    			brow[2] = "card";
    			
    			intent.putExtra("path", brow[0]);
    			intent.putExtra("name", brow[1]);
    			intent.putExtra("type", brow[2]);				
    			myContext.startActivity(intent);    
        	}    		
        }          
        
        @JavascriptInterface
        public void reStartService()
        { 		        
        	// Restarting is delegated to ConnectivityUtil; nothing is returned to the page.
        	ConnectivityUtil.restartService(myContext);
        }          
    }
	
    //页面开始/结束加载时调用，供子类重载
	protected void onLoadStart( WebView webView, String url, Bitmap bitmap)
	{
		
	}
	/**
	 * Empty hooks for subclasses. onLoadStart runs after each page start, onLoadFinished after
	 * each page finish, and onLoadErr on request errors and on error-like titles.
	 */
	protected void onLoadFinished( WebView webView, String url)
	{
		
	}

	/**
	 * 显示错误界面
     */
	protected void onLoadErr(WebView webView){

	}
}
