/*
 * Sends friend and group edits to the server: following a user, creating a group, deleting, moving
 * and renaming entries. Each public method shows a loading dialog that a touch outside cannot
 * dismiss, builds a FriendParam or FriendParams body, and runs a BackgroundTask whose call() posts
 * it as JSON through HttpApi.postJson. The reply string comes back in onSuccess and is parsed into
 * Result, and an errCode of 100 calls the refresh hook. onComplete cancels the dialog, and
 * dispatchException shows AppState.remoteErrorMsg. The static gson writes every request body and
 * reads every reply.
 */
package com.dravitix.myresources;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean.FriendInfo;
import com.app.share.DataBean.FriendParam;
import com.app.share.DataBean.FriendParams;
import com.app.share.DataBean.Result;
import com.app.share.HttpApi;
import com.app.share.Loading;

import java.util.LinkedList;
import java.util.List;

/**
 * refresh is called only after a reply with errCode 100, so a subclass that overrides it hears
 * only of changes the server accepted.
 */
public class FriendActions {
	/**
	 * Shared by all instances and all requests below; dates in bodies and replies use the
	 * yyyy-MM-dd pattern.
	 */
	public static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
	
	/**
	 * Follows a user into a group. A reply whose errCode is not 100 shows the server's errMsg as a
	 * toast, unlike moveFriends and renameFriend, which stay silent.
	 */
	public void followFriend(final Context context, final String followUserGroupID, final String followUserID){
		final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		// A touch outside cannot dismiss the dialog, so it stays up until onComplete cancels it.
		loading.setCanceledOnTouchOutside(false);
	    loading.show();
	    // The body is built before the task starts and is final so the anonymous task can read it
	    // in call().
	    final FriendParam param = new FriendParam();
	    param.followUserGroupID = followUserGroupID;
	    param.followUserID = followUserID;
	    
	    new BackgroundTask(){
	    	@Override
			protected void onSuccess(Object result) {
				// result is the String that request() returned from call(), so the cast holds.
				handleResult((String)result);
			}
			@Override
			public Object call() {
				return request();
			}
			@Override
			protected void dispatchException(Exception exception) {
				super.dispatchException(exception);
				// The generic remote error text is shown, not the exception's own message.
				Toast.makeText(context, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
			}
		    public String request(){
			    try {
			    	return HttpApi.postJson(true, gson.toJson(param), HttpApi.newFollowUserUrl);
			    } catch (Exception e) {
			    	throw e;
			    }
		    }
		    protected void handleResult(String strRet){
		    	try {
		    		// A null or empty reply ends here with neither refresh nor a toast.
		    		if(strRet == null || strRet.equals("")) return;		    		
		    		Result result = gson.fromJson(strRet, Result.class);
		    		// errCode 100 means accepted; any other code, such as 101, shows errMsg from
		    		// the reply instead.
		    		if(result.errCode == 100)
		    			refresh();
		    		else
		    			Toast.makeText(context, result.errMsg, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					// A reply that Gson cannot parse is only logged here.
					e.printStackTrace();
				}
		    }
			@Override
			protected void onComplete() {
		    	loading.cancel();
			}
	    }.execute();
	}
	
	/**
	 * Creates a group named userGroupName under parentID, with the same reply handling as
	 * followFriend.
	 */
	public void addGroup(final Context context, final String parentID, final String userGroupName){
		final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCanceledOnTouchOutside(false);
	    loading.show();
	    final FriendParam param = new FriendParam();
	    param.parentID = parentID;
	    param.userGroupName = userGroupName;
	    
	    new BackgroundTask(){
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
			    try {
			    	return HttpApi.postJson(true, gson.toJson(param), HttpApi.newUserGroupFolderUrl);
			    } catch (Exception e) {
			    	throw e;
			    }
		    }
		    protected void handleResult(String strRet){
		    	try {
		    		if(strRet == null || strRet.equals("")) return;		    		
		    		Result result = gson.fromJson(strRet, Result.class);
		    		if(result.errCode == 100)
		    			refresh();
		    		else
		    			Toast.makeText(context, result.errMsg, Toast.LENGTH_LONG).show();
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
	
	/**
	 * Deletes the given users and groups in one request. Unlike the other methods, request()
	 * reduces the reply to the code string "100" or "101" in the background, so handleResult only
	 * compares strings.
	 */
	public void deleteFriends(final Context context, final List<FriendInfo> friends){
		final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCanceledOnTouchOutside(false);
	    loading.show();
	    
	    new BackgroundTask(){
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
		    	// Starts as the failure code and becomes "100" only if a non-empty reply parses
		    	// with errCode 100.
		    	String result = "101";
			    try {
			    	FriendParams params = new FriendParams();
			        List<FriendParam> list = new LinkedList<FriendParam>();
				    // Each entry sends its Id and GroupFlag so the server can tell a user from a
				    // group.
				    for (int i = 0; i < friends.size(); i++) {
				    	FriendInfo selectFriend = friends.get(i);
				    	FriendParam param = new FriendParam();
				    	param.id = selectFriend.Id;
				    	param.groupFlag = selectFriend.GroupFlag;
				    	list.add(param);
					}
				    // An empty friends list skips the post, so request() returns "101" and refresh
				    // is not called.
				    if(list.size() > 0){
				    	params.data = list;
				    	String postRet = HttpApi.postJson(true, gson.toJson(params), HttpApi.deleteUserOrGroupUrl);
				    	if(postRet != null && !postRet.equals("")){
				    		Result r = gson.fromJson(postRet, Result.class);
				    		if(r.errCode == 100)
				    			result = "100";
				    	}
				    }
			    } catch (Exception e) {
			    	throw e;
			    }
			    return result;
		    }
		    protected void handleResult(String strRet){
		    	try {
		    		// strRet is not null here because request() returns only "100" or "101" when
		    		// it does not throw.
		    		if(strRet.equals("100"))
		    			refresh();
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
	
	/**
	 * Moves the given entries into groupID. The outer param carries the target group, and its data
	 * list carries one FriendParam per entry, with the entry's Id in followUserID.
	 */
	public void moveFriends(final Context context, final List<FriendInfo> friends, final String groupID){
		final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCanceledOnTouchOutside(false);
	    loading.show();
	    
	    new BackgroundTask(){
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
			    try {
			    	FriendParam param = new FriendParam();
			    	param.followUserGroupID = groupID;
			    	List<FriendParam> list = new LinkedList<FriendParam>();
				    for (int i = 0; i < friends.size(); i++) {
				    	FriendParam p = new FriendParam();
				    	p.followUserID = friends.get(i).Id;
				    	p.groupFlag = friends.get(i).GroupFlag;
				    	list.add(p);
					}
				    // An empty friends list still posts, with an empty data list.
				    param.data = list;
				    return HttpApi.postJson(true, gson.toJson(param), HttpApi.moveFollowUsersUrl);
			    } catch (Exception e) {
			    	throw e;
			    }
		    }
		    // A failed errCode is dropped without a toast; only errCode 100 reaches refresh.
		    protected void handleResult(String strRet){
		    	try {
		    		if(strRet != null && !strRet.equals("")){
			    		Result result = gson.fromJson(strRet, Result.class);
			    		if(result.errCode == 100)
			    			refresh();
		    		}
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

	/**
	 * Renames the user or group entry with renameFriend.Id to newName.
	 */
	public void renameFriend(final Context context, final FriendInfo renameFriend, final String newName){
		final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCanceledOnTouchOutside(false);
	    loading.show();
	    final FriendParam param = new FriendParam();
	    param.id = renameFriend.Id;
	    param.name = newName;
	    
	    new BackgroundTask(){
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
			    try {
			    	return HttpApi.postJson(true, gson.toJson(param), HttpApi.renameUserOrGroupUrl);
			    } catch (Exception e) {
			    	throw e;
			    }
		    }
		    protected void handleResult(String strRet){
		    	try {
		    		if(strRet != null && !strRet.equals("")){
			    		Result result = gson.fromJson(strRet, Result.class);
			    		if(result.errCode == 100)
			    			refresh();
		    		}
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
	
	/**
	 * Empty hook that each successful action calls on the instance that started it; a subclass
	 * overrides it to reload its view.
	 */
	protected void refresh(){}
}
