/*
 * Shows a friend picker: a path bar on top and, below it, a list of friends and groups fetched
 * from the server. Tapping a group row or a path segment calls loadFolder, which posts the group
 * ID and search words; the returned list replaces the adapter's data through setFriends. getList
 * hands out friendList and altFriendList in turn, so each load clears the buffer other than the
 * one handed out last. In multi-select mode the adapter shows check boxes and getSelectItem
 * returns the ticked entries.
 */
package com.dravitix.myresources;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.dravitix.brows.FileTopView;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean.FriendInfo;
import com.app.share.DataBean.GetFolderUsersParam;
import com.app.share.DataBean.GetFolderUsersResult;
import com.app.share.DataBean.ListObject;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

public class FriendSelectView extends LinearLayout{
	private FileTopView topView;
	private ListView listView;
	private FriendListAdapter adapter;
	private ImageLoader imageLoader;
	private Context context;
	private List<FriendInfo> friendList = new LinkedList<FriendInfo>();
	private List<FriendInfo> altFriendList = new LinkedList<FriendInfo>();
	/**
	 * 0 means friendList was handed out last (or none yet), so getList next returns altFriendList.
	 */
	private int listToggle = 0;
	private String[] folderArgs = new String[2];//currentPath、searchWords
	/**
	 * Set at construction. loadFolder sends groupFlag 1 when it is true and 0 when it is false.
	 */
	private Boolean showDirs = false;
	private Boolean multiSelect = false;
	
	public FriendSelectView(Context context, boolean dirsOnly){
		this(context, dirsOnly, false);
	}
	
	public FriendSelectView(Context context, boolean dirsOnly, boolean multiSelect) {
		super(context);
		this.context = context;
		showDirs = dirsOnly;
		this.multiSelect = multiSelect;
		LayoutInflater.from(context).inflate(R.layout.view_friend_select, this);
		init();
	}

	private void init(){
		topView = findViewById(R.id.friend_select_top);
		topView.setFindToolsShow(false);
		topView.setCallBack(new FileTopView.PathCallback() {
			@Override
			public void onSearch(String[] arg){
				// Search passes arg[0] as the group ID and arg[1] as the search words.
				loadFolder(arg[0], arg[1]);
			}
			
			@Override
			public void onNavigate(String[] arg) {
				// Navigation passes only arg[1], as the group ID, and clears the search words.
				loadFolder(arg[1]);
			}
		});
		// The root segment has an empty ID, which matches the loadFolder("") that follows.
		topView.addPathSegment("我的好友", "");
		initListView();
		loadFolder("");
	}
	
	private void initListView(){
		listView = findViewById(R.id.selectfriendlistView);
		// The list height is half of AppState.screenMetrics[1]. For example, 1600 gives a
		// height of 800 px.
		listView.getLayoutParams().height = (int) (AppState.screenMetrics[1] * 0.5);
		imageLoader = AppState.getImageLoader();
		adapter = new FriendListAdapter(friendList, imageLoader, context);
		// Set before the adapter is attached, while no rows are cached.
		adapter.setShowCheckBox(multiSelect);
		listView.setVerticalScrollBarEnabled(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// performClick runs the adapter's listener, which updates checkedCount; once the
				// count drops to 0, taps open groups again.
				if(adapter.getCheckedCount() > 0){
					// while items are checked, a row tap toggles its check box
					CheckBox check = ((ListObject) view.getTag()).checkBox1;
					check.performClick();
					return;
				}
				// With nothing checked, only group rows react: the group loads and its name and Id
				// are pushed onto the path bar, while user rows do nothing.
				FriendInfo selectFriend = (FriendInfo)listView.getItemAtPosition(position);
				if(selectFriend.GroupFlag){
					loadFolder(selectFriend.Id);
					topView.addPathSegment(selectFriend.Name, selectFriend.Id);
				}
			}
		});
	}
	
	/**
	 * Alternates on each call: the first returns altFriendList, the next friendList, and so on.
	 */
	private List<FriendInfo> getList(){
		if(listToggle == 0){
			listToggle = 1;
			return altFriendList;
		}
		else{
			listToggle = 0;
			return friendList;
		}
	}
	
	/**
	 * Affects only later loadFolder calls; the shown list is not reloaded.
	 */
	public void setIsShowDir(boolean showDirs){
		this.showDirs = showDirs;
	}
	
	/**
	 * folderArgs[0] is first set by the loadFolder("") in init, so it is "" at the root and the
	 * group ID after navigation.
	 */
	public String getCurPath(){
		return folderArgs[0].equals("") ? "" : folderArgs[0];
	}
	
	public List<FriendInfo> getSelectItem(){
		return adapter.getCheckedItems();
	}
	
	public void loadFolder(String path){
		loadFolder(path, "");
	}
	
	public void loadFolder(String groupID, String search){
		// The arguments are stored before the request, so getCurPath reports the group being
		// loaded while it is still in flight.
		folderArgs[0] = groupID;
		folderArgs[1] = search;
		
    	final GetFolderUsersParam param = new GetFolderUsersParam();
	    param.followUserGroupID = folderArgs[0];
	    param.search = folderArgs[1];
	    param.order = 0;
	    param.orderType = "ASC";
	    if(showDirs)
	    	param.groupFlag = 1;
	    else
	    	param.groupFlag = 0;
	    
		final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCanceledOnTouchOutside(false);
	    loading.show();
	    
	    new BackgroundTask(){
	    	List<FriendInfo> friends = null;
	    	
			@Override
			protected void onSuccess(Object result) {
				handleResult((String)result);
			}
			@Override
			public Object call() {
				return request();
			}
			@Override
			protected void dispatchException(Exception exception) {
				super.dispatchException(exception);
				Toast.makeText(context, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
			}
		    public String request(){
		    	String postRet = "";
			    try {
			    	// The cleared buffer is the fallback: if the reply is empty or errCode is not
			    	// 100, the adapter gets this empty list.
			    	friends = getList();
			    	friends.clear();
			    	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
			    	postRet = HttpApi.postJson(true, gson.toJson(param), HttpApi.folderUsersUrl);
			    	if(postRet != null && !postRet.equals("")){
			    		GetFolderUsersResult result = gson.fromJson(postRet, GetFolderUsersResult.class);
			    		if(result.errCode == 100)
			    			friends = result.data;
			    	}
			    } catch (Exception e) {
			    	throw e;
			    }
			    // The raw reply is returned, but handleResult reads the friends field instead.
			    return postRet;
		    }
		    protected void handleResult(String strRet){
		    	try {								    
		    		// setFriends clears cached rows and recounts checks for the new list.
		    		adapter.setFriends(friends);
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
			@Override
			protected void onComplete() {
		    	loading.cancel();
			}
	    }.execute();
	}
}
