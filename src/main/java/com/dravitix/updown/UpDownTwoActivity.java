/*
 * A list fragment that shows rows of the downfiles table, newest id first, loaded through a
 * BackgroundTask into alternating lists and shown by DownloadAdapter. While started, it hands its
 * context and downHandler to FileTransfer.initDownload, and messages with what 10 refresh single
 * rows. A tap on a finished row works out which storage holds the file, then opens the file
 * browser at its folder. The host screen drives selection, start or pause, and deletion through
 * the public methods, and hears checked counts through SelectionListener.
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
import com.dravitix.brows.FileMainActivity;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean;
import com.app.share.FileUtils2;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * 已下载文件
 */
public class UpDownTwoActivity extends Fragment
{
	//列表视图
	private View rootView;
	private ListView listView;

	//获取图加载器
	private ImageLoader imageLoader;
	//列表
	private List<DataBean.upFileParam> items = new LinkedList<DataBean.upFileParam>();
	private DownloadAdapter adapter;
	/**
	 * Created in initList and passed to FileTransfer only between onStart and onStop.
	 */
	private Handler downHandler;
	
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
		rootView = inflater.inflate(R.layout.activity_updown_tab02, container, false);
		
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
		// 每次回到前台重新载入列表并注册context和handler，与onStop的注销成对
		loadFiles();
		FileTransfer.initDownload(this.getContext(), downHandler);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Clears the download context and handler given to FileTransfer in onStart.
		FileTransfer.initDownload(null, null);
	}	
	/**
	 * 初始化列表
	 */
	private void initList()
	{
		listView = rootView.findViewById(R.id.updown_tab02_listview); 
		
		imageLoader = AppState.getImageLoader();
		adapter = new DownloadAdapter(items, this.imageLoader, rootView.getContext())
		{
			@Override
			protected void onSelectedCountChanged(int selectedCount)
			{
				if(selectionListener!=null)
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
            	if(adapter.getSelectedCount() > 0)
            	{
            		CheckBox box = (CheckBox)view.getTag();
            		box.performClick();
            	}
            	else
            	{            		
            		DataBean.upFileParam fileParam = (DataBean.upFileParam)listView.getItemAtPosition(position);
                    if(fileParam.sucess == 1)
                    {
                    	// For example, destPath "dir" and fileName "a.txt" give "dir/a.txt".
                    	String filePath = fileParam.destPath + "/" + fileParam.fileName;
            			boolean exists = true;
            			
            			//判断存在
            			int storageIndex = 0;
            			// A path that contains the first storage path counts as storage 0 and is
            			// checked on disk; any other path is treated as storage 1.
            			storageIndex = filePath.contains(AppState.storagePaths[0]) ? 0 : 1;
            			if(storageIndex == 0)
            			{
            				exists = new File(filePath).exists();
            			}
            			else if(storageIndex == 1)
            			{
            				// On storage 1 the file counts as present whenever a second name is in
            				// storagePaths.
            				exists = (AppState.storagePaths.length > 1);
            			}
            			
            			if(exists)
            			{
            				String[] params = new String[3];
            				params[0] = fileParam.destPath;
            				// Labels are offset by one from the storage index: storage 0 uses
            				// storageLabels[1] and storage 1 uses storageLabels[2].
            				params[1] = AppState.storageLabels[storageIndex+1]; //选择的名称
            				params[2] = "card";
            				
            				Intent intent = new Intent(UpDownTwoActivity.this.getActivity(), FileMainActivity.class);
            				// The browser opens the folder, not the file: path is destPath, name
            				// is the storage label and type is the fixed "card".
            				intent.putExtra("path", params[0]);
            				intent.putExtra("name", params[1]);
            				intent.putExtra("type", params[2]);
            		        startActivity(intent);
            			}
            			else
            			{
            				Toast.makeText(UpDownTwoActivity.this.getActivity(), "文件已丢失!", Toast.LENGTH_SHORT).show();
            			}
                    }
                    else
                    {
                    	Toast.makeText(UpDownTwoActivity.this.getActivity(), "文件还未下载完成!", Toast.LENGTH_SHORT).show();
                    }
            	} 
            }
        });
		//handler在onStart中注册
		downHandler = new Handler()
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
				// Only checked rows with status 0 go into the id list; if none qualify, no SQL
				// runs and nothing is reloaded.
				if(checkedItems.get(n).status == 0)
				{
					ids += "'" + checkedItems.get(n).id + "',";
				}
			}
			if(!ids.equals(""))
			{
				ids = ids.substring(0, ids.length()-1);
				String sql = "delete from downfiles where id in(" + ids + ")";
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
					
			    	// Columns are read by position. Columns 6 and 7 are skipped here, so unitSize
			    	// and curDataSize stay as a new upFileParam has them.
			    	Cursor cursor = AppState.database.rawQuery("select * from downfiles order by id desc", null);
			        while(cursor.moveToNext())
			        {
			        	DataBean.upFileParam param = new DataBean.upFileParam();
			        	param.id = cursor.getString(0);
			        	param.createTime = cursor.getString(1);
			        	param.fileName = cursor.getString(2);
			        	param.fileSize = cursor.getLong(3);
			        	param.destPath = cursor.getString(4);
			        	param.dataIndex = cursor.getLong(5);
			        	param.sucess = cursor.getInt(8);
			        	param.status = cursor.getInt(9);
			        	param.filePath = cursor.getString(10);
			        	param.fileSizeMs = FileUtils2.formatFileSize(param.fileSize);
			        	param.check = false;
			        	//没有扩展名的文件取空串
			        	int dotIndex = param.fileName.lastIndexOf(".");
			        	// For example, "a.tar.gz" gives ".gz", keeping the dot, while a name with
			        	// no dot gives "".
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
