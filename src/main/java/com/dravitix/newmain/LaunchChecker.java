/*
 * Decides, each time a screen is entered, whether the app must restart from StartActivity or only
 * recheck login expiry. A lazily created process-wide instance holds an integer state. State 0
 * sends the user to StartActivity in a new, cleared task, first saving the URL extra into preURL
 * when the caller is a WebBrowsActivity. Any other state checks that user session entries 0, 2 and
 * 3 are non-empty, then calls AppState.checkLoginStatus once the time parsed from entry 3 has been
 * reached.
 */
package com.dravitix.newmain;

import android.content.Context;
import android.content.Intent;

import com.dravitix.cloud.WebBrowsActivity;
import com.app.share.AppState;
import com.app.share.DateUtil;
import com.app.share.FileUtils2;

import java.util.Date;

/** 启动状态的检查 
 *     
 */  
public class LaunchChecker  {      
	
	
    /**
     * URL extra captured by checkLaunch just before a state-0 restart; left unchanged when the
     * context is not a WebBrowsActivity.
     */
    public static String preURL ;
    
      //state = 0  : 重新启动程序
    

	  private int state = 0;

	  private static LaunchChecker instance;
	  
	  private LaunchChecker(){}

	  
	  /*单例（Singleton）模式:
	  * 可能会存在多个线程同时调用getInstance()方法，
	  * 这个时候如果instance=null，就有可能会创建多个LaunchChecker实例。
	  * 为了确保LaunchChecker在整个系统运行过程当中是单例的，
	  * 就需要对getInstance()方法进行同步，即使用synchronized关键字进行标记同步
	  * */
	  public static LaunchChecker getInstance() 
	  {
	      if (instance == null) {
	          synchronized (LaunchChecker.class) {
	              if (instance == null) {
	                  instance = new LaunchChecker();
	              }
	          }
	      }
	      return instance;
	  }

	  /**
	   * 设置状态
	   * @param state
	   */
	  public void setState(int state) 
	  {
	     this.state = state;
	  }

	  /**
	   * 获得状态
	   * @return
	   */
	  public int getState() 
	  {
	     return state;
	  }

	 
	  public void checkLaunch(Context context)
	  {
		   Intent intent = null;
				
		   // Only 0 triggers a restart; every other value falls through to the expiry check.
		   if (LaunchChecker.getInstance().getState() == 0) {
			   
			   if (context instanceof WebBrowsActivity) {
				   LaunchChecker.preURL  = ((WebBrowsActivity) context).getIntent().getStringExtra("URL");
			   }
			   
			   intent = new Intent(context, StartActivity.class);
			   // CLEAR_TASK with NEW_TASK makes StartActivity replace the whole existing task
			   // instead of stacking on it.
			   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			   
			   context.startActivity(intent);
			}
			else {	
				
				//已经登录了
			 if ( !FileUtils2.isEmpty(AppState.userSession[0][1]) && !FileUtils2.isEmpty(AppState.userSession[2][1]) && !FileUtils2.isEmpty(AppState.userSession[3][1]) )
			 {
              //检查时间
				
				 Date curTime  =  new Date() ;
				 Date termTime  =   DateUtil.parseDateTime(AppState.userSession[3][1])  ;
				 
				 // Equal times count as expired, so a session whose end time is exactly now is
				 // rechecked.
				 if ( curTime.getTime() >= termTime.getTime() )
					AppState.checkLoginStatus(context);							
				 
			 }
			
			}	
		
	  }
	  
}
