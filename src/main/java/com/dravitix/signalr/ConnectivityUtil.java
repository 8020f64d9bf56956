/*
 * Static helpers that decide when the InstantService push connection should run and keep its
 * settings current. fetchWebChat posts to the chat endpoint, parses the JSON reply with Gson,
 * writes the user name, web id and clock offset into row 001 of the webinfo table, then hands the
 * result to a callback. startServiceIfLoggedIn and restartService use that callback to start the
 * service, the second with the conn_restart extra. The remaining methods check login state,
 * running services, the foreground app and reachability, or stop the service and clear
 * notifications.
 */
package com.dravitix.signalr;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.app.share.DataBean;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.app.share.AppState;
import com.app.share.BackgroundTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConnectivityUtil
{

	public interface WebChatCallback
	{
		void onWebChatResult(DataBean.GetWebChatResult getWebChatResult);
	}

	private static String packageName = "com.dravitix";

	//是否已登录
	public static boolean isLoggedIn()
	{
		// Login is judged only by whether FileUtils2.isEmpty rejects the entry at
		// userSession[1][1].
		String userId = AppState.userSession[1][1];
		return !FileUtils2.isEmpty(userId);
	}

	//判断服务是否运行
	public static boolean isServiceRunning(Context context)
	{
		 boolean serviceRunning = false;
		 ActivityManager manager;
		 try {
			 manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			 // Asks for at most 100 running services and matches the fully qualified class name of
			 // InstantService; any exception, including a failed cast of the returned list, is
			 // printed and the method returns false.
			 ArrayList<ActivityManager.RunningServiceInfo> services = (ArrayList<ActivityManager.RunningServiceInfo>)manager.getRunningServices(100);
			 for (int i = 0; i < services.size(); i++) {
			 		if(services.get(i).service.getClassName().equals("com.dravitix.signalr.InstantService")) {
			 			return true;
					}
			 }
		 } catch (Exception ex) {
			 ex.printStackTrace();
		 }
		return serviceRunning;
	}

	//获取WebId和用户名
	public static void fetchWebChat(final Context context,final WebChatCallback webChatCallback)
	{
		new BackgroundTask(){
			@Override
			public Object call() {
				// The string returned here is what onSuccess casts and passes to handleWebChat;
				// the request body is an empty string.
				return requestWebChat();
			}

			@Override
			protected void onSuccess(Object state) {
				handleWebChat((String)state);
			}

			@Override
			protected void dispatchException(Exception e) {
				super.dispatchException(e);
				Log.e("获取webchat",String.valueOf(e.getMessage()));
			}

			public String requestWebChat() {
				return HttpApi.postJson(true,"",HttpApi.webTxtImgChatUrl);
			}

			protected void handleWebChat(String response) {
				if(response==null || response.equals(""))
					return;
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
				DataBean.GetWebChatResult getWebChatResult = gson.fromJson(response,DataBean.GetWebChatResult.class);
				// Only a reply with errCode 100 and a non-empty WebId updates the table and
				// reaches the callback; for a null or empty reply, or any other code, the callback
				// is never called and callers start nothing.
				if(getWebChatResult.errCode==100 && getWebChatResult.WebId != null && !getWebChatResult.WebId.equals("")) {
					//用户昵称
					String userName = FileUtils2.isEmpty(AppState.userSession[1][1])==false && FileUtils2.isEmpty(AppState.currentUser.MyName)==false ? AppState.currentUser.MyName : "" ;
					//服务器时间（当前时间+网络时间同步）
					long[] timeArr = new long[3];
					timeArr[0] = new Date(getWebChatResult.ServerTime).getTime();
					timeArr[1] = new Date().getTime();
					// The stored offset is server time minus device time: if ServerTime gives a
					// date 5 seconds ahead of the device clock, timeArr[2] is 5000 ms, the value
					// InstantService.loadWebInfo later adds to the current time.
					timeArr[2] = timeArr[0] - timeArr[1];//误差时间
					//保存在SQLITE的webinfo表中
					String sql = "update webinfo set username=?,webid=?,timevalue=? where id='001'";
					// An UPDATE only changes an existing row, so row 001 must already exist for
					// the values to be saved.
					AppState.database.execSQL(sql, new Object[]{userName, getWebChatResult.WebId, timeArr[2]});
					Log.e("刷新时间：",getWebChatResult.ServerTime+"|"+timeArr[2]);
					if(webChatCallback!=null)
						webChatCallback.onWebChatResult(getWebChatResult);
				}
			}
		}.execute();
	}

	//如果已经登录则启动服务
	public static void startServiceIfLoggedIn(final Context context)
	{
		if(isLoggedIn()) {
			// Nothing happens when not logged in, and the service is started only after the web
			// info has been saved, so its loadWebInfo reads the fresh row.
			fetchWebChat(context,new WebChatCallback(){
				@Override
				public void onWebChatResult(DataBean.GetWebChatResult getWebChatResult) {
					if(getWebChatResult.WebId != null && !getWebChatResult.WebId.equals("")) {
						Intent intent = new Intent(context,InstantService.class);
						context.startService(intent);
					}
				}
			});
		}
	}

	//重新启动服务
	public static void restartService(final Context context)
	{
		fetchWebChat(context,new WebChatCallback(){
			@Override
			public void onWebChatResult(DataBean.GetWebChatResult getWebChatResult) {
				if(getWebChatResult.WebId != null && !getWebChatResult.WebId.equals("")) {
					Intent intent = new Intent(context,InstantService.class);
					// Unlike startServiceIfLoggedIn, no login check is made; the extra makes
					// onStartCommand stop an existing connection instead of building a new one.
					intent.putExtra("conn_restart",true);
					context.startService(intent);
				}
			}
		});
	}

	//停止服务
	public static void stopInstantService(Context context)
	{
		Intent intent = new Intent(context,InstantService.class);
		context.stopService(intent);
	}

	//收起通知消息
	public static void cancelNotifications(Context context)
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	//检测网络
	public static boolean ping(String ipAddress)
	{
		boolean isOk = false;
		Process process = null;
		try {
			// Sends one echo request with a one-second reply timeout; exit status 0 means a reply
			// arrived. waitFor blocks the calling thread until the process ends.
			process = Runtime.getRuntime().exec("ping -c 1 -i 0.5 -W 1 " + ipAddress);
			isOk = process.waitFor() == 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (process!=null) {
				process.destroy();
			}
		}
		return isOk;
	}

	//判断app是否在最前端
	public static boolean isAppOnTop(Context context)
	{
		boolean isOnTop = false;
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningTasks(1) returns at most the top task; a null or empty list gives false.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
		if(runningTaskInfos!=null && runningTaskInfos.size() > 0) {
			// Only the package of the top task's top activity is compared with com.dravitix.
			isOnTop = packageName.equals(runningTaskInfos.get(0).topActivity.getPackageName());
		}
		return isOnTop;
	}

}
