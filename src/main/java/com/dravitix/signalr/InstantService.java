/*
 * Android service that keeps a SignalR hub connection open for push messages and turns them into
 * notifications. onStartCommand and message 502 load the web id, user name and clock offset from
 * row 001 of webinfo, build a signed query string and start the connection. A loop then checks the
 * state every 20 seconds and, when the link is down and a ping succeeds, posts 502 or 505 to the
 * service's handler. Received messages are cleaned, forwarded to a client bound with message 500,
 * and shown per web id when the unread flag is 1.
 */
package com.dravitix.signalr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dravitix.R;
import com.dravitix.cloud.WebBrowsActivity;
import com.app.share.DBOpenHelper;
import com.app.share.DataBean;
import com.app.share.DatabaseContext;
import com.app.share.DateUtil;
import com.app.share.HttpApi;
import com.app.share.CryptoUtil;
import com.app.share.BackgroundTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;

/**
 * 服务（处理消息）
 */
public class InstantService extends Service
{
	/**
	 *  创建服务
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		handler = new MessageHandler();
		// onBind returns this messenger's binder, so bound clients reach MessageHandler through
		// it.
		serviceMessenger = new Messenger(handler);

		//电源管理，保持cpu始终运行（持有锁的进程保持cpu工作不进入休眠状态）
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, InstantService.class.getName());
		// Acquired without a timeout, so the CPU stays awake until onDestroy releases the lock.
		wakeLock.acquire();
	}

	/**
	 *  销毁服务
	 */
	@Override
	public void onDestroy()
	{
		monitoring = false;
		// monitoring false ends the watch loop after its current sleep, and reconnecting true
		// keeps that last pass from sending any reconnect message.
		reconnecting = true;
		if(hubConnection!=null) {
			hubProxy = null;
			hubConnection.stop();
			Log.e("连接信息", "服务已经销毁");
		}
		if (wakeLock != null) {
			//释放cpu锁
			wakeLock.release();
			wakeLock = null;
		}
		super.onDestroy();
	}

	//启动服务（收到的消息）
	@Override
	public int onStartCommand(Intent intent,int startFlags,int startId)
	{
		try{
			ensureInitialized();
			// A null intent, as the system delivers when recreating a sticky service, counts as no
			// forced restart.
			boolean connRestart = intent!=null ? intent.getBooleanExtra("conn_restart",false) : false;
			if(hubConnection != null && connRestart) {
				// A forced restart only stops the connection here; no start follows in this call,
				// so the monitor loop later sees Disconnected and, after a successful ping, sends
				// 502, which reloads the table and connects.
				hubConnection.stop();
				Log.e("启动服务","强制重新启动策略:"+connRestart);
			} else {
				boolean restart = false;
				//服务未启动
				if(hubConnection == null) {
					restart = true;
					Log.e("启动服务", "首次启动");
					//服务被停止
				} else if(hubConnection.getState() != ConnectionState.Connected) {
					if(hubConnection.getState() == ConnectionState.Disconnected) {
						restart = true;
						Log.e("启动服务", "二次重新启动");
					} else {
						// Connecting or Reconnecting states are stopped without a restart; a later
						// call or the monitor then finds Disconnected and starts again.
						hubConnection.stop();
					}
				}
				if(restart) {
					loadWebInfo();
					connect();
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		// START_STICKY has the system recreate the service after it is killed and call
		// onStartCommand again with a null intent.
		return START_STICKY;
	}

	/**
	 * 绑定服务
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return serviceMessenger.getBinder();
	}

	/**
	 * 解绑定服务
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// With the client dropped, received messages are no longer forwarded, though notifications
		// still appear.
		clientMessenger = null;
		return super.onUnbind(intent);
	}

	private SQLiteDatabase database = null;

	//消息处理
	class MessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// 500 registers the sender's replyTo as the client that gets a 503 message for each
			// received push; 501 clears it.
			if(msg.what == 500) {
				clientMessenger = msg.replyTo;
			} else if(msg.what == 501) {
				clientMessenger = null;
			} else if(msg.what == 502) {//重新连接
				// 502 rebuilds the connection from the table, so a changed web id or offset takes
				// effect here.
				ensureInitialized();
				loadWebInfo();
				connect();
			} else if(msg.what == 505) {//停止当前连接
				hubConnection.stop();
			} else if(msg.what == 504) {
				// 504 sends a client message to the hub's SendMessage method with UserId replaced
				// by the current connection id; before the first successful start the id is null
				// and the message is dropped.
				if(connectionId!=null) {
					try {
						Bundle bundle = msg.getData();
						DataBean.MsgStrut msgStruct = (DataBean.MsgStrut)bundle.getSerializable("msg_data");
						msgStruct.UserId = connectionId;
						hubProxy.invoke("SendMessage",msgStruct);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} else {
				super.handleMessage(msg);
			}
		}
	}

	//服务端信息
	private HubConnection hubConnection = null;
	private HubProxy hubProxy = null;
	private Messenger serviceMessenger = null;
	private Messenger clientMessenger = null;
	private Handler handler = null;
	/**
	 * Set from the hub after each successful start and null until the first one.
	 */
	private String connectionId = null;
	private PowerManager.WakeLock wakeLock = null;

	//消息推送
	private String hubUrl = "https://im-host.example/im/BxSignalR";
	private String hubName = "MainHub";
	private String eventName = "ReceiveMessage";

	//用户登录及频道信息
	private DataBean.MsgStrut webInfo = null;

	//推送通知信息
	private NotificationManager notificationManager = null;
	private Notification.Builder notificationBuilder = null;
	private NotificationCompat.Builder compatNotificationBuilder = null;
	/**
	 * Maps each ~-separated part of WebId to 1, 2, 3 and so on; the number serves as both
	 * notification id and PendingIntent request code, so each web id keeps its own notification.
	 */
	private Map<String,Integer> webIdIndex = null;
	/**
	 * reconnecting is true while a start is pending and pauses the monitor's checks; monitoring
	 * stops a second watch loop from starting.
	 */
	private boolean reconnecting = false;
	private boolean monitoring = false;

	//初始化环境
	private void ensureInitialized()
	{
		//通知
		if(notificationManager == null) {
			//获取通知管理器
			notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		}
		//通知创建信息
		if(notificationBuilder == null) {
			// viewType 1 only builds the notification builder and channel; nothing is posted.
			showNotification(1,null);
		}
		//通知id索引
		if(webIdIndex == null) {
			webIdIndex = new HashMap<String,Integer>();
		}
		//服务端消息处理
		if(serviceMessenger==null) {
			handler = new MessageHandler();
			serviceMessenger = new Messenger(handler);
		}
		//读取数据管理器
		if (database == null) {
			// Opens the database once, through DatabaseContext rooted at a directory on external
			// storage; loadWebInfo, getUnreadFlag and incrementBadgeCount all read it.
			String filePath = Environment.getExternalStorageDirectory().getPath()+"/wlkjmedia/data";
			DatabaseContext databaseContext = new DatabaseContext(this, filePath);
			DBOpenHelper dbOpenHelper = new DBOpenHelper(databaseContext);
			database = dbOpenHelper.getWritableDatabase();
		}
	}

	//连接服务端
	private void connect()
	{
		try {
			// Without saved web info there is nothing to authenticate with, so no connection is
			// made.
			if (webInfo == null) return;
			// Set before starting so the monitor does not act while this attempt is pending; both
			// the done and the error callbacks clear it.
			reconnecting = true;
			String queryString = buildQueryString();
			Log.e("验证码", queryString);
			// The connection and proxy are built once and reused; later calls only replace the
			// query string, so each start sends a check code built from the latest server time,
			// and the event subscription is registered just once.
			if (hubConnection == null) {
				Log.e("消息服务", "正在启动服务...");
				hubConnection = new HubConnection(hubUrl, queryString, false, new Logger() {
					@Override
					public void log(String s, LogLevel logLevel) {
						Log.e("连接信息", s);
					}
				});
				hubProxy = hubConnection.createHubProxy(hubName);
				registerMessageHandler();
			} else {
				hubConnection.setQueryString(queryString);
				Log.e("消息服务", "重新设置连接信息");
			}

			hubConnection.start().done(new Action<Void>() {
				@Override
				public void run(Void aVoid) {
					onStarted(aVoid);
				}

				public void onStarted(Void aVoid) {
					// connect has already started the monitor; startMonitor ignores later calls
					// while a loop is running.
					connectionId = hubConnection.getConnectionId();
					reconnecting = false;
					startMonitor();
				}
			})
					.onError(new ErrorCallback() {
						@Override
						public void onError(Throwable throwable) {
							// Clearing the flag on failure lets the monitor's next pass see the
							// Disconnected state and request 502.
							reconnecting = false;
							Log.e("连接错误", String.valueOf(throwable.getMessage()));
						}
					});
			// Started with the first attempt, so a failed first start is retried as well.
			startMonitor();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	//启动网络断线监测功能
	private void startMonitor() {
		// Only one loop runs at a time; onDestroy clears monitoring to let it end.
		if(monitoring) return;
		monitoring = true;
		new BackgroundTask(){
			@Override
			public Object call() throws InterruptedException {
				return monitorLoop();
			}

			public String monitorLoop() throws InterruptedException {
				Log.e("监听Signalr","启动");
				while(monitoring) {
					// The loop sleeps first, so the first check comes 20 seconds after it starts.
					Thread.sleep(20000);//每隔20秒检查一次
					try {
						if(!reconnecting) {
							boolean netError = false;
							int errState = 502;//502=重新连接,505=停止当前连接
							if(hubConnection!=null) {
								// No connection or Disconnected sends 502 (reload and connect);
								// any other non-Connected state, such as Connecting, sends 505
								// (stop), after which the next pass sees Disconnected and sends
								// 502; Connected sends nothing.
								if(hubConnection.getState() != ConnectionState.Disconnected) {
									if(hubConnection.getState() != ConnectionState.Connected) {
										netError = true;
										errState = 505;
									}
								} else {
									netError = true;
									errState = 502;
								}
							} else {
								netError = true;
								errState = 502;
							}
							if(netError) {
								// Messages are sent only when the ping to a fixed public host
								// succeeds, so with no network the loop just keeps checking; the
								// ping blocks this loop thread, not the handler.
								boolean ipAddressAvailable = ConnectivityUtil.ping("www.baidu.com");
								if (ipAddressAvailable) {
									// The message is posted to the service's handler (not the task's own
									// handler field) so the reconnect runs on its thread, not in this loop.
									Message msg=InstantService.this.handler.obtainMessage(errState);
									InstantService.this.handler.sendMessage(msg);
								}
								//打印网络情况
								Log.e("网络情况", String.valueOf(ipAddressAvailable));
							}
						}
					} catch(Exception ex) {

					}
				}
				return "";
			}

			@Override
			protected void onSuccess(Object state) {
				onMonitorEnd((String)state);
			}

			protected void onMonitorEnd(String loopState) {
				Log.e("监听Signalr","结束");
			}
		}.execute();
	}

	//注册消息处理器
	private void registerMessageHandler()
	{
		hubProxy.on(eventName, new SubscriptionHandler1<DataBean.MsgStrut>() {
			@Override
			public void run(DataBean.MsgStrut msgStruct) {
				onReceiveMessage(msgStruct);
			}

			public void onReceiveMessage(DataBean.MsgStrut msgStruct) {
				try {
					// Cleaned in place before forwarding, so the client and the notification both
					// see the cleaned text.
					stripMarkup(msgStruct);
					if(clientMessenger!=null)
					{
						//构造消息
						Message msg = Message.obtain(null, 503);
						//设置客户端数据
						Bundle sendBundle = new Bundle();
						sendBundle.putSerializable("msg_data", msgStruct);
						msg.setData(sendBundle);
						clientMessenger.send(msg);
					}
					//未读消息标记为1时显示通知
					int unreadFlag = getUnreadFlag();
					// The unread flag is read from the fifth column of row 001 on every message,
					// so a change in the table applies to the next message.
					if(unreadFlag == 1) showNotification(2,msgStruct);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, DataBean.MsgStrut.class);
	}

	//剔除无用标记（<p>、</p>等）
	private void stripMarkup(DataBean.MsgStrut msgStruct)
	{
		try {
			if (msgStruct.MsgCode != null && !msgStruct.MsgCode.equals("")) {
				// Decoding comes first, so encoded tags become literal before removal:
				// %3Cp%3EHi%3C%2Fp%3E turns into <p>Hi</p> and then Hi.
				msgStruct.MsgCode = java.net.URLDecoder.decode(msgStruct.MsgCode, "UTF-8");
				msgStruct.MsgCode = msgStruct.MsgCode.replaceAll("<p>", "");
				msgStruct.MsgCode = msgStruct.MsgCode.replaceAll("</p>", "");
				msgStruct.MsgCode = msgStruct.MsgCode.replaceAll("<br/>", "");
				// Each <img .../> becomes one marker; the match is not greedy, so text between
				// images stays.
				msgStruct.MsgCode = msgStruct.MsgCode.replaceAll("<img.*?/>","[表情符]");
				msgStruct.MsgCode = msgStruct.MsgCode.replaceAll("&nbsp;","");
				// \s* also matches every whitespace run, so all whitespace, including spaces
				// between words, is removed: "a b" becomes "ab".
				msgStruct.MsgCode = msgStruct.MsgCode.replaceAll("\\s*|\t|\r|\n","");
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	//构造客户询问字符串
	private String buildQueryString()
	{
		String queryStr = "";
		if(webInfo!=null) {
			// Only the first ~-separated part of WebId enters the check code: for WebId A~B the
			// plain code is A~ followed by the server time string, which is then encrypted and
			// made URL-safe.
			String[] arrWebId = webInfo.WebId.split("~");
			// ServerTime is the value computed by the last loadWebInfo; it is not refreshed here.
			webInfo.CheckCode = String.format("%s~%s",arrWebId[0],webInfo.ServerTime);
			Log.e("验证码加密前",webInfo.CheckCode);
			webInfo.CheckCode = CryptoUtil.encryptWithDefaultKey(webInfo.CheckCode);
			webInfo.CheckCode = CryptoUtil.transformUrlSafe(true,webInfo.CheckCode,true);
			Log.e("验证码加密后",webInfo.CheckCode);
			queryStr = String.format("WebId=%s&UserName=%s&CheckCode=%s",webInfo.WebId,webInfo.UserName,webInfo.CheckCode);
		}
		return queryStr;
	}

	//读取网站标识和用户名
	private void loadWebInfo()
	{
		// Columns are read by position: 1 user name, 2 web id, 3 clock offset, 4 unread flag used
		// by getUnreadFlag, 5 badge count used by incrementBadgeCount.
		Cursor cursor = database.rawQuery("select * from webinfo where id='001'",null);
		cursor.moveToNext();
		String[] content = new String[2];
		content[0] = cursor.getString(1);
		content[1] = cursor.getString(2);
		long timeValue = cursor.getLong(3);
		cursor.close();
		// An empty web id leaves webInfo as it was, so connect uses earlier info or, if there is
		// none, does nothing.
		if(content[1]==null || content[1].equals("")) return;
		webInfo = new DataBean.MsgStrut();
		webInfo.UserName = content[0];
		webInfo.WebId = content[1];
		webInfo.TimeValue = timeValue;
		//客户询问时间是验证码一部分（防止客户时间不对）
		Date now = new Date();
		// Server time is device time plus the stored offset: with an offset of 5000 ms and a
		// device time of 12:00:00, ServerTime is 12:00:05.
		Date serverNow = new Date(now.getTime() + webInfo.TimeValue);
		webInfo.ServerTime = DateUtil.formatDate(serverNow,"yyyy-MM-dd HH:mm:ss");
		//构造通知id索引
		webIdIndex.clear();
		String[] arrWebId = webInfo.WebId.split("~");
		for(int i=0;i<arrWebId.length;i++) {
			// Numbers start at 1 in WebId order, so WebId A~B maps A to 1 and B to 2; the index is
			// cleared first so parts from an older WebId do not remain.
			webIdIndex.put(arrWebId[i],new Integer(i+1));
		}
	}

	//获取未读消息标记
	private int getUnreadFlag()
	{
		Cursor cursor = database.rawQuery("select * from webinfo where id='001'",null);
		cursor.moveToNext();
		int unreadFlag = cursor.getInt(4);
		cursor.close();
		return unreadFlag;
	}

	//推送通知框
	private void showNotification(int viewType,DataBean.MsgStrut msgStrut)
	{
		// viewType 1 builds the builder; viewType 2 posts a notification for a received message
		// using whichever builder exists.
		if(notificationManager!=null && viewType == 1) {
			String title = getResources().getString(R.string.app_name);
			//适用于不同版本API
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				//创建通知,API 16 以上
				notificationBuilder = new Notification.Builder(this);
				//通知创建信息
				notificationBuilder.setContentTitle(title)
						.setSmallIcon(R.mipmap.sys_ico)
						.setDefaults(Notification.DEFAULT_ALL)
						.setAutoCancel(true);
				// On Android O and later the channel, keyed by package name and titled with the
				// app name, holds vibration and lights; older versions set them on the builder
				// instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					//渠道id
					NotificationChannel notificationChannel = new NotificationChannel(getApplicationContext().getPackageName(), title, NotificationManager.IMPORTANCE_DEFAULT);
					notificationChannel.enableVibration(true);
					notificationChannel.setVibrationPattern(new long[]{0, 300, 300, 500, 300, 800});
					notificationChannel.enableLights(true);
					notificationChannel.setLightColor(Color.RED);
					notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
					notificationManager.createNotificationChannel(notificationChannel);
					//设置渠道
					notificationBuilder.setChannelId(getApplicationContext().getPackageName());
				} else {
					//API 21以上，显示公开通知
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
					}
					//API 17以上，显示时间
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						notificationBuilder.setShowWhen(true);
					}
					notificationBuilder.setVibrate(new long[]{0, 300, 200, 300});
					notificationBuilder.setLights(Color.RED, 1000, 1000);
				}
			} else {
				//API 16 以下
				compatNotificationBuilder = new NotificationCompat.Builder(this);
				//通知创建信息
				compatNotificationBuilder.setContentTitle(title);
				compatNotificationBuilder.setSmallIcon(R.mipmap.sys_ico);
				compatNotificationBuilder.setDefaults(Notification.DEFAULT_ALL);
				compatNotificationBuilder.setAutoCancel(true);
			}
		}
		if(notificationManager!=null && (notificationBuilder!=null || compatNotificationBuilder!=null)) {
			if(viewType == 2) {
				String webTitle = msgStrut.WebTitle;//标题
				String msgContent = msgStrut.MsgCode;//内容
				//通知内容操作
				Intent intent = null;
				String weblink = null;
				PendingIntent pendingIntent = null;
				intent = new Intent(InstantService.this, WebBrowsActivity.class);
				weblink = HttpApi.showPageUrl + msgStrut.WebId;
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundleData = new Bundle();
				bundleData.putSerializable("msg_data", msgStrut);
				intent.putExtra("msg_data", bundleData);
				intent.putExtra("URL", weblink);
				intent.putExtra("ISSTATUS", true);
				// The message's WebId must be a key of webIdIndex; its number is both request code
				// and notification id, so a new message from the same web id replaces that
				// notification and its PendingIntent.
				pendingIntent = PendingIntent.getActivity(getApplicationContext(), webIdIndex.get(msgStrut.WebId), intent, PendingIntent.FLAG_CANCEL_CURRENT);
				//显示消息
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					//API16+
					notificationBuilder.setContentTitle(webTitle);
					notificationBuilder.setWhen(System.currentTimeMillis());
					notificationBuilder.setContentIntent(pendingIntent);
					notificationBuilder.setContentText(msgContent);
					notificationManager.notify(webIdIndex.get(msgStrut.WebId), notificationBuilder.build());
					// The launcher badge is updated only on this API 16 and later path.
					int badgeCount = incrementBadgeCount();
					me.leolin.shortcutbadger.ShortcutBadger.applyCount(getApplicationContext(), badgeCount);
				} else {
					//API16以下
					compatNotificationBuilder.setContentTitle(webTitle);
					compatNotificationBuilder.setWhen(System.currentTimeMillis());
					compatNotificationBuilder.setContentIntent(pendingIntent);
					compatNotificationBuilder.setContentText(msgContent);
					notificationManager.notify(webIdIndex.get(msgStrut.WebId), compatNotificationBuilder.build());
				}
			}
		}
	}

	//增加徽章数
	private int incrementBadgeCount()
	{
		int badgeCount = 0;
		try {
			Cursor cursor = database.rawQuery("select * from webinfo where id='001'",null);
			cursor.moveToNext();
			// The sixth column holds the message count: a stored 3 is written back as 4 and 4 is
			// returned. A failed read returns 0; a failed update still returns the raised count.
			badgeCount = cursor.getInt(5);
			cursor.close();
			badgeCount += 1;
			database.execSQL("update webinfo set msgcount="+badgeCount+" where id='001'");
		} catch (Exception e) {

		}
		return badgeCount;
	}
}
