/*
 * Folder browser for the user's cloud space, shown for example as the content of the restore
 * dialog in CloudRecycleActivity. A FileTopView path bar drives navigation and search, and tapping
 * a folder row loads it and appends a path segment. loadFolder stores the folder and search text
 * in pathArgs, requests the listing in a BackgroundTask and, at the root, drops the recycle folder
 * entry before handing the list to the adapter. getCurPath reports the last requested folder, with
 * "/" for the root.
 */
package com.dravitix.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.dravitix.brows.FileTopView;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean.CloudFileInfo;
import com.app.share.DataBean.GetFolderFilesParam;
import com.app.share.DataBean.GetFolderFilesResult;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

public class CloudSelectView extends LinearLayout {
	private FileTopView topBar;
	private ListView listView;
	private CloudFileAdapter adapter;
	private ImageLoader imageLoader;
	private List<CloudFileInfo> fileList = new LinkedList<CloudFileInfo>();
	private List<CloudFileInfo> trashList = new LinkedList<CloudFileInfo>();
	private int listToggle = 0;
	private String[] pathArgs = new String[2];
	private Context context;
	/**
	 * Copied into getFolder of each request built after it is set; false until setIsShowDir is
	 * called.
	 */
	private Boolean showDir = false;
	
	public CloudSelectView(Context context){
		super(context);
		
		// Kept for the Loading dialog and the error Toast, which need a Context.
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.view_cloud_select, this);
		
		initTopBar();
	}
	
	private void initTopBar()
	{
		topBar = findViewById(R.id.cloud_select_top);
		topBar.setFindToolsShow(false);
		topBar.setCallBack(new FileTopView.PathCallback() {
			@Override
			public void onNavigate(String[] path) {
				// Navigation takes the folder from path[1]. Search takes the folder from path[0] and
				// the text from path[1].
				loadFolder(path[1]);
			}
			@Override
			public void onSearch(String[] path) {
				loadFolder(path[0], path[1]);
			}
		});
		// The root segment's path is "", the same value loadFolder and getCurPath treat as the
		// root.
		topBar.addPathSegment("我的云空间", "");
		initList();
		// The root loads inside the constructor, before a caller can call setIsShowDir, so this
		// first request uses getFolder false.
		loadFolder("");
	}
	
	private void initList()
	{
		listView = findViewById(R.id.selectcloudlistView);
		// The list height is half of AppState.screenMetrics[1], truncated to an int. For
		// example, 1001 gives 500.
		double halfScreenHeight = AppState.screenMetrics[1] * 0.5;
		int height = (int)(halfScreenHeight);
		listView.getLayoutParams().height = height;
		
		imageLoader = AppState.getImageLoader();
        adapter = new CloudFileAdapter(fileList, imageLoader, this.context);
        // Checkboxes are hidden because the picker chooses by navigating, not by checking items.
        adapter.setCheckVisible(false);
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CloudFileInfo item = (CloudFileInfo)listView.getItemAtPosition(position);
				// Rows that are not folders are ignored; a folder is loaded first, then added to
				// the path bar.
				if (item.isFolder){
					loadFolder(item.filePath);
					topBar.addPathSegment(item.fileName, item.filePath);
				}
			}
        });
	}      
	
	// Alternates between the two backing lists on each load.
	private List<CloudFileInfo> swapList()
	{
		List<CloudFileInfo> list;
		if (listToggle == 0){
			listToggle = 1;
			list = trashList;
		}
		else{
			listToggle = 0;
			list = fileList;
		}
		
		return list;
	}
	
	public void setIsShowDir(boolean show)
	{
		showDir = show;
	}
	
	public String getCurPath()
	{
		// pathArgs[0] is set by the constructor's first load. "" gives "/", and any other folder
		// path is returned unchanged.
		if (!pathArgs[0].equals(""))
			return pathArgs[0];
		else
			return "/";
	}
	
	public void loadFolder(String searchFolder)
	{
		loadFolder(searchFolder, "");
	}
	
	public void loadFolder(String searchFolder, String searchString){
		pathArgs[0] = searchFolder;
		pathArgs[1] = searchString;
		
		final GetFolderFilesParam ffp = new GetFolderFilesParam();
		ffp.folder = pathArgs[0];
        ffp.search = pathArgs[1];
		ffp.order = 1;
		ffp.orderType = "ASC";
		ffp.getFolder = showDir;
		
		final Loading loading = new Loading(this.context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		new BackgroundTask(){
			List<CloudFileInfo> items = null;
			@Override
			protected void onSuccess(Object result) {
				applyResult((String)result);
			}
			@Override
			public Object call() {
				return fetchFolder();
			}
			@Override
			protected void dispatchException(Exception e) {
				super.dispatchException(e);
				Toast.makeText(CloudSelectView.this.context, 
						AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
			}
			public String fetchFolder(){
				try{
					items = swapList();
					items.clear();
					// A new Gson with the same date format is built for each request.
					Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
					String result = HttpApi.postJson(true, gson.toJson(ffp), 
							HttpApi.folderFilesUrl);
					
					if (result != null && !result.equals("")){
						GetFolderFilesResult res = gson.fromJson(result, GetFolderFilesResult.class);
						
						if (res.errCode == 100)
						{	
							items = res.data;
						}
					}
					
					return result;
				}
				catch (Exception e)
				{
					throw e;
				}
			}
			protected void applyResult(String result){
				try
				{
					if (pathArgs[0].equals("")) {
						//删除根目录下的回收站一项
						for (int i = 0;i < items.size();i++) {
							if (items.get(i).filePath.equals(AppState.recycleFolderPath)) {
								items.remove(i);
								break;
							}
						}
					}
					adapter.setFileList(items);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			@Override
			protected void onComplete() {
				loading.cancel();
			}
		}.execute();
	}
}
