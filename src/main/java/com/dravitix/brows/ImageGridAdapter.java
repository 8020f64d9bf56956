/*
 * Lays out FileInfo entries two per row for a thumbnail grid, each cell with a check box and a
 * play icon for videos. getView maps row position p to file indexes 2p and 2p+1 and recycles row
 * views through a ViewHolder. Listeners are attached once per view and find their file through
 * tags that are set on every bind. Check box clicks keep checkedCount in step with FileInfo.check
 * and report it to onCheckedCountChanged. A thumbnail tap toggles selection when anything is
 * already selected; otherwise it reports the file to onFileClick.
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
import android.widget.RelativeLayout;

import com.dravitix.R;
import com.app.share.AppState;
import com.app.share.DataBean.FileInfo;
import com.app.share.FileUtils2;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseAdapter{
	private List<FileInfo> files;
	private ImageLoader imageLoader;
	private Context context;
	private int checkedCount = 0;
	private int firstIndex=0;
	private int columns = 1;
	private int column = 0;
	private int secondCellVisibility = 0;
	public ImageGridAdapter(List<FileInfo> files,ImageLoader imageLoader,Context context){
		this.files = files;
		this.imageLoader = imageLoader;
		this.context = context;
	}
	@Override
	public int getCount() {
		// Rows needed for two files per row, rounding up: 5 files give 2 + 1 = 3 rows, and 4 files
		// give 2.
		return files.size()/2 + files.size()%2;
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
		final FileInfo infos[] = new FileInfo[2];
		// firstIndex, columns and column are fields, so they are overwritten on every call.
		this.firstIndex = position*2;
		infos[0]=files.get(this.firstIndex);
		// A second cell exists only if the list reaches index 2p+1. With 5 files, row 2 starts at
		// index 4, and since 5 < 6 it has one column.
		if(files.size()>=(position+1)*2) {
			infos[1]=files.get(this.firstIndex+1);
			this.columns=2;
		}else{
			infos[1]=null;
			this.columns=1;
		}
		final ViewHolder holder;
		if(convertview == null){
			holder=new ViewHolder();
			convertview = LayoutInflater.from(context).inflate(R.layout.view_img_item, null);
			holder.cells[0]=convertview.findViewById(R.id.img_item_roota);
			holder.cells[1]=convertview.findViewById(R.id.img_item_rootb);
			holder.thumbs[0]=convertview.findViewById(R.id.img_item_imga);
			holder.thumbs[1]=convertview.findViewById(R.id.img_item_imgb);
			holder.playIcons[0]=convertview.findViewById(R.id.img_item_playa);
			holder.playIcons[1]=convertview.findViewById(R.id.img_item_playb);
			holder.checkBoxes[0]=convertview.findViewById(R.id.img_item_checka);
			holder.checkBoxes[1]=convertview.findViewById(R.id.img_item_checkb);
			// 两格都挂上监听: 行视图复用时可能从单格行变为双格行
			for(column=0;column<2;column++){
				holder.checkBoxes[column].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag is the absolute file index set during binding, so one listener
						// serves whatever file the recycled cell now shows.
						int index=(Integer)v.getTag();
						if(((CheckBox)v).isChecked()){
							files.get(index).check=true;
							checkedCount++;
						}else{
							files.get(index).check=false;
							checkedCount--;
						}
						onCheckedCountChanged(checkedCount);
						notifyDataSetChanged();
					}
					
				});
				//抬起手指时触发点击, 并消费所有触摸事件
				holder.checkBoxes[column].setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP){
							v.performClick();
						}
						return true;
					}
				});
				// The thumbnail's tag is its cell's check box, and that check box's tag is the
				// file index. When any file is selected a tap toggles that check box; otherwise
				// the file goes to onFileClick. Every touch on the thumbnail is consumed.
				holder.thumbs[column].setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_UP){
							CheckBox tag=(CheckBox)v.getTag();
							if(checkedCount>0) tag.performClick();
							else onFileClick(files.get((Integer)tag.getTag()));
						}
						return true;
					}
				});
			}
			convertview.setTag(holder);
		}else{
			holder = (ViewHolder)convertview.getTag();
		}
		// Only cells that hold a file are rebound. A missing second cell keeps its old tags and
		// image, but it is hidden below.
		for(column=0;column<columns;column++){
			holder.checkBoxes[column].setChecked(infos[column].check);
			holder.checkBoxes[column].setTag(this.firstIndex+column);
			holder.thumbs[column].setTag(holder.checkBoxes[column]);
			// 播放图标只在视频格显示，复用的行按当前文件重新设置
			holder.playIcons[column].setVisibility(View.INVISIBLE);
			if(infos[column].isdir){
				Drawable icon = this.context.getResources().getDrawable(R.mipmap.ico_dir);
				holder.thumbs[column].setImageDrawable(icon);
			}else{
				String mime = AppState.mimeTypes.get(infos[column].extername);
				if(mime != null && (mime.indexOf("image/") >= 0 || mime.indexOf("video/")>=0)){
					//显示图片缩略图
					imageLoader.displayImage("file://" + infos[column].filepath, holder.thumbs[column]);
					// The play icon is shown for video only.
					if(mime.indexOf("video/") >= 0){
						holder.playIcons[column].setVisibility(View.VISIBLE);
					}					
				}else if(mime != null && !mime.equals("")){
					//按类型获取文件图标
					Drawable icon = FileUtils2.getFileIcon(this.context,mime,infos[column].filepath);
					holder.thumbs[column].setImageDrawable(icon);
				}else{
					Drawable icon = this.context.getResources().getDrawable(R.mipmap.ico_file);
					holder.thumbs[column].setImageDrawable(icon);
				}
			}
		}
		// INVISIBLE rather than GONE keeps the empty second cell's space in the row layout.
		secondCellVisibility=View.VISIBLE;
		if(columns<2){
			secondCellVisibility=View.INVISIBLE;
		}
		holder.cells[1].setVisibility(secondCellVisibility);
		return convertview;

	}
	public void setFiles(List<FileInfo> files){
		this.files = files;
		// 新列表中没有已选项，计数随之归零
		checkedCount = 0;
		onCheckedCountChanged(checkedCount);
		this.notifyDataSetInvalidated();
	}
	/**
	 * No views are touched here; notifyDataSetChanged rebinds the rows, and each reads check from
	 * its FileInfo.
	 */
	public int selectAll(boolean checkAll) {
		int filesCount = files.size();
		for(int i=0;i<filesCount;i++){
			files.get(i).check=checkAll;
		}
		if(checkAll)checkedCount=filesCount;
		else checkedCount=0;
		this.notifyDataSetChanged();
		return checkedCount;
	}
	public List<FileInfo> getCheckedFiles(){
		// Returns null rather than an empty list when nothing is checked.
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
	public List<FileInfo> getFiles(){
		return this.files;
	}
	protected void onCheckedCountChanged(int newCount){}
	protected void onFileClick(FileInfo info){}
	/**
	 * Views of both cells in a row, with index 0 for file 2p and index 1 for file 2p+1, stored as
	 * the row view's tag.
	 */
	class ViewHolder{
		public RelativeLayout[] cells=new RelativeLayout[2];
		public ImageView[] thumbs=new ImageView[2];
		public ImageView[] playIcons=new ImageView[2];
		public CheckBox[] checkBoxes=new CheckBox[2];
	}
}
