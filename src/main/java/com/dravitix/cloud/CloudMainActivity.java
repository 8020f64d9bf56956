/*
 * Shows the user's cloud storage as a browsable file list with a breadcrumb path bar, a selection
 * mode and a bottom menu of file operations. initViews wires the click targets, the path bar
 * callbacks and the bottom menu, builds breadcrumbs from the optional "path" intent extra, then
 * calls initList and opens the starting folder. Every listing goes through loadFolder, which
 * records the folder and search text in loadArgs, fetches from the server on a BackgroundTask
 * behind a Loading dialog, and hands the result to the adapter. Menu operations run through
 * CloudOperations subclasses whose callbacks reload the folder from loadArgs and leave selection
 * mode. Selection state lives in the adapter, and its checked count drives the title text and
 * whether the check and clear buttons are visible.
 */
package com.dravitix.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.dravitix.brows.FileSelectView;
import com.dravitix.brows.FileTopView;
import com.dravitix.newmain.LaunchChecker;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.CustomDialog;
import com.app.share.DataBean;
import com.app.share.DateUtil;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.dravitix.updown.FileTransfer;
import com.dravitix.updown.ProgressView;
import com.dravitix.updown.UpDownActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

public class CloudMainActivity extends Activity implements View.OnClickListener {
	private TextView checkButton, clearButton;
	private ViewTitle titleView;
	private RelativeLayout menuPanel;
	private FileTopView pathBar;

	private ListView listView;
	private ImageLoader imageLoader;
	CloudFileAdapter fileAdapter;
	/**
	 * Backing list given to the adapter at creation, and one half of the pair that
	 * switchFileBuffer alternates between on each load.
	 */
	private List<DataBean.CloudFileInfo> files = new LinkedList<DataBean.CloudFileInfo>();
	/**
	 * Other half of that pair; bufferIndex 0 means the next load gets this list, 1 means it gets
	 * files.
	 */
	private List<DataBean.CloudFileInfo> cachedFiles = new LinkedList<DataBean.CloudFileInfo>();
	private int bufferIndex = 0;
	/**
	 * Folder path in [0] and search text in [1] of the latest loadFolder call. Every reload after
	 * an operation, and the parent for a new folder, read from here, so a refresh repeats the
	 * current view including an active search. An empty path means the root folder.
	 */
	String loadArgs[] = new String[2];

	/**
	 * [0] is the root title shown when nothing is selected, [1] the starting folder path from the
	 * intent ("" for root), [2] a format with one %d for the selected count. setSelectMode
	 * compares the title text with [0] to tell whether a selection is showing.
	 */
	private String titles[] = new String[4];

	/**
	 * Runs the launch check before the layout is set, then colors the status bar and builds the
	 * views; the first folder load starts from initViews.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LaunchChecker.getInstance().checkLaunch(CloudMainActivity.this);
		setContentView(R.layout.activity_cloun_main);
		StatusBarUtil.setStatusBarColor(CloudMainActivity.this, getResources().getColor(R.color.main_title_font));
		StatusBarUtil.setStatusBarDarkMode(CloudMainActivity.this, true);
		initViews();
	}
	/**
	 * When pathBar.goUp() returns true, the default key handling is skipped, so Back does not
	 * close the activity. Only when it returns false does Back reach Activity.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (pathBar.goUp()) return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.cloud_main_check:
				setSelectMode(true);
				break;
			case R.id.cloud_main_clear:
				setSelectMode(false);
				break;
			// Asks the server for storage size. When the size arrives, it shows a dialog with a
			// progress bar of used against total space and an HTML caption of free, used and total
			// sizes, each formatted by FileUtils2.formatFileSize.
			case R.id.cloud_main_size:
				new CloudOperations() {
					@Override
					protected void onCloudSizeLoaded(DataBean.getCloudSizeResult res) {
						ProgressView pView = new ProgressView(CloudMainActivity.this);
						String[] sizeInfo = new String[4];
						sizeInfo[0] = FileUtils2.formatFileSize(res.FreeSize);
						sizeInfo[1] = FileUtils2.formatFileSize(res.UseSize);
						sizeInfo[2] = FileUtils2.formatFileSize(res.DiskSize);
						sizeInfo[3] = String.format("<font color='#00c1df'>剩余:%s</font>;<font color='#e69203'>已用:%s<br /></font>共:%s",
								sizeInfo[0], sizeInfo[1], sizeInfo[2]);
						pView.updateProgress(res.UseSize, res.DiskSize, Html.fromHtml(sizeInfo[3]));
						CustomDialog.messageBox(CloudMainActivity.this,
								new String[]{"当前空间使用情况", null, "知道了"},
								null, null, null, pView);
					}
				}.loadCloudSize(this);
				break;
			// The panel is shown here and hidden by every other click this listener handles,
			// including taps on the panel itself, which initViews registers.
			case R.id.cloud_main_sys:
				menuPanel.setVisibility(View.VISIBLE);
				break;
			case R.id.cloud_top_panel_send:
				menuPanel.setVisibility(View.INVISIBLE);
				startActivity(new Intent(this, ShareActivity.class));
				break;
			case R.id.cloud_top_panel_link:
				menuPanel.setVisibility(View.INVISIBLE);
				startActivity(new Intent(this, LinkActivity.class));
				break;
			case R.id.cloud_top_panel_recycle:
				menuPanel.setVisibility(View.INVISIBLE);
				startActivity(new Intent(this, CloudRecycleActivity.class));
				break;
			// Page extra 1 opens the transfer screen on the same page that a started download
			// uses.
			case R.id.cloud_top_panel_trans:
				menuPanel.setVisibility(View.INVISIBLE);
				Intent trans = new Intent(this, UpDownActivity.class);
				trans.putExtra("page", 1);
				startActivity(trans);
				break;
			// Reached by taps on menuPanel's own area, which closes it without opening anything.
			default:
				menuPanel.setVisibility(View.INVISIBLE);
				break;
		}
	}
	/**
	 * With on true, checks every file and shows the count returned by selectAll; for example, 5
	 * files give "已选中 5 项". With on false it acts only when the title differs from titles[0],
	 * meaning a selection is showing. It then unchecks all, hides both buttons and restores the
	 * root title.
	 */
	private void setSelectMode(boolean on) {
		if (on) {
			int count = fileAdapter.selectAll(true);
			titleView.setText(String.format(titles[2], count));
		} else if (!on && !titleView.getText().equals(titles[0])) {
			fileAdapter.selectAll(false);
			CloudMainActivity.this.checkButton.setVisibility(View.INVISIBLE);
			CloudMainActivity.this.clearButton.setVisibility(View.INVISIBLE);
			CloudMainActivity.this.titleView.setText(titles[0]);
		}
	}
	//初始化组件
	private void initViews() {
		titleView = findViewById(R.id.cloud_main_title);
		titleView.setTitleLeft();
		checkButton = findViewById(R.id.cloud_main_check);
		checkButton.setOnClickListener(this);
		// Both buttons start hidden; onCheckedCountChanged shows them once one item is checked and
		// hides them again at zero.
		checkButton.setVisibility(View.INVISIBLE);
		clearButton = findViewById(R.id.cloud_main_clear);
		clearButton.setOnClickListener(this);
		clearButton.setVisibility(View.INVISIBLE);
		findViewById(R.id.cloud_main_size).setOnClickListener(this);
		findViewById(R.id.cloud_main_sys).setOnClickListener(this);
		menuPanel = findViewById(R.id.cloud_top_menu_panel);
		menuPanel.setVisibility(View.INVISIBLE);
		menuPanel.setOnClickListener(this);
		findViewById(R.id.cloud_top_panel_send).setOnClickListener(this);
		findViewById(R.id.cloud_top_panel_link).setOnClickListener(this);
		findViewById(R.id.cloud_top_panel_recycle).setOnClickListener(this);
		findViewById(R.id.cloud_top_panel_trans).setOnClickListener(this);

		pathBar = findViewById(R.id.cloud_include_top);
		// onNavigate gets the chosen segment's folder path in path[1]. onSearch passes the folder
		// in path[0] and the search text in path[1]. Both leave selection mode first, so a
		// selection never carries into another listing.
		pathBar.setCallBack(new FileTopView.PathCallback() {
			@Override
			public void onNavigate(String path[]) {
				setSelectMode(false);
				openFolder(path[1]);
			}

			@Override
			public void onSearch(String[] path) {
				setSelectMode(false);
				loadFolder(path[0], path[1]);
			}
		});
		// Menu actions are keyed by number, and button 9 is hidden by the call at the end. Most
		// actions read the checked files into selectedFiles before opening a dialog, and the
		// dialog and CloudOperations callbacks read that field later, so it must stay set until
		// the operation ends.
		new BottomMenu(this) {
			String[] messages = new String[] {
					AppState.selectAtLeastOneFileMsg, AppState.selectOnlyOneFileMsg
			};
			// Null means no action currently holds a selection; clearSelection returns it to null.
			List<DataBean.CloudFileInfo> selectedFiles = null;

			// Empties and drops the held list so the next action starts fresh; called after each
			// finished operation and on cancel of a move.
			final void clearSelection() {
				if (selectedFiles != null) {
					selectedFiles.clear();
					selectedFiles = null;
				}
			}

			@Override
			protected void onMenuAction(int i) {
				switch (i) {
					case 1: //下载
						// A null result is treated as nothing checked and shows the first message;
						// every selection-based action below makes the same test.
						selectedFiles = fileAdapter.getCheckedFiles();
						if (selectedFiles == null) {
							Toast.makeText(CloudMainActivity.this, messages[0], Toast.LENGTH_SHORT).show();
							break;
						}
						// Download takes exactly one plain file: more than one item, or a single
						// folder, shows the second message.
						if (selectedFiles.size() > 1 || selectedFiles.get(0).isFolder) {
							Toast.makeText(CloudMainActivity.this, messages[1], Toast.LENGTH_SHORT).show();
							break;
						}
						// Picks the local destination directory with folders shown; its current
						// path is read only when OK is pressed.
						final FileSelectView view = new FileSelectView(CloudMainActivity.this);
						view.setIsShowDir(true);
						CustomDialog.messageBox(CloudMainActivity.this,
								new String[]{"请选择下载到哪个目录", null, "确定", "取消"},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String path = view.getCurPath();
										dialog.dismiss();
										DataBean.CloudFileInfo fileInfo = selectedFiles.get(0);

										// Builds a fresh transfer record for the single selected
										// file, with progress counters zeroed, isNew set, and the
										// chosen directory as destPath.
										DataBean.upFileParam fp = new DataBean.upFileParam();
										fp.fileSize = fileInfo.fileSize;
										fp.status = 1;
										fp.curDataSize = 0;
										fp.filePath = fileInfo.filePath;
										fp.unitSize = 0;
										fp.dataIndex = 0;
										fp.destPath = path;
										fp.fileName = fileInfo.fileName;
										fp.sucess = 0;
										fp.id = "down-" + DateUtil.currentTimestamp(); //创建一个伪ID
										fp.isNew = true;
										// A false result shows the over-limit toast and stays
										// here; true opens the transfer screen on page 1. Either
										// way, selection mode ends and selectedFiles is cleared.
										if (FileTransfer.startDownload(fp)) {
											Intent trans = new Intent(CloudMainActivity.this, UpDownActivity.class);
											trans.putExtra("page", 1);
											startActivity(trans);
										} else
											Toast.makeText(CloudMainActivity.this, "已超过下载数量限制!", Toast.LENGTH_SHORT).show();
										setSelectMode(false);
										clearSelection();
									}
								}, null, null, view
						);
						break;


					case 2: //删除
						selectedFiles = fileAdapter.getCheckedFiles();
						if (selectedFiles == null) {
							Toast.makeText(CloudMainActivity.this, messages[0], Toast.LENGTH_SHORT).show();
							break;
						}
						// The first listener deletes the files outright. The second moves them
						// into AppState.recycleFolderPath, the folder that applyFiles hides at the
						// root. Both reload the current view and leave selection mode on success.
						CustomDialog.messageBox(CloudMainActivity.this,
								new String[]{"提示", "你确定要删除当前选择的文件吗?", "直接删除", "取消", "到回收站"},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										new CloudOperations() {
											@Override
											protected void onSuccess() {
												loadFolder(loadArgs[0], loadArgs[1]);
												setSelectMode(false);
												clearSelection();
											}
										}.deleteFiles(CloudMainActivity.this, selectedFiles);
									}
								}, null, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										String destPath = AppState.recycleFolderPath;
										new CloudOperations() {
											@Override
											protected void onSuccess() {
												loadFolder(loadArgs[0], loadArgs[1]);
												setSelectMode(false);
												clearSelection();
											}
										}.moveFiles(CloudMainActivity.this, selectedFiles, destPath);
									}
								}
						);
						break;


					case 3: //分享
						// Sharing takes one item, whether file or folder.
						selectedFiles = fileAdapter.getCheckedFiles();
						if (selectedFiles == null) {
							Toast.makeText(CloudMainActivity.this, messages[0], Toast.LENGTH_SHORT).show();
							break;
						}
						if (selectedFiles.size() > 1) {
							Toast.makeText(CloudMainActivity.this, messages[1], Toast.LENGTH_SHORT).show();
							break;
						}
						final EditText text = new EditText(CloudMainActivity.this);
						text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						text.setTextColor(getResources().getColor(R.color.main_tab_font_ms));
						text.setTextSize(16);
						CustomDialog.messageBox(CloudMainActivity.this,
								new String[] { "共享摘要(50个字符以内)", null, "确定", "取消" },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// The typed text goes into Remark while Author and Summary
										// are blanked before shareFile sends the record;
										// ShareActivity opens only on success.
										selectedFiles.get(0).Remark = text.getText().toString();
										selectedFiles.get(0).Author = "";
										selectedFiles.get(0).Summary = "";
										new CloudOperations() {
											@Override
											protected void onSuccess() {
												setSelectMode(false);
												clearSelection();
												Intent share = new Intent(CloudMainActivity.this, ShareActivity.class);
												startActivity(share);
											}
										}.shareFile(CloudMainActivity.this, selectedFiles.get(0), true);
									}
								}, null, null, text
						);
						break;


					case 4: {
						selectedFiles = fileAdapter.getCheckedFiles();
						if (selectedFiles == null) {
							Toast.makeText(CloudMainActivity.this, messages[0], Toast.LENGTH_SHORT).show();
							break;
						}
						// Kept in the activity field selectView; each move action replaces it with
						// a new cloud folder picker whose path the OK listener reads.
						selectView = new CloudSelectView(CloudMainActivity.this);
						selectView.setIsShowDir(true);
						CustomDialog.messageBox(CloudMainActivity.this,
								new String[] { "请选择目录", null, "确定", "取消" },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String destPath = selectView.getCurPath();
										dialog.dismiss();

										new CloudOperations() {
											@Override
											protected void onSuccess() {
												loadFolder(loadArgs[0], loadArgs[1]);
												setSelectMode(false);
												clearSelection();
											}
										}.moveFiles(CloudMainActivity.this, selectedFiles, destPath);
									}
								},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										clearSelection();
									}
								}, null, selectView
						);
					}
					break;
					case 6: //重命名
						selectedFiles = fileAdapter.getCheckedFiles();
						if (selectedFiles == null) {
							Toast.makeText(CloudMainActivity.this, messages[0], Toast.LENGTH_SHORT).show();
							break;
						}
						if (selectedFiles.size() > 1) {
							Toast.makeText(CloudMainActivity.this, messages[1], Toast.LENGTH_SHORT).show();
							break;
						}
						// Pre-filled with the current name. Empty input is ignored, and any other
						// text passes through FileUtils2.sanitizeFileName before renameFile.
						final EditText nameInput = new EditText(CloudMainActivity.this);
						nameInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						nameInput.setTextColor(getResources().getColor(R.color.main_tab_font_ms));
						nameInput.setTextSize(16);
						nameInput.setText(selectedFiles.get(0).fileName);
						CustomDialog.messageBox(CloudMainActivity.this,
								new String[] { "请输入新文件名", null, "确定", "取消" },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if (!nameInput.getText().toString().equals("")) {
											final String newName = FileUtils2.sanitizeFileName(nameInput.getText().toString());
											new CloudOperations() {
												@Override
												protected void onSuccess() {
													loadFolder(loadArgs[0], loadArgs[1]);
													setSelectMode(false);
													clearSelection();
												}
											}.renameFile(CloudMainActivity.this, selectedFiles.get(0), newName);
										}
									}
								}, null, null, nameInput
						);
						break;


					case 7:
						selectedFiles = fileAdapter.getCheckedFiles();
						if (selectedFiles == null) {
							Toast.makeText(CloudMainActivity.this, messages[0], Toast.LENGTH_SHORT).show();
							break;
						}
						if (selectedFiles.size() > 1) {
							Toast.makeText(CloudMainActivity.this, messages[1], Toast.LENGTH_SHORT).show();
							break;
						}
						// Builds the detail text line by line. The path line keeps filePath up to
						// and including the last '/': "/docs/a.txt" gives "/docs/", and a path
						// with no '/' gives "" because lastIndexOf returns -1.
						DataBean.CloudFileInfo f = selectedFiles.get(0);
						final String detail1 = "";
						final String detail2 = detail1 + f.fileName + "\n";
						final String path = f.filePath.substring(0, f.filePath.lastIndexOf("/") + 1);
						final String detail3 = detail2 + "文件路径:" + path + "\n";
						// A folder's size is not known yet, so a placeholder stays in its place
						// until loadFolderSize reports.
						final String detail4 = detail3 + "文件大小:" +
								(f.isFolder ? "计算中..." : f.fileSizeMs) + "\n";
						final String detail5 = detail4 + "包含数量:" + f.fileCount + "个\n";
						final String detail = detail5 + "修改日期:" + f.createTime + "\n";
						final CustomDialog.Builder builder = CustomDialog.messageBox(CloudMainActivity.this,
								new String[] { "文件详情", detail, "知道了" }
						);
						// When the size arrives, the placeholder in the saved text is swapped for
						// the formatted size and pushed into the open dialog through
						// builder.putMessage. Any exception during that update is dropped.
						if (f.isFolder) {
							new CloudOperations() {
								@Override
								protected void onFolderSizeLoaded(long size) {
									try {
										String d = FileUtils2.formatFileSize(size);
										d = detail.replace("计算中...", d);
										builder.putMessage(d);
									} catch (Exception e) {
									}
								}
							}.loadFolderSize(f);
						}
						break;

					// Creates the folder under the current folder loadArgs[0], then reloads. This
					// action neither reads nor clears selectedFiles or the checked items.
					case 8: { //新建文件夹
						final EditText folderNameInput = new EditText(CloudMainActivity.this);
						folderNameInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						folderNameInput.setTextColor(getResources().getColor(R.color.main_tab_font_ms));
						folderNameInput.setTextSize(16);
						CustomDialog.messageBox(CloudMainActivity.this,
								new String[]{"请输入新目录名", null, "确定", "取消"},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if (!folderNameInput.getText().toString().equals("")) {
											final String newName = FileUtils2.sanitizeFileName(folderNameInput.getText().toString());
											new CloudOperations() {
												@Override
												protected void onSuccess() {
													loadFolder(loadArgs[0], loadArgs[1]);
												}
											}.createFolder(CloudMainActivity.this, loadArgs[0], newName);
										}
									}
								}, null, null, folderNameInput
						);
					}
					break;

					case 10: //生成外链
						// Unlike share, link creation accepts several items at once. The typed
						// description goes to createLink, and LinkActivity opens with AUTO true on
						// success.
						selectedFiles = fileAdapter.getCheckedFiles();
						if (selectedFiles == null) {
							Toast.makeText(CloudMainActivity.this, messages[0], Toast.LENGTH_SHORT).show();
							break;
						}
						final EditText linkTitleInput = new EditText(CloudMainActivity.this);
						linkTitleInput.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						linkTitleInput.setTextColor(getResources().getColor(R.color.main_tab_font_ms));
						linkTitleInput.setTextSize(16);
						CustomDialog.messageBox(CloudMainActivity.this,
								new String[] { "链接描述(50个字符以内)", null, "确定", "取消" },
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										new CloudOperations() {
											@Override
											protected void onSuccess() {
												setSelectMode(false);
												clearSelection();
												Intent share = new Intent(CloudMainActivity.this, LinkActivity.class);
												share.putExtra("AUTO", true);
												startActivity(share);
											}
										}.createLink(CloudMainActivity.this, selectedFiles, linkTitleInput.getText().toString());
									}
								}, null, null, linkTitleInput
						);
						break;

					default:
						break;
				}
			}
		}.hideButton(9);

		titles[0] = "我的云空间";
		titles[1] = getIntent().getStringExtra("path");
		if (titles[1] == null) titles[1] = "";
		titles[2] = "已选中 %d 项";

		// The root segment has path "". For an intent path "/a/b", split gives ["", "a", "b"];
		// starting at index 1 adds segment "a" with "/a", then "b" with "/a/b".
		pathBar.addPathSegment(titles[0], "");
		if (!titles[1].equals("")) {
			String pathArr[] = titles[1].split("/");
			String str = "";
			for (int n = 1; n < pathArr.length; ++n) {
				str += ("/" + pathArr[n]);
				pathBar.addPathSegment(pathArr[n], str);
			}
		}

		titleView.setText(titles[0]);
		// initList must run before openFolder, because the load result is handed to fileAdapter,
		// which initList creates.
		initList();
		openFolder(titles[1]);
	}
	//创建文件列表
	private void initList() {
		listView = findViewById(R.id.cloudlistView);
		imageLoader = AppState.getImageLoader();

		fileAdapter = new CloudFileAdapter(files, imageLoader, this) {
			// Count 1 shows both buttons, which covers the step up from zero. Count 0 hides them
			// and restores the root title. Any other count only updates the title; for example, 3
			// gives "已选中 3 项".
			@Override
			protected void onCheckedCountChanged(int count) {
				if (count == 1) {
					CloudMainActivity.this.checkButton.setVisibility(View.VISIBLE);
					CloudMainActivity.this.clearButton.setVisibility(View.VISIBLE);
					CloudMainActivity.this.titleView.setText(String.format(titles[2], count));
				}
				else if (count == 0) {
					CloudMainActivity.this.checkButton.setVisibility(View.INVISIBLE);
					CloudMainActivity.this.clearButton.setVisibility(View.INVISIBLE);
					CloudMainActivity.this.titleView.setText(titles[0]);
				}
				else
					CloudMainActivity.this.titleView.setText(String.format(titles[2], count));
			}
		};
		listView.setVerticalScrollBarEnabled(true);
		listView.setAdapter(fileAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// While any item is checked, a tap toggles that row's checkbox, which is held as
				// the row view's tag, instead of opening it, so tapping grows or shrinks the
				// selection.
				if (fileAdapter.getCheckedCount() > 0) {
					CheckBox cBox = (CheckBox) view.getTag();
					cBox.performClick();
				} else {
					DataBean.CloudFileInfo file = (DataBean.CloudFileInfo) listView.getItemAtPosition(position);
					if (file.isFolder) {
						// A folder is loaded and a breadcrumb is pushed, so Back and the path bar
						// can return to the folder above.
						openFolder(file.filePath);
						pathBar.addPathSegment(file.fileName, file.filePath);
					} else {
						// Before openFile, the file record is stamped with the current user id and
						// a token from AppState.userSession[1][1] prefixed with "Bearer_";
						// openFile also receives the whole current list.
						file.userId = AppState.currentUser.Id;
						file.Authorization = "Bearer_" + AppState.userSession[1][1];
						CloudOperations.openFile(CloudMainActivity.this, file, fileAdapter.getFileList());
					}
				}
			}
		});
	}
	/**
	 * Returns the two lists in turn: cachedFiles when bufferIndex is 0, files when it is 1,
	 * flipping the index on each call. fetchFiles clears whichever list it gets, so two loads in a
	 * row clear different lists.
	 */
	private List<DataBean.CloudFileInfo> switchFileBuffer() {
		List<DataBean.CloudFileInfo> list;
		if (bufferIndex == 0) {
			bufferIndex = 1;
			list = cachedFiles;
		}
		else {
			bufferIndex = 0;
			list = files;
		}
		return list;
	}
	/**
	 * Opens a folder with no search text.
	 */
	public void openFolder(String path) {
		loadFolder(path, "");
	}
	/**
	 * Stores the arguments in loadArgs before the request so later reloads repeat this view.
	 * Results always arrive through applyFiles, and the loading dialog closes in onComplete
	 * whether the call succeeds or fails.
	 */
	public void loadFolder(String path, String search) {
		loadArgs[0] = path; loadArgs[1] = search;
		final DataBean.GetFolderFilesParam param = new DataBean.GetFolderFilesParam();
		param.folder = loadArgs[0];
		param.search = loadArgs[1];
		param.order = 0;
		param.orderType = "ASC";
		param.getFolder = false;
		// The loading dialog cannot be dismissed by tapping outside it; only onComplete cancels
		// it.
		final Loading loading = new Loading(CloudMainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		loading.setCanceledOnTouchOutside(false);
		loading.show();
		new BackgroundTask() {
			List<DataBean.CloudFileInfo> loaded = null;

			@Override
			protected void onSuccess(Object result) {
				applyFiles((String)result);
			}
			@Override
			public Object call() {
				return fetchFiles();
			}
			// A failed request shows the remote error toast after the base handling.
			@Override
			protected void dispatchException(Exception e) {
				super.dispatchException(e);
				Toast.makeText(CloudMainActivity.this, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
			}
			public String fetchFiles() {
				try {
					// If the response is empty or its errCode is not 100, loaded stays as the
					// cleared buffer and the list shows empty. With 100, the server's data list
					// replaces it.
					loaded = switchFileBuffer();
					loaded.clear();
					String result = HttpApi.postJson(true, gson.toJson(param), HttpApi.folderFilesUrl);
					if (result != null && !result.equals("")) {
						DataBean.GetFolderFilesResult res = gson.fromJson(result, DataBean.GetFolderFilesResult.class);
						if (res.errCode == 100)
							loaded = res.data;
					}
					// The raw response only serves to trigger onSuccess; applyFiles takes the list
					// from loaded, not from this string.
					return result;
				} catch (Exception ex) {
					throw ex;
				}
			}
			// At the root folder (empty path) the entry whose path equals AppState.recycleFolderPath is
			// hidden. That folder is where "到回收站" moves deleted files. Only the first match is
			// removed. loadArgs is read here, when the result arrives, not when the request was
			// made.
			protected void applyFiles(String result) {
				try {
					if (loadArgs[0].equals("")) {
						int n = 0;
						while (n < loaded.size()) {
							if (loaded.get(n).filePath.equals(AppState.recycleFolderPath)) {
								loaded.remove(n);
								break;
							}
							++n;
						}
					}
					fileAdapter.setFileList(loaded);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			@Override
			protected void onComplete() {
				loading.cancel();
			}
		}.execute();
	}
	/**
	 * Folder picker of the latest move action, kept as a field so its OK listener can read the
	 * chosen path.
	 */
	CloudSelectView selectView;

	/**
	 * One Gson instance serves both the request body and the response, with dates written and
	 * parsed as yyyy-MM-dd.
	 */
	Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create(); //JSON with Date
}
