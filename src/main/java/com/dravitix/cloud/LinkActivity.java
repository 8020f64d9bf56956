/*
 * Shows the signed-in user's list of shared links, lets the user check rows and then delete them
 * (one or more) or copy, QR-encode or share exactly one. loadLinks fetches the list as JSON in a
 * BackgroundTask, parses it with gson and hands it to LinkAdapter, whose checked-count callback
 * drives the title text and the visibility of the check/clear buttons. The selectedLinks field
 * carries the checked links from a button press to the dialog or share-menu callback that runs
 * afterwards, and each finished action resets it through updateSelectionUi(false) and
 * clearSelection. With the boolean extra "AUTO" set, the first row is checked and the share menu
 * opened shortly after the first load.
 */
package com.dravitix.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.CustomDialog;
import com.app.share.DataBean;
import com.app.share.DataBean.LinkInfo;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.dravitix.newmain.LaunchChecker;
import com.dravitix.wxapi.WxShare;
import com.dravitix.wxapi.WxToolsView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

public class LinkActivity extends Activity implements OnClickListener, OnTouchListener {

	private ListView listView;
	private List<LinkInfo> linkList = new LinkedList<DataBean.LinkInfo>();
	private List<LinkInfo> altLinkList = new LinkedList<DataBean.LinkInfo>();
	/**
	 * Which of the two link buffers the next load clears: 0 means altLinkList, 1 means linkList.
	 */
	private int listFlip = 0;
	private ImageLoader imageLoader;
	private LinkAdapter linkAdapter;
	private ViewTitle titleBar;
	/**
	 * Rows of drawables and entries of buttonIds share one index: 0 delete, 1 copy, 2 share, 3 QR
	 * code; column 0 is the released image and column 1 the pressed one.
	 */
	private String[] dialogTexts = new String[2];
	private TextView checkButton;
	private TextView clearButton;
	/**
	 * Slot 0 is the normal title and slot 2 the "已选中 %d 项" format used while rows are checked;
	 * updateSelectionUi tells the two modes apart by comparing the title with slot 0.
	 */
	private String[] texts = new String[4];
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
	private int buttonCount = 4;
	private Drawable[][] drawables = new Drawable[buttonCount][2];
	private int[] colors = new int[2];
	private int[] buttonIds = new int[buttonCount];
	List<LinkInfo> selectedLinks = null;
	/**
	 * Index 0 is shown when nothing is checked, index 1 when an action needs exactly one link but
	 * several are checked.
	 */
	String[] toastMessages = new String[] { "至少选一个", "只能选择一个" };
	private WxToolsView toolsView = null;
	private boolean autoSelected=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LaunchChecker.getInstance().checkLaunch(this);
		setContentView(R.layout.activity_cloud_link);
		StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.main_title_font));
		StatusBarUtil.setStatusBarDarkMode(this, true);
		initViews();
		initShareTools();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cloud_link_share:
			// Kept in a field because the share menu's onMenuSelected reads selectedLinks.get(0) later,
			// after showTools returns. Null means nothing is checked.
			selectedLinks = linkAdapter.getCheckedLinks();
			if (selectedLinks == null) {
				Toast.makeText(this, toastMessages[0], Toast.LENGTH_SHORT).show();
				break;
			}
			if (selectedLinks.size() > 1) {
				Toast.makeText(this, toastMessages[1], Toast.LENGTH_SHORT).show();
				break;
			}
			toolsView.showTools();
			break;
		// Same one-link rule as sharing; the link URL is drawn as a 400 by 400 QR bitmap inside
		// the dialog, and pressing its button also leaves selection mode.
		case R.id.cloud_link_code:
			selectedLinks = linkAdapter.getCheckedLinks();
			if (selectedLinks == null) {
				Toast.makeText(this, toastMessages[0], Toast.LENGTH_SHORT).show();
				break;
			}
			if (selectedLinks.size() > 1) {
				Toast.makeText(this, toastMessages[1], Toast.LENGTH_SHORT).show();
				break;
			}

			ImageView img = new ImageView(this);
			LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			img.setLayoutParams(params);
			img.setImageBitmap(FileUtils2.createQrCode(selectedLinks.get(0).LinkUrl, 400, 400));
			CustomDialog.messageBox(LinkActivity.this, new String[] { "请扫描二维码", null, "确定" },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							updateSelectionUi(false);
							clearSelection();
						}
					}, null, null, img);
			break;
		// Puts the single checked URL on the clipboard, then leaves selection mode at once because
		// no dialog follows.
		case R.id.cloud_link_copy:
			selectedLinks = linkAdapter.getCheckedLinks();
			if (selectedLinks == null) {
				Toast.makeText(this, toastMessages[0], Toast.LENGTH_SHORT).show();
				break;
			}
			if (selectedLinks.size() > 1) {
				Toast.makeText(this, toastMessages[1], Toast.LENGTH_SHORT).show();
				break;
			}

			ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(selectedLinks.get(0).LinkUrl);

			updateSelectionUi(false);
			clearSelection();

			Toast.makeText(this, "复制成功，可以发给朋友们了...", Toast.LENGTH_LONG).show();
			break;
		// Unlike the other actions this accepts several checked links; selectedLinks is read again
		// when the confirm button is pressed, and a successful delete reloads the list before
		// leaving selection mode.
		case R.id.cloud_link_del:
			selectedLinks = linkAdapter.getCheckedLinks();
			if (selectedLinks == null) {
				Toast.makeText(this, toastMessages[0], Toast.LENGTH_SHORT).show();
				break;
			}
			
			CustomDialog.messageBox(this, new String[] { "提示", "你确定要删除当前选择链接吗?", "确定", "取消" },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							CloudOperations op = new CloudOperations() {
								@Override
								protected void onSuccess() {
									loadLinks();
									updateSelectionUi(false);
									clearSelection();
								}
							};
							op.deleteLinks(LinkActivity.this, selectedLinks);
						}
					});
			break;
		// Checks every row; the clear button below leaves selection mode and unchecks them.
		case R.id.cloud_link_check:
			updateSelectionUi(true);
			break;
		case R.id.cloud_link_clear:
			updateSelectionUi(false);
			break;
		}
	}

	/**
	 * Empties the list before dropping the field, so a caller still holding the same list also
	 * sees it empty; a null field is left alone.
	 */
	private void clearSelection() {
		if (selectedLinks != null) {
			selectedLinks.clear();
			selectedLinks = null;
		}
	}

	/**
	 * Leaving selection mode unchecks all rows, hides both buttons and restores the title, and
	 * does nothing when the title already shows slot 0. Entering checks every row and shows the
	 * count that selectAll returns, e.g. 5 gives "已选中 5 项".
	 */
	private void updateSelectionUi(boolean enter) {
		if (!enter) {
			if (!titleBar.getText().equals(texts[0])) {
				linkAdapter.selectAll(false);
				checkButton.setVisibility(View.INVISIBLE);
				clearButton.setVisibility(View.INVISIBLE);
				titleBar.setText(texts[0]);
			}
		} else {
			int checkCount = linkAdapter.selectAll(true);
			titleBar.setText(String.format(texts[2], checkCount));
		}
	}

	private void initViews() {
		titleBar = findViewById(R.id.cloud_link_title);
		checkButton = findViewById(R.id.cloud_link_check);
		checkButton.setOnClickListener(this);
		checkButton.setVisibility(View.INVISIBLE);

		clearButton = findViewById(R.id.cloud_link_clear);
		clearButton.setOnClickListener(this);
		clearButton.setVisibility(View.INVISIBLE);

		buttonIds[0] = R.id.cloud_link_del;
		buttonIds[1] = R.id.cloud_link_copy;
		buttonIds[2] = R.id.cloud_link_share;
		buttonIds[3] = R.id.cloud_link_code;
		

		// Each of the four buttons gets both listeners: onTouch swaps its look and onClick runs
		// the action.
		for (int i = 0; i < buttonCount; i++) {
			findViewById(buttonIds[i]).setOnClickListener(this);
			findViewById(buttonIds[i]).setOnTouchListener(this);
		}

		drawables[0][0] = getResources().getDrawable(R.mipmap.file_t_del1);
		drawables[0][1] = getResources().getDrawable(R.mipmap.file_t_del2);
		drawables[1][0] = getResources().getDrawable(R.mipmap.file_t_copy1);
		drawables[1][1] = getResources().getDrawable(R.mipmap.file_t_copy2);
		drawables[2][0] = getResources().getDrawable(R.mipmap.file_t_share1);
		drawables[2][1] = getResources().getDrawable(R.mipmap.file_t_share2);
		drawables[3][0] = getResources().getDrawable(R.mipmap.file_t_pase1);
		drawables[3][1] = getResources().getDrawable(R.mipmap.file_t_pase2);

		colors[0] = getResources().getColor(R.color.main_tab_font);
		colors[1] = getResources().getColor(R.color.main_base);

		texts[0] = "我的分享";
		texts[1] = "";
		texts[2] = "已选中 %d 项";
		titleBar.setText(texts[0]);

		initListView();
		loadLinks();
	}

	private void initShareTools() {

		toolsView = new WxToolsView(this) {

			@Override
			protected void onMenuSelected(int btnCode) {
				String downUrl = "";

				String name = selectedLinks.get(0).LinkTitle;
				String url = selectedLinks.get(0).LinkUrl;

				// Yields e.g. "【AppName】title( url )", used only by the plain-text share of
				// MENU_OTHER.
				String shareContent = String.format("【%s】%s( %s )",
						LinkActivity.this.getString(R.string.app_name),
						name,
						url);
				String contentTitle = "";
				String content = "";
				int ico=FileUtils2.getFileIconRes(selectedLinks.get(0).LinkType);
				updateSelectionUi(false);
				clearSelection();
				switch (btnCode) {
				// The three WeChat cases differ only in the scene passed to sendLinkUrl.
				case WxToolsView.MENU_SESSION:
					downUrl = url;
					contentTitle = name;
					content = String.format("【%s】 给你分享的私货", AppState.currentUser.MyName);
					WxShare.sendLinkUrl(LinkActivity.this, downUrl, contentTitle, content, WxShare.SHARETYPE_SESSION,ico);
					break;
				case WxToolsView.MENU_TIMELINE:
					downUrl = url;
					contentTitle = name;
					content = String.format("【%s】 给你分享的私货", AppState.currentUser.MyName);
					WxShare.sendLinkUrl(LinkActivity.this, downUrl, contentTitle, content, WxShare.SHARETYPE_TIMELINE,ico);
					break;
				case WxToolsView.MENU_FAVORITE:
					downUrl = url;
					contentTitle = name;
					content = String.format("【%s】 给你分享的私货", AppState.currentUser.MyName);
					WxShare.sendLinkUrl(LinkActivity.this, downUrl, contentTitle, content, WxShare.SHARETYPE_FAVORITE,ico);
					break;
				case WxToolsView.MENU_OTHER:
					FileUtils2.shareText(LinkActivity.this, shareContent);
					break;
				}
			}

			@Override
			protected void cleanShare() {
				updateSelectionUi(false);
				clearSelection();
			}
		};
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int state = 0;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			state = 0;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			state = 1;
		} else {
			return false;
		}
		RelativeLayout rl;
		int index = indexOfButton(v.getId());
		if (index >= 0) {
			rl = findViewById(buttonIds[index]);
			// The button is a RelativeLayout whose ImageView children take the image and whose
			// TextView children take the text colour.
			for (int i = 0; i < rl.getChildCount(); i++) {
				if (rl.getChildAt(i) instanceof ImageView) {
					((ImageView) rl.getChildAt(i)).setImageDrawable(drawables[index][state]);
				}
				if (rl.getChildAt(i) instanceof TextView) {
					((TextView) rl.getChildAt(i)).setTextColor(colors[state]);
				}
			}
		}

		return false;
	}

	/**
	 * Linear search over buttonIds; returns -1 for a view that is not one of the four buttons,
	 * which onTouch then ignores.
	 */
	private int indexOfButton(int resId) {
		for (int i = 0; i < buttonCount; i++) {
			if (resId == buttonIds[i]) {
				return i;
			}
		}
		return -1;
	}

	private void initListView() {
		listView = findViewById(R.id.cloudlinklistView);
		imageLoader = AppState.getImageLoader();

		linkAdapter = new LinkAdapter(linkList, imageLoader, this) {

			@Override
			protected void onCheckedCountChanged(int count) {

				if (count == 1) {
					checkButton.setVisibility(View.VISIBLE);
					clearButton.setVisibility(View.VISIBLE);
					titleBar.setText(String.format(texts[2], count));
				} else if (count == 0) {
					checkButton.setVisibility(View.INVISIBLE);
					clearButton.setVisibility(View.INVISIBLE);
					titleBar.setText(texts[0]);
				} else {
					titleBar.setText(String.format(texts[2], count));
				}
			}
		};
		listView.setVerticalScrollBarEnabled(true);
		listView.setAdapter(linkAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// While any row is checked, a tap toggles that row's checkbox, which each row view
				// keeps as its tag; otherwise the tap opens the link's URL.
				if (linkAdapter.getCheckedCount()>0) {
					((CheckBox) view.getTag()).performClick();
				}
				else {
					LinkInfo li = (LinkInfo) listView.getItemAtPosition(position);
					CloudOperations.openWebPage(LinkActivity.this, li.LinkUrl, false);
				}

			}
		});
	}

	// Alternates between the two link buffers on each load
	private List<LinkInfo> toggleLinkList() {
		// Example: listFlip 0 returns altLinkList and sets 1; the next call returns linkList and
		// sets 0.
		List<LinkInfo> result = null;
		if (listFlip == 0) {
			listFlip = 1;
			result = altLinkList;
		} else {
			listFlip = 0;
			result = linkList;
		}
		return result;
	}

	public void loadLinks() {
		// The loading dialog ignores outside touches and is cancelled in onComplete.
		final Loading loading = new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		new BackgroundTask() {

			// Written by fetchLinks and read by applyLinks; applyLinks ignores its argument and
			// uses this field.
			List<LinkInfo> links = null;

			@Override
			protected void onSuccess(Object result) {

				applyLinks((String) result);
			}

			@Override
			public Object call() {
				return fetchLinks();
			}

			@Override
			protected void dispatchException(Exception e) {
				super.dispatchException(e);
				Toast.makeText(LinkActivity.this, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
			}

			public String fetchLinks() {
				String result = null;
				try {
					// The buffer is cleared before the request, so an empty reply or an errCode
					// other than 100 leaves links empty and the adapter then shows an empty list.
					links = toggleLinkList();
					links.clear();

					// Posts an empty body to the link-list URL; the raw reply string is returned
					// and only parsed here.
					result = HttpApi.postJson(true, "", HttpApi.linkListUrl);
					if (result != null && !result.equals("")) {
						DataBean.GetLinkListResult dto = gson.fromJson(result, DataBean.GetLinkListResult.class);
						// Only errCode 100 replaces the buffer with the parsed data list.
						if (dto.errCode == 100) {
							links = dto.data;
						}
					}
				} catch (Exception e) {
					throw e;
				}
				return result;
			}

			protected void applyLinks(String result) {
				try {
					linkAdapter.setLinkList(links);
					// Runs after each load until autoSelected turns true, which only happens once
					// a first row has actually been checked.
					if(!autoSelected)
					{
						autoSelectFirst();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onComplete() {
				loading.cancel();
			}
		}.execute();

	}
	/**
	 * Reads "AUTO" (default false) when the runnable is scheduled and acts one second later,
	 * giving the ListView time to create row views; getChildAt only returns rows already laid out.
	 * Any exception, such as no row view yet, is caught and ignored, leaving the screen unchanged.
	 */
	private void autoSelectFirst()
	{
		Handler handler = new Handler();
		boolean auto=getIntent().getBooleanExtra("AUTO", false);
		handler.postDelayed(new Runnable() {
	            public void run() {
	                try
	                {
	                	if(auto&&listView.getCount()>0)
	                	{
	                		((CheckBox) listView.getChildAt(0).getTag()).performClick();
	                		selectedLinks=linkAdapter.getCheckedLinks();
	                		toolsView.showTools();
	                		autoSelected=true;
	                	}
	                	
	                }
	                catch(Exception ex)
	                {
	                	
	                }
	            }
		}, 1000);
	}
}
