/*
 * Starts a scan capture screen and acts on the decoded text, keeping the launching context, the
 * mode and a target URL in static fields between the two steps. startScan checks a permission and,
 * in server mode, builds a URL from CoreService's address and port before it launches the capture
 * activity for a result. The decoded string is then passed to handleScanResult. That method gives
 * it to a pending callback if one is set; otherwise it opens web links in WebBrowsActivity,
 * submits login or send commands parsed from JSON, or shows the raw text. Network calls run
 * through BackgroundTask, with a loading dialog shown until the request ends.
 */
package com.app.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.dravitix.cloud.WebBrowsActivity;
import com.dravitix.httpserver.CoreService;
import com.dravitix.scan.MipcaActivityCapture;

public class ScanManager {
	
	/**
	 * The mode decides which command type handleScanResult accepts: type 1 only in MODE_SCAN, and
	 * type 2 only in MODE_SERVER or MODE_WEB.
	 */
	public static int MODE_SCAN		= 0;
	public static int MODE_SERVER   = 1;
	public static int MODE_WEB		= 2;
	
	private static ScanCallback callback;
	private static Context context;
	private static int mode;
	private static String sendUrl = "";
	
	public static void startScan(Context context,int mode){
		startScan(context,mode,"");
	}

	public static void startScan(Context context,int mode,String sendUrl){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On Android 6.0 and later, only the first entry of requiredPermissions is checked;
			// without it the scan is not started.
			if(!FileUtils2.hasPermission(context, AppState.requiredPermissions[0])){
				Toast.makeText(context ,AppState.permissionDeniedMsg, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		if(mode == MODE_SERVER){
			if(!CoreService.getStatus()){
				Toast.makeText(context,"请先在个人中心启动远程服务!",Toast.LENGTH_SHORT).show();
				return;
			}
			
			ScanManager.sendUrl = "http://"+CoreService.getAddress();
			if(CoreService.SERVER_PORT!=80){
				ScanManager.sendUrl+= ":"+String.valueOf(CoreService.SERVER_PORT);
			}
			ScanManager.sendUrl+= "/index.html?filepath="+sendUrl;
		}
		else if(mode == MODE_WEB){
			// In MODE_SCAN the field keeps whatever URL an earlier call left in it.
			ScanManager.sendUrl = sendUrl;
		}
		
		ScanManager.context = context;
		ScanManager.mode = mode;
        
        // context must be an Activity, because it is cast to start the capture screen for a
        // result.
        Intent intent = new Intent();
        intent.setClass(context,MipcaActivityCapture.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((Activity) context).startActivityForResult(intent, AppState.requestCodeSelect);
	}
	
	/**
	 * Changes mode and URL without the permission check, the URL building or the context that
	 * startScan stores.
	 */
	public static void setScanMode(int mode,String sendUrl){
		ScanManager.mode = mode;
		ScanManager.sendUrl = sendUrl;
	}
	
    public static void handleScanResult(String result) {
		//优先回调调用方
		if (callback != null) {
			callback.onResult(result);
			// The callback is one-shot: it is cleared after a single result, and no default
			// handling runs for that result.
			callback = null;
			return;
		}

		//如无调用方则自行处理
		if(context == null){
			return ;
		}
		
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
		
		if (result == null || result.equals("")) {
			// nothing scanned
		}else if(result.startsWith("http")){
			openWebBrowser(result);
		}else if(result.contains("id") && result.contains("cmdType")){
			DataBean.CodeCommand requestCmd;
			try {
				requestCmd = gson.fromJson(result, DataBean.CodeCommand.class);
			} catch (JsonParseException e) {
				//不是命令JSON，按普通内容显示
				showScanResult(result);
				return;
			}
			if(requestCmd.cmdType==1 && mode == MODE_SCAN){
				if (FileUtils2.isEmpty(AppState.userSession[1][1])) {
					Toast.makeText(context ,"当前App未登录!", Toast.LENGTH_SHORT).show();
				}else {
					//提交登录请求
					submitLogin(result);
				}
			}else if(requestCmd.cmdType==2 && (mode == MODE_SERVER || mode == MODE_WEB) ){
				//提交传送请求
				String jsonStr = "{\"id\":"+gson.toJson(String.valueOf(requestCmd.id))+",\"sendUrl\":"+gson.toJson(String.valueOf(sendUrl))+"}";
				// gson.toJson quotes and escapes both values, so an id of 42 and a URL of u give
				// {"id":"42","sendUrl":"u"}.
				submitCommand(jsonStr);
			}else {
				Toast.makeText(context ,"扫码业务不匹配!", Toast.LENGTH_SHORT).show();
			}
		}else{
			showScanResult(result);
		}
	}
    
    private static void openWebBrowser(String url){
    	Intent intent = new Intent(context, WebBrowsActivity.class);
		intent.putExtra("URL", url);
		intent.putExtra("PARAM", "");
		intent.putExtra("ISFULL", false);
		context.startActivity(intent);
    }
    
    /**
     * Shows a loading dialog that ignores outside touches and posts the scanned text unchanged to
     * scanLoginUrl on a pool thread. Back on the handler's thread it shows errMsg from the reply;
     * an empty reply shows nothing.
     */
    private static void submitLogin(final String payload){
    	final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        
        new BackgroundTask<String>() {

			@Override
			protected void onSuccess(String result) {
				loading.cancel();
				if (result == null || result.equals("")){
					
				}else{
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
					DataBean.LoginResult loginResult = gson.fromJson(result, DataBean.LoginResult.class); 
					Toast.makeText(context,loginResult.errMsg,Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void dispatchException(Exception ex) {
				// The override sits on dispatchException, so the dialog closes for any Exception,
				// including interrupted ones routed through handleException's default.
				super.dispatchException(ex);
				loading.cancel();
			}

			@Override
			public String call() throws Exception {
				try {
					return HttpApi.postJson(true, payload, HttpApi.scanLoginUrl);
				} catch (Exception e) {
					throw e;
				}
			}
        	
        }.execute();
    }
    
    private static void showScanResult(String result){
    	String[] message ={"扫描结果",result,"知道了"};
    	CustomDialog.messageBox(context,message);
    }
    
    /**
     * Follows the same flow as submitLogin, but posts the built id/sendUrl JSON to scanSendUrl and
     * reads the reply as a Result.
     */
    private static void submitCommand(final String payload){
    	final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        
        new BackgroundTask<String>() {

			@Override
			protected void onSuccess(String result) {
				loading.cancel();
				if (result == null || result.equals("")){
					
				}else{
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
					DataBean.Result res = gson.fromJson(result, DataBean.Result.class); 
					Toast.makeText(context,res.errMsg,Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void dispatchException(Exception ex) {
				super.dispatchException(ex);
				loading.cancel();
			}

			@Override
			public String call() throws Exception {
				try {
					return HttpApi.postJson(false, payload, HttpApi.scanSendUrl);
				} catch (Exception e) {
					throw e;
				}
			}
        	
        }.execute();
    }
    
    public static interface ScanCallback {
		public void onResult(String url);
	}
}
