/*
 * Backs a friend list where each row shows an avatar or group icon, a name, a label, a check box
 * and a red dot for new activity. getView builds each position's row once and stores it in
 * viewCache, so later calls return that row unchanged. setFriends clears the cache and recounts
 * checks when a new list arrives. Check state lives in each FriendInfo's check flag and in
 * checkedCount, which check box taps, checkAll and setFriends keep in step. onCheckedChanged lets
 * a subclass react to taps and new lists.
 */
package com.dravitix.myresources;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitix.R;
import com.app.share.DataBean.FriendInfo;
import com.app.share.DataBean.ListObject;
import com.app.share.HttpApi;
import com.app.share.PreferenceStore;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendListAdapter extends BaseAdapter{
	private List<FriendInfo> friends;
	private ImageLoader imageLoader;
	private Context context;
	/**
	 * Changed only by the check box listener, checkAll and setFriends. getCheckedItems and
	 * FriendSelectView's row-tap path rely on it.
	 */
	private int checkedCount = 0;
	/**
	 * Keyed by position. Rows stay as built until setFriends clears the map, since getView does
	 * not rebind them.
	 */
	private Map<Integer, View> viewCache = new HashMap<Integer, View>();
	/**
	 * Read only when a row is first built; setShowCheckBox updates rows that are already cached.
	 */
	private boolean showCheckBox = true;
	private PreferenceStore hintStore = null;
	/**
	 * Scratch pair reused for every row that is built: index 0 holds the stored count and index 1
	 * the friend's WebNum.
	 */
	int[] hintCounts = new int[2];
	/**
	 * A friend's stored count is read under this prefix plus the friend's Id, e.g. friend_42.
	 */
	private String hintKeyPrefix = "friend_";
	
	public FriendListAdapter(List<FriendInfo> lst, ImageLoader imgLoader, Context context){
        this.friends = lst;
        this.imageLoader = imgLoader;
        this.context = context;
        hintStore = new PreferenceStore(context);
    }
    
	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the ID, so IDs change meaning when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FriendInfo friend = friends.get(position);
		// convertView is not used; a cached row is returned as is, even if its FriendInfo has
		// changed since it was built.
		View rowView = viewCache.get(position);
		if(rowView == null){
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			rowView = inflater.inflate(R.layout.resources_friend_item,  null);
			ImageView img = rowView.findViewById(R.id.friend_item_img);
			TextView name = rowView.findViewById(R.id.friend_item_name);
			TextView sign = rowView.findViewById(R.id.friend_item_ms);
			CheckBox cb = rowView.findViewById(R.id.friend_item_check);
			cb.setChecked(friend.check);
			if(!showCheckBox)cb.setVisibility(View.INVISIBLE);
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View checkBox) {
					// performClick has already toggled the box, so isChecked is the new state and
					// the count moves by one either way.
					boolean isChecked = ((CheckBox)checkBox).isChecked();
					if(isChecked){
						friend.check = true;
						checkedCount++;
					}
					else{
						friend.check = false;
						checkedCount--;
					}
					onCheckedChanged(checkedCount);
					notifyDataSetChanged();
				}
			});
	        cb.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
		            // Returning true consumes every touch the box gets, so the toggle and the
		            // listener above run only through performClick on ACTION_UP.
		            if (event.getAction() == MotionEvent.ACTION_UP) {
		            	v.performClick();
		        	}
		        	return true;
	            }
	        });
			String shownName = friend.Name;
			// Names longer than 28 characters are cut to 28 and end with two dots, e.g. a
			// 30-character name shows as its first 28 characters plus "..".
			if(shownName.length() > 28)
				shownName = shownName.substring(0, 28) + "..";
			name.setText(shownName);
			Drawable draw = null;
			if(friend.GroupFlag){
				// Group rows replace the text just set with the cut name followed by the member
				// Count in parentheses.
				name.setText(String.format("%s(%d个)", shownName, friend.Count));
				draw = context.getResources().getDrawable(R.mipmap.friend_group);
			}
			else{
				String headerFile = friend.ImagePath;
				if(headerFile == null || headerFile.equals(""))
					draw = context.getResources().getDrawable(R.mipmap.default_header);
				else{
					// Only user rows with a non-empty ImagePath load a remote avatar through the
					// ImageLoader; every other row gets a local drawable below.
					String url = HttpApi.getHeaderFileUrl(friend.UserID, headerFile);
					imageLoader.displayImage(url, img);
				}
			}
			if(draw != null){
				img.setImageDrawable(draw);
			}
			sign.setText(friend.Label);
			RelativeLayout redDot = rowView.findViewById(R.id.friend_item_red);
			hintCounts[0] = hintStore.getInt(hintKeyPrefix + friend.Id);
			hintCounts[1] = friend.WebNum;
			// The dot shows only when WebNum exceeds the stored count: stored 3 and WebNum 5 shows
			// it, while 5 and 5 hides it.
			if(hintCounts[1] > hintCounts[0])
				redDot.setVisibility(View.VISIBLE);
			else
				//不显示红色小点
				redDot.setVisibility(View.INVISIBLE);
			// The tag lets checkAll, setShowCheckBox and FriendSelectView's row taps reach the
			// check box without searching the row.
			ListObject rowTag = new ListObject();
			rowTag.checkBox1 = cb;
			rowTag.redHint1 = redDot;
			rowView.setTag(rowTag);
			viewCache.put(position, rowView);
		}
	    return rowView;
	}

	public void setFriends(List<FriendInfo> lst){
		viewCache.clear();
		friends = lst;
		// The count follows the new list, so ticks on the old list no longer count.
		checkedCount = 0;
		for(FriendInfo friend : lst)
			if(friend.check)
				checkedCount++;
		onCheckedChanged(checkedCount);
		this.notifyDataSetInvalidated();
	}
	
	public int checkAll(boolean allCheck){
		int count = friends.size();
	    for(int i=0; i<count; ++i){
			friends.get(i).check = allCheck;
			// Only rows already built have a box to update; the rest take the flag when getView
			// first builds them. setChecked does not fire the click listener, so the count is set
			// after the loop instead.
			CheckBox checkBox = viewCache.get(i) == null ? null : ((ListObject)viewCache.get(i).getTag()).checkBox1;
			if(checkBox != null)
				checkBox.setChecked(allCheck);
	    }
	    if(allCheck)
	    	checkedCount = count;
	    else
	    	checkedCount = 0;
	    notifyDataSetChanged();
    	return checkedCount;
	}
	
	/**
	 * Returns null, not an empty list, when checkedCount is 0; otherwise it returns the checked
	 * friends in list order.
	 */
	public List<FriendInfo> getCheckedItems(){
		List<FriendInfo> checkedItems = null;
		if(checkedCount > 0){
			checkedItems = new ArrayList<FriendInfo>();
			int count = friends.size();
		    for(int i=0; i<count; ++i){
		    	if(friends.get(i).check)
		    		checkedItems.add(friends.get(i));
		    }
		}
	    return checkedItems;
	}
	
	public void setShowCheckBox(boolean showChecks){
		showCheckBox = showChecks;
		// Cached rows are returned unchanged by getView, so their boxes are set here.
		for(View row : viewCache.values())
			((ListObject)row.getTag()).checkBox1.setVisibility(showChecks ? View.VISIBLE : View.INVISIBLE);
		notifyDataSetChanged();
	}
	
	public boolean hasFriendNamed(String name){
		int len = friends.size();
		boolean has = false;
		for(int i=0; i<len; ++i)
			if(friends.get(i).Name.equals(name)){
				has = true;
				break;
			}
		return has;
	}
	
	/**
	 * Hook called after each check box tap and each new list with the new count.
	 */
	protected void onCheckedChanged(int checkedCount){
	}
	
	public int getCheckedCount(){
		return checkedCount;
	}
}
