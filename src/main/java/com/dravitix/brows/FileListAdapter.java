/*
 * Turns a list of FileInfo entries into rows, each with an icon or thumbnail, a name, size and
 * time text and a selection check box. Each row view is built once per position and kept in
 * viewCache, so later getView calls return it unchanged. setFiles clears the cache and resets the
 * selection count. Check box clicks update FileInfo.check and checkedCount, which subclasses
 * observe through onCheckedCountChanged.
 */
package com.dravitix.brows;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.app.share.BrowseFile;
import com.app.share.DataBean.FileInfo;
import com.app.share.FileUtils2;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileListAdapter extends BaseAdapter{
	private List<FileInfo> files;
	private ImageLoader imageLoader;
	private Context context;
	private int checkedCount = 0;
	/**
	 * Row views keyed by list position. Each row's check box is stored as its tag so that
	 * selectAll can update it without rebuilding the row.
	 */
	private Map<Integer,View> viewCache = new HashMap<Integer,View>();
	private boolean selectable = true;
	public FileListAdapter(List<FileInfo> files,ImageLoader imageLoader,Context context){
		this.files = files;
		this.imageLoader = imageLoader;
		this.context = context;
	}
	@Override
	public int getCount() {
		return files.size();
	}
	@Override
	public Object getItem(int position) {
		return files.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		final View view;
		final FileInfo info = files.get(position);
		// The passed convertview is ignored. A cached view is returned as is, so a row keeps the
		// contents it was built with until setFiles clears the cache.
		view = viewCache.get(position);
		if(view == null){
			convertview = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_file_item, null);
			ImageView ivthumb = convertview.findViewById(R.id.file_item_img);
			TextView nameView = convertview.findViewById(R.id.file_item_name);
			TextView messageView = convertview.findViewById(R.id.file_item_ms);
			CheckBox checkBox = convertview.findViewById(R.id.file_item_check);
			convertview.setTag(checkBox);
			checkBox.setChecked(info.check);
			if(!this.selectable) checkBox.setVisibility(View.INVISIBLE);
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox mCheck = (CheckBox)v;
					if(mCheck.isChecked()){
						info.check = true;
						// checkedCount is kept in step with FileInfo.check by these increments
						// rather than by recounting.
						checkedCount ++;
					}else{
						info.check = false;
						checkedCount --;
					}
					onCheckedCountChanged(checkedCount);
					notifyDataSetChanged();
				}
			});
			//抬起手指时触发点击, 并消费所有触摸事件
			checkBox.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP){
						v.performClick();
					}
					return true;
				}
			});
			String name = info.filename;
			// Names over 28 characters keep their first 28 characters plus two dots, so a 30
			// character name shows as 28 characters and "..".
			if(name.length() > 28) name = name.substring(0,28) + "..";
			if(info.isdir){
				nameView.setText(String.format("%s(%d项)", name,info.filecount));
				Drawable icon = this.context.getResources().getDrawable(R.mipmap.ico_dir);
				ivthumb.setImageDrawable(icon);
			}else{
				nameView.setText(name);
				// The MIME type is looked up by extension. Image types get a thumbnail, other
				// known types get a type icon, and unknown or empty types get the generic file
				// icon.
				String mime = AppState.mimeTypes.get(info.extername);
				if(mime != null && mime.indexOf("image/") >= 0){
					//显示图片缩略图
					BrowseFile.displayImage(info.filepath, info.filesize, ivthumb);
				}else if(mime != null && !mime.equals("")){
					//按类型获取文件图标
					ivthumb.setImageDrawable(FileUtils2.getFileIcon(this.context,mime,info.filepath));
				}else{
					Drawable icon = this.context.getResources().getDrawable(R.mipmap.ico_file);
					ivthumb.setImageDrawable(icon);
				}
			}
			String message = "";
			if(info.isdir){
				message = info.modifytime;
			}else{
				// Files show their size text and then the time, separated by a space; directories
				// show only the time.
				message = info.filesizems + " " + info.modifytime;
			}
			messageView.setText(message);
			viewCache.put(position, convertview);
		}else{
			convertview = view;
		}
		return convertview;
	}
	public void setFiles(List<FileInfo> files){
		this.viewCache.clear();
		this.files = files;
		// 新列表中没有已选项，计数随之归零
		checkedCount = 0;
		onCheckedCountChanged(checkedCount);
		this.notifyDataSetInvalidated();
	}
	public int selectAll(boolean checkAll) {
		int filesCount = files.size();
		for(int i=0;i<filesCount;i++){
			files.get(i).check=checkAll;
			// Only rows already built have a check box to update; rows built later read info.check
			// when they are inflated.
			CheckBox checkView = this.viewCache.get(i) == null ? null : (CheckBox)this.viewCache.get(i).getTag();
			if(checkView != null){
				checkView.setChecked(checkAll);
			}
		}
		// The count is set outright, so selecting all with 7 files gives 7 no matter what was
		// checked before.
		if(checkAll)checkedCount=filesCount;
		else checkedCount=0;
		this.notifyDataSetChanged();
		return checkedCount;
	}
	public List<FileInfo> getCheckedFiles(){
		// Returns null rather than an empty list when checkedCount is 0, so callers must check for
		// null.
		List<FileInfo> checked = null;
		if(checkedCount>0){
			checked=new ArrayList<FileInfo>();
			int len = files.size();
			for(int i=0;i<len;i++){
				if(files.get(i).check){
					checked.add(files.get(i));
				}
			}
		}
		return checked;
	}
	protected void onCheckedCountChanged(int newCount){}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public int getCheckedCount() {
		return checkedCount;
	}
	public List<FileInfo> getFiles(){
		return this.files;
	}
}
