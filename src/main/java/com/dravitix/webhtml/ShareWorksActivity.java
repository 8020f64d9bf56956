/*
 * Shows one user's shared web works in a list that loads more pages as the user scrolls to the
 * bottom. onCreate sets up the layout and status bar, then initData reads the user id and name
 * from the launching intent, wires the file button, builds the list and requests the first page.
 * loadNextPage posts a page request on a BackgroundTask; the parsed items wait on the task until
 * onSuccess appends them to the adapter, and pageState records the last page, the max page and the
 * count. The file button opens ShareActivity for the same user.
 */
package com.dravitix.webhtml;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.dravitix.cloud.ShareActivity;
import com.dravitix.newmain.LaunchChecker;
import com.dravitix.newmain.WebInfoAdapter;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

public class ShareWorksActivity extends Activity implements View.OnClickListener {

	private ViewTitle titleBar;
	private ListView listView;
	private WebInfoAdapter adapter;
	private ImageLoader imageLoader;
	/**
	 * Backing list handed to WebInfoAdapter when the list is built.
	 */
	private List<DataBean.WebInfo> webInfos = new LinkedList<DataBean.WebInfo>();
	/**
	 * Serializes the page request and parses the page response; dates use the yyyy-MM-dd form.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

	// [0] last loaded page, [1] max page, [2] total count
	private int[] pageState = new int[3];
	
	// [0] user id, [1] user name
	private String[] userInfo = new String[2];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LaunchChecker.getInstance().checkLaunch(this);
		
		setContentView(R.layout.activity_shareworks);
		StatusBarUtil.setStatusBarColor(this,getResources().getColor(R.color.main_title_font));
		StatusBarUtil.setStatusBarDarkMode(this,true);
		initData();
	}

	
	
	@Override
	public void onClick(View v) {
		int _id = v.getId();
		if(_id == R.id.shareworks_file){
			Intent newintent = new Intent(this,ShareActivity.class);
			// The id and name are passed on as read from this activity's intent, so either is null
			// if the launching intent lacked it.
			newintent.putExtra("userId", userInfo[0]);
			newintent.putExtra("userName", userInfo[1]);
			startActivity(newintent);
		}
	}

	private void initData() {
		
		Intent intent = getIntent();
		userInfo[0] = intent.getStringExtra("userId");
		userInfo[1] = intent.getStringExtra("userName");
		
		titleBar = findViewById(R.id.shareworks_title);
		findViewById(R.id.shareworks_file).setOnClickListener(this);
		titleBar.setText("网页作品");
		initListView();
		// pageState is still all zeros here, so the guard in loadNextPage lets this first request
		// through for page 1.
		loadNextPage();
	}

	private void initListView() {
		listView = findViewById(R.id.shareworks_listview);
		imageLoader = AppState.getImageLoader();
		adapter = new WebInfoAdapter(webInfos, imageLoader, this);
		adapter.setShowUser(false);
		listView.setVerticalScrollBarEnabled(true);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Set while the last row is visible and consumed when scrolling stops, so a load
			// starts once per stop rather than on every onScroll callback.
			boolean pendingLoad = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (pendingLoad && scrollState == SCROLL_STATE_IDLE) {
					pendingLoad = false;
					loadNextPage();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first visible 15 plus 5 visible equals a total of 20, so the last row
				// is on screen; totalItemCount > 0 keeps an empty list from asking.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& totalItemCount > 0) {
					pendingLoad = true;
				}
			}
		});

	}
	
	public void loadNextPage() {
		// Stops once the last loaded page has reached the max page; example: pageState[0] 3 and
		// pageState[1] 3 returns here. Before any page has loaded pageState[0] is 0, so the
		// request always goes out.
		if (pageState[0] > 0 && pageState[0]>= pageState[1]) {
			return;
		}
		// The dialog cannot be dismissed by touching outside it; onComplete cancels it.
		final Loading loading = new Loading(ShareWorksActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		// Asks for the page after the last loaded one, so the first request asks for page 1.
		// pageState[0] moves only when the page arrives, so a failed page is asked again on the
		// next load.
		final int curPage = pageState[0] + 1;
		new BackgroundTask() {

			// Holds the parsed page; it stays null unless the response had errCode 100, and then
			// handleResult appends nothing.
			List<DataBean.WebInfo> items = null;

			@Override
			protected void onSuccess(Object result) {
				handleResult((String) result);
			}

			@Override
			public Object call() {
				return fetchPage();
			}

			@Override
			protected void dispatchException(final Exception ex) {
				// Only delegates to BackgroundTask; unlike a successful load, no message is shown
				// for a failed page.
				super.dispatchException(ex);
			}

			public String fetchPage() {
				try{
					DataBean.getCloudTypeFile request = new DataBean.getCloudTypeFile();
					request.UserId = userInfo[0];
					request.CurPage = curPage;
					request.SendStatus = 1;
					String responseString = HttpApi.postJsonRefreshToken(true,
							gson.toJson(request), HttpApi.webTxtImgListUrl);
					// A null or empty response leaves items and pageState unchanged.
					if (responseString != null && !responseString.equals("")) {
						DataBean.GetWebInfoResult result = gson.fromJson(
								responseString, DataBean.GetWebInfoResult.class);
						// 100 is the only errCode taken as success; any other code leaves the
						// counters and items as they were.
						if (result.errCode == 100) {
							items = result.data;
							pageState[0] = curPage;
							pageState[1] = result.MaxPage;
							pageState[2] = result.Count;
						}
					}
					// The raw string is returned whatever the errCode; handleResult ignores it and
					// relies on items.
					return responseString;
				}
				catch(Exception ex){
					throw ex;
				}
				
			}

			protected void handleResult(final String result) {
				try{
					// An exception from the adapter while appending is only logged.
					if (items != null)
						adapter.appendItems(items);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}

			@Override
			protected void onComplete() {
				loading.cancel();
			}

		}.execute();

	}
	
	

}
