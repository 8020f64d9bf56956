/*
 * Shows the shared files of one user as a browsable cloud folder list, and lets the owner stop
 * sharing a file or open the sharing-users screen for it. initViews reads the target user from the
 * launching intent, wires the buttons, the path bar and the list, then opens the root folder.
 * Every folder change, search or refresh goes through loadFiles, which posts a request in a
 * BackgroundTask and hands the parsed list to the adapter. Selection state lives in the adapter;
 * its checked-count callback and setSelectionMode keep the title and the two header buttons in
 * step with it.
 */
package com.dravitix.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.dravitix.brows.FileTopView;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.CustomDialog;
import com.app.share.DataBean;
import com.app.share.DataBean.CloudFileInfo;
import com.app.share.DataBean.GetFolderFilesParam;
import com.app.share.DataBean.GetFolderFilesResult;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.dravitix.newmain.LaunchChecker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

public class ShareActivity extends Activity implements OnClickListener, OnTouchListener {

	private ViewTitle titleView;
	private TextView checkButton;
	private TextView clearButton;
	private ListView listView;
	private ImageLoader imageLoader;
	private FileTopView topView;
	private ShareAdapter fileAdapter;
	private List<CloudFileInfo> fileList = new LinkedList<DataBean.CloudFileInfo>();
	private List<CloudFileInfo> altFileList = new LinkedList<DataBean.CloudFileInfo>();
	/**
	 * Selects which of fileList and altFileList swapFileList hands out next; each load flips it
	 * and clears the list it returns.
	 */
	private int listToggle = 0; // 0. fileList、 1.altFileList
	/**
	 * Index 0 is the folder id and index 1 the search text of the last loadFiles call, so
	 * refreshes can repeat the same query.
	 */
	private String[] currentFolder = new String[2];
	/**
	 * Index 0 is the normal title, index 1 the root folder id (empty) and index 2 the format for
	 * the selection-count title.
	 */
	private String[] labels = new String[4];
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
	private int buttonCount = 2;
	/**
	 * First index is the button (0 delete, 1 user), second is the touch state (0 released, 1
	 * pressed).
	 */
	private Drawable[][] buttonDrawables = new Drawable[buttonCount][2];
	private int[] buttonColors = new int[2];
	private int[] buttonIds = new int[buttonCount];
	List<CloudFileInfo> selectedFiles = null;
	/**
	 * Index 0 is shown when nothing is checked, index 1 when more than one file is checked.
	 */
	String[] messages = { AppState.selectAtLeastOneFileMsg, AppState.selectOnlyOneFileMsg };
	private String[] userInfo = new String[2];

	public ShareActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LaunchChecker.getInstance().checkLaunch(this);
		setContentView(R.layout.activity_cloud_share);
		StatusBarUtil.setStatusBarColor(this, this.getResources().getColor(R.color.main_title_font));
		StatusBarUtil.setStatusBarDarkMode(this, true);
		this.initViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A back press first moves the path bar up one level; only when goUp returns false
			// does the default handling run.
			if (topView.goUp()) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 10 matches startActivityForResult in onClick; when the user screen returns 100,
		// selection is dropped and the same folder and search are reloaded.
		if (requestCode == 10 && resultCode == 100) {
			this.setSelectionMode(false);
			this.clearSelection();
			this.loadFiles(currentFolder[0], currentFolder[1]);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		Bundle bundle;
		switch (v.getId()) {
		case R.id.cloud_share_check:
			this.setSelectionMode(true);
			break;
		case R.id.cloud_share_clear:
			this.setSelectionMode(false);
			break;
		case R.id.cloud_share_delete:
			selectedFiles = fileAdapter.getCheckedFiles();
			// getCheckedFiles returns null when nothing is checked; both actions work on exactly
			// one file.
			if (selectedFiles == null) {
				Toast.makeText(ShareActivity.this, messages[0], Toast.LENGTH_SHORT).show();
				return;
			} else if (selectedFiles.size() > 1) {
				Toast.makeText(ShareActivity.this, messages[1], Toast.LENGTH_SHORT).show();
				return;
			}
			String[] dialogTexts = { "提示", "你确定要取消当前选择文件共享吗?", "确定", "取消" };
			CustomDialog.messageBox(this, dialogTexts, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Blanking these three fields before shareFile with false is what marks the
					// file as no longer shared.
					selectedFiles.get(0).Remark = "";
					selectedFiles.get(0).Author = "";
					selectedFiles.get(0).Summary = "";
					CloudOperations operations = new CloudOperations() {
						@Override
						protected void onSuccess() {
							// Reloads the folder without the search text, so a filtered view
							// returns to the full folder after unsharing.
							openFolder(currentFolder[0]);
							setSelectionMode(false);
							clearSelection();
						}
					};
					operations.shareFile(ShareActivity.this, selectedFiles.get(0), false);
				};
			});
			break;
		case R.id.cloud_share_user:
			// Same one-file check as the delete case before the file is passed on as a
			// serializable extra.
			selectedFiles = fileAdapter.getCheckedFiles();
			if (selectedFiles == null) {
				Toast.makeText(ShareActivity.this, messages[0], Toast.LENGTH_SHORT).show();
				return;
			} else if (selectedFiles.size() > 1) {
				Toast.makeText(ShareActivity.this, messages[1], Toast.LENGTH_SHORT).show();
				return;
			}
			intent = new Intent(ShareActivity.this, ShareUserActivity.class);
			bundle = new Bundle();
			bundle.putSerializable("FileInfo", selectedFiles.get(0));
			intent.putExtras(bundle);
			this.startActivityForResult(intent, 10);
			break;
		default:
			break;
		}
	}

	private void clearSelection() {
		if (selectedFiles != null) {
			selectedFiles.clear();
			selectedFiles = null;
		}
	}

	/**
	 * Turning on checks every item and shows the count, e.g. 3 items give "已选中 3 项". Turning off
	 * only acts when the title is not already the normal title, so repeated calls while nothing is
	 * selected change nothing.
	 */
	private void setSelectionMode(boolean selectionMode) {
		if (selectionMode == true) {
			int checkedCount = fileAdapter.selectAll(true);
			this.titleView.setText(String.format(labels[2], checkedCount));
		} else if (selectionMode == false && this.titleView.getText().equals(labels[0]) == false) {
			fileAdapter.selectAll(false);
			checkButton.setVisibility(View.INVISIBLE);
			clearButton.setVisibility(View.INVISIBLE);
			this.titleView.setText(labels[0]);
		}
	}

	private void initViews() {
		titleView = this.findViewById(R.id.cloud_share_title);
		checkButton = this.findViewById(R.id.cloud_share_check);
		checkButton.setOnClickListener(this);
		checkButton.setVisibility(View.INVISIBLE);
		clearButton = this.findViewById(R.id.cloud_share_clear);
		clearButton.setOnClickListener(this);
		clearButton.setVisibility(View.INVISIBLE);

		buttonIds[0] = R.id.cloud_share_delete;
		buttonIds[1] = R.id.cloud_share_user;
		for (int i = 0; i < buttonCount; i++) {
			this.findViewById(buttonIds[i]).setOnClickListener(this);
			this.findViewById(buttonIds[i]).setOnTouchListener(this);
		}
		buttonDrawables[0][0] = this.getResources().getDrawable(R.mipmap.file_t_del1);
		buttonDrawables[0][1] = this.getResources().getDrawable(R.mipmap.file_t_del2);
		buttonDrawables[1][0] = this.getResources().getDrawable(R.mipmap.main_grzx1);
		buttonDrawables[1][1] = this.getResources().getDrawable(R.mipmap.main_grzx2);
		buttonColors[0] = this.getResources().getColor(R.color.main_tab_font);
		buttonColors[1] = this.getResources().getColor(R.color.main_base);
		topView = this.findViewById(R.id.share_include_top);
		topView.setCallBack(new FileTopView.PathCallback() {
			@Override
			public void onNavigate(String[] folder) {
				setSelectionMode(false);
				openFolder(folder[1]);
				if (folder[1].equals(labels[1])) {
					hideBottomBar(false);
				}
			}

			@Override
			public void onSearch(String[] path) {
				setSelectionMode(false);
				loadFiles(path[0], path[1]);
			}
		});
		Intent intent = this.getIntent();
		userInfo[0] = intent.getStringExtra("userId");
		userInfo[1] = intent.getStringExtra("userName");
		// Without a userId extra the screen shows the signed-in user's own shares, labelled "我".
		if (userInfo[0] == null || userInfo[0].equals("")) {
			userInfo[0] = AppState.currentUser.Id;
			userInfo[1] = "我";
		}
		labels[0] = userInfo[1] + " 的共享文件";
		labels[1] = "";
		labels[2] = "已选中 %d 项";
		topView.addPathSegment("共享文件", labels[1]);
		titleView.setText(labels[0]);
		this.initList();
		// The delete and user buttons apply only to one's own shares, so the bar is hidden when
		// browsing someone else's.
		if (userInfo[0] != null && !userInfo[0].equals(AppState.currentUser.Id)) {
			hideBottomBar(true);
		}
		openFolder(labels[1]);
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onTouch(View v, MotionEvent event) {
		// State 0 is released and 1 pressed; other actions such as move return at once and leave
		// the look unchanged.
		int state = 0;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			state = 0;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			state = 1;
		} else {
			return false;
		}
		int index = this.indexOfButtonId(v.getId());
		if (index >= 0) {
			RelativeLayout layout = this.findViewById(this.buttonIds[index]);

			// Every ImageView child gets the state's icon and every TextView child the state's
			// color.
			for (int i = 0; i < layout.getChildCount(); i++) {
				if (layout.getChildAt(i) instanceof ImageView) {
					((ImageView) layout.getChildAt(i)).setImageDrawable(this.buttonDrawables[index][state]);
				}
				if (layout.getChildAt(i) instanceof TextView) {
					((TextView) layout.getChildAt(i)).setTextColor(this.buttonColors[state]);
				}
			}
		}
		// Returning false leaves the event unconsumed, so the click listener still fires after the
		// touch feedback.
		return false;
	}

	private int indexOfButtonId(int id) {
		for (int i = 0; i < this.buttonCount; i++) {
			if (id == this.buttonIds[i]) {
				return i;
			}
		}
		return -1;
	}

	private void initList() {

		listView = findViewById(R.id.cloudsharelistView);
		imageLoader = AppState.getImageLoader();

		fileAdapter = new ShareAdapter(fileList, imageLoader, this) {
			@Override
			protected void onCheckedCountChanged(int checkedCount) {
				// The header buttons appear when the count reaches 1 and hide again at 0; larger
				// counts only update the title.
				if (checkedCount == 1) {
					checkButton.setVisibility(View.VISIBLE);
					clearButton.setVisibility(View.VISIBLE);
					titleView.setText(String.format(labels[2], checkedCount));
				} else if (checkedCount == 0) {
					checkButton.setVisibility(View.INVISIBLE);
					clearButton.setVisibility(View.INVISIBLE);
					titleView.setText(labels[0]);
				} else {
					titleView.setText(String.format(labels[2], checkedCount));
				}
			}
		};

		listView.setVerticalScrollBarEnabled(true);
		listView.setAdapter(fileAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// While any item is checked, a tap toggles that row's checkbox, stored as the row
				// view's tag, instead of opening it.
				if (fileAdapter.getCheckedCount() > 0) {
					CheckBox checkBox = (CheckBox) view.getTag();
					checkBox.performClick();
					return;
				}
				CloudFileInfo file = (CloudFileInfo) listView.getItemAtPosition(position);
				if (file.isFolder == true) {
					openFolder(file.Id);
					// The folder's name and id are pushed onto the path bar so back and onNavigate
					// can return here; the bottom bar is hidden inside subfolders.
					topView.addPathSegment(file.fileName, file.Id);
					hideBottomBar(true);
				} else {
					// The file carries the owner id and a token for the open call; the session
					// token is used when present, otherwise the system parameter Param4, each with
					// the "Bearer_" prefix.
					file.userId = userInfo[0];
					if (FileUtils2.isEmpty(AppState.userSession[1][1]) == true) {
						file.Authorization = "Bearer_" + AppState.sysParams.data.get(0).Param4;
					} else {
						file.Authorization = "Bearer_" + AppState.userSession[1][1];
					}
					CloudOperations.openFile(ShareActivity.this, file, fileAdapter.getFileList());
				}
			}
		});
	}

	private void hideBottomBar(boolean hide) {
		if (hide == true) {
			this.findViewById(R.id.share_bottom).setVisibility(View.GONE);
			MarginLayoutParams params = (MarginLayoutParams) listView.getLayoutParams();
			// The list's top margin is 40 times AppState.scale; with the bar shown the bottom
			// margin is 55 times scale, e.g. scale 2 gives 80 and 110 px.
			params.setMargins(0, (int) (40 * AppState.scale), 0, 0);
		} else {
			// Showing the bar is skipped unless the shown user is the signed-in user.
			if (userInfo[0].equals(AppState.currentUser.Id)) {
				this.findViewById(R.id.share_bottom).setVisibility(View.VISIBLE);
				MarginLayoutParams params = (MarginLayoutParams) listView.getLayoutParams();
				params.setMargins(0, (int) (40 * AppState.scale), 0, (int) (55 * AppState.scale));
			}
		}

	}

	/**
	 * Alternates between the two lists: from toggle 0 it returns altFileList and sets 1, from 1 it
	 * returns fileList and sets 0.
	 */
	private List<CloudFileInfo> swapFileList() {
		List<CloudFileInfo> fs = null;
		if (listToggle == 0) {
			listToggle = 1;
			fs = this.altFileList;
		} else {
			listToggle = 0;
			fs = this.fileList;
		}
		return fs;
	}

	public void openFolder(String folder) {
		// Opening a folder is a load with an empty search string.
		this.loadFiles(folder, "");
	}

	public void loadFiles(String folder, String search) {
		currentFolder[0] = folder;
		currentFolder[1] = search;
		final GetFolderFilesParam param = new GetFolderFilesParam();
		param.folder = currentFolder[0];
		param.search = currentFolder[1];
		// Results are requested sorted by order 1 ascending, with getFolder false, for the user in
		// userInfo[0].
		param.order = 1;
		param.orderType = "ASC";
		param.getFolder = false;
		param.userId = userInfo[0];
		final Loading loading = new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		// The loading dialog ignores outside touches and is closed only in onComplete.
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		BackgroundTask task = new BackgroundTask() {
			List<CloudFileInfo> files = null;

			@Override
			protected void onSuccess(Object data) {
				this.applyFiles((String) data);
			}

			@Override
			public Object call() {
				return fetchFiles();
			}

			@Override
			protected void dispatchException(Exception e) {
				super.dispatchException(e);
				// After the default handling a remote-error toast is shown.
				Toast.makeText(ShareActivity.this, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
			}

			public String fetchFiles() {
				String result = null;
				try {
					// The other list is emptied and used as the result; if the response is empty
					// or errCode is not 100, this empty list is what the adapter receives.
					files = swapFileList();
					files.clear();

					result = HttpApi.postJsonRefreshToken(true, gson.toJson(param), HttpApi.userShareFilesUrl);
					if (result != null && !result.equals("")) {
						GetFolderFilesResult data = gson.fromJson(result, GetFolderFilesResult.class);
						if (data.errCode == 100) {
							// On errCode 100 the parsed list replaces the swapped list.
							files = data.data;
						}
					}
				} catch (Exception e) {
					throw e;
				}
				return result;
			}

			protected void applyFiles(String data) {
				try {
					// The string passed in is not used; the list comes from the files field set in
					// fetchFiles.
					fileAdapter.setFileList(files);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onComplete() {
				loading.cancel();
			}
		};
		task.execute();
	}

}
