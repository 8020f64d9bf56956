/*
 * A home-tab panel that inflates view_working, routes every panel click through one onClick, and
 * shows space usage for up to two storage cards. onClick first requires
 * AppState.requiredPermissions[2] on Android M and later. It then calls the onBeforeAction hook
 * for known ids and opens the matching screen: login-guarded web, cloud and works screens,
 * permission-checked video and audio screens, screen recording through onAction(1), scanning, or
 * file lists that receive path, name and type extras. refreshCards fills each card's three texts
 * and progress bar from StorageUtils or UsbReceive, and hides cards that have no storage path.
 */
package com.dravitix.newmain;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitix.R;
import com.dravitix.audio.AudioActivity;
import com.dravitix.brows.FileImgActivity;
import com.dravitix.brows.FileMainActivity;
import com.dravitix.brows.FileOps;
import com.dravitix.cloud.CloudMainActivity;
import com.dravitix.cloud.WebBrowsActivity;
import com.app.share.AppState;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.app.share.ScanManager;
import com.app.share.StorageUtils;
import com.dravitix.video.VideoActivity;
import com.dravitix.webhtml.MyWorksActivity;

public class WorkingView extends LinearLayout implements View.OnClickListener {

	/**
	 * inflate with this as root attaches the layout to this view and returns this view itself.
	 */
	private View rootView ;

	private Context  context;


	private RelativeLayout[] cardLayouts;
	private TextView[] cardTitles;
	/**
	 * Three texts per card, at 3*i+0 (used), 3*i+1 (free) and 3*i+2 (total).
	 */
	private TextView[] cardMessages;
	private ProgressBar[] cardBars;

	/**
	 * Every card array and the refreshCards loop are sized by this count.
	 */
	private int  cardCount  =  2 ;



	public WorkingView(Context context) {
		super(context);

		// The arrays must exist before initViews stores views into them.
		cardLayouts  =  new RelativeLayout[cardCount] ;
		cardTitles  =  new TextView[cardCount] ;
		cardMessages  =  new TextView[3* cardCount] ;
		cardBars  =  new ProgressBar[cardCount] ;

		
		rootView = LayoutInflater.from(context).inflate(R.layout.view_working, this);
		this.context  =  context;
		this.initViews();
	}


	@Override
	public void onClick(View v) {
		
		// The storage permission gates every click, including ids this view does not handle.
		if (!this.hasPermission())
			return;

		// Defaults to true so that below Android M, where no runtime check is made, the actions
		// proceed.
		boolean[] granted = {true, true};

		// 只对已知的控件执行 onBeforeAction
		switch (v.getId()) {
			// This first switch only filters ids: cards are fully handled here, unknown ids return
			// before onBeforeAction, and known panels fall through to the second switch.
			case R.id.working_create_panel:
				break;
				
			case R.id.working_cloud_panel:
				break;
				
			case R.id.working_web_panel:
				break;
				
			case R.id.working_video_panel:
				break;
				
			case R.id.working_sound_panel:
				break;
				
			case R.id.working_screen_panel:
				break;
				
			case R.id.working_scan_panel:
				break;

			case R.id.tab03_card0:
				this.onBeforeAction();
				openCard(0);
				return;

			case R.id.tab03_card1:
				this.onBeforeAction();
				openCard(1);
				return;
				
			case R.id.working_file_video:
				break;

			case R.id.working_file_sound:
				break;

			case R.id.working_file_img:
				break;

			case R.id.working_file_new:
				break;

			default:
				return;
			}
		
		// Runs once for each known panel, before any login or permission check below.
		this.onBeforeAction();	
					
		Intent intent = null;
		String path = "";
		String title = "" ;
		String type = "" ;
				
		switch (v.getId()) {
		case R.id.working_create_panel:
			// ensureLogin returning false ends the click without opening anything.
			if (!AppState.ensureLogin(context))
			  return ;

			String url  =  HttpApi.templateUrl ;

			intent = new Intent(context, WebBrowsActivity.class);
			intent.putExtra("URL", url);
			intent.putExtra("ISSTATUS", true);
			
			context.startActivity(intent);
			break ;
			
		case R.id.working_cloud_panel:
			if (!AppState.ensureLogin(context))
				return ;

			intent = new Intent(context, CloudMainActivity.class);
			
			context.startActivity(intent);
			break ;
			
		case R.id.working_web_panel:
			if (!AppState.ensureLogin(context))
				return ;
			
			intent = new Intent(context, MyWorksActivity.class);				
			context.startActivity(intent);
			break ;
			
		case R.id.working_video_panel:
			// 判断是否有权限
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				granted[0] = FileUtils2.hasPermission(context, AppState.requiredPermissions[0]);
				granted[1] = FileUtils2.hasPermission(context, AppState.requiredPermissions[1]);
			}
			// Video needs both requiredPermissions[0] and requiredPermissions[1].
			if (granted[0] && granted[1]) {
				intent = new Intent(context, VideoActivity.class);
				context.startActivity(intent);
			}
			else
				Toast.makeText(this.getContext(), AppState.permissionDeniedMsg, Toast.LENGTH_LONG).show();
			break;
			
		case R.id.working_sound_panel:
			// 判断是否有权限
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Sound checks only requiredPermissions[1], storing the result in granted[0].
				granted[0] = FileUtils2.hasPermission(context, AppState.requiredPermissions[1]);
			}
			if (granted[0]) {
				intent = new Intent(context, AudioActivity.class);
				context.startActivity(intent);
			}
			else 
				Toast.makeText(this.getContext(), AppState.permissionDeniedMsg, Toast.LENGTH_LONG).show();
			break;
			
		case R.id.working_screen_panel:
			// Recording needs Android 5.0 (LOLLIPOP); the work itself is left to the onAction
			// override.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				onAction(1);
			}
			else {
				Toast.makeText(context, "很遗憾,录屏功能仅支持Android5.0及以上版本!", Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.working_scan_panel:
			ScanManager.startScan(context, ScanManager.MODE_SCAN);
			break;
			
		case R.id.working_file_video:
			intent = new Intent(context, FileImgActivity.class);
			// folderPaths entries 0, 1 and 2 serve video, sound and image files respectively.
			path = AppState.folderPaths[0];
			title = "我的视频";
			type = "video";
		    			
			intent.putExtra("path", path);
			intent.putExtra("name", title);
			intent.putExtra("type", type);
						
			context.startActivity(intent);
			
			break;
			
		case R.id.working_file_sound:
			intent = new Intent(context, FileMainActivity.class);
			path = AppState.folderPaths[1];
			title = "我的语音";
			type = "sound";
		    			
			intent.putExtra("path", path);
			intent.putExtra("name", title);
			intent.putExtra("type", type);
			
			context.startActivity(intent);
			
			break;
			
		case R.id.working_file_img:
			intent = new Intent(context, FileImgActivity.class);
			path = AppState.folderPaths[2];
			title = "我的图像";
			type = "picture";
		    				
			intent.putExtra("path", path);
			intent.putExtra("name", title);
			intent.putExtra("type", type);
			
			context.startActivity(intent);			
			break;
			
		case R.id.working_file_new:
			intent = new Intent(context, FileMainActivity.class);
			// New files are listed with an empty path; FileMainActivity tells them apart by type
			// "newfile".
			path = "";
			title = "新创建文件";
			type = "newfile";
		    				
			intent.putExtra("path", path);
			intent.putExtra("name", title);
			intent.putExtra("type", type);
			
			context.startActivity(intent);		
			break;
		}
		
	}
	
	
	private void initViews()
	{
		// Any failed lookup returns at once, leaving the remaining fields null.
		try 
		{	
		   
			rootView.findViewById(R.id.working_create_panel).setOnClickListener(this);
			rootView.findViewById(R.id.working_cloud_panel).setOnClickListener(this);
			rootView.findViewById(R.id.working_web_panel).setOnClickListener(this);
			rootView.findViewById(R.id.working_video_panel).setOnClickListener(this);
			rootView.findViewById(R.id.working_sound_panel).setOnClickListener(this);
			rootView.findViewById(R.id.working_screen_panel).setOnClickListener(this);
			rootView.findViewById(R.id.working_scan_panel).setOnClickListener(this);
		    
			rootView.findViewById(R.id.working_file_video).setOnClickListener(this);
			rootView.findViewById(R.id.working_file_sound).setOnClickListener(this);
			rootView.findViewById(R.id.working_file_img).setOnClickListener(this);
			rootView.findViewById(R.id.working_file_new).setOnClickListener(this);	
						
			this.cardTitles  [0]  =  rootView.findViewById(R.id.tab03_card0_title) ;
			this.cardTitles  [1]  =  rootView.findViewById(R.id.tab03_card1_title) ;
									
			// Labels are offset by one from card indexes, matching openCard.
			cardTitles[0].setText(AppState.storageLabels[1]);
			cardTitles[1].setText(AppState.storageLabels[2]);			

		    this.cardLayouts[0]  =  rootView.findViewById(R.id.tab03_card0) ;
			this.cardLayouts[1]  =  rootView.findViewById(R.id.tab03_card1) ;
			
			this.cardLayouts[0].setOnClickListener(this);
			this.cardLayouts[1].setOnClickListener(this);						
			
		    this.cardMessages[0]  =  rootView.findViewById(R.id.tab03_card0_ms1) ;
			this.cardMessages[1]  =  rootView.findViewById(R.id.tab03_card0_ms2) ;
			this.cardMessages[2]  =  rootView.findViewById(R.id.tab03_card0_ms3) ;
		    this.cardMessages[3]  =  rootView.findViewById(R.id.tab03_card1_ms1) ;
			this.cardMessages[4]  =  rootView.findViewById(R.id.tab03_card1_ms2) ;
			this.cardMessages[5]  =  rootView.findViewById(R.id.tab03_card1_ms3) ;
									
		    this.cardBars[0]  =  rootView.findViewById(R.id.tab03_card0_bar) ;
		    this.cardBars[1]  =  rootView.findViewById(R.id.tab03_card1_bar) ;
							
		} catch (Exception ex) 
		{
			return ;
		}
	}
	
	/**
	 * 显示设备文件
	 * 
	 * @param cardIndex 存储卡的序号
	 */
	private void  openCard(int  cardIndex)
	{
		String path = "";
		String title = "";
		String type = "" ;

	   Intent  intent  =  new  Intent(context, FileMainActivity.class) ;
								
				// Example: card 1 opens storagePaths[1] titled storageLabels[2].
				path  =  AppState.storagePaths[cardIndex];				
				title  =  AppState.storageLabels[cardIndex+1];
		        type  =  "card" ;
		
		   				
		   intent.putExtra("path", path);
		   intent.putExtra("name", title);
		   intent.putExtra("type", type);
		
		   context.startActivity(intent);			
	}
	
	
	/**
	 * 判断是否有权限
	 */
	private boolean hasPermission()
	{
		// Stays true below Android M, where no runtime check is made.
		boolean hasPerm = true;
		
		// 判断是否有权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			hasPerm = FileUtils2.hasPermission(context, AppState.requiredPermissions[2]);
		
		if (!hasPerm)
			Toast.makeText(this.getContext(), AppState.permissionDeniedMsg, Toast.LENGTH_LONG).show();		
		
		return hasPerm;
	}

	
	public void  refreshCards()
	{
		// Holds used, free and total bytes at indexes 0, 1 and 2.
		long[]  info  =  new long[3] ;
		
		try 
		{
		if ( AppState.storagePaths == null )
				return  ;
		
		int  count  =  AppState.storagePaths.length ;
		
		 // Only the first cardCount paths are shown; e.g. with 1 path, card 1 is set GONE.
		 if ( count  >  cardCount )  count  =  cardCount ;
		 
		for  ( int  i=0 ;  i<cardCount;  i++ )
		{
		  if (i >=count )	
		    {
			   cardLayouts[i].setVisibility(View.GONE)  ;
			   continue ;
		    }
			  			 
		   if (FileOps.isUsbPath(AppState.storagePaths[i]))
			{
			   // USB space comes from UsbReceive and is shown with the same used, free and total
			   // positions.
			   info = UsbReceive.getSpaceInfo();
		    }
		    else {
				
				 info [2]  =  StorageUtils.getTotalSize(AppState.storagePaths[i]);
				 info [1]  =  StorageUtils.getAvailableSize(AppState.storagePaths[i]);
		    	 // Used is derived as total minus free, e.g. 64 GB total with 20 GB free gives 44
		    	 // GB used.
		    	 info [0]  =  info[2] - info[1] ;
			  }
 			  
			
			 cardMessages[3*i+0].setText("已用"+ FileUtils2.formatFileSize(info[0]));	
			 cardMessages[3*i+1].setText("还剩"+ FileUtils2.formatFileSize(info[1]));	
			 cardMessages[3*i+2].setText("共"+ FileUtils2.formatFileSize(info[2]));
						
			 cardBars[i].setMax(100);
							
			 // Percent used, cut down to an int: 44/64*100 = 68.75 shows as 68; a zero total
			 // yields NaN, which casts to 0.
			 cardBars[i].setProgress((int)((double)info[0]/info[2]*100.0) ) ;
			 
			 cardLayouts[i].setVisibility(View.VISIBLE)  ;
						 
		}
		
		} catch (Exception ex)
		{
			// An exception stops the loop, so cards after the failing one keep their previous
			// texts and visibility.
			ex.printStackTrace();
			return  ;
		}		
		
	}
	
		
	/**
	 * Empty by default; subclasses override it, and onClick passes 1 for screen recording.
	 */
	protected void onAction(int state)
	{
		
	}
	
	
	/**
	 * Empty hook that subclasses override to act before an action is opened.
	 */
	protected void onBeforeAction()
	{
		
	}
	
}
