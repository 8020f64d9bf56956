/*
 * A list fragment that shows rows of the upfiles table, newest id first, with checkboxes for
 * selection. loadFiles reads the table through a BackgroundTask into one of two alternating lists
 * and hands that list to the adapter. While started, the fragment registers uploadHandler with
 * FileTransfer, so messages with what 10 refresh single rows. The host screen calls selectAll,
 * setEditMode and deleteSelected, and hears checked counts through SelectionListener. initList
 * runs from onActivityCreated and must come before onStart, which registers the handler that
 * initList creates.
 */
package com.dravitix.updown;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.dravitix.R;
import com.dravitix.cloud.CloudMainActivity;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean;
import com.app.share.FileUtils2;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

/**
 * 已上传文件
 */
public class UpDownOneActivity extends Fragment
{
	//列表视图
	private View rootView;
	private ListView listView;

	//获取图加载器
	private ImageLoader imageLoader;
	//列表
	private List<DataBean.upFileParam> items = new LinkedList<DataBean.upFileParam>();
	private UploadAdapter adapter;
	private Handler uploadHandler;
	
	//buffer
	private List<DataBean.upFileParam> backItems = new LinkedList<DataBean.upFileParam>();
	/**
	 * 0 means the next load fills backItems; 1 means it fills items.
	 */
	private int bufferIndex = 0;
	
	//选择事件
	public interface SelectionListener
	{
		void onSelectionChanged(int selectedCount);
	}	
	private SelectionListener selectionListener = null;
	public void setSelectionListener(SelectionListener listener)
	{
		selectionListener = listener;
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstance)
	{
		rootView = inflater.inflate(R.layout.activity_updown_tab01, container, false);
		
		return rootView;
	}
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstance)
	{
		super.onActivityCreated(savedInstance);
		// Runs after onCreateView has set rootView, which initList searches for the list view.
		initList();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// 每次回到前台重新载入列表并注册handler，与onStop的注销成对
		this.loadFiles();
		FileTransfer.setUploadHandler(uploadHandler);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// This undoes the upload handler registration made in onStart.
		FileTransfer.setUploadHandler(null);
	}
	
	/**
	 * 初始化列表
	 */
	private void initList()
	{
		listView = rootView.findViewById(R.id.updown_tab01_listview);
		imageLoader = AppState.getImageLoader();
		adapter = new UploadAdapter(items, this.imageLoader, rootView.getContext())
		{
			@Override
			protected void onSelectedCountChanged(int selectedCount)
			{
				if(selectionListener != null)
				{
					selectionListener.onSelectionChanged(selectedCount);
				}
			}
		};
		
		listView.setVerticalScrollBarEnabled(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	// While any row is checked, a tap toggles that row's checkbox (kept as the row
            	// view's tag) instead of opening the row.
            	if(adapter.getSelectedCount()>0)
            	{
            		CheckBox box = (CheckBox)view.getTag();
            		box.performClick();
            	}
            	else
            	{            		
            		DataBean.upFileParam fileParam = (DataBean.upFileParam)listView.getItemAtPosition(position);
                    // Only rows with sucess 1 open the cloud browser at their destPath, and only
                    // if ensureLogin passes; other rows show a not-finished toast.
                    if(fileParam.sucess == 1)
                    {
                    	if(AppState.ensureLogin(getActivity()))
                    	{
                    		Intent intent = new Intent(getActivity(), CloudMainActivity.class);
                        	intent.putExtra("path", fileParam.destPath);
                        	startActivity(intent);  
                    	}                    	
                    }
                    else
                    {
                    	Toast.makeText(getActivity(), "文件还未上传完成!", Toast.LENGTH_SHORT).show();
                    }
            	}            	
            }
        });
		//handler在onStart中注册
		uploadHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Messages with any other what value are ignored; for what 10, the row object in
				// msg.obj goes to the adapter's updateItem.
				if(msg.what == 10)
				{
					DataBean.upFileParam fileParam = (DataBean.upFileParam)msg.obj;
					adapter.updateItem(fileParam);
				}
			}
		};
	}
	
	/**
	 * 全选
	 * @param check
	 */
	public int selectAll(boolean check)
	{
		return adapter.selectAll(check);
	}	
	/**
	 * 开始或暂停选中项
	 * @param mode
	 */
	public void setEditMode(boolean mode)
	{
		adapter.runCheckedAction(mode);
	}
	
	/**
	 * 删除选择项目
	 */
	public void deleteSelected()
	{
		List<DataBean.upFileParam> checkedItems = adapter.getCheckedItems();
		if(checkedItems != null)
		{
			int rowCount = checkedItems.size();
			
			String ids = ""; 
			for(int n = 0; n < rowCount; n++)
			{
				// Only checked rows with status 0 are deleted. For example, checked ids 3 and 7,
				// both with status 0, build '3','7', and the trailing comma is trimmed below. If
				// no row qualifies, no SQL runs and nothing is reloaded.
				if(checkedItems.get(n).status == 0)
				{
					ids += "'" + checkedItems.get(n).id + "',";
				}
			}
			if(!ids.equals(""))
			{
				ids = ids.substring(0, ids.length()-1);
				String sql = "delete from upfiles where id in(" + ids + ")";
		    	AppState.database.execSQL(sql);
		    	
		    	//重新加载
		    	this.loadFiles();
			}
		}		
	}	
	
	/**
	 * 切换缓冲区
	 * @return
	 */
	private List<DataBean.upFileParam> switchBuffer()
	{
		// The first call returns backItems, the next returns items, and so on. So the list that is
		// cleared and refilled is never the one last passed to setItems.
		List<DataBean.upFileParam> buffer;
		if(bufferIndex == 0)
		{
			bufferIndex = 1;
			buffer = backItems;
		}
		else
		{
			bufferIndex = 0;
			buffer = items;
		}
		
		return buffer;
	}
	
	public void loadFiles()
	{		
		BackgroundTask loadTask = new BackgroundTask()
		{
			// Holds the list filled in queryRows, so applyResult can hand that same reference to
			// the adapter.
			List<DataBean.upFileParam> list = null;
			@Override
			protected void onSuccess(Object result)
			{
				this.applyResult((String)result);
			}
			@Override
			public Object call()
			{
				return this.queryRows();
			}
			@Override
			protected void dispatchException(Exception e)
			{
				super.dispatchException(e);
			}
			public String queryRows()
			{
				try
				{
					list = switchBuffer();
					list.clear();
					
			    	// Columns are read by position, so they depend on the upfiles column order,
			    	// from 0 (id) to 10 (filePath).
			    	Cursor cursor = AppState.database.rawQuery("select * from upfiles order by id desc", null);
			        while(cursor.moveToNext())
			        {
			        	DataBean.upFileParam param = new DataBean.upFileParam();
			        	param.id = cursor.getString(0);
			        	param.createTime = cursor.getString(1);
			        	param.fileName = cursor.getString(2);
			        	param.fileSize = cursor.getLong(3);
			        	param.destPath = cursor.getString(4);
			        	param.dataIndex = cursor.getLong(5);
			        	param.unitSize = cursor.getInt(6);
			        	param.curDataSize = cursor.getInt(7);
			        	param.sucess = cursor.getInt(8);
			        	param.status = cursor.getInt(9);
			        	param.filePath = cursor.getString(10);
			        	param.fileSizeMs = FileUtils2.formatFileSize(param.fileSize);
			        	param.check = false;
			        	//没有扩展名的文件取空串
			        	int dotIndex = param.fileName.lastIndexOf(".");
			        	param.extenName = dotIndex >= 0 ? param.fileName.substring(dotIndex, param.fileName.length()) : "";
			        	list.add(param);
			        }
			        cursor.close();
		        }
		        catch(Exception e)
		        {
		        	throw e;
		        }
				// The empty string only marks completion; the rows travel through the list field,
				// not through the return value.
				return "";
			}
			protected void applyResult(String result)
			{
				try
				{
					adapter.setItems(list);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		loadTask.execute();	
	}
}
