/*
 * A screen that starts and stops CoreService's HTTP server and shows its URL. It registers its own
 * Handler with CoreService, so status messages from the server listener reach setStatus and update
 * the button and message text. It unregisters that Handler when destroyed. A checkbox saves an
 * auto-start flag under HTTP_AUTORUN in PreferenceStore; this screen only stores and shows that
 * flag.
 */
package com.dravitix.httpserver;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravitix.R;
import com.app.share.PreferenceStore;
import com.app.share.ViewTitle;

public class HttpActivity extends Activity implements View.OnClickListener {
		
	/**
	 * Index 0 is shown while stopped or after an error, and index 1 while the server runs.
	 */
	private String[] statusTitle={"启动服务","停止服务"};//按钮状态文字
    public static String HTTP_AUTORUN="httpautorun";
	private Button mBtnStart;
	private TextView mTvMessage;
	private TextView http_detail;
	private Handler mHandler = null;
	private PreferenceStore paramDao=null;//参数操作类
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_http);
		initControl();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the Handler stops the service from posting updates to the views of a destroyed
		// screen.
		CoreService.setHandler(null);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {	
		case R.id.http_start://点击启动/停止服务按钮
			// Toggles on the service's static status; START_ANDSERVER makes onStartCommand start
			// the server.
			if (CoreService.getStatus()) {
				CoreService.stopServer(this);
            }	else{
            	CoreService.startServer(this,CoreService.START_ANDSERVER);
            }
			break;
		case R.id.http_autocheck:// 保存是否自动启动状态
			CheckBox autoRunCheck = (CheckBox) v;
			if (autoRunCheck.isChecked()) {
				paramDao.putBoolean(HTTP_AUTORUN,true);
			} else {
				paramDao.putBoolean(HTTP_AUTORUN,false);
			}
			break;
		}		
	}  
	
    /**
     * 初始化界面
     */  
	private void initControl(){
		//实例化参数操作类
		paramDao=new PreferenceStore(this);		
		ViewTitle viewTitle = findViewById(R.id.http_title);
		viewTitle.setText("远程服务");
		mBtnStart = findViewById(R.id.http_start);
		mTvMessage = findViewById(R.id.http_message);
		http_detail = findViewById(R.id.http_detail);
		mBtnStart.setOnClickListener(this);
		
		CheckBox autoRunCheck = findViewById(R.id.http_autocheck);
		autoRunCheck.setOnClickListener(this);
		// Restores the checkbox from the saved flag, so the box matches what earlier clicks
		// stored.
		autoRunCheck.setChecked(paramDao.getBoolean(HTTP_AUTORUN));
		
		String detail="远程服务启动后,可以通过App扫一扫功能扫描发送文件或其它信息,具体操作步骤如下：\n";
		detail += "1、打开官方网站(http://www.vendor.example)\n";
		detail += "2、在官方网站打开扫码接收页面；TV端app同样支持扫码接收\n";
		detail += "3、如：在本地文件列表中选择一个文件，点击扫码发送，扫描二维码，即可把文件传输到二维码终端上";
		http_detail.setText(detail);
		
		// Created on the main thread during onCreate, so handleMessage runs on the UI thread. Only
		// msg.what is used; the address is read again from CoreService.getAddress.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				setStatus(msg.what);
			}	
		};
		
		CoreService.setHandler(mHandler);	
		// Sets the initial state from the static status, because messages sent before this Handler
		// was registered are not replayed.
		if (CoreService.getStatus()) {
			setStatus(CoreService.STATUS_RUN);
        }	else{
        	setStatus(CoreService.STATUS_STOP);
        }
	}

    /**
     * 更新运行状态
     */
    public void setStatus(int status) {
        // Codes other than the three status values are ignored.
        if (status == CoreService.STATUS_RUN) {
            mBtnStart.setText(statusTitle[1]);
            // Builds the URL from the server's host address and SERVER_PORT, which is 8080 unless
            // changed.
            String url="\nhttp://" + CoreService.getAddress() + ":" + CoreService.SERVER_PORT + "\n";
            mTvMessage.setText("服务已经启动!" + url);
            http_detail.setVisibility(View.VISIBLE);
        } else if (status == CoreService.STATUS_STOP) {
            mBtnStart.setText(statusTitle[0]);
            mTvMessage.setText("服务停止!");
            http_detail.setVisibility(View.INVISIBLE);
        } else if (status == CoreService.STATUS_ERR) {
            mBtnStart.setText(statusTitle[0]);
            mTvMessage.setText("服务启动错误!");
            http_detail.setVisibility(View.INVISIBLE);
        }
    }
        
}
