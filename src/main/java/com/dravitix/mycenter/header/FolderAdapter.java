/*
 * Backs a list of image folders. Each row shows the folder's cover image loaded through the shared
 * image loader from a file URI, the folder's name, its image count and a mark when it is selected.
 * Folders arrive through setFolders, which redraws the list; until then the list has no rows.
 */
package com.dravitix.mycenter.header;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitix.R;
import com.app.share.AppState;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FolderAdapter extends BaseAdapter {
	private Context context;
	private ImageLoader imageLoader;
	private ArrayList<FolderItem> folders;
	
	public FolderAdapter(Context context) {
		this.context=context;
		this.imageLoader=AppState.getImageLoader();
	}
	
	/**
	 * The list is kept by reference, so later edits to the same list show on the next
	 * notifyDataSetChanged.
	 */
	public void setFolders(ArrayList<FolderItem> folders) {
		this.folders=folders;
		this.notifyDataSetChanged();
	}
	
	public Object getItem(int position) {
		return this.folders.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getCount() {
		// A null list counts as zero rows, so the adapter can be attached before setFolders is
		// called.
		return this.folders==null?0:this.folders.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		FolderViewHolder holder=null;
		// Rows are inflated once and then reused; the holder kept in the view's tag saves repeated
		// findViewById calls.
		if(convertView==null) {
			holder=new FolderViewHolder();
			convertView=LayoutInflater.from(this.context).inflate(R.layout.adapter_image_folder_item, null);
			holder.firstImage=convertView.findViewById(R.id.firstImage);
			holder.folderName=convertView.findViewById(R.id.folderName);
			holder.imagesSize=convertView.findViewById(R.id.imagesSize);
			holder.selectedIcon=convertView.findViewById(R.id.isSelected);
			convertView.setTag(holder);
		}else {
			holder=(FolderViewHolder)convertView.getTag();
		}
		// 显示文件夹第一张图片
		imageLoader.displayImage("file://" + this.folders.get(position).getPath(), holder.firstImage);
		holder.folderName.setText(this.folders.get(position).getName());
		// The count is turned into text because setText with a bare int would treat it as a
		// resource id.
		holder.imagesSize.setText(String.valueOf(this.folders.get(position).getCount()));
		// Both branches set the visibility, so a reused row never keeps the mark of the folder it
		// showed before.
		if(this.folders.get(position).isSelected()) {
			holder.selectedIcon.setVisibility(View.VISIBLE);
		}else {
			holder.selectedIcon.setVisibility(View.GONE);
		}
		return convertView;
	}

	private class FolderViewHolder{
		private TextView folderName;
		private TextView imagesSize;
		private ImageView firstImage;
		private ImageView selectedIcon;
	}
}
