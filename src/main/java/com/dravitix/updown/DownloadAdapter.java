/*
 * Shows a list of download entries, one row each, and tracks which rows are checked so that the
 * checked downloads can be started or stopped together. getView inflates one row per position and
 * keeps it in a map rather than reusing convertView. Name, destination and type icon are set once,
 * when the row is built; the checkbox, action icon, size text and progress are refreshed on every
 * call. The row listeners, selectAll and runCheckedAction call FileTransfer and share the
 * selectedCount field. updateItem copies progress into the matching entry and redraws.
 */
package com.dravitix.updown;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitix.R;
import com.app.share.DataBean.upFileParam;
import com.app.share.FileUtils2;
import com.app.share.AppState;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadAdapter extends BaseAdapter {
	private List<upFileParam> items;
	private ImageLoader imageLoader;
	private Context context;
	/**
	 * Raised or lowered by one on each checkbox click, and set to the list size or to 0 by
	 * selectAll; getCheckedItems and runCheckedAction do nothing while it is 0.
	 */
	private int selectedCount = 0;//选中数量
	/**
	 * One inflated row per list position. A row is never rebuilt while it is in this map, so only
	 * setItems, which clears the map, rebinds rows to new entries.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, View> itemViews = new HashMap<Integer, View>();

	public DownloadAdapter(List<upFileParam> items, ImageLoader imageLoader,
			Context context) {
		this.items = items;
		this.imageLoader = imageLoader;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids follow the list order and not the entries.
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final upFileParam item = items.get(position);
		ImageView iconView = null;
		
		TextView txtMs = null;
		
		ProgressBar progress = null;
		ImageView actionButton = null;
		CheckBox chkSelect = null;
		// Rows come from this cache, not from convertView, so each position keeps its own row and
		// listeners.
		View view = itemViews.get(position);
        if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.view_updown_item02, null);
			iconView = view.findViewById(R.id.updown_item02_img);
			//	图标
			TextView txtName = view.findViewById(R.id.updown_item02_name);
			txtMs = view.findViewById(R.id.updown_item02_ms);
			TextView txtTopath = view.findViewById(R.id.updown_item02_destpath);
			progress =view.findViewById(R.id.updown_item02_progress);				
			actionButton =view.findViewById(R.id.updown_item02_action);
			// The listener holds the entry that was at this position when the row was built: a
			// finished entry ignores the tap, status 0 starts it, and any other status stops it.
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//action 点击动作
					if(item.sucess == 1)// 下载成功
						return;
					if(item.status == 0) {
						// A false return means FileTransfer refused the start, and the toast says
						// the download count limit has been passed.
						if(!FileTransfer.startDownload(item))
							Toast.makeText(context, "已超过下载数量限制!", Toast.LENGTH_SHORT).show();
					}
					else {
						FileTransfer.stopDownload(item.id);
					}
				}
			});
			//单选框
			chkSelect =view.findViewById(R.id.updown_item02_check);
			view.setTag(chkSelect);
			
			chkSelect.setOnClickListener(new	View.OnClickListener() {
			    public void	onClick(View v)	{
			    	CheckBox state = (CheckBox) v;
			        // CompoundButton.performClick toggles the box before this listener runs, so
			        // isChecked already gives the new state.
			        if (state.isChecked()) {
			        	item.check = true;
			        	selectedCount++;
			        }
			        else {
			        	item.check = false;
			        	selectedCount--;
			        }
			        // Subclasses get the new count here; selectAll does not call this hook.
			        onSelectedCountChanged(selectedCount);
			        notifyDataSetChanged();
			    }
			});
			// 这一段是让checkbox能够接受点击事件
			chkSelect.setOnTouchListener(new View.OnTouchListener() {
				// Returning true takes every touch event and turns only ACTION_UP into a click, so
				// one press toggles the box exactly once.
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						v.performClick();
					}
					return true;
				}
			});

			String name = item.fileName;
			// Names over 20 characters are cut: a 23-character name shows its first 20 characters
			// plus "..".
			if (name.length() > 20)
				name = name.substring(0, 20) + "..";
			txtName.setText(name);
			name = item.destPath;
			if (name.length() > 25)
				name = name.substring(0, 25) + "..";
			txtTopath.setText(name);
			
			// The extension is looked up in a shared MIME table, and a missing entry gets the
			// generic file icon.
			String mimeType = AppState.mimeTypes.get(item.extenName);
			if (mimeType != null && mimeType.indexOf("image/") >= 0) 
				iconView.setImageDrawable(context.getResources().getDrawable(R.mipmap.cloud_img));
			else if (mimeType != null && mimeType.indexOf("video/") >= 0) 
				iconView.setImageDrawable(context.getResources().getDrawable(R.mipmap.cloud_video));
			else if (mimeType != null && mimeType.indexOf("audio/") >= 0) 
				iconView.setImageDrawable(context.getResources().getDrawable(R.mipmap.cloud_audio));
			else
				iconView.setImageDrawable(context.getResources().getDrawable(R.mipmap.ico_file));
			
			this.itemViews.put(position, view);
        }
        // After a cache hit these locals are still null, so each widget is looked up again in the
        // cached row.
        if(chkSelect == null)
        	chkSelect =view.findViewById(R.id.updown_item02_check);
		chkSelect.setChecked(item.check);
		
		if(actionButton == null)
			actionButton =view.findViewById(R.id.updown_item02_action);
		Drawable img; 
    	// A finished entry always shows the success icon, whatever its status; otherwise status 0
    	// shows the download icon and any other status shows the pause icon.
    	if(item.sucess == 1)// 下载成功
    		img = context.getResources().getDrawable(R.mipmap.file_t_sucess);
    	else if(item.status == 0)
    		img = context.getResources().getDrawable(R.mipmap.file_t_down);
    	else
    		img = context.getResources().getDrawable(R.mipmap.file_t_pause);
    	actionButton.setImageDrawable(img);
		
		if(txtMs == null)
			txtMs = view.findViewById(R.id.updown_item02_ms);
        // dataIndex is passed straight to the size formatter as the amount already downloaded.
        txtMs.setText(item.fileSizeMs + "   已下载：" + FileUtils2.formatFileSize(item.dataIndex));
        if(progress == null)
        	progress =view.findViewById(R.id.updown_item02_progress);
        // Percent done: dataIndex 512 of fileSize 2048 gives 0.25 × 100 = 25.
        progress.setProgress((int)((double) item.dataIndex / item.fileSize * 100.0));

		return view;
	}
	
	public void setItems(List<upFileParam> item) {
		// The cached rows hold listeners bound to the old entries, so they are dropped before the
		// new list goes in.
		this.itemViews.clear();
		this.items = item;
		this.notifyDataSetInvalidated();
	}	
	
	public int selectAll(boolean check) {
		int count = this.items.size();
		for(int i=0;i<count;i++) {
			this.items.get(i).check = check;
		}
		// Every entry was just given the same flag, so the count is either the full size or 0.
		if(check)
			selectedCount = count;
		else
			selectedCount = 0;
        notifyDataSetChanged();
	
		return selectedCount;
	} 
	
	public int getSelectedCount() {
		return selectedCount;
	}
	
	public List<upFileParam>	getCheckedItems() {
		List<upFileParam>	rets = null;
		
		// Returns null, not an empty list, when nothing is selected.
		if(selectedCount > 0) {
			rets = new ArrayList<upFileParam>();
			int count = this.items.size();
			for(int i=0;i<count;i++) {
				if(this.items.get(i).check )
					rets.add(this.items.get(i));
			}
		}
		return rets;
	} 
	
	//@brief 选中的执行操作;
	public void	runCheckedAction(boolean bStart) {
		if(selectedCount > 0) {
			int count = this.items.size();
			for(int i=0;i<count;i++) {
				if(this.items.get(i).check) {
					// Starts only entries that are idle (status 0) and not yet finished, and shows
					// one toast for each refused start.
					if(bStart && this.items.get(i).status == 0 && this.items.get(i).sucess == 0) {
						if(!FileTransfer.startDownload(this.items.get(i)))
							Toast.makeText(context, "已超过下载数量限制!", Toast.LENGTH_SHORT).show();
					}
					// Stops only entries whose status is 1.
					if(!bStart && this.items.get(i).status == 1) {
						FileTransfer.stopDownload(this.items.get(i).id);
					}
				}
			}
		}
	}
	
	public void updateItem(upFileParam item) {
		int count = this.items.size();
		for(int i=0;i<count;i++) {
			// Stops at the first matching id; only status, sucess and dataIndex are copied.
			if(this.items.get(i).id.equals(item.id)) {
				this.items.get(i).status = item.status;
				this.items.get(i).sucess = item.sucess;
				this.items.get(i).dataIndex = item.dataIndex;	
				break;
			}
		}
		// The list is redrawn even when no id matched.
		this.notifyDataSetChanged();
	}
	
	
    /**
     * Does nothing here; subclasses override it to react to selection changes.
     */
    protected void onSelectedCountChanged(int count) {
    }
	
}
