/*
 * Registers a user from a phone number, display name, password typed twice and an SMS code,
 * sending the code request and the registration as Gson JSON posts inside background tasks. A
 * shared flag array and the counter num drive the resend countdown: a code request sets flag[0]
 * and starts handler message 10, which ticks once per second until flag[0] or flag[1] goes false
 * or num runs out. The code request encrypts the phone number, and registration encrypts only the
 * password, each made URL-safe by CryptoUtil. A response errCode of 100 counts as success.
 */
package com.dravitix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.app.share.BackgroundTask;
import com.app.share.CryptoUtil;
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.dravitix.cloud.CloudOperations;
import com.dravitix.newmain.LaunchChecker;

public class RegistActivity extends Activity implements View.OnClickListener{

	private EditText userid,username,userpass1,userpass2,check;
	private CheckBox agree;
	private TextView getcode;
	/**
	 * One Gson instance, with dates formatted as "yyyy-MM-dd", both builds request bodies and
	 * parses replies.
	 */
	private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
	private Handler handler;
	/**
	 * Seconds left in the resend countdown; every reset puts it back to 60.
	 */
	private int num = 60;
	/**
	 * flag[0] is true while a code request or its countdown is active and blocks further requests;
	 * flag[1] stays true until onDestroy, so a pending tick after that stops the loop.
	 */
	private boolean[] flag = new boolean[]{false,true};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LaunchChecker.getInstance().checkLaunch(this);
		setContentView(R.layout.activity_regist);
		StatusBarUtil.setStatusBarColor(RegistActivity.this, 
				getResources().getColor(R.color.main_title_font));
		StatusBarUtil.setStatusBarDarkMode(RegistActivity.this, true);
		initViews();
	}
	
	@Override
	public void onDestroy(){
		//退出handler检测
		flag[1] = false;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.regist_getcode:
				getRegisterCode();break;
			case R.id.regist_regist:
				registUser();break;
			case R.id.regist_fwxy:
				//服务协议
				CloudOperations.openWebPage(this, HttpApi.agreementUrl, false);break;
			case R.id.regist_url:
				//打开网址
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse("http://"+((TextView)findViewById(R.id.regist_url)).getText().toString());
				intent.setData(content_url);
				startActivity(intent);
				break;
		}
	}
	
	/**
	 * 初始化
	 */
	private void initViews(){
		ViewTitle title = findViewById(R.id.regist_title);
		title.setText("注册新用户");
		userid = findViewById(R.id.regist_userid);
		username = findViewById(R.id.regist_username);
		userpass1 = findViewById(R.id.regist_userpass1);
		userpass2 = findViewById(R.id.regist_userpass2);
		check = findViewById(R.id.regist_check);
		agree = findViewById(R.id.regist_agree);
		getcode = findViewById(R.id.regist_getcode);
		getcode.setOnClickListener(this);
		((Button)findViewById(R.id.regist_regist)).setOnClickListener(this);
		findViewById(R.id.regist_fwxy).setOnClickListener(this);
		findViewById(R.id.regist_url).setOnClickListener(this);
		// The Handler is created with no Looper argument, so it runs on the thread that calls
		// initViews (the UI thread from onCreate), which lets handleMessage change getcode
		// directly.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case 10:
						// Example: a request sets num to 60, the first tick one second later shows
						// "59s后重新获取", and when num is 1 the tick shows 0 and posts once more. That
						// last tick fails num > 0 and resets, about 61 seconds after the request.
						if(flag[0] && flag[1] && num > 0){
							//获取验证码倒计时
							num--;
							getcode.setText(String.format("%ds后重新获取", num));
							handler.sendEmptyMessageDelayed(10, 1000);
						}else{
							//重置
							flag[0] = false;
							num = 60;
							getcode.setText("获取验证码");
						}break;				
				}
			}
		};
	}
	
	/**
	 * 获取验证码
	 */
	private void getRegisterCode(){
		// Taps during a running countdown are ignored.
		if(flag[0]) return;
		//并且手机号不能为空
		final DataBean.RegistParam param = new DataBean.RegistParam();
		param.phone = userid.getText().toString().trim();
		param.type = 0;
		// Only the length is checked, so any text of 11 or more characters passes and nothing
		// checks for digits.
		if(param.phone.equals("") || param.phone.length() < 11){
			Toast.makeText(this, "请输入正确的手机号码!", Toast.LENGTH_SHORT).show();
		}else{
			//加密
			param.phone = CryptoUtil.transformUrlSafe(true, CryptoUtil.encryptWithDefaultKey(param.phone));
			//发送验证码
			flag[0] = true;
			num = 60;
			handler.sendEmptyMessageDelayed(10, 1000);
			new BackgroundTask(){

				@Override
				protected void onSuccess(Object result) {
					handleResponse((String)result);
				}

				@Override
				public Object call() {
					return sendRequest();
				}

				@Override
				protected void dispatchException(Exception e) {
					super.dispatchException(e);
					// Clearing flag[0] makes the next countdown tick take the reset branch and
					// restore the button text.
					flag[0] = false;
					Toast.makeText(RegistActivity.this, "获取验证码失败!", 
							Toast.LENGTH_SHORT).show();
				}
				
				/**
				 * 发送验证码请求
				 */
				public String sendRequest(){
					try {
						String result = HttpApi.postJson(false, gson.toJson(param), 
								HttpApi.smsUrl);
						return result;
					} catch (Exception e) {
						throw e;
					}
				}
				
				/**
				 * 响应分类
				 */
				protected void handleResponse(String result){
					DataBean.Result re = null;
					// A null or empty reply shows no message, and the countdown keeps running.
					if(result != null && !result.equals("")){
						re = gson.fromJson(result,DataBean.Result.class);
						if(re.errCode == 100){
							Toast.makeText(RegistActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(RegistActivity.this, "获取验证码失败!", Toast.LENGTH_SHORT).show();
						}
					}
				}
				
			}.execute();
		}
	}
	
	/**
	 * 注册用户
	 */
	private void registUser(){
		//进行数据验证
		//判断各数据是否真确
		String[] datas = new String[]{userid.getText().toString().trim(),username.getText().toString().trim(),
				userpass1.getText().toString().trim(),userpass2.getText().toString().trim(),
				check.getText().toString().trim()};
		//数据验证
		boolean allFilled = true;
		// All five fields, including the SMS code, must be non-empty after trimming.
		for(int i = 0;i < datas.length;i++){
			if(datas[i].equals(""))
				allFilled = false;
		}
		if(!allFilled){
			Toast.makeText(this, "注册信息不能为空!", Toast.LENGTH_SHORT).show();
			return;
		}else if(datas[0].length() < 11){
			Toast.makeText(this, "请输入正确的手机号码!", Toast.LENGTH_SHORT).show();
			return;
		}else if(!datas[2].equals(datas[3])){
			Toast.makeText(this, "两次输入密码不相等!", Toast.LENGTH_SHORT).show();
			return;
		}else if(!agree.isChecked()){
			Toast.makeText(this, "请同意使用服务协议!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		//加密
		final DataBean.RegistParam param = new DataBean.RegistParam();
		// The raw phone number fills both name and phone. Unlike the code request, it is not
		// encrypted here.
		param.name = datas[0];
		param.myName = datas[1];
		param.password = CryptoUtil.transformUrlSafe(true, 
				CryptoUtil.encryptWithDefaultKey(datas[2]));
		param.phone = datas[0];
		param.checkNumber = datas[4];
		// Touching outside cannot dismiss the dialog; onComplete cancels it.
		final Loading loading = new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		new BackgroundTask(){
		
			@Override
			protected void onSuccess(Object result) {
				handleResponse((String)result);
			}
		
			@Override
			public Object call() {
				return sendRequest();
			}
		
			@Override
			protected void dispatchException(Exception e) {
				super.dispatchException(e);
				Toast.makeText(RegistActivity.this, "注册失败!", Toast.LENGTH_SHORT).show();
			}
			
			/**
			 * 发送注册请求
			 */
			public String sendRequest(){
				try {
					String result = HttpApi.postJson(false, gson.toJson(param), 
							HttpApi.registerUrl);
					return result;
				} catch (Exception e) {
					throw e;
				}
			}
			
			/**
			 * 响应分类
			 */
			protected void handleResponse(String result){
				DataBean.Result re = null;
				if(result != null && !result.equals("")){
					re = gson.fromJson(result,DataBean.Result.class);
					if(re.errCode == 100){
						Toast.makeText(RegistActivity.this, "注册成功,请登录!", Toast.LENGTH_LONG).show();
						// Registration succeeded, so the activity closes and the user goes back to
						// the previous screen to log in.
						RegistActivity.this.finish();
					}else{
						Toast.makeText(RegistActivity.this, "注册失败!", Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			@Override
			protected void onComplete(){
				loading.cancel();
			}
			
		}.execute();
	}
}
