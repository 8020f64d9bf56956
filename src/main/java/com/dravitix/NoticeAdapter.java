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
	 * Rows are cached by position and convertView is ignored, so every row keeps its own expanded
	 * state.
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
	public Object getItem(int arg0) {
		return notices.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int arg0, View arg1, ViewGroup arg2) {
		final DataBean.NoticeInfo info = notices.get(arg0);
		// A cached view is returned without rebinding, so text is set only once per position until
		// setNotices clears the cache.
		View v = viewCache.get(arg0);
		if(v == null){
			v = LayoutInflater.from(arg2.getContext()).inflate(R.layout.view_notice_item, null);
			final RelativeLayout root = (RelativeLayout)v.findViewById(R.id.notice_item_root);
			final TextView title = (TextView)v.findViewById(R.id.notice_item_title);
			final TextView time = (TextView)v.findViewById(R.id.notice_item_time);
			final TextView ms = (TextView)v.findViewById(R.id.notice_item_ms);
			final TextView ico = (TextView)v.findViewById(R.id.notice_item_ico);
			// The message starts hidden. Tapping the row toggles it and swaps the arrow glyph.
			ms.setVisibility(View.GONE);
			root.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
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
			viewCache.put(arg0, v);
		}
		return v;
	}
	
	public void setNotices(List<DataBean.NoticeInfo> notices){
		// The cache must be cleared before swapping the list, or rows would keep the old notices'
		// text.
		viewCache.clear();
		this.notices = notices;
		notifyDataSetInvalidated();
	}

}
