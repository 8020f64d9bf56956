/*
 * Backs a grid of files in which at most one item can be checked at a time. Each cell's look
 * depends on the MIME type looked up from the file extension. Images and videos load a thumbnail
 * from the file, audio and other files get fixed icons, videos add a play mark, and only non-media
 * files show their name. The checked flag lives on each FilePath, the adapter remembers the index
 * in selectedPosition, and each change calls onSelectionChanged so that a subclass can react.
 */
package com.dravitix.mycenter.header;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitix.R;
import com.app.share.AppState;
import com.app.share.FileUtils2;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
	private ImageLoader imageLoader;
	private int screenWidth;
	private Context context;
	private ArrayList<FilePath> items;
	/**
	 * -1 means nothing has been checked yet; otherwise it holds the index of the last item that
	 * was checked. Unchecking does not reset it, so the item's own flag must still be read.
	 */
	private int selectedPosition=-1;
	
	public ImageAdapter(Context context) {
		this.context=context;
		this.imageLoader=AppState.getImageLoader();
		this.screenWidth=ScreenUtils.getScreenWidth(context);
	}
	public void setItems(ArrayList<FilePath> items) {
		// Clears the old list's flag before the swap, so an item that is also in the new list does
		// not arrive checked; the subclass is then told there is no selection.
		if(this.selectedPosition>=0&&this.selectedPosition<this.items.size()) {
			this.items.get(selectedPosition).checked = false;
		}
		this.selectedPosition=-1;
		this.items=items;
		onSelectionChanged(false);
		this.notifyDataSetChanged();
	}
	
	public Object getItem(int position) {
		return this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getCount() {
		return this.items==null?0:this.items.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		FilePath file=this.items.get(position);
		
		String mimeType="";
		// An extension missing from the map gives null, which becomes "", so the indexOf tests
		// below fall through to the generic file icon.
		mimeType = AppState.mimeTypes.get(FileUtils2.getFileExtension(file.getPath()));
		if(mimeType == null)
			mimeType = "";
		
		ImageViewHolder holder;
		if(convertView==null) {
			holder=new ImageViewHolder();
			convertView=LayoutInflater.from(this.context).inflate(R.layout.adaper_image_gridview_item, null);
			holder.thumbnail=convertView.findViewById(R.id.selectimage_item_image);
			holder.nameView=convertView.findViewById(R.id.selectimage_item_name);
			holder.playIcon=convertView.findViewById(R.id.selectimage_item_play);
			holder.checkBox=convertView.findViewById(R.id.selectimage_item_check);
			
			
			// The listener is attached once for each inflated cell, and it reads the current
			// position from the tag that is set on every bind.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer)v.getTag();
					CheckBox cb = (CheckBox)v;
					// Checking an item clears the one checked before, so checking 5 while 2 is
					// checked leaves only 5 checked.
					if(cb.isChecked()) {
						items.get(position).checked = true;
						if(selectedPosition >= 0 && selectedPosition != position)
							items.get(selectedPosition).checked = false;
						selectedPosition = position;
						onSelectionChanged(true);
					}
					else {
						// selectedPosition is left as it is here, and getCheckedItems filters on
						// the flags.
						items.get(position).checked = false;
						onSelectionChanged(false);
					}
					notifyDataSetChanged();
				}
			});
			//抬起手指时触发点击，并消费所有触摸事件
			holder.checkBox.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// performClick toggles the box and then runs the click listener above.
					// Returning true for every event stops the CheckBox from also handling the
					// touch itself, so each finger lift toggles it only once.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						v.performClick();
					}
					return true;
				}
			});
			convertView.setTag(holder);
		}else {
			holder=(ImageViewHolder)convertView.getTag();
		}
		// The tag, checked state and icon and name visibility are set on every bind, so a reused
		// row reflects its current position.
		holder.checkBox.setTag(position);
		holder.checkBox.setChecked(file.checked);
		holder.nameView.setText(file.getFileName());
		//如果不是视频，去掉播放按钮标记
		holder.playIcon.setVisibility(mimeType.indexOf("video/") < 0 ? View.INVISIBLE : View.VISIBLE);
		//如果是图片、视频这种格式，去掉名称显示
		holder.nameView.setVisibility(mimeType.indexOf("video/") >= 0||mimeType.indexOf("image/") >= 0 ? View.INVISIBLE : View.VISIBLE);
		if(mimeType.indexOf("video/") >= 0||mimeType.indexOf("image/") >= 0) {
			imageLoader.displayImage("file://" + file.getPath(), holder.thumbnail);
		} else if(mimeType.indexOf("audio/") >= 0) {
			holder.thumbnail.setImageDrawable(context.getResources().getDrawable(R.mipmap.df_audio));
		} else {
			holder.thumbnail.setImageDrawable(context.getResources().getDrawable(R.mipmap.df_file));
		}
		return convertView;
	}

	class ImageViewHolder{
		public ImageView thumbnail;
		public ImageView playIcon;
		public TextView nameView;
		public CheckBox checkBox;
	}
	
	//选中状态改变时调用，供子类覆盖
	protected void onSelectionChanged(boolean hasSelection) {};
	
	/**
	 * Returns an empty list until an item has been checked at least once. After that it scans
	 * every flag, so the result holds at most one item.
	 */
	public List<FilePath> getCheckedItems() {
		List<FilePath> result = new ArrayList<FilePath>();
		if(this.selectedPosition >= 0) { 
			int len=this.items.size();
			for (int i=0;i<len;i++) {
				if(this.items.get(i).checked)
					result.add(this.items.get(i));
			}
		}
		return result;
	}
}
