/*
 * Shows a list of notice records as list rows, building each row once per position and keeping it
 * in a map keyed by position, so later getView calls return that same view and convertView is
 * never used. A row starts with its body text hidden, and tapping the row toggles the body and
 * swaps the icon character. setNotices drops every cached row before swapping in the new list, so
 * the next pass rebuilds rows from the new data.
 */
package com.dravitix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.share.DataBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeAdapter extends BaseAdapter{

	/**
	 * Rows are never recycled: the map grows by one view per position shown until setNotices
	 * clears it.
	 */
	private Map<Integer,View> viewCache = new HashMap<Integer,View>();
	private List<DataBean.NoticeInfo> notices;
	private Context context;
	
	public NoticeAdapter(List<DataBean.NoticeInfo> notices,Context context){
		this.notices = notices;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return notices.size();
	}

	@Override
	public Object getItem(int position) {
		return notices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final DataBean.NoticeInfo info = notices.get(position);
		// Text is bound only when a row is first built, so a change to a record that is already
		// shown stays hidden until setNotices is called.
		View v = viewCache.get(position);
		if(v == null){
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_notice_item, null);
			final RelativeLayout root = v.findViewById(R.id.notice_item_root);
			final TextView title = v.findViewById(R.id.notice_item_title);
			final TextView time = v.findViewById(R.id.notice_item_time);
			final TextView ms = v.findViewById(R.id.notice_item_ms);
			final TextView ico = v.findViewById(R.id.notice_item_ico);
			ms.setVisibility(View.GONE);
			root.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					if(ms.getVisibility() == View.GONE){
						ms.setVisibility(View.VISIBLE);
						ico.setText("\uFE40");
					}else{
						ms.setVisibility(View.GONE);
						ico.setText("\u3009");
					}
				}
				
			});
			title.setText(info.NoticeTitle);
			time.setText(info.CreateTime);
			ms.setText(info.SendText);
			viewCache.put(position, v);
		}
		return v;
	}
	
	public void setNotices(List<DataBean.NoticeInfo> notices){
		viewCache.clear();
		this.notices = notices;
		notifyDataSetInvalidated();
	}

}
