/*
 * A popup window that lists image folders below an anchor view. Tapping a row marks that folder as
 * the only selected one on a worker thread, then posts the folder's name to a handler. The handler
 * refreshes the list, reports the name to the listener and closes the popup. Both setFolders and
 * setFinishOnItemClickListener must be called before a row is tapped, because the tap path reads
 * the list and calls the listener directly.
 */
package com.dravitix.mycenter.header;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dravitix.R;

import java.util.ArrayList;

public class FolderPopup extends PopupWindow implements AdapterView.OnItemClickListener {
	
	private ListView folderList;
	private FolderAdapter adapter;
	private ArrayList<FolderItem> folders;
	private OnFolderSelectedListener listener;
	
	private FolderSelectHandler handler;
	

	public FolderPopup(final Context context) {
		super(context);
		LayoutInflater inflater=LayoutInflater.from(context);
		
		View contentView=inflater.inflate(R.layout.popu_images_folder, null);

		this.setContentView(contentView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// The height is the screen height minus 119 dp and minus the status bar height; if the
		// status bar lookup fails it returns -1, which makes the popup one pixel taller.
		this.setHeight(ScreenUtils.getScreenHeight(context)-DensityUtils.dip2px(context, 119.0F)-ScreenUtils.getStatusBarHeight(context));
		this.setTouchable(true);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.update();
		this.setAnimationStyle(R.style.popuwindow_from_bottom);
		this.setBackgroundDrawable(new ColorDrawable(0x50000000) );
		
		this.folderList =contentView.findViewById(R.id.imagesFolders);
		
		this.adapter=new FolderAdapter(context);
		this.folderList.setAdapter(adapter);
		this.folderList.setOnItemClickListener(this);
		// The no-argument Handler binds to the looper of the thread that builds the popup, so
		// handleMessage runs there and not on the worker thread.
		this.handler=new FolderSelectHandler();
	}
	
	public void setFolders(ArrayList<FolderItem> folders) {
		this.folders=folders;
		this.adapter.setFolders(folders);
	}
	
	public void setFinishOnItemClickListener(OnFolderSelectedListener listener) {
		this.listener=listener;
	}

	/**
	 * Afterwards exactly one folder is selected, the one at the tapped position.
	 */
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		Thread thread=new Thread(new Runnable() {
			public void run() {
				for(int i=0;i<FolderPopup.this.folders.size();i++) {
					if(i==position) {
						FolderPopup.this.folders.get(i).setSelected(true);
					}else {
						FolderPopup.this.folders.get(i).setSelected(false);
					}
				}
				Message msg=new Message();
				msg.obj=FolderPopup.this.folders.get(position).getName();
				// The name travels in msg.obj; the listener call and dismiss wait for
				// handleMessage.
				handler.sendMessage(msg);
			}
		});
		thread.start();
	}

	/**
	 * Shows the popup under the anchor with no offset when it is hidden, and dismisses it
	 * otherwise.
	 */
	public void toggle(View anchor) {
		if (!this.isShowing()) {
			this.showAsDropDown(anchor, 0, 0);
		} else {
			this.dismiss();
		}
	}
	
	public interface OnFolderSelectedListener {
		public void onFolderSelected(String name);
	}
	
	private class FolderSelectHandler extends Handler{
		public void handleMessage(final Message msg) {
			// Setting the same list again calls notifyDataSetChanged, so the new selection marks
			// are drawn.
			FolderPopup.this.adapter.setFolders(FolderPopup.this.folders);
			FolderPopup.this.listener.onFolderSelected(msg.obj.toString());
			FolderPopup.this.dismiss();
			super.handleMessage(msg);
		}
	}
}
