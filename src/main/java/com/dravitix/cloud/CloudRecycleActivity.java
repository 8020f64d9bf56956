/*
 * Shows the files in the cloud recycle folder (AppState.recycleFolderPath) and lets the user
 * restore checked files into a chosen folder or delete them. loadFolder posts a
 * GetFolderFilesParam in a BackgroundTask and hands the returned list to the adapter. After a
 * successful restore or delete, the folder in pathArgs[0] is reloaded and selection mode is left.
 * The adapter's onCheckedCountChanged shows the select-all and clear buttons and a count in the
 * title, and onTouch swaps the icon and text colour of the delete and restore buttons while they
 * are pressed. A restore asks for a target folder through a CloudSelectView shown in a dialog,
 * then calls CloudOperations.moveFiles.
 */
package com.dravitix.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.dravitix.newmain.LaunchChecker;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.CustomDialog;
import com.app.share.DataBean.CloudFileInfo;
import com.app.share.DataBean.GetFolderFilesParam;
import com.app.share.DataBean.GetFolderFilesResult;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

public class CloudRecycleActivity extends Activity implements OnClickListener, OnTouchListener {
	private ViewTitle titleBar;
	private TextView checkButton, clearButton;
	private ListView listView;
	private CloudFileAdapter adapter;
	private ImageLoader imageLoader;
	private List<CloudFileInfo> fileList = new LinkedList<CloudFileInfo>();
	/**
	 * Second backing list that swapList alternates with fileList, chosen by listToggle.
	 */
	private List<CloudFileInfo> trashList = new LinkedList<CloudFileInfo>();
	private int listToggle = 0;
	/**
	 * Slot 0 holds the folder and slot 1 the search text of the latest loadFolder call; slot 0 is
	 * reused to reload after a restore or delete.
	 */
	private String[] pathArgs = new String[2];
	/**
	 * errorMessages[0] is the toast when no checked list is available. In labels, slot 0 is the
	 * idle title, slot 1 the folder loaded at start and slot 2 the count format.
	 */
	private String[] errorMessages = { AppState.selectAtLeastOneFileMsg,
			AppState.selectOnlyOneFileMsg }, labels = new String[4];
	/**
	 * A new picker is built for each restore and read by that dialog's confirm callback.
	 */
	private CloudSelectView selectView;
	private int[] buttonIds;
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
	/**
	 * Sizes buttonIds and drawables; index 0 is the delete button and index 1 the restore button.
	 */
	private int buttonCount =2;
	private int[] colors;
	/**
	 * Indexed [button][state], where state 0 is released and 1 is pressed; colors uses the same
	 * state index.
	 */
	private Drawable[][] drawables = new Drawable[buttonCount][2];
	/**
	 * Kept as a field so the dialog callbacks, which run later, can reach the files checked when
	 * the button was pressed.
	 */
	List<CloudFileInfo> selectedFiles = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);
        
        setContentView(R.layout.activity_cloud_recycle);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(this, true);
        initViews();
	}    
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.cloud_recycle_check:{
				// Entering select mode checks every item in the adapter.
				setSelectMode(true);
			}
			break;
			case R.id.cloud_recycle_clear:
				setSelectMode(false);
				break;
		case R.id.cloud_recycle_restore:
			selectedFiles = adapter.getCheckedFiles();
			// A null list stops here with the message, so the dialog only opens when a checked
			// list exists.
			if (selectedFiles == null) {
				Toast.makeText(this, errorMessages[0], Toast.LENGTH_SHORT).show();
				return;
			}
			
			selectView = new CloudSelectView(this);
			// Sets getFolder on the picker's later requests; the constructor has already started
			// the root load.
			selectView.setIsShowDir(true);
			CustomDialog.messageBox(this, new String[] {"请选择还原到目录",
					null, "确定", "取消"}, 
					
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// getCurPath gives the picker's current folder, with "/" for the root.
							String toFileDir = selectView.getCurPath();
							if (toFileDir.equals(""))
							{
								Toast.makeText(CloudRecycleActivity.this, "请正确选择目录!", 
										Toast.LENGTH_SHORT).show();
							}
							else
							{
								dialog.dismiss();
								new CloudOperations(){
									@Override
									protected void onSuccess() {
										loadFolder(pathArgs[0]);
										
										setSelectMode(false);
										clearSelected();
									}
								}.moveFiles(CloudRecycleActivity.this, selectedFiles, toFileDir);
							}
						}
					}, 
		
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// Cancel only drops the stored list; the adapter's checks and the
							// select-mode title stay as they were.
							clearSelected();
						}
					}, null, selectView);
			break;
		case R.id.cloud_recycle_delete:
			selectedFiles = adapter.getCheckedFiles();
			if (selectedFiles == null) {
				Toast.makeText(this, errorMessages[0], Toast.LENGTH_SHORT).show();
				return;
			}
			CustomDialog.messageBox(this, new String[] {"提示",
					"你确定要删除当前选择的文件吗?",
					"确定", "取消"}, 
					
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// The dialog is dismissed before the delete request starts, so a
							// failure surfaces after it has closed.
							dialog.dismiss();
							new CloudOperations(){
								@Override
								protected void onSuccess() {
									loadFolder(pathArgs[0]);
									
									setSelectMode(false);
									clearSelected();
								}
							}.deleteFiles(CloudRecycleActivity.this, selectedFiles);
						}
					});
			break;
		default:
			
			break;
		}
	}
	
	/**
	 * Clears the list object in place before dropping the reference, so any other holder of that
	 * same list sees it empty too.
	 */
	private void clearSelected() {
		if (selectedFiles != null) {
			selectedFiles.clear();
			selectedFiles = null;
		}
	}
	
	/**
	 * Entering checks all items and shows the count, for example 5 items gives labels[2] formatted
	 * with 5. Leaving acts only when the title is not already labels[0]: it unchecks everything,
	 * hides both buttons and restores the idle title.
	 */
	private void setSelectMode(boolean enter)
	{
		if (enter)
		{
			int checkedCount = adapter.selectAll(true);
			titleBar.setText(String.format(labels[2], checkedCount));
		}
		else if (!enter && !titleBar.getText().equals(labels[0]))
		{
			adapter.selectAll(false);
			checkButton.setVisibility(View.INVISIBLE);
			clearButton.setVisibility(View.INVISIBLE);
			titleBar.setText(labels[0]);
		}
	}
	
	private void initViews()
	{
		titleBar = findViewById(R.id.cloud_recycle_title);
		
		checkButton = findViewById(R.id.cloud_recycle_check);
		checkButton.setOnClickListener(this);
		checkButton.setVisibility(View.INVISIBLE);
		
		clearButton = findViewById(R.id.cloud_recycle_clear);
		clearButton.setOnClickListener(this);
		clearButton.setVisibility(View.INVISIBLE);
		
		buttonIds = new int[buttonCount];
		// This order must match the rows of drawables and the indexes returned by indexOfButton.
		buttonIds[0] = R.id.cloud_recycle_delete;
		buttonIds[1] = R.id.cloud_recycle_restore;
	
		for (int i = 0; i < buttonCount; i ++){
			findViewById(buttonIds[i]).setOnClickListener(this);
			
			findViewById(buttonIds[i]).setOnTouchListener(this);
		}
		
		drawables[0][0] = getResources()
				.getDrawable(R.mipmap.file_t_del1);
		drawables[0][1] = getResources()
				.getDrawable(R.mipmap.file_t_del2);
		drawables[1][0] = getResources()
				.getDrawable(R.mipmap.file_t_clear1);
		drawables[1][1] = getResources()
				.getDrawable(R.mipmap.file_t_clear2);
		
		colors = new int[2];
		colors[0] = getResources().getColor(R.color.main_tab_font);
		colors[1] = getResources().getColor(R.color.main_base);
		
		labels[0] = "云空间回收站";
		// The recycle folder is the one loaded at start, through loadFolder(labels[1]) below.
		labels[1] = AppState.recycleFolderPath;
		labels[2] = "已选中 %d 项";
		
		titleBar.setText(labels[0]);
		initList();
		// Runs after initList because the load ends in adapter.setFileList.
		loadFolder(labels[1]);
	}
	
	// Switches icon and text color of a bottom button while it is pressed.
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Maps ACTION_UP to the released state 0 and ACTION_DOWN to the pressed state 1; other
		// actions return false with no change.
		int selected = -1;
		if (event.getAction() == MotionEvent.ACTION_UP)
			selected = 0;
		else if (event.getAction() == MotionEvent.ACTION_DOWN)
			selected = 1;
		else
			return false;
		
		int index = indexOfButton(v.getId());
		// A view that is not in buttonIds gives -1 and is left alone.
		if (index >= 0){
			RelativeLayout rSection = findViewById(buttonIds[index]);
			for (int j = 0; j < rSection.getChildCount(); j++) {
				if (rSection.getChildAt(j) instanceof ImageView)
					((ImageView) rSection.getChildAt(j)).setImageDrawable(drawables[index][selected]);
				if (rSection.getChildAt(j) instanceof TextView)
					((TextView) rSection.getChildAt(j)).setTextColor(colors[selected]);
			}
		}
		// Returning false leaves the touch unconsumed, so the same button's onClick still fires.
		return false;
	}
	
	private int indexOfButton(int id){
		for (int i = 0; i < buttonCount; i ++){
			if (id == buttonIds[i])
				return i;
		}
		
		return -1;
	}
	
	private void initList()
	{
		listView = findViewById(R.id.cloudrecyclelistView);
		imageLoader = AppState.getImageLoader();
        adapter = new CloudFileAdapter(fileList, imageLoader, this)
        {
			@Override
			protected void onCheckedCountChanged(int count) {
				// The buttons appear on the step to 1 and hide on the step to 0; counts above 1
				// only update the title. Checking three files gives 1 (buttons shown), then 2,
				// then 3.
				if (count == 1)
				{
					checkButton.setVisibility(View.VISIBLE);
					clearButton.setVisibility(View.VISIBLE);
					titleBar.setText(String.format(labels[2], count));
				}
				else if (count == 0)
				{
					checkButton.setVisibility(View.INVISIBLE);
					clearButton.setVisibility(View.INVISIBLE);
					titleBar.setText(labels[0]);
				}
				else
					titleBar.setText(String.format(labels[2], count));
			}
        };
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A row tap toggles its checkbox only while something is already checked; with
				// nothing checked, taps do nothing.
				if (adapter.getCheckedCount() > 0)
					((CheckBox)view.getTag()).performClick();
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
		// Ascending order by field 1, with folders not requested (getFolder false).
		ffp.order = 1;
		ffp.orderType = "ASC";
		ffp.getFolder = false;
		
		final Loading loading = new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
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
				Toast.makeText(CloudRecycleActivity.this, 
						AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
			}
			public String fetchFolder(){
				try{
					// The swapped list is emptied here and kept only if the response does not
					// replace it, so a missing body or a code other than 100 leaves the adapter
					// with an empty list.
					items = swapList();
					items.clear();
					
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
					// items is res.data on success, otherwise the emptied swap list.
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
