/*
 * Hosts a MyWebView that opens the URL, PARAM and TITLE passed in the intent and forwards
 * lifecycle and back-key events to it. A main-thread Handler given to the web view carries its
 * requests back to the activity: progress updates, showing the title bar, and file upload or
 * download. An error panel with an animated GIF appears when a load fails and hides when a new
 * load starts. For pages whose URL contains /showpage.aspx, pausing and resuming switch a
 * notification flag in the local database.
 */
package com.dravitix.cloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dravitix.R;
import com.dravitix.mycenter.header.ConstantSet;
import com.app.share.AppState;
import com.app.share.GifView;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.dravitix.newmain.LaunchChecker;
import com.dravitix.signalr.ConnectivityUtil;
import com.dravitix.signalr.InstantService;
import com.tencent.smtt.sdk.WebView;

import java.io.File;

//网页浏览
public class WebBrowsActivity extends Activity implements View.OnClickListener  {
	/**
	 * Index 0 is the URL, 1 the PARAM and 2 the title. The title falls back to "" and is filled
	 * from the page on the first finished load.
	 */
	private String[] myUrl = new String[3];
	private ViewTitle brows_title;  //标题
	private RelativeLayout brows_toproot,rootLayout,proRootLayout;	
	private MyWebView myWebView;	
	private GifView gifView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LaunchChecker.getInstance().checkLaunch(WebBrowsActivity.this);
		setContentView(R.layout.activity_webbrows);
		StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.main_title_font));
		StatusBarUtil.setStatusBarDarkMode(this, true);
		this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		this.initControl();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		myWebView.onPause();
		myWebView.pauseTimers();
		// myUrl[0] comes from the URL extra and is used here without a null check, so that extra
		// must be present.
		if(this.myUrl[0].toLowerCase().indexOf("/showpage.aspx")>=0)
		{
			this.setNotifiStatus(true);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		myWebView.resumeTimers();
		myWebView.onResume();
		// While the page is visible its notification flag is cleared, and any pending
		// notifications are cancelled.
		if(this.myUrl[0].toLowerCase().indexOf("/showpage.aspx")>=0)
		{		
			this.setNotifiStatus(false);
			ConnectivityUtil.cancelNotifications(this);
		}
	}
	
	@Override
	protected void onDestroy(){
		// The view is detached from its parent before destroy, and the field is nulled afterwards.
		rootLayout.removeView(myWebView);
		myWebView.destroy();
		myWebView = null;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.brows_refresh:
				this.refreshPage();
				break;
			case R.id.web_proroot_refresh:		
				this.refreshPage();
				break;
		}		
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK){
			return;
		}
		ConstantSet.SelectFile mySelectFile=new ConstantSet.SelectFile();
		// Request codes 1, 2 and 5 return a path and a name. For code 5 the size comes from the
		// size extra (0 if absent); for the others it is the file's length on disk.
		if(requestCode==1||requestCode==2||requestCode==5)
		{
			mySelectFile.FilePath=data.getStringExtra("path");	
			mySelectFile.FileName=data.getStringExtra("name");		
		}
		if(myWebView.MySelectCallBack!=null)
		{
			if(requestCode==5)
			{
				mySelectFile.FileSize=data.getLongExtra("size", 0);
			}
			else
			{
				mySelectFile.FileSize=new File(mySelectFile.FilePath).length();
			}		
			myWebView.MySelectCallBack.onFileSelected(mySelectFile);			
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK is consumed when checkCloseCallBack reports true; otherwise the default back handling
		// runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK)&&myWebView.checkCloseCallBack()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}	
	
	public void refreshPage()
	{
		myWebView.refreshPage();
	}	
	
	public void showTitle(boolean isShow)
	{
		if(isShow)
		{
			this.brows_toproot.setVisibility(View.VISIBLE);
		}
		else
		{
			this.brows_toproot.setVisibility(View.GONE);
		}
	}
	
	private void initControl(){
		Intent intent=this.getIntent();
		this.myUrl[0] = intent.getStringExtra("URL");
		this.myUrl[1] = intent.getStringExtra("PARAM");
		this.myUrl[2] = intent.getStringExtra("TITLE");
		if(this.myUrl[2]==null)
		{
			this.myUrl[2]="";
		}
		this.rootLayout=this.findViewById(R.id.web_rootview);
		this.brows_title=this.findViewById(R.id.brows_title);
		// The title bar's back action follows the same rule as the BACK key: the activity finishes
		// only when checkCloseCallBack returns false.
		this.brows_title.setReturnCallBack(new ViewTitle.CloseCallback() {
			public void closeView() {
				if(!myWebView.checkCloseCallBack()){
					WebBrowsActivity.this.finish();
				}
			}
		});
		this.brows_toproot=this.findViewById(R.id.brows_toproot);	
		this.findViewById(R.id.brows_refresh).setOnClickListener(this);
		this.proRootLayout=this.findViewById(R.id.web_proroot);
		this.proRootLayout.setVisibility(View.INVISIBLE);
		this.findViewById(R.id.web_proroot_refresh).setOnClickListener(this);
		this.gifView=this.findViewById(R.id.web_proroot_ico);
		this.gifView.setMovieResource(R.mipmap.web_sysico);
		//load webview
		this.myWebView=new MyWebView(this){
			@Override
			protected void onLoadFinished(WebView webView, String url){
				if(WebBrowsActivity.this.myUrl[2].equals("")){
					WebBrowsActivity.this.myUrl[2]=webView.getTitle();
				}
				brows_title.setText(WebBrowsActivity.this.myUrl[2]);
			}
			@Override
			protected void onLoadStart(WebView webView, String url,Bitmap icon){
				gifView.setPaused(true);
				proRootLayout.setVisibility(View.INVISIBLE);
			}
			@Override
			protected void onLoadErr(WebView webView){
				proRootLayout.setVisibility(View.VISIBLE);
				gifView.setPaused(false);
			}
		};
		this.myWebView.setUrlParam(this.myUrl);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		param.leftMargin = 0;
		param.topMargin = 0;
		myWebView.setLayoutParams(param);	
		rootLayout.addView(myWebView);
		// The progress bar is added after the web view, so it is drawn above it in the
		// RelativeLayout.
		rootLayout.addView(this.myWebView.progressbar);
		// ISFULL hides the title bar and goes fullscreen; ISSTATUS only goes fullscreen.
		if(intent.getBooleanExtra("ISFULL", false)){
			this.brows_toproot.setVisibility(View.GONE);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if(intent.getBooleanExtra("ISSTATUS", false)){
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}		
		
		this.myWebView.loadUrl(this.myUrl[0]);	
		// Created in onCreate, so the Handler runs on the main thread and may touch views.
		Handler webViewHandler=new Handler()
		{
			public void handleMessage(Message msg) {		
				if(msg.what==200)
				{
					if(myWebView.mProgressView!=null)
					{
						// The message carries two longs, passed in order to updateProgress.
						long[] sumsize=(long[]) msg.obj;
						myWebView.mProgressView.updateProgress(sumsize[0], sumsize[1]);
					}
				}
				else if(msg.what== MyWebView.HANDLER_CODE_SHOWTITLE)
				{
					// An arg1 of 1 shows the title bar; any other value hides it.
					if(msg.arg1==1)
					{					
						showTitle(true);
					}
					else
					{
						showTitle(false);
					}					
				}
				else if(msg.what== MyWebView.HANDLER_CODE_UPFILE)
				{
					// Upload messages carry three strings and download messages four, passed in
					// order to upFile and downFile.
					String[] args=(String[])msg.obj;
					myWebView.upFile(args[0],args[1],args[2]);
				}
				else if(msg.what== MyWebView.HANDLER_CODE_DOWNFILE)
				{
					String[] args=(String[])msg.obj;
					myWebView.downFile(args[0],args[1],args[2],args[3]);
				}
			};
		};
		this.myWebView.setHandler(webViewHandler);
		new Intent(this,InstantService.class);
	}	
	private void setNotifiStatus(boolean isShow)
	{
		try
		{		
			String sql="";
			// Sets isnotifi to 1 or 0 on the webinfo row with id '001'. Failures are only printed
			// and never reach the caller.
			sql="update webinfo set isnotifi="+(isShow?1:0)+" where id='001'";			
			AppState.database.execSQL(sql);	
		}catch(Exception ex)
		{
			ex.printStackTrace();	
		}
	}	
}
