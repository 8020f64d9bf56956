/*
 * Shows and edits which users or groups may view one cloud file, taken from the launching intent's
 * FileInfo extra. Each load of the user list runs in a BackgroundTask behind a Loading dialog and
 * hands its result to FriendListAdapter. The add and delete buttons change access through
 * CloudOperations.updateFriends. On success, each reloads the list with the arguments of the last
 * load and leaves check mode. The adapter's checked count drives the title text and the visibility
 * of the check and clear buttons.
 */
package com.dravitix.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.dravitix.myresources.FriendListAdapter;
import com.dravitix.myresources.FriendSelectView;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.CustomDialog;
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.dravitix.newmain.LaunchChecker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

//共享用户/组设置
public class ShareUserActivity extends Activity implements View.OnClickListener,View.OnTouchListener {
	private ListView listView;
	private ImageLoader imageLoader;
	private FriendSelectView friendSelectView;
	private ViewTitle titleView;
	private TextView checkButton,clearButton;
	/**
	 * Two lists filled in turn by successive loads, picked by toggleFriendList; the adapter starts
	 * on friendList.
	 */
	private List<DataBean.FriendInfo> friendList=new LinkedList<DataBean.FriendInfo>();
	private List<DataBean.FriendInfo> altFriendList=new LinkedList<DataBean.FriendInfo>();
	/**
	 * 0 means the next load fills altFriendList, 1 means it fills friendList.
	 */
	private int listToggle=0;
	/**
	 * Arguments of the most recent loadFolderUsersFor call, kept so that add and delete can reload
	 * the same way.
	 */
	private String[]pendingUserArgs=new String[2];
	/**
	 * Index 0 is the default title, 1 the ids passed to the first load, and 2 the format for the
	 * selected-count title.
	 */
	private String[]labels=new String[4];
	private FriendListAdapter friendAdapter;
	Gson gson = new GsonBuilder()
			.setDateFormat("yyyy-MM-dd")
			.create();
	private int buttonCount=2;
	/**
	 * Row i belongs to buttonIds[i]; column 0 is the normal icon and column 1 the pressed icon,
	 * matching textColors[0] and [1].
	 */
	private Drawable[][] iconDrawables=new Drawable[buttonCount][2];
	private int[] textColors=new int[2];
	private int []buttonIds=new int[buttonCount];
	/**
	 * Rows checked when delete was pressed; kept so the confirm dialog can send them.
	 */
	private List<DataBean.FriendInfo> selectedFriends=null;
	private DataBean.CloudFileInfo fileInfo=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LaunchChecker.getInstance().checkLaunch(ShareUserActivity.this);
		setContentView(R.layout.activity_share_user);
		StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.main_title_font));
		StatusBarUtil.setStatusBarDarkMode(this, true);
		initViews();
	}	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN and ACTION_UP restyle the button; every other action returns before any
		// change.
		boolean isPressed=false;
		if (event.getAction()==MotionEvent.ACTION_UP){
			isPressed=false;
		}else if(event.getAction()==MotionEvent.ACTION_DOWN){
			isPressed=true;
		}else{
			return false;
		}
		int idx=indexOfButton(v.getId());
		if(idx>=0){
			RelativeLayout lin=findViewById(buttonIds[idx]);
			for(int i=0;i<lin.getChildCount();i++){
				if (lin.getChildAt(i) instanceof ImageView) {
					((ImageView)lin.getChildAt(i)).setImageDrawable(iconDrawables[idx][isPressed?1:0]);
				}
				if (lin.getChildAt(i) instanceof TextView) {
					((TextView)lin.getChildAt(i)).setTextColor(textColors[isPressed?1:0]);
				}
			}
		}
		// Returning false leaves the event unconsumed, so the view still handles it and onClick
		// still fires.
		return false;
	}
	/**
	 * Linear search of the two button ids; returns -1 for any other view.
	 */
	private int indexOfButton(int id){
		for(int i=0;i<buttonCount;i++){
			if(id==buttonIds[i]){
				return i;
			}
		}
		return -1;
	}
	@Override
	public void onClick(View v) {
		final String[]msgs=new String[]{AppState.selectAtLeastOneUserMsg,AppState.selectOnlyOneUserMsg};
		switch (v.getId()) {
		case R.id.share_user_check:
			setCheckMode(true);
			break;
		case R.id.share_user_clear:
			setCheckMode(false);
			break;
		case R.id.share_user_add:
			//添加
			friendSelectView=new FriendSelectView(this,false,true);
			CustomDialog.messageBox(ShareUserActivity.this, new String[]{"请选择用户/组",null,"确定","取消"}, 
				new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					List<DataBean.FriendInfo>pickedFriends=friendSelectView.getSelectItem();
					dialog.dismiss();
					if(pickedFriends!=null){
						// updateFriends is called with true here and false in the delete case, the
						// flag choosing between adding and removing access.
						new CloudOperations(){
							protected void onSuccess(){
								loadFolderUsersFor(pendingUserArgs[0],pendingUserArgs[1]);
								setCheckMode(false);
								clearSelectedFriends();
								// Result code 100 tells the caller that the file's access list
								// changed.
								setResult(100);
							}
						}.updateFriends(ShareUserActivity.this, pickedFriends, fileInfo.Id,true);										
					}
				}
			},null,null,friendSelectView);			
			break;
		case R.id.share_user_del:
			//删除
			selectedFriends=friendAdapter.getCheckedItems();
			// A null from getCheckedItems means nothing is checked, so only the at-least-one-user
			// toast is shown.
			if(selectedFriends==null){
				Toast.makeText(ShareUserActivity.this, msgs[0], Toast.LENGTH_SHORT).show();
			}else{
				CustomDialog.messageBox(ShareUserActivity.this, new String[]{"提示","要取消当前选择用户的查看权限吗?","确定","取消"},new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new CloudOperations(){
							protected void onSuccess(){
								loadFolderUsersFor(pendingUserArgs[0],pendingUserArgs[1]);
								setCheckMode(false);
								clearSelectedFriends();
								setResult(100);
							}
						}.updateFriends(ShareUserActivity.this, selectedFriends, fileInfo.Id,false);
					}														
				});
			}	
			break;
		default:
			break;
		}
	}
	/**
	 * Also called after an add, when selectedFriends may still be null, so the null check is
	 * needed.
	 */
	private void clearSelectedFriends(){
		if(selectedFriends!=null){
			selectedFriends.clear();
			selectedFriends=null;
		}
	}
	/**
	 * Entering checks every row and shows the count returned by checkAll. Leaving acts only when
	 * the title differs from labels[0], that is, while check mode is showing.
	 */
	private void setCheckMode(boolean enter){
		if(enter){
			int n=friendAdapter.checkAll(true);
			titleView.setText(String.format(labels[2], n));
		}else if(!enter&&!titleView.getText().equals(labels[0])){
			friendAdapter.checkAll(false);
			checkButton.setVisibility(View.INVISIBLE);
			clearButton.setVisibility(View.INVISIBLE);
			titleView.setText(labels[0]);
		}
	}
	private void initViews(){
		titleView=findViewById(R.id.share_user_title);
		checkButton=findViewById(R.id.share_user_check);
		checkButton.setOnClickListener(this);
		checkButton.setVisibility(View.INVISIBLE);
		clearButton=findViewById(R.id.share_user_clear);
		clearButton.setOnClickListener(this);
		clearButton.setVisibility(View.INVISIBLE);
		buttonIds[0]=R.id.share_user_add;
		buttonIds[1]=R.id.share_user_del;
		for(int i=0;i<buttonCount;i++){
			findViewById(buttonIds[i]).setOnClickListener(this);
			findViewById(buttonIds[i]).setOnTouchListener(this);
		}
		iconDrawables[0][0]=getResources().getDrawable(R.mipmap.friend_t_add1);
		iconDrawables[0][1]=getResources().getDrawable(R.mipmap.friend_t_add2);
		iconDrawables[1][0]=getResources().getDrawable(R.mipmap.friend_t_del1);
		iconDrawables[1][1]=getResources().getDrawable(R.mipmap.friend_t_del2);
		textColors[0]=getResources().getColor(R.color.main_tab_font);
		textColors[1]=getResources().getColor(R.color.main_base);		
		// The code reads fileInfo without a null check, so the intent must carry a CloudFileInfo
		// under FileInfo.
		fileInfo=(DataBean.CloudFileInfo)getIntent().getSerializableExtra("FileInfo");
		// Names longer than 10 characters are cut. A 14-character name "abcdefghijklmn" becomes
		// "abcdefghij...", and the title becomes "设置权限(abcdefghij...)".
		if(fileInfo.fileName.length()>10){
			labels[0]=fileInfo.fileName.substring(0, 10)+"...";
		}else{
			labels[0]=fileInfo.fileName;
		}
		labels[0]=String.format("设置权限(%s)",labels[0]);
		labels[1]="";
		labels[2]="已选中 %d 项";
		titleView.setText(labels[0]);
		initListView();
		loadFolderUsers(labels[1]);
	}
	private void initListView() {
		listView=findViewById(R.id.shareuserlistView);
		imageLoader=AppState.getImageLoader();
		friendAdapter=new FriendListAdapter(friendList, imageLoader,this){
			// A count of 1 is the first checked row, so the action buttons appear. A count of 0
			// hides them and restores the default title. Any other count only updates the number
			// in the title.
			protected void onCheckedChanged(int count){
				if(count==1){
					checkButton.setVisibility(View.VISIBLE);
					clearButton.setVisibility(View.VISIBLE);
					titleView.setText(String.format(labels[2], count));
				}else if(count==0){
					checkButton.setVisibility(View.INVISIBLE);
					clearButton.setVisibility(View.INVISIBLE);
					titleView.setText(labels[0]);
				}else{
					titleView.setText(String.format(labels[2], count));
				}
			}			
		};
		listView.setVerticalScrollBarEnabled(true);
		listView.setAdapter(friendAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Row taps toggle the row's CheckBox, held in the ListObject view tag, only once
				// check mode has started.
				if (friendAdapter.getCheckedCount() > 0) {
					((DataBean.ListObject) view.getTag()).checkBox1.performClick();
				}
				return;
			}		 
		});
		
	}
	/**
	 * Consecutive loads alternate lists: the first returns altFriendList, the next friendList, and
	 * so on. A load therefore never clears the list that the previous load filled.
	 */
	private List<DataBean.FriendInfo> toggleFriendList(){
		List<DataBean.FriendInfo>list=null;
		if(listToggle==0){
			listToggle=1;
			list=altFriendList;
		}else{
			listToggle=0;
			list=friendList;
		}
		return list;
	}
	public void loadFolderUsers(String ids){
		loadFolderUsersFor(ids,"");
	}
	public void loadFolderUsersFor(String ids,String filters){
			// Recorded before the request so that the onSuccess handlers of add and delete can
			// repeat this exact load.
			pendingUserArgs[0]=ids;
			pendingUserArgs[1]=filters;
			final DataBean.FriendParam param =new DataBean.FriendParam();		
			param.id=fileInfo.Id;
			// The Loading dialog cannot be dismissed by touching outside it. onComplete closes it.
			final Loading loading=new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);	
			loading.setCanceledOnTouchOutside(false);
			loading.show();
			(new BackgroundTask(){		
				List<DataBean.FriendInfo> friends=null;	
				// The JSON string is ignored; the adapter receives the friends field that
				// loadUsers set.
				protected void applyFriends(String json) {
					try {
						friendAdapter.setFriends(friends);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				protected void onSuccess(Object json) {
					applyFriends((String)json);				
				}
				protected void onComplete() {
					loading.cancel();
				}
			
				public Object call() {				
					return loadUsers();
				}
				protected void dispatchException(Exception ex){
					super.dispatchException(ex);
					Toast.makeText(ShareUserActivity.this, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
				}
				// friends starts as the emptied toggled list. It is replaced by result.data only
				// when errCode is 100. A null, empty or failed response therefore leaves the
				// adapter with an empty list, and the raw JSON is returned as the call result.
				public String loadUsers(){
					try {
						friends = toggleFriendList();
						friends.clear();
						String json =HttpApi.postJson(true, gson.toJson(param), HttpApi.shareFileUsersUrl);
						if ((json != null) && (!json.equals(""))) {
							DataBean.GetFolderUsersResult result =gson.fromJson(json,DataBean.GetFolderUsersResult.class);
							if (result.errCode==100) {
								friends = result.data;
							}
						}
						return json;
					} catch (Exception e) {
						throw e;
					}					
				}
			}).execute();
	}		
}
