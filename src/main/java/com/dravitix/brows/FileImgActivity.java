/*
 * Shows the device's images or videos, chosen by the "type" extra, in a checkable grid and runs
 * file actions on the checked items. loadFiles queries MediaStore in a BackgroundTask while a
 * modal loading dialog is shown. It fills one of two lists that swapFileList alternates between
 * and hands the filled list to the ImageGridAdapter. The adapter reports checked counts back to
 * update the title and the check and clear buttons. Each bottom-menu action reads the checked
 * files into selectedFiles, which its dialog callbacks share until clearSelectedFiles drops them,
 * and currentPaths keeps the last path and filter so later actions can reload the same view.
 */
package com.dravitix.brows;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitix.R;
import com.dravitix.cloud.CloudSelectView;
import com.dravitix.newmain.LaunchChecker;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.CustomDialog;
import com.app.share.DataBean.FileInfo;
import com.app.share.DataBean.upFileParam;
import com.app.share.DateUtil;
import com.app.share.FileUtils2;
import com.app.share.Loading;
import com.app.share.ScanManager;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.dravitix.updown.FileTransfer;
import com.dravitix.updown.UpDownActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class FileImgActivity extends Activity implements View.OnClickListener {
	private ListView fileListView;
	private TextView clearButton, checkButton;
	private ViewTitle titleBar;
	private ImageLoader imageLoader;
	private RelativeLayout menuPanel;
	private ImageGridAdapter fileAdapter;
	/**
	 * fileList is the list the adapter is built with; it and backupFileList take turns as the
	 * target of each load through swapFileList.
	 */
	private List<FileInfo> fileList = new LinkedList<FileInfo>();
	private List<FileInfo> backupFileList = new LinkedList<FileInfo>();
	/**
	 * Tells which list swapFileList handed out last: 1 for backupFileList, 0 for fileList.
	 * Starting at 0, the first load fills backupFileList, the second fills fileList and the third
	 * fills backupFileList again.
	 */
	private int listIndex = 0;
	/**
	 * Index 0 holds the path and index 1 the filter last passed to loadFiles; index 1 is null
	 * after loadDirectory. The query itself reads only the filter and the media type, not the
	 * path.
	 */
	private String[] currentPaths = new String[2];
	/**
	 * Index 0 is the title from the "name" extra, 1 the start path from "path", 2 the count format
	 * used while items are checked, and 3 the media type from "type". loadMediaFiles compares
	 * index 3 with "picture" and "video"; any other value runs no query and gives an empty grid.
	 */
	private String[] pageArgs = new String[4];
	/**
	 * Checked files taken by the last bottom-menu action and kept for its dialog callbacks; null
	 * when no action is pending.
	 */
	List<FileInfo> selectedFiles = null;
	private FileSelectView fileSelectView;
	/**
	 * Each entry in both lists ends with a comma, and the lists are tested with indexOf, so a
	 * match is a substring search rather than a comparison with one whole entry.
	 */
	private String imageExtensions = ".png,.jpg,.tif,.gif,.bmp,";
	private String videoExtensions = ".mp4,.3gp,";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launch check runs before the layout is set; initViews then wires the views and
		// starts the first load.
		LaunchChecker.getInstance().checkLaunch(this);
		setContentView(R.layout.activity_file_main);
		StatusBarUtil.setStatusBarColor(this,getResources().getColor(R.color.main_title_font));
		StatusBarUtil.setStatusBarDarkMode(this, true);
		initViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the select request always leaves selection mode and drops selectedFiles,
		// whatever the result code. An upload result reloads the current view only on RESULT_OK.
		if(requestCode == AppState.requestCodeSelect){
			setSelectionMode(false);
			clearSelectedFiles();
		}else if(requestCode == AppState.requestCodeUpload){
			if (resultCode == RESULT_OK) {
				loadFiles(currentPaths[0], currentPaths[1]); // \u540c\u6b65\u66f4\u65b0 \u56fe\u7247/\u89c6\u9891
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The menu panel is shown only by the sys button. The transfer entry and every other
		// registered view, the panel itself included, hide it.
		switch (v.getId()) {
		case R.id.file_top_panel_trans:
			menuPanel.setVisibility(View.INVISIBLE);
			Intent intent = new Intent(this, UpDownActivity.class);
			intent.putExtra("page", 0);
			startActivity(intent);
			break;
		case R.id.file_main_check:
			setSelectionMode(true);
			break;
		case R.id.file_main_clear:
			setSelectionMode(false);
			break;
		case R.id.file_main_sys:
			menuPanel.setVisibility(View.VISIBLE);
			break;
		default:
			menuPanel.setVisibility(View.INVISIBLE);
			break;
		}
	}

	/**
	 * Entering selection mode checks every item and puts the count in the title; for example, 12
	 * items give pageArgs[2] formatted with 12. The check and clear buttons are not touched here.
	 * Leaving it unchecks all items, hides both buttons and restores the page title.
	 */
	private void setSelectionMode(boolean selected) {
		if (selected) {
			int count = fileAdapter.selectAll(true);
			titleBar.setText(String.format(pageArgs[2], count));
		} else {
			fileAdapter.selectAll(false);
			checkButton.setVisibility(View.INVISIBLE);
			clearButton.setVisibility(View.INVISIBLE);
			titleBar.setText(pageArgs[0]);
		}
	}

	private void clearSelectedFiles() {
		// The list is emptied before the field is nulled, so any other holder of the same list
		// object also sees it empty.
		if (selectedFiles != null) {
			selectedFiles.clear();
			selectedFiles = null;
		}
	}

	private void initViews() {
		ListView listView = findViewById(R.id.filelistView);
		listView.setBackgroundColor(Color.WHITE);
		findViewById(R.id.file_include_top).setVisibility(View.GONE);
		
		titleBar = findViewById(R.id.file_main_title);
		titleBar.setTitleLeft();
		checkButton = findViewById(R.id.file_main_check);
		checkButton.setOnClickListener(this);
		checkButton.setVisibility(View.INVISIBLE);
		clearButton = findViewById(R.id.file_main_clear);
		clearButton.setOnClickListener(this);
		clearButton.setVisibility(View.INVISIBLE);
		findViewById(R.id.file_main_sys).setOnClickListener(this);
		menuPanel = findViewById(R.id.file_top_menu_panel);
		menuPanel.setVisibility(View.INVISIBLE);
		menuPanel.setOnClickListener(this);
		findViewById(R.id.file_top_panel_trans).setOnClickListener(this);

		// Action codes handled here: 3 copy, 4 move, 2 delete, 1 upload, 12 share, 6 rename, 7
		// details, 13 scan and 10 clear. Most actions first read the checked files, and a null
		// result means nothing is checked and shows the first message.
		FileBottomMenu bottomMenu = new FileBottomMenu(this) {
			// Index 0 is shown when nothing is checked, and index 1 when an action needs exactly
			// one file.
			String[] messages = {
					AppState.selectAtLeastOneFileMsg,
					AppState.selectOnlyOneFileMsg,
			};

			@Override
			protected void onMenuAction(int action) {
				switch (action) {
				case 3:
					selectedFiles = fileAdapter.getCheckedFiles();
					if (selectedFiles == null) {
						Toast.makeText(FileImgActivity.this, messages[0], Toast.LENGTH_SHORT).show();
					} else {
						fileSelectView = new FileSelectView(FileImgActivity.this);
						fileSelectView.setIsShowDir(true);
						CustomDialog.messageBox(FileImgActivity.this, new String[] { "\u8bf7\u9009\u62e9\u76ee\u5f55", null, "\u786e\u5b9a", "\u53d6\u6d88" }, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// An empty path keeps the directory dialog open, because the
								// method returns before dismiss, so the user can pick again.
								String dstPath = fileSelectView.getCurPath();
								if (dstPath.equals("")) {
									Toast.makeText(FileImgActivity.this, "\u8bf7\u6b63\u786e\u9009\u62e9\u76ee\u5f55!", Toast.LENGTH_SHORT).show();
									return;
								}
								dialog.dismiss();
								new FileOps() {
									@Override
									protected void onTaskFinished() {
										setSelectionMode(false);
										clearSelectedFiles();
									}
								}.copyFiles(FileImgActivity.this, selectedFiles, dstPath);
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								clearSelectedFiles();
							}
						}, null, fileSelectView);
					}
					break;
				case 4:
					selectedFiles = fileAdapter.getCheckedFiles();
					if (selectedFiles == null) {
						Toast.makeText(FileImgActivity.this, messages[0], Toast.LENGTH_SHORT).show();
					} else {
						fileSelectView = new FileSelectView(FileImgActivity.this);
						fileSelectView.setIsShowDir(true);
						CustomDialog.messageBox(FileImgActivity.this, new String[] { "\u8bf7\u9009\u62e9\u76ee\u5f55", null, "\u786e\u5b9a", "\u53d6\u6d88" }, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String dstPath = fileSelectView.getCurPath();
								if (dstPath.equals("")) {
									Toast.makeText(FileImgActivity.this, "\u8bf7\u6b63\u786e\u9009\u62e9\u76ee\u5f55!", Toast.LENGTH_SHORT).show();
									return;
								}
								dialog.dismiss();
								new FileOps() {
									@Override
									protected void onTaskFinished() {
										// Unlike copy, a finished move reloads the grid with the
										// stored path and filter before leaving selection mode.
										loadFiles(currentPaths[0], currentPaths[1]);
										setSelectionMode(false);
										clearSelectedFiles();
									}
								}.moveFiles(FileImgActivity.this, selectedFiles, dstPath);
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								clearSelectedFiles();
							}
						}, null, fileSelectView);
					}
					break;
				case 2:
					selectedFiles = fileAdapter.getCheckedFiles();
					if (selectedFiles == null) {
						Toast.makeText(FileImgActivity.this, messages[0], Toast.LENGTH_SHORT).show();
					} else {
						// Deletion starts only after the confirm button is pressed; its finish
						// handler reloads the same way as move.
						CustomDialog.messageBox(FileImgActivity.this, new String[] { "\u63d0\u793a", "\u4f60\u786e\u5b9a\u8981\u5220\u9664\u5f53\u524d\u9009\u62e9\u7684\u6587\u4ef6\u5417?", "\u786e\u5b9a", "\u53d6\u6d88" }, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								new FileOps() {
									@Override
									protected void onTaskFinished() {
										loadFiles(currentPaths[0], currentPaths[1]);
										setSelectionMode(false);
										clearSelectedFiles();
									}
								}.deleteFiles(FileImgActivity.this, selectedFiles);
							}
						});
					}
					break;
				case 1:
					// Upload needs a login first; without one, nothing else in this branch runs.
					// After that, only a single file that is not a directory passes: two or more
					// items, or one directory, show the second message.
					if (AppState.ensureLogin(FileImgActivity.this)) {
						selectedFiles = fileAdapter.getCheckedFiles();
						if (selectedFiles == null) {
							Toast.makeText(FileImgActivity.this, messages[0], Toast.LENGTH_SHORT).show();
						} else if (selectedFiles.size() > 1 || selectedFiles.get(0).isdir == true) {
							Toast.makeText(FileImgActivity.this, messages[1], Toast.LENGTH_SHORT).show();
						} else {
							final CloudSelectView cloudView = new CloudSelectView(FileImgActivity.this);
							cloudView.setIsShowDir(true);
							CustomDialog.messageBox(FileImgActivity.this, new String[] { "\u8bf7\u9009\u62e9\u76ee\u5f55", null, "\u786e\u5b9a", "\u53d6\u6d88" }, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String destPath = cloudView.getCurPath();
									dialog.dismiss();
									// \u6ce8\u610f\u5f53\u4e0a\u4f20\u6570\u8fbe\u5230\u9650\u5236\u4f1a\u5143\u6210\u5931\u8d25
									FileInfo fileinfo = selectedFiles.get(0);
									// The parameters describe a new transfer: status 1, no chunk
									// sent yet (dataIndex -1), the AppState chunk size for both
									// unit and current size, and an id of "up-" followed by the
									// current timestamp.
									upFileParam fileParam = new upFileParam();
									fileParam.fileSize = fileinfo.filesize;
									fileParam.status = 1;
									fileParam.curDataSize = AppState.chunkSize;
									fileParam.filePath = fileinfo.filepath;
									fileParam.unitSize = AppState.chunkSize;
									fileParam.dataIndex = -1;
									fileParam.destPath = destPath;
									fileParam.fileName = fileinfo.filename;
									fileParam.sucess = 0;
									fileParam.id = "up-" + DateUtil.currentTimestamp();
									fileParam.isNew = true;
									// startUpload returns false when no further upload can be
									// queued; on success the transfer page opens. Selection mode
									// ends in both cases.
									if (FileTransfer.startUpload(fileParam)) {
										Intent intent = new Intent(FileImgActivity.this, UpDownActivity.class);
										intent.putExtra("page", 0);
										startActivity(intent);
									} else {
										Toast.makeText(FileImgActivity.this, "\u5df2\u8d85\u8fc7\u4e0a\u4f20\u6570\u91cf\u9650\u5236!", Toast.LENGTH_SHORT).show();
									}
									setSelectionMode(false);
									clearSelectedFiles();
								}
							}, null, null, cloudView);
						}
					}
					break;
				case 12:
					selectedFiles = fileAdapter.getCheckedFiles();
					if (selectedFiles == null) {
						Toast.makeText(FileImgActivity.this, messages[0], Toast.LENGTH_SHORT).show();
					} else {
						// Sharing takes every checked file, with no count limit.
						FileUtils2.shareFiles(FileImgActivity.this, selectedFiles);
					}
					break;
				// Rename needs exactly one checked item; unlike upload, a directory is accepted.
				case 6:
					selectedFiles = fileAdapter.getCheckedFiles();
					if (selectedFiles == null) {
						Toast.makeText(FileImgActivity.this, messages[0], Toast.LENGTH_SHORT).show();
					} else if (selectedFiles.size() > 1) {
						Toast.makeText(FileImgActivity.this, messages[1], Toast.LENGTH_SHORT).show();
					} else {
						// The edit field starts with the current name and is passed to the dialog
						// as its content view.
						final EditText nameEdit = new EditText(FileImgActivity.this);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						nameEdit.setLayoutParams(layoutParams);
						nameEdit.setTextColor(getResources().getColor(R.color.main_tab_font_ms));
						nameEdit.setTextSize(16.0f);
						nameEdit.setText(selectedFiles.get(0).filename);

						CustomDialog.messageBox(FileImgActivity.this, new String[] { "\u8bf7\u8f93\u5165\u65b0\u6587\u4ef6\u540d", null, "\u786e\u5b9a", "\u53d6\u6d88" }, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// An empty name only dismisses the dialog and changes nothing,
								// leaving selection mode on.
								if (!nameEdit.getText().toString().equals("")) {
									String newFileName = FileUtils2.sanitizeFileName(nameEdit.getText().toString());
									String[] path = new String[2];
									path[0] = selectedFiles.get(0).filepath;
									// The new path keeps everything up to and including the last
									// slash; for example, /sdcard/DCIM/a.jpg renamed to b.jpg
									// gives /sdcard/DCIM/b.jpg.
									path[1] = path[0].substring(0, path[0].lastIndexOf("/") + 1) + newFileName;
									// After a successful rename the MediaStore entry is updated
									// with both the old and new paths before reloading, because
									// loadFiles reads from MediaStore, not from the directory. A
									// failed rename leaves the entry as it is.
									if (new File(path[0]).renameTo(new File(path[1]))) {
										FileUtils2.updateMediaStore(FileImgActivity.this, path[0], path[1]);
									}
									// The grid is reloaded whether or not the rename succeeded.
									loadFiles(currentPaths[0], currentPaths[1]);
									setSelectionMode(false);
									clearSelectedFiles();
								}
							}
						}, null, null, nameEdit);
					}
					break;
				case 7:
					selectedFiles = fileAdapter.getCheckedFiles();
					if (selectedFiles == null) {
						Toast.makeText(FileImgActivity.this, messages[0], Toast.LENGTH_SHORT).show();
					} else if (selectedFiles.size() > 1) {
						Toast.makeText(FileImgActivity.this, messages[1], Toast.LENGTH_SHORT).show();
					} else {
						final FileInfo info = selectedFiles.get(0);
						// The details text has one line each for the name, the directory part of
						// the path, the size, the item count and the modified time.
						String message = info.filename + '\n';
						message += "\u6587\u4ef6\u8def\u5f84:" + info.filepath.substring(0, info.filepath.lastIndexOf("/") + 1) + '\n';
						message += "\u6587\u4ef6\u5927\u5c0f:" + (info.isdir ? "\u8ba1\u7b97\u4e2d..." : info.filesizems) + '\n';
						message += "\u5305\u542b\u6570\u91cf:" + info.filecount + "\u4e2a\n";
						message += "\u4fee\u6539\u65e5\u671f:" + info.modifytime + '\n';
						final String fullMessage = message;
						final CustomDialog.Builder dialog = CustomDialog.messageBox(FileImgActivity.this, new String[] { "\u6587\u4ef6\u8be6\u60c5", fullMessage, "\u77e5\u9053\u4e86" });
						if (info.isdir) {
							// \u201c\u8ba1\u7b97\u4e2d...\u201d -- \u8fd9\u5b57\u6bb5\u4f1a\u88ab\u66f4\u65b0\u4e3a\u6587\u4ef6\u5939\u5927\u5c0f
							new FileOps() {
								@Override
								protected void onSizeCalculated(long byteCount) {
									// Once calculateSize reports a byte count, the placeholder in
									// the size line is replaced with the formatted size and the
									// dialog text is swapped. Any exception here is dropped.
									try {
										String formatSize = FileUtils2.formatFileSize(byteCount);
										String placeholder = "\u8ba1\u7b97\u4e2d...";
										String newMessage = fullMessage.replace(placeholder, formatSize);
										dialog.putMessage(newMessage);
									} catch (Exception e) {
									}
								}
							}.calculateSize(info.filepath);
						}
					}
					break;
				case 13:
					selectedFiles = fileAdapter.getCheckedFiles();
					// Scan accepts exactly one file that is not a directory; a null list, several
					// items or a directory all show the same toast.
					if (selectedFiles == null || selectedFiles.size() != 1 || selectedFiles.get(0).isdir == true) {
						Toast.makeText(FileImgActivity.this, "\u8bf7\u9009\u62e9\u4e00\u4e2a\u6587\u4ef6\u4e14\u4e0d\u652f\u6301\u76ee\u5f55!", Toast.LENGTH_SHORT).show();
					} else {
						ScanManager.startScan(FileImgActivity.this, ScanManager.MODE_SERVER, selectedFiles.get(0).filepath);
					}
					break;
				case 10:
					// Action 10 only drops selectedFiles; the checked state in the adapter is left
					// as it is.
					clearSelectedFiles();
					break;
				}
			}
		};
		bottomMenu.hideButton(11);
		bottomMenu.hideButton(13);
		
		// The extras fill pageArgs before initList and the first load, because both the title and
		// loadMediaFiles read them.
		Intent intent = getIntent();
		pageArgs[0] = intent.getStringExtra("name");
		pageArgs[1] = intent.getStringExtra("path");
		pageArgs[2] = "\u5df2\u9009\u4e2d %d \u9879";
		pageArgs[3] = intent.getStringExtra("type");
		titleBar.setText(pageArgs[0]);
		initList();
		loadDirectory(pageArgs[1]);
	}
	
	private void initList() {
		// The bottom margin of 55 scaled units leaves room below the list; for example, a scale of
		// 2.0 gives 110 pixels. requestLayout then applies the changed margin.
		fileListView = findViewById(R.id.filelistView);
        ((ViewGroup.MarginLayoutParams) fileListView.getLayoutParams()).setMargins(0,0,0,(int)(AppState.scale*55));
        fileListView.requestLayout();
		imageLoader = AppState.getImageLoader();
		fileAdapter = new ImageGridAdapter(fileList, imageLoader, this) {
			@Override
			protected void onCheckedCountChanged(int count) {
				// The buttons appear when the count reaches 1 and hide at 0. Counts above 1 only
				// update the title, so buttons shown at 1 stay visible.
				if (count == 1) {
					checkButton.setVisibility(View.VISIBLE);
					clearButton.setVisibility(View.VISIBLE);
					titleBar.setText(String.format(pageArgs[2], count));
				} else if (count == 0) {
					checkButton.setVisibility(View.INVISIBLE);
					clearButton.setVisibility(View.INVISIBLE);
					titleBar.setText(pageArgs[0]);
				} else {
					titleBar.setText(String.format(pageArgs[2], count));
				}
			}

			@Override
			protected void onFileClick(FileInfo fileInfo) {
				// A directory item reloads through loadDirectory, which clears the filter. A file
				// opens in the viewer together with the adapter's current list.
				if (fileInfo.isdir) {
					loadDirectory(fileInfo.filepath);
				} else {
					FileUtils2.viewFile(FileImgActivity.this, fileInfo.filepath, fileAdapter.getFiles());
				}
			}
		};
		fileListView.setVerticalScrollBarEnabled(true);
		fileListView.setAdapter(fileAdapter);		
	}
	
	/**
	 * Returns the list not handed out by the previous call, so each load clears and refills the
	 * list other than the one the previous load gave to the adapter.
	 */
	private List<FileInfo> swapFileList() {
		List<FileInfo> list;
		if (listIndex == 0) {
			listIndex = 1;
			list = backupFileList;
		} else {
			listIndex = 0;
			list = fileList;
		}
		return list;
	}

	public void loadDirectory(String path) {
		loadFiles(path, null);
	}

	public void loadFiles(String path, String filter) {
		// Path and filter are stored before the task starts, so later reloads repeat them.
		currentPaths[0] = path;
		currentPaths[1] = filter;
		// The loading dialog cannot be closed by an outside touch and is cancelled in onComplete.
		final Loading loading = new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		new BackgroundTask() {
			// Set by loadMediaFiles to the list it filled, and read by applyResult.
			List<FileInfo> results = null;

			@Override
			public Object call() {
				return loadMediaFiles();
			}

			@Override
			protected void onSuccess(Object result) {
				applyResult((String) result);
			}

			@Override
			protected void dispatchException(Exception e) {
				super.dispatchException(e);
				Toast.makeText(FileImgActivity.this, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
			}

			@Override
			protected void onComplete() {
				loading.cancel();
			}

			// Runs off the UI thread. It returns "true" only when the query produced at least one
			// row, and "" with no rows or no cursor. applyResult shows the list either way, so an
			// empty result empties the grid.
			public String loadMediaFiles() {
				String res = "";
				// The swapped-in list is cleared here, off the UI thread, before rows are added.
				results = swapFileList();
				results.clear();

				String where = null;
				String[] whereArgs = null;
				// A filter becomes a LIKE pattern on the display name; for example, filter cat
				// gives %cat% and matches my_cat.jpg. With no filter, every row of the media type
				// is returned.
				if (filter != null) {
					where = MediaStore.Images.Media.DISPLAY_NAME + " like ?";
					whereArgs = new String[] { "%" + filter + "%" };
				}
				Cursor cursor = null;
				if (pageArgs[3].equals("picture")) {
					String[] image_projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
					// Rows come back with the most recently modified first.
					cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image_projection, where, whereArgs, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
				} else if (pageArgs[3].equals("video")) {
					String[] video_projection = { MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID };
					cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video_projection, where, whereArgs, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
				}
				if (cursor != null && cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						// Both projections include the DATA column, so the same lookup serves
						// images and videos.
						File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
						if (file.exists() == false) // \u8fc7\u6ee4\u4e0d\u5b58\u5728\u6587\u4ef6
							continue;
						FileInfo info = new FileInfo();
						info.extername = FileUtils2.getFileExtension(file.getName());
						boolean match = false;
						// A row is kept only when its extension is found in the list for the page
						// type.
						if (pageArgs[3].equals("picture") && imageExtensions.indexOf(info.extername) >= 0) {
							match = true;
						} else if (pageArgs[3].equals("video") && videoExtensions.indexOf(info.extername) >= 0) {
							match = true;
						}
						if (match == false)
							continue;
						info.isdir = false;
						// Size and modified time are read from the file itself, not from
						// MediaStore columns.
						info.filesize = file.length();
						info.filesizems = FileUtils2.formatFileSize(info.filesize);
						info.filename = file.getName();
						info.filepath = file.getPath();
						info.modifytime = FileUtils2.getFileModifiedTime(file);
						results.add(info);
					}
					res = "true";
				}
				// The cursor is closed whether or not it had rows.
				if (cursor != null) {
					cursor.close();
				}
				return res;
			}

			// The string from loadMediaFiles is not examined; the filled list is always handed to
			// the adapter, and an exception from setFiles is only printed.
			protected void applyResult(String s) {
				try {
					fileAdapter.setFiles(results);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}
}
