/*
 * Adapts a list of UserInfo to rows built from the friend item layout with the check box hidden;
 * each row shows a name, an avatar and a sign. As in FriendListAdapter, getView builds each
 * position's row once and then serves it from viewCache. setUsers clears the cache and swaps the
 * list, so a row shows its data as it was when the row was built.
 */
package com.dravitix.myresources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitix.R;
import com.app.share.DataBean.UserInfo;
import com.app.share.HttpApi;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserListAdapter extends BaseAdapter{
	private List<UserInfo> users;
	private ImageLoader imageLoader;
	private Context context;
	
	/**
	 * Keyed by position and emptied only by setUsers.
	 */
	private Map<Integer, View> viewCache = new HashMap<Integer, View>();
	
	public UserListAdapter(List<UserInfo> lst, ImageLoader imgLoader, Context context){
        this.users = lst;
        this.imageLoader = imgLoader;
        this.context = context;
    }
    
	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final UserInfo user = users.get(position);
		// convertView is ignored; a cached row is returned without rebinding.
		View rowView = viewCache.get(position);
		if(rowView == null){
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			rowView = inflater.inflate(R.layout.resources_friend_item,  null);
			ImageView img = rowView.findViewById(R.id.friend_item_img);
			TextView name = rowView.findViewById(R.id.friend_item_name);
			TextView sign = rowView.findViewById(R.id.friend_item_ms);
			CheckBox cb = rowView.findViewById(R.id.friend_item_check);
			
			cb.setVisibility(View.INVISIBLE);
			// A null MyName shows as empty text. Names over 28 characters are cut to 28 plus "..",
			// so a 40-character name shows as its first 28 characters and two dots.
			String displayName = (user.MyName == null ? "" : user.MyName);
			if(displayName.length() > 28)
				displayName = displayName.substring(0, 28) + "..";
			name.setText(displayName);
			// Without an HDpic the default header drawable is used; otherwise the ImageLoader
			// loads the URL built from the user's Id and file name.
			String headerFile = user.HDpic;
			if(headerFile == null || headerFile.equals(""))
				img.setImageDrawable(context.getResources().getDrawable(R.mipmap.default_header));
			else{
				String url = HttpApi.getHeaderFileUrl(user.Id, headerFile);
				imageLoader.displayImage(url, img);
			}
			sign.setText(user.MySign);
			viewCache.put(position, rowView);
		}
	    return rowView;
	}

	public void setUsers(List<UserInfo> myUsers){
		viewCache.clear();
		users = myUsers;
		this.notifyDataSetInvalidated();
	}

}
