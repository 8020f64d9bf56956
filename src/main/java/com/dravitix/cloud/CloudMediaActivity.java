/*
 * Lets the user pick one cloud file of a single type (image, video, audio or any other, taken from
 * the "FileType" extra) from a paged grid and returns it to the caller. onCreate builds the title,
 * then initViews wires the confirm button and grid and loads page 1; scrolling to the end and
 * stopping loads the next page through loadNextPage. Each page request runs in a BackgroundTask:
 * fetchPage posts the request and records the page counters in pageInfo, and applyResult appends
 * the new items to the adapter. Tapping an image opens a viewer, while other types check the
 * tapped item; the adapter's selection callback shows or hides the confirm button, which returns
 * the path, name and size of the first checked file with RESULT_OK.
 */
package com.dravitix.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.dravitix.mycenter.header.ConstantSet;
import com.dravitix.photoview.DisplayImageActivity;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean.CloudFileInfo;
import com.app.share.DataBean.getCloudTypeFile;
import com.app.share.DataBean.getCloudTypeFileResult;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.ViewTitle;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CloudMediaActivity extends Activity implements OnClickListener{
	private ViewTitle title;
	private ImageView selectButton;
	private GridView gridView;
	private CloudMediaAdapter adapter;
	private ImageLoader imageLoader;
	/**
	 * List handed to the adapter when it is built; later pages reach the grid through
	 * adapter.addFiles, not by writing here.
	 */
	private List<CloudFileInfo> fileList = new LinkedList<CloudFileInfo>();
	/**
	 * The "yyyy-MM-dd" date format applies both to request and response bodies and to the item
	 * JSON embedded in the image viewer URL.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
	/**
	 * Replaced in onCreate by the intent extra before any load starts, so the request's FileType
	 * always matches the title.
	 */
	private int fileType = 1;
	private String titleText = "请选择";
	/**
	 * Slot 0 holds the last loaded page, slot 1 the MaxPage from the server and slot 2 the
	 * Count. Slot 0 starts at 0, so the first load requests page 1.
	 */
	private int[] pageInfo = new int[3];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloudmedial);
		
		// A caller that sends no extra gets the image type, and with it the tap-to-preview
		// behaviour.
		fileType = getIntent().getIntExtra("FileType", ConstantSet.imageType);
		// Any value that is not one of the three known types gets the generic suffix.
		if (fileType == ConstantSet.imageType)
			titleText += "图片";
		else if (fileType == ConstantSet.videoType)
			titleText += "视频";
		else if (fileType == ConstantSet.audioType)
			titleText += "音乐";
		else
			titleText += "文件";
		
		// Runs after setContentView because initViews looks up views, and after titleText is final
		// because it is shown right away.
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.cloudmedia_yes:
				List<CloudFileInfo> list = adapter.getCheckedFiles();
				// With nothing checked the tap does nothing and the activity stays open; with
				// several checked, only the first in the adapter's order is returned.
				if (list.size() > 0)
				{
					CloudFileInfo cloudFile = list.get(0);
					Intent intent = new Intent();
					intent.putExtra("path", cloudFile.filePath);
					intent.putExtra("name", cloudFile.fileName);
					intent.putExtra("size", cloudFile.fileSize);
					// setResult must come before finish so the caller receives these extras.
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				break;
		default:
			break;
		}
	}
	
	private void initViews()
	{
		title = findViewById(R.id.cloudmedia_title);
		title.setText(titleText);
		
		selectButton = findViewById(R.id.cloudmedia_yes);
		selectButton.setOnClickListener(this);
		// Hidden until the adapter reports a selection through onSelectionChanged.
		selectButton.setVisibility(View.INVISIBLE);
		
		// initGrid must run first, because the page load ends in adapter.addFiles.
		initGrid();
		loadNextPage();
	}
	
	private void initGrid()
	{
		gridView = ((GridView) findViewById(R.id.cloudmedia_grid));
		imageLoader = AppState.getImageLoader();
		adapter = new CloudMediaAdapter(fileList, imageLoader, this)
        {
			@Override
			protected void onSelectionChanged(boolean selected) {
				if (selected)
					selectButton.setVisibility(View.VISIBLE);
				else
					selectButton.setVisibility(View.INVISIBLE);
			}
        };
        gridView.setVerticalScrollBarEnabled(true);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try
				{
					if (fileType == ConstantSet.imageType)
					{
						CloudFileInfo item = (CloudFileInfo)gridView.getItemAtPosition(position);
						// These fields are written onto the object returned by getItemAtPosition,
						// then serialized with it, so the URL carries the user id, the "Bearer_"
						// authorization value built from AppState.userSession[1][1] and OpenType
						// 1.
						item.userId = AppState.currentUser.Id;
						item.Authorization = "Bearer_" + AppState.userSession[1][1];
						item.OpenType = 1;
						// The JSON is URI-encoded to fit in a query value and is joined with "&",
						// so it follows whatever query shareFileUrl already carries.
						String url = HttpApi.shareFileUrl + "&param=" + Uri.encode(gson.toJson(item));
						
						ArrayList<String> imgUrls = new ArrayList<String>();
						imgUrls.add(url);
						
						Intent intent = new Intent(CloudMediaActivity.this, 
								DisplayImageActivity.class);
						
						// The viewer gets a one-element list, so index 0 is the only valid
						// position.
						intent.putStringArrayListExtra("FILELIST", imgUrls);
						intent.putExtra("CURINDEX", 0);
						startActivity(intent);
					}
					else
					{
						// performClick goes through the checkbox's own click handling, so the
						// adapter sees the change; an item that is already checked stays checked.
						if (!((CheckBox)view.getTag()).isChecked())
							((CheckBox)view.getTag()).performClick();
					}
				}
				catch (Exception e)
				{}
			}
        });
        // Loads the next page once the grid has been scrolled to its end.
        gridView.setOnScrollListener(new OnScrollListener() {
			// Set by onScroll and consumed by onScrollStateChanged, which resets it so each visit
			// to the end triggers one load.
			boolean atBottom = false;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A page loads once, when scrolling stops after the last row was visible, not on
				// every onScroll callback.
				if (atBottom && scrollState == SCROLL_STATE_IDLE)
				{
					atBottom = false;
					loadNextPage();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// For example, first visible 10 plus 6 visible equals a total of 16, so the last
				// item is on screen; totalItemCount > 0 keeps an empty grid from triggering.
				if (firstVisibleItem + visibleItemCount ==
					totalItemCount && totalItemCount > 0){
					atBottom = true;
				}
			}
		});
	}
	  
	public void loadNextPage(){
		// Stops once a page has loaded and it is the last one: after page 3 with MaxPage 3, 3 > 0
		// and 3 >= 3 return early. Before the first load slot 0 is 0, so the request always goes
		// out.
		if (pageInfo[0] > 0 && pageInfo[0] >= pageInfo[1])
			return;
		
		// The dialog cannot be dismissed by touching outside it and is closed in onComplete.
		final Loading loading = new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		// Asks for the page after the last loaded one. Slot 0 moves only when the page arrives,
		// so a failed request is asked again on the next load.
		final int curPage = pageInfo[0] + 1;
		new BackgroundTask(){
			// Stays null unless the response is non-empty and carries errCode 100.
			List<CloudFileInfo> items = null;
			@Override
			protected void onSuccess(Object result) {
				applyResult((String)result);
			}
			@Override
			public Object call() {
				return fetchPage();
			}
			@Override
			protected void dispatchException(Exception e) {
				super.dispatchException(e);
				Toast.makeText(CloudMediaActivity.this, 
						AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
			}
			public String fetchPage(){
				try{
					getCloudTypeFile param = new getCloudTypeFile();
					param.CurPage = curPage;
					param.FileType = fileType;
					String result = HttpApi.postJson(true, gson.toJson(param), 
							HttpApi.cloudTypeFileUrl);
					
					if (result != null && !result.equals("")){
						getCloudTypeFileResult res = gson.fromJson(result, getCloudTypeFileResult.class);
						
						// Only errCode 100 counts as success; other codes leave items and pageInfo
						// untouched without a message.
						if (res.errCode == 100)
						{	
							items = res.data;
							pageInfo[0] = curPage;
							pageInfo[1] = res.MaxPage;
							pageInfo[2] = res.Count;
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
					// The null check covers failed responses, and the size check skips empty
					// pages.
					if (items != null && 
							items.size() > 0)
					{
						adapter.addFiles(items);
					}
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
